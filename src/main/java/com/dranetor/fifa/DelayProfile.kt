/*
 * Pairs a profile with its ping delay. -1 marks a profile that is unmeasured or whose ping failed.
 */
package com.dranetor.fifa

import com.kyle.shadowsocks.core.database.Profile

class DelayProfile {
    var profile: Profile? = null
    var delay = -1L
}
