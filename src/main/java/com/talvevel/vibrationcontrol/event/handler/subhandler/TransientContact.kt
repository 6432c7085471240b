/*
 * A Contact whose name and numbers come from the given values or, if none were given, from the
 * contacts provider. Each is resolved once, on first access, and only when READ_CONTACTS is
 * granted. The other constructor values are @Transient, so serialization skips them.
 */
package com.talvevel.vibrationcontrol.event.handler.subhandler

import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Permissions
import com.talvevel.vibrationcontrol.util.extensions.contact.contactName
import com.talvevel.vibrationcontrol.util.extensions.contact.phoneNumbers

class TransientContact(
    override val id: String,
    private @Transient val settings: Settings,
    private @Transient val givenName: String? = null,
    private @Transient val givenNumbers: Set<String>? = null
) : Contact {

    /**
     * Permission is checked before givenName is used, so a supplied name still becomes null
     * without it. The lazy result is cached, so granting the permission later does not change it.
     */
    override val name: String? by lazy {
        if (Permissions.hasPermission(settings, android.Manifest.permission.READ_CONTACTS)) {
            givenName ?: settings.context.contentResolver.contactName(id)
        } else {
            null
        }
    }

    override val numbers: Set<String> by lazy {
        if (Permissions.hasPermission(settings, android.Manifest.permission.READ_CONTACTS)) {
            if (givenNumbers != null) {
                givenNumbers
            } else {
                settings.context.contentResolver.phoneNumbers(id).toSet()
            }
        } else {
            emptySet<String>()
        }
    }

    /**
     * Without a name, the numbers are listed instead: {"1", "2"} gives "1, 2".
     */
    override fun toString(): String {
        return name ?: numbers.joinToString(", ")
    }
}
