package com.dranetor.fifa.advertisement

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * The close button of the interstitial ad.
 */
class CloseButton(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs)
