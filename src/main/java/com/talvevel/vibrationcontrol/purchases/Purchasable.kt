/*
 * Describes a buyable product. Its name and description are string resource ids resolved through a
 * Context, and its purchase state is a boolean setting keyed by the purchased resource id, read by
 * purchased and written by update.
 */
package com.talvevel.vibrationcontrol.purchases

import android.content.Context
import android.graphics.drawable.Drawable
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option

interface Purchasable {
    val productId: String
    fun displayName(context: Context) = context.getString(displayName)
    val displayName: Int
    fun description(context: Context) = context.getString(description)
    val description: Int
    fun icon(context: Context): Drawable?
    fun purchased(settings: Settings): Option<Boolean> = settings.getBooleanOpt(purchased)
    val purchased: Int
    fun update(settings: Settings, isPurchased: Boolean) = settings.setBoolean(purchased, isPurchased)
}
