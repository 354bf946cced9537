/*
 * Defines two routing modes, each with a numeric id, a label and an icon. The current mode is
 * persisted as its id under KEY_MODE, and every read of curMode maps that id back to a Mode.
 */
package com.dranetor.fifa

import com.dranetor.fifa.utils.PreferenceHelper

enum class Mode(
    var mode: Int,
    var str: String,
    var img: Int
) {
    GLOBAL(1, "全应用模式", R.mipmap.icon_home_mode_global),
    SHUNT_FLOW(2, "分应用模式", R.mipmap.icon_flow)
    ;


    companion object {
        private var curModeField: Mode? = null

        // Always read back from preferences so the stored mode is the source of truth
        var curMode: Mode?
            get() = getMode(PreferenceHelper.readInt(Constants.KEY_MODE, 1))
            set(value) {
                curModeField = value
                PreferenceHelper.write(Constants.KEY_MODE, value?.mode)
            }

        /**
         * Scans values() for a matching id. Any unknown id resolves to GLOBAL, and so does the
         * default id 1.
         */
        private fun getMode(mode: Int): Mode {
            for (value in values()) {
                if (value.mode == mode) {
                    return value
                }
            }
            return GLOBAL
        }
    }
}
