package com.dranetor.fifa.event

/**
 * 服务器更新通知
 */
class ProfileChangeEvent
