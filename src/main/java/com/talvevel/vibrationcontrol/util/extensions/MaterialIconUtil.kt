/*
 * Builds 24 dp Material icon drawables, each in a fixed colour or in a colour resource. The object
 * holds the builders, and the Icon extensions at the end only forward to them, so callers can
 * write icon(context) or icon.gray(context).
 */
package com.talvevel.vibrationcontrol.util.extensions

import android.content.Context
import android.graphics.Color
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable

object MaterialIconUtil {
    /**
     * The icon as a white drawable; invoking an icon with a context gives the same.
     */
    @JvmStatic
    operator fun invoke(icon: GoogleMaterial.Icon, context: Context) = color(icon, Color.WHITE, context)

    @JvmStatic
    fun black(icon: GoogleMaterial.Icon, context: Context) = color(icon, Color.BLACK, context)

    @JvmStatic
    fun gray(icon: GoogleMaterial.Icon, context: Context) = color(icon, Color.GRAY, context)

    /**
     * Takes a colour resource id, which the drawable resolves through the context, unlike the
     * private helper below, which takes a packed ARGB value.
     */
    @JvmStatic
    fun colorRes(icon: GoogleMaterial.Icon, @ColorRes colorRes: Int, context: Context): IconicsDrawable =
            IconicsDrawable(context)
                    .icon(icon)
                    .colorRes(colorRes)
                    .sizeDp(24)

    private fun color(icon: GoogleMaterial.Icon, @ColorInt color: Int, context: Context) =
            IconicsDrawable(context)
                    .icon(icon)
                    .color(color)
                    .sizeDp(24)
}

operator fun GoogleMaterial.Icon.invoke(context: Context) = MaterialIconUtil(this, context)

fun GoogleMaterial.Icon.black(context: Context) = MaterialIconUtil.black(this, context)

fun GoogleMaterial.Icon.gray(context: Context) = MaterialIconUtil.gray(this, context)

fun GoogleMaterial.Icon.colorRes(@ColorRes colorRes: Int, context: Context) = MaterialIconUtil.colorRes(this, colorRes, context)
