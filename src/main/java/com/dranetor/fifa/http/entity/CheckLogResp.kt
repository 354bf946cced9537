package com.dranetor.fifa.http.entity

/**
 * status is "true" when the log password is right.
 */
data class CheckLogResp(var status: String?)
