/*
 * Bundles the fullscreen, interstitial and native ad entries; none of them may be null.
 */
package com.dranetor.fifa.http.entity

data class PushResp(
    val fullscreen_ad: Push,
    val interstitial_ad: Push,
    val native_ad: Push
)
