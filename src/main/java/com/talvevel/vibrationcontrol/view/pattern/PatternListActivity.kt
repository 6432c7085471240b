/*
 * Lists stored patterns from PatternUtil.getPatterns(settings) in a refreshing list and shows an
 * icon for each row based on its total time. Tapping a row opens PatternEditActivity in edit mode,
 * passing the pattern in a bundle and using the row's icon as the animation source. The options
 * menu lets the user pick a sort order, which is saved to settings before the resume path is
 * rerun, or restore the default patterns and rebuild the list. The floating button helper,
 * settings and tutorials are created lazily. The tutorials start 500 ms after items load, and the
 * back key closes the floating menu first.
 */
package com.talvevel.vibrationcontrol.view.pattern

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.adapter.AbstractRefreshingListAdapter
import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.pattern.PatternUtil
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Animator
import com.talvevel.vibrationcontrol.util.MenuIcons
import com.talvevel.vibrationcontrol.util.Toast
import com.talvevel.vibrationcontrol.util.extensions.invoke
import com.talvevel.vibrationcontrol.util.extensions.dialog.radioButtons
import com.talvevel.vibrationcontrol.util.tutorial.Tutorial
import com.talvevel.vibrationcontrol.util.tutorial.Tutorials
import com.talvevel.vibrationcontrol.view.list.AbstractRefreshingListActivity
import com.talvevel.vibrationcontrol.viewhelpers.ScrollingTextView

/**
 * List, sort, rebuild patterns.
 */
class PatternListActivity : AbstractRefreshingListActivity<Pattern, AbstractRefreshingListAdapter<Pattern>>(), AbstractRefreshingListAdapter.AbstractViewHolder.OnItemClickListener<Pattern> {

    /**
     * Lazy, so the helper is built on first use (onResume, the tutorials or a back press) rather
     * than when the activity object is constructed.
     */
    val floatingButtonHelper: PatternListFloatingButtonHelper by lazy {
        PatternListFloatingButtonHelper(
                this)
    }

    val settings: Settings by lazy { Settings(this) }

    /**
     * Null when Tutorials.patternList returns null. Because of ?.plus, the floating helper's
     * tutorials are then skipped too.
     */
    val tutorials: Tutorial.Sequence? by lazy {
        Tutorials.patternList(settings, this, toolbar)?.plus(floatingButtonHelper.tutorials(settings))
    }

    override fun getLayout(): Int {
        return R.layout.activity_pattern_list
    }

    override fun getItems(): List<Pattern> {
        return PatternUtil.getPatterns(settings)
    }

    override fun getItemUpdateRequired(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        // Collapses the floating menu every time the activity comes back to the front, for example
        // on return from the edit screen.
        floatingButtonHelper.close()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return MenuIcons.initMenu(this, menu, R.menu.list_patterns)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_pattern_list_sort -> {
                // Falls back to UNSORTED when no order has been saved, so the dialog always has an
                // option checked.
                val selected = PatternUtil.PatternSort.selected(settings) ?: PatternUtil.PatternSort.UNSORTED

                MaterialStyledDialog.Builder(this)
                        .setTitle("Pattern sorting")
                        .setDescription("Pick a sorting method for your patterns")
                        .setHeaderColor(R.color.gv_blue)
                        .setIcon(GoogleMaterial.Icon.gmd_sort.invoke(this))
                        .withDialogAnimation(true)
                        .withIconAnimation(false)
                        .setCancelable(false)
                        .radioButtons(
                                this,
                                PatternUtil.PatternSort.values().toList(),
                                selected,
                                { getString(it.displayName) },
                                {
                                    PatternUtil.PatternSort.save(settings, it)
                                    // The choice is saved before onResume reruns the resume path,
                                    // so whatever that path loads sees the new order. This also
                                    // collapses the floating menu.
                                    onResume()
                                })
                        .show()
            }
            R.id.menu_restore_default_patterns -> {
                PatternUtil.restoreDefaults(settings)
                // The list is rebuilt after the defaults are written back, so the restored
                // patterns show up.
                rebuild(true)
                Toast.show(this, R.string.activity_pattern_list_restoring_defaults)
            }
            else -> return false
        }
        // Items handled here report true. Unknown ids return false above, so Android passes the
        // event on to other handlers.
        return true
    }

    override fun onItemsLoaded() {
        // The short delay starts the tutorial sequence after the loaded rows are on screen rather
        // than during loading.
        tutorials?.delayed(this, 500)
    }

    override fun createAdapter(): AbstractRefreshingListAdapter<Pattern> {
        return object : AbstractRefreshingListAdapter<Pattern>(R.layout.row, this) {
            override fun createHolder(view: View): AbstractViewHolder<Pattern> {
                return ViewHolder(view)
            }
        }
    }

    override fun onClick(pattern: Pattern, viewHolder: AbstractRefreshingListAdapter.AbstractViewHolder<Pattern>) {
        val b = Bundle()
        b.putSerializable(PatternEditActivity.INTENT_PATTERN, pattern)
        // The edit flag marks this as an existing pattern opened for editing, not a new one.
        b.putBoolean(PatternEditActivity.INTENT_EDIT_BOOLEAN, true)

        (viewHolder as ViewHolder).icon?.let {
            Animator.animateActivity(
                    this,
                    PatternEditActivity::class.java,
                    it,
                    b)
        }
    }

    override fun onBackPressed() {
        // The activity exits only if the helper did not use the back press to close its menu.
        if (!floatingButtonHelper.onBackPressed()) {
            super.onBackPressed()
        }
    }

    private inner class ViewHolder(itemView: View) : AbstractRefreshingListAdapter.AbstractViewHolder<Pattern>(itemView) {
        val title: TextView? = itemView.findViewById<ScrollingTextView>(R.id.title)
        val description: TextView? = itemView.findViewById<TextView>(R.id.description)
        val icon: ImageView? = itemView.findViewById<ImageView>(R.id.appIcon)

        override operator fun set(pattern: Pattern, listener: OnItemClickListener<Pattern>) {
            super.set(pattern, listener)
            val name = pattern.name
            // A null or blank name falls back to the pattern's description, so the title is never
            // empty.
            title?.text = if (name == null || name.isBlank()) pattern.patternDescription else name
            description?.text = pattern.patternDescription
            // The icon is chosen from the pattern's total time, converted to Int. The non-null
            // assertion is reached only inside icon?. so icon is already known to be present.
            icon?.setImageDrawable(PatternUtil.getPatternIcon(icon!!.context, pattern.totalTime.toInt()))
        }
    }

    companion object {
        /**
         * Static entry point that starts this activity from any context.
         */
        fun go(context: Context) {
            context.startActivity(Intent(context, PatternListActivity::class.java))
        }
    }
}
