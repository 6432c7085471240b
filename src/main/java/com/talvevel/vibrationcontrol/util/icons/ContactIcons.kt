/*
 * Resolves contact photo URIs by contact id, but only when READ_CONTACTS is granted. Both public
 * entry points delegate to doGetSingle. It first queries the Data table for a photo row belonging
 * to that contact. It then checks that a photo stream opens before returning the contact's photo
 * directory URI. Query failures are logged and treated as no photo.
 */
package com.talvevel.vibrationcontrol.util.icons

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.CrashLogging
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.Permissions

object ContactIcons {

    /**
     * Ids without a photo are left out; without READ_CONTACTS the result is empty.
     */
    fun getMultiple(settings: Settings, ids: Iterable<String>): Map<String, Uri> = if (Permissions.hasPermission(settings, Manifest.permission.READ_CONTACTS))
        ids.mapNotNull { id -> doGetSingle(settings.context, id).nullable?.let { id to it } }.toMap()
    else emptyMap()

    fun getSingle(settings: Settings, id: String): Option<Uri> = if (Permissions.hasPermission(settings, Manifest.permission.READ_CONTACTS))
        doGetSingle(settings.context, id)
    else Option.None()

    private fun doGetSingle(context: Context, id: String): Option<Uri> {
        if (id.isBlank()) return Option.None()
        val selectionClause = "contact_id=? AND mimetype='vnd.android.cursor.item/photo'"

        try {
            // The cursor only tests whether at least one photo row exists, and use closes it even
            // on the early return.
            context.contentResolver.query(ContactsContract.Data.CONTENT_URI, null, selectionClause, arrayOf(id), null).use { cur ->
                if (cur == null || !cur.moveToFirst()) return Option.None()
            }
        } catch (e: Exception) {
            CrashLogging(Settings(context), "loading contact icon for $id", e)
            return Option.None()
        }

        // This contact URI is also the base for the photo directory URI returned below.
        val person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id.toLong())
        return ContactsContract.Contacts
                .openContactPhotoInputStream(context.contentResolver, person)
                ?.let { _ ->
                    val photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)
                    Option.Some(photoUri)
                }
                ?: Option.None()
    }

}
