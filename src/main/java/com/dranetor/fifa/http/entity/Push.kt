/*
 * One ad entry with non-null start, end, images and url strings and an integer countdown.
 */
package com.dranetor.fifa.http.entity

data class Push(
    val end: String,
    val images: String,
    val start: String,
    val url: String,
    val ad_countdown:Int
)
