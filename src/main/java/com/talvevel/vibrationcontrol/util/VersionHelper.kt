/*
 * Answers questions about the running Android version and this app's own package. The flags are
 * read once from SDK_INT when the object is first used, and openSMSApp picks a per-version path by
 * comparing the same value. Every package query goes through getPackageInfo, which turns an
 * unknown package name into None instead of throwing.
 */
package com.talvevel.vibrationcontrol.util

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.provider.Telephony
import com.talvevel.vibrationcontrol.util.Option.None
import com.talvevel.vibrationcontrol.util.Option.Some

object VersionHelper {

    /**
     * Each flag below compares this value with a platform constant; for example, on API 21
     * mightNotHaveSilentMode is true and hasNotificationFiltering, which needs API 23, is false.
     */
    @JvmStatic
    val apiVersion = Build.VERSION.SDK_INT
    @JvmStatic
    val isDisplayStateAccessPossible = apiVersion >= Build.VERSION_CODES.KITKAT_WATCH
    @JvmStatic
    val mightNotHaveSilentMode = apiVersion >= Build.VERSION_CODES.LOLLIPOP
    @JvmStatic
    val hasNotificationFiltering = apiVersion >= Build.VERSION_CODES.M
    @JvmStatic
    val hasNotificationDetails = apiVersion >= Build.VERSION_CODES.KITKAT
    @JvmStatic
    val contextGetDrawable = apiVersion >= Build.VERSION_CODES.LOLLIPOP

    @JvmStatic
    fun getPackageInfo(context: Context, withServices: Boolean): Option<PackageInfo> {
        // Passing GET_SERVICES also fills in the services list, while 0 asks for the basic package
        // record only.
        return try {
            (context.packageManager.getPackageInfo(
                    context.packageName,
                    if (withServices) PackageManager.GET_SERVICES else 0))
                    .some()
        } catch (e: PackageManager.NameNotFoundException) {
            None()
        }
    }

    @JvmStatic
    fun getThisPackage(context: Context): String {
        return getPackageInfo(context, false).get().packageName
    }

    @JvmStatic
    fun getBuildNumber(context: Context): Int {
        return getPackageInfo(context, false).get().versionCode
    }

    @JvmStatic
    fun getBuildText(context: Context): String {
        return getPackageInfo(context, false).get()!!.versionName
    }

    @JvmStatic
    fun openSMSApp(context: Context) {
        if (apiVersion >= Build.VERSION_CODES.KITKAT) {
            openSMSAppKitKat(context)
        } else {
            openSMSAppOld(context)
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun openSMSAppKitKat(context: Context) {
        // Offers the Telephony default SMS package first, with the secure setting as the
        // alternative, then maps the chosen name to a launch intent and starts it.
        Some(Telephony.Sms.getDefaultSmsPackage(context))
                .orElse(Some(
                        Settings.Secure.getString(context.contentResolver, "sms_default_application")))
                .map { p -> context.packageManager.getLaunchIntentForPackage(p) }
                .map { i -> context.startActivity(i) }
    }

    private fun openSMSAppOld(context: Context) {
        // Older releases have no default-SMS query, so this sends an implicit intent with the
        // SMS/MMS directory MIME type for the system to resolve.
        val i = Intent(Intent.ACTION_MAIN)
        i.addCategory(Intent.CATEGORY_DEFAULT)
        i.type = "vnd.android-dir/mms-sms"
        context.startActivity(i)
    }
}
