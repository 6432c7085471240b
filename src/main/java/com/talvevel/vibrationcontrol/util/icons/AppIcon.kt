/*
 * Looks up an app's icon by package name and returns null when the package isn't found. The second
 * overload substitutes a fallback supplied by the caller.
 */
package com.talvevel.vibrationcontrol.util.icons

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

object AppIcon {

    operator fun invoke(manager: PackageManager, packageName: String): Drawable?
            = try {
        manager.getApplicationIcon(packageName)
                ?:
                manager.getLaunchIntentForPackage(packageName)?.let {
                    manager.getActivityIcon(it)
                }
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    operator fun invoke(manager: PackageManager, packageName: String, orElse: () -> Drawable): Drawable
            = invoke(manager, packageName) ?: orElse()
}
