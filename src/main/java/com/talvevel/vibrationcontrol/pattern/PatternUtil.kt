/*
 * Builds the list of vibration patterns shown to the user and edits the stored user list in
 * Settings. That list is the no-vibration pattern, then the stored user patterns, then the
 * built-in defaults, unless the include-default flag says the defaults were already copied into
 * the stored list. delete and save copy the defaults into the stored list the first time a default
 * is removed or edited, and then set that flag. restoreDefaults removes the defaults again and
 * clears the flag. PatternSort orders the result by a choice kept under its own setting.
 */
package com.talvevel.vibrationcontrol.pattern

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.Toast

import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Option
import com.talvevel.vibrationcontrol.util.extensions.EnumUtil
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil

object PatternUtil {

    @JvmStatic
    fun getPatterns(settings: Settings): List<Pattern> {
        val noVibration = listOf(this.getNoVibration(settings.context))
        val userPatterns = settings.getList(R.string.setting_user_patterns, arrayListOf<Pattern>())
        // When the flag is true the defaults already live in userPatterns, so appending them again
        // would list each one twice. Before sorting, the order is: no-vibration, user entries (new
        // ones first, since save inserts at index 0), then defaults.
        val patterns =
                noVibration +
                userPatterns +
                if (!settings.getBoolean(R.string.setting_user_patterns_include_default, false))
                    getDefaultPatterns(settings.context).toList()
                else
                    emptyList()
        // A null sort keeps the joined order. Any real sort also moves the no-vibration entry
        // according to its own name or length.
        return PatternSort.selected(settings)?.sort(patterns) ?: patterns
    }

    @JvmStatic
    fun getPatternCount(settings: Settings): Int {
        // Rebuilds and sorts the whole list just to count it. The count includes the no-vibration
        // entry, so it is never below one.
        return PatternUtil.getPatterns(settings).count()
    }

    @JvmStatic
    fun getPatternIcon(context: Context, length: Int): Drawable {
        // Integer math maps length to an alpha of 25..125. For example, 0 gives 25, 1000 gives 25
        // + 100000/4000 = 50, and anything from 4000 up gives 125. Lengths under 40 add nothing
        // because the division truncates.
        val iconicsDrawable = this.getPatternIcon(context)
        // Longer patterns get a more opaque icon, capped at 4 seconds
        return iconicsDrawable.alpha(25 + (Math.min(length, 4000) * 100 / 4000))
    }

    @JvmStatic
    fun getPatternIcon(context: Context): IconicsDrawable {
        // Returns IconicsDrawable rather than Drawable so the overload above can call alpha on it.
        return MaterialIconUtil.black(GoogleMaterial.Icon.gmd_vibration, context)
    }

    fun getPatternScreenOnIcon(context: Context): Drawable? {
        // Context.getDrawable exists from API 21. Earlier versions fall back to the deprecated
        // Resources.getDrawable, which ignores the context theme.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            context.getDrawable(R.drawable.ic_pattern_screen_on)
        else
            context.resources.getDrawable(R.drawable.ic_pattern_screen_on)
    }

    fun getPatternInCallIcon(context: Context): Drawable? {
        // Same API split as getPatternScreenOnIcon.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            context.getDrawable(R.drawable.ic_pattern_in_call)
        else
            context.resources.getDrawable(R.drawable.ic_pattern_in_call)
    }

    @JvmStatic
    fun delete(settings: Settings, pattern: Pattern): Boolean {
        val userPatterns = settings.getList(R.string.setting_user_patterns, arrayListOf<Pattern>())
        val defaultPatterns = getDefaultPatterns(settings.context).toList()
        // When the flag is true the defaults are already in the stored list, so only that list is
        // edited. If the stored list ends up empty, the flag is cleared so getPatterns appends the
        // defaults again; this runs even when nothing was removed.
        if (settings.getBoolean(R.string.setting_user_patterns_include_default)) {
            val deleted = PatternUtil.delete(settings, pattern, userPatterns)
            if (userPatterns.size == 0) {
                settings.setBoolean(R.string.setting_user_patterns_include_default, false)
            }
            return deleted
        } else {
            // Deleting a default that is not yet copied: every default is appended after the user
            // entries, matching the order in getPatterns. Then the target is removed, and only
            // after that is the flag set, so the remaining defaults are listed once. If the
            // removal reports false, nothing is written and the flag stays false.
            if (defaultPatterns.contains(pattern)) {
                userPatterns.addAll(defaultPatterns)
                if (PatternUtil.delete(settings, pattern, userPatterns)) {
                    settings.setBoolean(R.string.setting_user_patterns_include_default, true)
                    return true
                }
                return false
            } else {
                // Not a default, so only the stored list can hold it; returns false when it is not
                // there.
                return PatternUtil.delete(settings, pattern, userPatterns)
            }
        }
    }

