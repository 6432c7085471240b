/*
 * Reads WhatsApp notification text to decide whether a notification comes from a group, a named
 * group or a named contact. Title checks match by prefix or by an '@ group' suffix. Ticker and
 * text-line checks parse fixed regex shapes through matchToGroups and classify a line by how many
 * non-blank groups survive. CombinedNotification uses both layers: the ticker must have the right
 * shape, and the last text line must name the requested group or contact.
 */
package com.talvevel.vibrationcontrol.notifications.com.whatsapp

import com.talvevel.vibrationcontrol.event.AppNotificationEvent

object WhatsAppParser {

    val characters = "@:"

    object CombinedNotification {
        /**
         * Both the ticker and the last text line must be in group form. A null name, ticker or
         * list of text lines gives false.
         */
        fun isGroup(event: AppNotificationEvent, groupName: String?): Boolean {
            val tickerText = event.notification.tickerText
            if (groupName == null || tickerText == null || !TickerText(tickerText).isGroup()) return false
            val textLines = event.notification.textLines
            return textLines?.lastOrNull()?.let { TextLineMessage(it).isGroup(groupName) } ?: false
        }

        /**
         * The manual flag is passed on as the case-insensitivity switch when comparing the contact
         * name.
         */
        fun isContact(event: AppNotificationEvent, name: String?, manual: Boolean): Boolean {
            val tickerText = event.notification.tickerText
            if (name == null || tickerText == null || !TickerText(tickerText).isContactOnly()) return false
            val textLines = event.notification.textLines
            return textLines?.lastOrNull()?.let { TextLineMessage(it).isContact(name, manual) } ?: false
        }
    }

    private class TickerText(line: String) {
        private val parsed = regex.matchToGroups(line)
        /**
         * Counts include the whole match. 'Sender @ Team' yields the full text, 'Sender', '@ Team'
         * and 'Team', which is 4. Plain 'Sender' yields the full text and 'Sender', which is 2.
         * Two '@' signs fail the match and give neither.
         */
        private val isGroup = parsed.size == 4
        private val isContactOnly = parsed.size == 2

        fun isGroup() = isGroup

        fun isContactOnly() = isContactOnly

        companion object {
            val regex = ("^([^@]*?)(@([^@]*?))?\$").toRegex()
        }
    }

    private class TextLineMessage(line: String) {
        private val parsed = regex.matchToGroups(line)
        /**
         * 'Sender @ Team: hi' gives 4 groups, so group is 'Team' and contact, at index 2, is
         * 'Sender'. 'Sender: hi' gives 2 groups and contact 'Sender'. A blank part before '@'
         * leaves 3 groups, which counts as neither.
         */
        private val isGroup = parsed.size == 4
        private val isContactOnly = parsed.size == 2
        val group: String? = if (isGroup) parsed.last() else null
        val contact: String? = if (isGroup) parsed[2] else if (isContactOnly) parsed.last() else null

        fun isGroup() = isGroup

        fun isContactOnly() = isContactOnly

        fun isContact(name: String, caseInsensitive: Boolean): Boolean {
            // A group line never matches as a contact, even when its sender equals the name.
            return group == null && contact?.equals(name, caseInsensitive) ?: false
        }

        fun isGroup(name: String): Boolean {
            return group?.equals(name, true) ?: false
        }

        override fun toString(): String {
            return "TextLineMessage(contact=$contact, group=$group)"
        }

        companion object {
            val regex = ("^(([^@:]*?)@)?([^@:]*?):.*\$").toRegex()
        }
    }

    fun hasNewMessage(event: AppNotificationEvent): Boolean {
        // Null summary text counts as no new message.
        return event.notification.summaryText?.isNotBlank() ?: false
    }

    /**
     * Exact, case-sensitive comparison with the title.
     */
    fun isCombinedNotification(event: AppNotificationEvent): Boolean = event.notification.title == "WhatsApp"

    fun isGroup(event: AppNotificationEvent, groupName: String?): Boolean {
        // The title matches as 'Team', 'Team: ...' or 'Team (...)' at its start, or when it ends
        // with '@ Team'. Both checks ignore case.
        return prefixMatchNullable(groupName, event.notification.title, true) || postFixGroupMatchNullable(groupName, event.notification.title, true)
    }

    /**
     * Matches when the search text starts with the text to find and the remainder is empty or begins with ':' or '('.
     */
    private fun prefixMatch(textToFind: String, textToSearch: String, caseInsensitive: Boolean): Boolean {
        if (!textToSearch.startsWith(textToFind, caseInsensitive)) return false
        // The start already matched, so the first occurrence is the prefix. 'Team: hi' leaves ':
        // hi' and passes, while 'Teamwork' leaves 'work' and fails.
        val textAfterWithStartingChars = textToSearch.replaceFirst(textToFind, "", caseInsensitive)
        val textAfter = textAfterWithStartingChars.trim()
        return textAfter.isBlank() || textAfter.startsWith(":") || textAfter.startsWith("(")
    }

    private fun prefixMatchNullable(textToFind: String?, textToSearch: String?, caseInsensitive: Boolean): Boolean {
        return textToFind != null && textToSearch != null && prefixMatch(textToFind, textToSearch, caseInsensitive)
    }

    private fun postFixGroupMatch(textToFind: String, textToSearch: String, caseInsensitive: Boolean): Boolean {
        return textToSearch.endsWith("@ $textToFind", caseInsensitive)
    }

    private fun postFixGroupMatchNullable(textToFind: String?, textToSearch: String?, caseInsensitive: Boolean): Boolean {
        return textToFind != null && textToSearch != null && postFixGroupMatch(textToFind, textToSearch, caseInsensitive)
    }

    fun isGroup(event: AppNotificationEvent): Boolean {
        // A missing ticker text counts as not a group.
        return event.notification.tickerText?.let { TickerText(it).isGroup() } ?: false
    }

    fun isContact(event: AppNotificationEvent, name: String?, manual: Boolean): Boolean {
        // The manual flag selects case-insensitive matching of the title prefix.
        return prefixMatchNullable(name, event.notification.title, manual)
    }

    /**
     * A line that does not match in full yields an empty list, so neither size check passes.
     */
    fun Regex.matchToGroups(line: String): List<String> = matchEntire(line).nonEmptyGroups()

    /**
     * Group 0, the whole match, is kept. Unmatched optional groups and blank ones are dropped, and
     * the rest are trimmed.
     */
    fun MatchResult?.nonEmptyGroups(): List<String> = this?.groups?.filterNotNull()
            ?.filter { it.value.isNotBlank() }
            ?.map { it.value.trim() } ?: listOf()

}
