/*
 * Drawable helpers that put a small blue arrow indicator on top of an icon and set fixed alpha
 * levels. withInheritedIndicator builds the arrow and hands it to withIndicator, which stacks both
 * in a LayerDrawable and insets the top layer into the top-left corner. The alpha helpers change
 * the receiver itself and return it.
 */
package com.talvevel.vibrationcontrol.util.extensions.handler.row

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil

fun Drawable.withInheritedIndicator(context: Context, show: Boolean,
                                    width: Int = intrinsicWidth, height: Int = intrinsicHeight): Drawable = if (!show) {
    this
} else {
    withIndicator(
            MaterialIconUtil.colorRes(GoogleMaterial.Icon.gmd_arrow_drop_up, R.color.gv_blue, context)
                    .sizeDp(12).indicatorAlpha(),
            width, height
    )
}

/**
 * With a width and height of 48, the insets are 32 on the right and 36 on the bottom, so the
 * indicator fills the top-left 16 by 12 pixels. Division runs before multiplication.
 */
fun Drawable.withIndicator(indicator: Drawable, width: Int = intrinsicWidth, height: Int = intrinsicHeight): Drawable
        = withSecondLayerInset(LayerDrawable(arrayOf(this, indicator)),
        0, 0, width/3*2, height/4*3)

fun Drawable.handlerRowAlpha() = apply { alpha = 50 }
fun Drawable.indicatorAlpha() = apply { alpha = 150 }

private fun withSecondLayerInset(layer: LayerDrawable, left: Int, top: Int, right: Int, bottom: Int): LayerDrawable
        // index: 0: bottom - 1: top
        = layer.apply { setLayerInset(1, left, top, right, bottom) }
