package com.dranetor.fifa.event

import com.dranetor.fifa.DelayProfile

/**
 * 线路选择状态变更
 */
class ProfileChooseStatusChangeEvent(var delayProfile: DelayProfile)
