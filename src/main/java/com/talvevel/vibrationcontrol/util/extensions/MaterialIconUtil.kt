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
    @JvmName("invokeExtension")
    operator fun GoogleMaterial.Icon.invoke(context: Context) = color(this, Color.WHITE, context)

    @JvmStatic
    @JvmName("blackExtension")
    fun GoogleMaterial.Icon.black(context: Context) = color(this, Color.BLACK, context)

    @JvmStatic
    @JvmName("grayExtension")
    fun GoogleMaterial.Icon.gray(context: Context) = color(this, Color.GRAY, context)

    /**
     * Takes a color resource ID, unlike the other helpers, which take a resolved color int.
     */
    @JvmStatic
    @JvmName("colorResExtension")
    fun GoogleMaterial.Icon.colorRes(@ColorRes colorRes: Int, context: Context): IconicsDrawable =
            IconicsDrawable(context)
                    .icon(this)
                    .colorRes(colorRes)
                    .sizeDp(24)

    @JvmStatic
    operator fun invoke(icon: GoogleMaterial.Icon, context: Context) = icon(context)

    @JvmStatic
    fun black(icon: GoogleMaterial.Icon, context: Context) = icon.black(context)

    @JvmStatic
    fun gray(icon: GoogleMaterial.Icon, context: Context) = icon.gray(context)

    @JvmStatic
    fun colorRes(icon: GoogleMaterial.Icon, @ColorRes colorRes: Int, context: Context) = icon.colorRes(colorRes, context)

    /**
     * Every icon here is drawn at a fixed 24dp.
     */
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
