/*
 * Shows a styled text label followed by dots that grow one at a time every half second, up to
 * three, then clear and repeat. The init block inflates the layout, reads colour, size, text and
 * font from XML attributes, and styles both text views alike. The animation runs only while the
 * view is attached to a window.
 */
package com.ralrobex.cleancleaner.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.ralrobex.cleancleaner.R

class LoadingText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val LAYOUT_ID = R.layout.loading_text

    private val delayMillis = 500L
    private val MAX_DOTS = 3
    private var dotsCount = 0
    private val inputText: TextView
    private val dots: TextView

    // config
    private val attrTextColor: Int
    private val attrTextSize: Int
    private val attrText: String
    private val attrFontFamilyId: Int

    init {
        inflate(context, LAYOUT_ID, this)
        inputText = findViewById(R.id.inputText)
        dots = findViewById(com.superclean.cleancleaner.R.id.dots)

        // Attributes not set in XML fall back to white colour, zero size, empty text and zero font
        // id.
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.LoadingText, 0, 0)
        try {
            attrTextColor = array.getColor(R.styleable.LoadingText_lt_c_color, Color.WHITE)
            attrTextSize = array.getDimensionPixelSize(R.styleable.LoadingText_lt_d_size, 0)
            attrText = array.getString(R.styleable.LoadingText_lt_b_text) ?: ""
            attrFontFamilyId = array.getResourceId(R.styleable.LoadingText_lt_a_font, 0)
        } finally {
            // Recycling in finally releases the TypedArray even if a read throws.
            array.recycle()
        }

        // Shared styling makes the label and dots match; a zero size or font id counts as unset
        // and keeps the TextView default.
        val styleText = { text: TextView ->
            text.setTextColor(attrTextColor)
            if (attrTextSize > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, attrTextSize.toFloat())
            }
            if (attrFontFamilyId > 0) {
                text.typeface = ResourcesCompat.getFont(context, attrFontFamilyId)
            }
        }

        // Every ellipsis is removed, so "Loading..." shows as "Loading" and only the animated dots
        // follow it.
        inputText.text = attrText.replace("…", "").replace("...", "")

        styleText.invoke(inputText)
        styleText.invoke(dots)
    }

    private val dotAnimation: Runnable = object : Runnable {
        override fun run() {
            // The dots cycle through "", ".", "..", "..." and then clear back to empty, resetting
            // the counter.
            if (dotsCount >= MAX_DOTS) {
                // remove all
                dots.text = ""
                dotsCount = 0
            } else {
                dots.append(".")
                dotsCount++
            }
            // The task reschedules itself on each tick, and only removeCallbacks on detach ends
            // the loop.
            postDelayed(this, delayMillis)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        postDelayed(dotAnimation, delayMillis)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(dotAnimation)
    }
}