    /**
     * Removes the first equal entry and writes the list back. When no entry matches, settings are
     * left untouched.
     */
    private fun delete(settings: Settings, pattern: Pattern, userPatterns: ArrayList<Pattern>): Boolean {
        return if (userPatterns.contains(pattern)) {
            userPatterns.remove(pattern)
            settings.setList(R.string.setting_user_patterns, userPatterns)
            true
        } else {
            false
        }
    }

    @JvmStatic
    fun save(settings: Settings, pattern: Pattern, originalPattern: Option<Pattern>): Boolean {
        val userPatterns = settings.getList(R.string.setting_user_patterns, arrayListOf<Pattern>())
        val defaultPatterns = getDefaultPatterns(settings.context).toList()
        // Same flag logic as delete. Editing a default that is not yet copied first copies all
        // defaults, so the edit can replace that default in place. The flag is set only if the
        // save succeeds.
        if (settings.getBoolean(R.string.setting_user_patterns_include_default)) {
            return PatternUtil.save(settings, pattern, originalPattern, userPatterns)
        } else {
            if (originalPattern.nonEmpty() && defaultPatterns.contains(originalPattern.get())) {
                userPatterns.addAll(defaultPatterns)
                if (PatternUtil.save(settings, pattern, originalPattern, userPatterns)) {
                    settings.setBoolean(R.string.setting_user_patterns_include_default, true)
                    return true
                }
                return false
            } else {
                // A new pattern, or an edit of a user entry, is saved straight into the stored
                // list.
                return PatternUtil.save(settings, pattern, originalPattern, userPatterns)
            }
        }
    }

    fun restoreDefaults(settings: Settings) {
        // ArrayList.remove drops only the first equal entry for each default. Clearing the flag
        // afterwards lets getPatterns append the built-in set again. Entries that no longer equal
        // any default stay as user entries.
        val userPatterns = settings.getList(R.string.setting_user_patterns, arrayListOf<Pattern>())
        for (defaultPattern in getDefaultPatterns(settings.context)) {
            userPatterns.remove(defaultPattern)
        }
        settings.setList(R.string.setting_user_patterns, userPatterns)
        settings.setBoolean(R.string.setting_user_patterns_include_default, false)
    }

    private fun save(settings: Settings, pattern: Pattern, originalPattern: Option<Pattern>, userPatterns: ArrayList<Pattern>): Boolean {
        // Rejected as a duplicate when a new pattern is already in the list, or when an edit turns
        // the pattern into one already present. Saving an edit unchanged is allowed. The check
        // only looks at the list passed in.
        if (
                originalPattern.isEmpty() && userPatterns.contains(pattern)
                || originalPattern.nonEmpty() && pattern != originalPattern.get() && userPatterns.contains(pattern)
                ) {
            // indexOf cannot return -1 here because contains just matched. The message appends the
            // name of that existing equal entry.
            Toast.makeText(settings.context, "${settings.context.getString(R.string.error_pattern_already_present)} ${userPatterns[userPatterns.indexOf(pattern)].name}", Toast.LENGTH_LONG).show()
            return false
        } else {
            // Replace the original, or add at the top
            if (originalPattern.nonEmpty()) {
                // If the original is not in the list, the edit is kept as a new entry at the top
                // instead of being dropped.
                val position = userPatterns.indexOf(originalPattern.get())
                if (position >= 0) {
                    userPatterns[position] = pattern
                } else {
                    userPatterns.add(0, pattern)
                }
            } else {
                userPatterns.add(0, pattern)
            }
            settings.setList(R.string.setting_user_patterns, userPatterns)
            return true
        }
    }

    @JvmStatic
    fun getNoVibration(context: Context): Pattern {
        // A single zero entry; getPatterns prepends it on every call rather than reading it from
        // settings.
        return Pattern(longArrayOf(0L), context.getString(R.string.default_pattern_empty))
    }

