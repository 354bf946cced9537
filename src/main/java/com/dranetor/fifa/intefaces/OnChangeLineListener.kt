/*
 * Declares a single no-argument callback that implementers supply; it defines no behavior of its
 * own.
 */
package com.dranetor.fifa.intefaces

interface OnChangeLineListener {

    fun onChangeLine()

}
