/*
 * RoundTextView subclass adding nothing; its constructor passes context and attributes straight
 * through.
 */
package com.dranetor.fifa.views

import android.content.Context
import android.util.AttributeSet
import com.flyco.roundview.RoundTextView

class BaseTextVew  @JvmOverloads constructor(context: Context, attrs: AttributeSet) : RoundTextView(context, attrs){

}
