/*
 * Builds a newline-prefixed, labelled error line from the throwable's message; a null throwable or
 * message prints as null.
 */
package com.dranetor.fifa.utils

object ErrorInfoManager {

  fun transfer(throwable: Throwable?, hasN:Boolean = true):String{
      return "\n错误信息:${throwable?.message}"
  }

}
