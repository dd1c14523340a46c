/*
 * Gives every instance, from layouts or code, the typeface from BitmapLoader.getTypeface, keeping
 * the style the XML attributes set; a null typeface counts as style 0, normal.
 */
package com.callaza.horizon.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import utils.BitmapLoader

/** A TextView in the app's font, keeping the text style (bold, italic) it is given. */
class CustomTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {
    init {
        setTypeface(BitmapLoader.getTypeface(context, false), typeface?.style ?: 0)
    }
}
