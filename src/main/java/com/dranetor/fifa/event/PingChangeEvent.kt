/*
 * Carries a delay value as a Long.
 */
package com.dranetor.fifa.event

class PingChangeEvent(var delay:Long)
