/*
 * Carries the new login state as a boolean.
 */
package com.dranetor.fifa.event

class LoginEvent(var isLogin:Boolean)
