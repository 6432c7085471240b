/*
 * A TextView that, when limited to one line, scrolls overflowing text as an endless marquee. It
 * reports itself as always focused and passes only focus gains to the superclass, so the marquee
 * never stops.
 */
package com.talvevel.vibrationcontrol.viewhelpers

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

open class ScrollingTextView : TextView {

    constructor(context: Context?) : super(context) {
        makeScrollable()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        makeScrollable()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        makeScrollable()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        makeScrollable()
    }

    /**
     * This runs after the superclass constructor has read attrs, so maxLines already holds any XML
     * value. Multi-line views are left unchanged, and a repeat limit of -1 repeats the marquee
     * forever.
     */
    private fun makeScrollable() {
        if (maxLines == 1) {
            ellipsize = TextUtils.TruncateAt.MARQUEE
            marqueeRepeatLimit = -1
            isSingleLine = true
            setLines(1)
        }
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect)
    }

    override fun onWindowFocusChanged(focused: Boolean) {
        if (focused) super.onWindowFocusChanged(focused)
    }

    /**
     * TextView only animates a marquee while the view is focused or selected, so claiming focus
     * keeps the text moving without real focus.
     */
    override fun isFocused(): Boolean = true
}