    /**
     * Built anew on every call, with titles taken from current resources. delete, save and
     * restoreDefaults find these entries in the stored list through contains, indexOf and remove,
     * which rely on Pattern equality. Changing an entry here therefore stops stored copies of the
     * old entry from matching. Indices 0 and 1 are also read by the deprecated getters below.
     */
    private fun getDefaultPatterns(context: Context): List<Pattern> {
        return listOf(
                Pattern(longArrayOf(250L), context.getString(R.string.default_pattern_single_short)),
                Pattern(longArrayOf(500L), context.getString(R.string.default_pattern_single_long)),
                Pattern(longArrayOf(250L, 125L), 2),
                Pattern(longArrayOf(250L, 250L), 2, context.getString(R.string.default_pattern_normal)),
                Pattern(longArrayOf(400L, 125L), 2),
                Pattern(longArrayOf(400L, 250L), 2),
                Pattern(longArrayOf(600L, 500L), 2),
                Pattern(longArrayOf(600L, 250L), 2),
                Pattern(longArrayOf(800L, 500L), 2),
                Pattern(longArrayOf(250L, 125L), 3),
                Pattern(longArrayOf(250L, 250L), 3),
                Pattern(longArrayOf(400L, 125L), 3),
                Pattern(longArrayOf(400L, 250L), 3),
                Pattern(longArrayOf(600L, 500L), 3),
                Pattern(longArrayOf(600L, 250L), 3),
                Pattern(longArrayOf(800L, 500L), 3),
                Pattern(longArrayOf(250L, 125L), 4),
                Pattern(longArrayOf(250L, 250L), 4),
                Pattern(longArrayOf(400L, 125L), 4),
                Pattern(longArrayOf(400L, 250L), 4),
                Pattern(longArrayOf(600L, 500L), 4),
                Pattern(longArrayOf(600L, 250L), 4),
                Pattern(longArrayOf(800L, 500L), 4),

                Pattern(longArrayOf(133L, 60L), 10, context.getString(R.string.default_pattern_starting_car)),
                Pattern(longArrayOf(230L, 250L, 215L, 250L, 200L, 250L, 185L, 250L, 160L)),
                Pattern(longArrayOf(500L, 250L, 250L, 250L, 500L, 250L, 250L, 250L, 500L)),
                Pattern(longArrayOf(500L, 500L, 250L, 500L, 500L, 500L, 250L, 500L, 500L))
        )
    }

    @Deprecated("")
    @JvmStatic
    fun getShortVibration(context: Context): Pattern {
        return this.getDefaultPatterns(context)[0]
    }

    @Deprecated("")
    @JvmStatic
    fun getLongVibration(context: Context): Pattern {
        return this.getDefaultPatterns(context)[1]
    }

    /**
     * Each constant is a Comparator over Pattern; displayName holds a string resource id for the
     * sort's label.
     */
    enum class PatternSort(val displayName: Int) : Comparator<Pattern> {
        UNSORTED(R.string.sort_pattern_unsorted) {
            override fun compare(left: Pattern, right: Pattern): Int {
                return 0
            }
        },
        NAME(R.string.sort_pattern_name) {
            override fun compare(left: Pattern, right: Pattern): Int {
                val t1 = left.name
                val t2 = right.name
                // Null or blank names sort after every named pattern and tie with each other.
                // Named patterns use String.compareTo, which is case-sensitive, so "Zeta" comes
                // before "alpha".
                return if (t1.isNullOrBlank() && t2.isNullOrBlank()) 0
                else if (t1.isNullOrBlank()) 100
                else if (t2.isNullOrBlank()) -100
                else t1.compareTo(t2)
            }
        },
        SIMPLE_LENGTH_ASC(R.string.sort_pattern_simple_length_asc) {
            override fun compare(left: Pattern, right: Pattern): Int {
                val l1 = left.patternTime
                val l2 = right.patternTime
                return if (l1 < l2) -1 else if (l1 == l2) 0 else 1
            }
        },
        SIMPLE_LENGTH_DESC(R.string.sort_pattern_simple_length_desc) {
            override fun compare(left: Pattern, right: Pattern): Int {
                // Operands are swapped compared with the ascending comparator, which reverses the
                // order; ties still return 0.
                val l1 = right.patternTime
                val l2 = left.patternTime
                return if (l1 < l2) -1 else if (l1 == l2) 0 else 1
            }
        },
        TOTAL_LENGTH_ASC(R.string.sort_pattern_total_length_asc) {
            override fun compare(left: Pattern, right: Pattern): Int {
                val l1 = left.totalTime
                val l2 = right.totalTime
                return if (l1 < l2) -1 else if (l1 == l2) 0 else 1
            }
        },
        TOTAL_LENGTH_DESC(R.string.sort_pattern_total_length_desc) {
            override fun compare(left: Pattern, right: Pattern): Int {
                val l1 = right.totalTime
                val l2 = left.totalTime
                return if (l1 < l2) -1 else if (l1 == l2) 0 else 1
            }
        };

        fun sort(patterns : Iterable<Pattern>): List<Pattern> {
            // sortedWith is stable, so equal patterns, and every pattern under UNSORTED, keep
            // their input order.
            return patterns.sortedWith(this)
        }

        companion object : EnumUtil.EnumCompanion<PatternSort>() {
            fun selected(settings: Settings): PatternSort? {
                // Null when no sort name is stored, when fromString yields null, or when the
                // stored sort is UNSORTED, so getPatterns can skip sorting.
                return settings.getString(R.string.setting_user_patterns_sort)?.fromString()?.let { if (it == UNSORTED) null else it }
            }

            fun save(settings: Settings, sort: PatternSort) {
                // Stores the enum constant name, which selected reads back through fromString.
                settings.setString(R.string.setting_user_patterns_sort, sort.name)
            }
        }
    }
}
