/*
 * Reads contacts through a ContentResolver. Single-column accessors read the cursor's current row,
 * Cursor.map walks the remaining rows into a list, and the resolver helpers query phone rows
 * filtered by contact id. Each cursor is closed by use.
 */
package com.talvevel.vibrationcontrol.util.extensions.contact

import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract

/**
 * Starts from the cursor's current position, so rows already passed are skipped; a second call on
 * the same cursor returns an empty list.
 */
fun <Result> Cursor.map(f: Cursor.() -> Result): List<Result> = mutableListOf<Result>().also {
    while (moveToNext()) {
        it += f()
    }
}.toList()

/**
 * Accepts either "1" or the text "true" in any letter case.
 */
fun Cursor.hasPhoneNumbers() =
        getString(getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).let {
            "1" == it || it.toBoolean()
        }

/**
 * A blank id returns an empty list without querying; a null cursor also gives an empty list.
 */
fun ContentResolver.phoneNumbers(contactId: String): List<String> {
    if (contactId.isBlank()) {
        return emptyList()
    }

    return query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
            "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?", arrayOf(contactId), null)
            ?.use { it.map { phoneNumber() } }
            ?: emptyList()
}

/**
 * A blank id gives "" without querying; a null cursor or no matching rows gives null.
 */
fun ContentResolver.contactName(contactId: String) = if (contactId.isBlank()) {
    ""
} else {
    query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
            "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?", arrayOf(contactId), null)
            ?.use { it.map { contactName() }.firstOrNull() }
}

fun Cursor.contactId(): String = getString(getColumnIndex(ContactsContract.Data._ID))

fun Cursor.contactName(): String =
        getString(getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))

fun Cursor.phoneNumber(): String =
        getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
