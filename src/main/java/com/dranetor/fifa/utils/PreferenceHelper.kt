/*
 * Stores and reads key-value settings in one private SharedPreferences file named by SP_NAME,
 * fetched from BaseApp.instance on each call. Writes commit synchronously, and reads fall back to
 * 0, false, null or a caller default when a key is absent. clean instead clears any named file
 * through a supplied context.
 */
package com.dranetor.fifa.utils

import android.content.Context
import com.dranetor.fifa.BaseApp

object PreferenceHelper {

    /**
     * Mutable, so reassigning it redirects every later read, write and remove to another file.
     */
    var SP_NAME = "frame_prefrence"

    /**
     * 写入值到文件，支持 int，boolean，String 和 null
     */
    fun write(k: String?, v: Any?) {
        val sp = BaseApp.instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Only Int, Boolean, String and null are handled; Long, Float or sets match no branch, and
        // the commit then saves nothing.
        if (v is Int) {
            editor.putInt(k, v)
        } else if (v is Boolean) {
            editor.putBoolean(k, v)
        } else if (v is String) {
            editor.putString(k, v)
        }else if (v==null){
            // A null string value makes SharedPreferences drop the key, so later reads return
            // their defaults.
            editor.putString(k,null)
        }
        editor.commit()
    }

    /**
     * 获取int,默认为0
     */
    fun readInt(k: String?): Int {
        val sp = BaseApp.instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        return sp.getInt(k, 0)
    }

    /**
     * 获取int,默认为自定义默认值
     */
    fun readInt(k: String?, defv: Int): Int {
        val sp = BaseApp.instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        return sp.getInt(k, defv)
    }

    /**
     * 获取boolean,默认为false
     */
    fun readBoolean(k: String?): Boolean {
        val sp = BaseApp.instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        return sp.getBoolean(k, false)
    }

    /**
     * 获取boolean,默认为自定义默认值
     *
     * @param defBool 默认值
     */
    @JvmStatic
    fun readBoolean(k: String?, defBool: Boolean): Boolean {
        val sp = BaseApp.instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        return sp.getBoolean(k, defBool)
    }

    /**
     * 获取sp中 String 的值,默认为null
     */
    fun readString(k: String): String? {
        val sp = BaseApp.instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        return sp.getString(k, null)
    }

    @JvmStatic
    fun readString(k: String?, defV: String?): String? {
        val sp = BaseApp.instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        return sp.getString(k, defV)
    }

    fun readStringSet(k: String?): List<String> {
        val sp = BaseApp.instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        // A missing key yields an empty list; sets keep no order, so the list order is arbitrary.
        val list = sp.getStringSet(k, HashSet())
        return ArrayList(list)
    }

    /**
     * 删除值
     */
    fun remove(k: String?) {
        val sp = BaseApp.instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.remove(k)
        editor.commit()
    }
    /**
     * 清除指定文件中的所有值
     */
    fun clean(cxt: Context, s: String?) {
        // Clears file s, not SP_NAME, unless the caller passes SP_NAME.
        val editor = cxt.getSharedPreferences(s, Context.MODE_PRIVATE).edit()
        editor.clear()
        editor.commit()
    }
}
