/*
 * Wraps Android runtime permission checks and requests, with every check going through a Settings
 * object's context. Callers either call requestPermission directly or collect missing permissions
 * in a RequestBuilder, which asks only for what is not yet held. The answer arrives later as
 * arrays, and result() turns them into a Result. Components implementing NeedsPermissions declare
 * their permissions, and onPermissionsResult passes a Result to their granted or denied callback.
 * An exception from any check is logged and counted as not granted.
 */
package com.talvevel.vibrationcontrol.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import com.talvevel.vibrationcontrol.storage.Settings

object Permissions {

    const val PHONE = Manifest.permission.READ_PHONE_STATE
    const val CONTACTS = Manifest.permission.READ_CONTACTS
    const val STORAGE_READ = Manifest.permission.READ_EXTERNAL_STORAGE
    const val STORAGE_WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE

    interface NeedsPermissions {

        fun permissions(): Set<String>

        fun onPermissionGranted() {}
        fun onPermissionDenied() {}

        /**
         * Granted only if every declared permission is either granted in this result or already
         * held; an empty permission set counts as granted.
         */
        fun onPermissionsResult(result: Result) {
            if (result.grants(permissions())) {
                onPermissionGranted()
            } else {
                onPermissionDenied()
            }
        }

        companion object {
            /**
             * Lets callers write NeedsPermissions(items) as shorthand for find.
             */
            operator fun invoke(items: Iterable<*>?): Set<String> = find(items)

            // Collects the permissions of every item that needs permissions
            fun find(items: Iterable<*>?): Set<String> {
                // A null list gives an empty set, items that do not implement NeedsPermissions are
                // skipped, and a permission declared by several items appears only once.
                return items
                        ?.filter { it is NeedsPermissions }
                        ?.flatMap { (it as NeedsPermissions).permissions() }
                        ?.toSet()
                        ?: emptySet()
            }
        }

    }

    fun grantedPermissions(settings: Settings): List<String> {
        // Checks the same four permissions as the constants above and returns the ones held, in
        // this order.
        val permissions = listOf(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        return permissions.filter { isPermissionGranted(settings, it) }
    }

    private fun isPermissionGranted(settings: Settings, permission: String) =
        try {
            ActivityCompat.checkSelfPermission(settings.context, permission) == PackageManager.PERMISSION_GRANTED
        } catch (t: Throwable) {
            // The exception is passed to CrashLogging along with the permission name, and the
            // permission is then treated as not granted.
            CrashLogging(settings, "Getting permission for $permission", t)
            false
        }

    @JvmStatic
    fun requestPermission(activity: Activity, requestCode: Int, vararg permissions: String): Boolean {
        return requestPermission(activity, Settings(activity), requestCode, *permissions)
    }

    /**
     * Only permissions not yet held are requested. Returns true when none are missing and no
     * dialog is shown; false means a request was started, and its outcome arrives through the
     * activity's result callback under requestCode.
     */
    @JvmStatic
    fun requestPermission(activity: Activity, settings: Settings, requestCode: Int, vararg permissions: String): Boolean {
        val missingPermissions = permissions.missingPermissions(settings)
        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missingPermissions.toTypedArray(), requestCode)
        }
        return missingPermissions.isEmpty()
    }

    fun hasPermission(settings: Settings, permissions: Set<String>): Boolean {
        // Every permission is checked even after one fails, because the fold uses the
        // non-short-circuit and; an empty set yields true.
        return permissions.fold(true) { initial, permission -> initial and isPermissionGranted(settings, permission) }
    }

    private fun Array<out String>.missingPermissions(settings: Settings): List<String> {
        return this.filter { !isPermissionGranted(settings, it) }
    }

    @JvmStatic
    fun hasPermission(settings: Settings, vararg permissions: String): Boolean {
        return hasPermission(settings, permissions.toSet())
    }

    @JvmStatic
    fun requestBuilder(activity: Activity): RequestBuilder {
        return RequestBuilder(activity)
    }

    @JvmStatic
    fun result(settings: Settings, permissions: Array<out String>, grantResults: IntArray): Result {
        return Result(settings, permissions, grantResults)
    }

    class Result(private val settings: Settings, permissions: Array<out String>, grantResults: IntArray) {

        /**
         * Built from the distinct permission names, each paired by position with a grantResults
         * entry and marked true only for PERMISSION_GRANTED.
         */
        private val results = permissions
                .distinct()
                .withIndex()
                .associate { it.value to (grantResults[it.index] == PackageManager.PERMISSION_GRANTED) }

        fun grants(permission: String): Boolean {
            // Elvis binds tighter than ||, so a permission counts as granted if this result says
            // so or, failing that, if a live check finds it held. Permissions left out of the
            // dialog because they were already granted therefore still pass.
            return results[permission] ?: false || hasPermission(settings, permission)
        }

        fun grants(permissions: Set<String>): Boolean {
            return permissions.all { grants(it) }
        }

        fun checkedNeverShow(permission: String, activity: Activity): Boolean {
            // Negates shouldShowRequestPermissionRationale for the given activity and permission.
            return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        }
    }

    class RequestBuilder(private val activity: Activity) {

        /**
         * Holds only permissions that were missing when added; the set is public and mutable, so
         * callers can also add to it directly.
         */
        val permissions = HashSet<String>()

        private val settings = Settings(activity)

        /**
         * Returns true when the set is empty or everything became granted in the meantime; false
         * once a system request was launched, which rechecks each permission before asking.
         */
        fun request(requestCode: Int): Boolean {
            if (permissions.isNotEmpty()) {
                if (!requestPermission(activity, requestCode, *permissions.toTypedArray())) {
                    return false
                }
            }
            return true
        }

        @JvmOverloads
        fun with(permission: String, condition: Boolean = true): RequestBuilder {
            // When condition is false the permission is ignored, so optional permissions can be
            // chained without branching; permissions already held are never added.
            if (condition && !hasPermission(settings, permission)) {
                permissions.add(permission)
            }
            return this
        }

        fun with(permissions: Iterable<String>): RequestBuilder {
            permissions.forEach {
                if (!hasPermission(settings, it)) {
                    this.permissions.add(it)
                }
            }
            return this
        }

        override fun toString(): String {
            return "RequestBuilder{" +
                    "permissions=" + permissions +
                    '}'
        }
    }

}
