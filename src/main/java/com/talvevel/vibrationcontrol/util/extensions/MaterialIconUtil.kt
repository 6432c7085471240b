package com.talvevel.vibrationcontrol.util.extensions

import android.content.Context
import android.graphics.Color
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable

object MaterialIconUtil {
    /**
     * Lets an icon be invoked with a context to get a white drawable.
     */
    @JvmStatic
    operator fun GoogleMaterial.Icon.invoke(context: Context) = color(this, Color.WHITE, context)

    @JvmStatic
    fun GoogleMaterial.Icon.black(context: Context) = color(this, Color.BLACK, context)

    @JvmStatic
    fun GoogleMaterial.Icon.gray(context: Context) = color(this, Color.GRAY, context)

    /**
     * Takes a color resource ID, unlike the other helpers, which take a resolved color int.
     */
    @JvmStatic
    fun GoogleMaterial.Icon.colorRes(@ColorRes colorRes: Int, context: Context): IconicsDrawable =
            IconicsDrawable(context)
                    .icon(this)
                    .colorRes(colorRes)
                    .sizeDp(24)

    /**
     * Every icon here is drawn at a fixed 24dp.
     */
    private fun color(icon: GoogleMaterial.Icon, @ColorInt color: Int, context: Context) =
            IconicsDrawable(context)
                    .icon(icon)
                    .color(color)
                    .sizeDp(24)
}
