/*
 * Shows a chain of on-screen explanations, each pointing at one view, one after another, and skips
 * any whose view cannot be found. A Tutorial pairs a Target with optional before and after hooks.
 * Target builds its TapTarget from a view provider only when first shown. Sequence collects
 * tutorials and runs them in order, with each one's completion starting the next. The companion
 * builds a Sequence only while a boolean settings flag is unset, and only markShown sets that
 * flag.
 */
package com.talvevel.vibrationcontrol.util.tutorial

import android.app.Activity
import android.view.View
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.Future

/**
 * Describe a target in the user interface for explanation
 */

data class Tutorial(val target: Target, val before: (() -> Unit)? = null, val after: (() -> Unit)? = null) :
    Iterable<Tutorial> {

    /**
     * Describe a view that should be targeted
     *
     * @property view A function returning the target view, if any
     * @property title The target title string resource identifier
     * @property description The target description string resource identifier
     * @property color The target's color, must be a color resource identifier
     * @property targetSize The target's radius size
     */
    data class Target(
        val view: () -> View?,
        val title: Int,
        val description: Int,
        val color: Int = R.color.gv_blue,
        val targetSize: TargetSize
    ) {

        // Built on demand, when the target will actually be displayed
        val tapTarget: TapTarget? by lazy {
            // The view provider runs once, on first access, and lazy caches the result, so a null
            // view stays null for this Target even if the view appears later.
            view()?.run {
                // The radius grows with the user's text size. For example, size 33 at fontScale
                // 1.3 gives 42.
                val fontScale = resources.configuration.fontScale
                TapTarget.forView(this, context.getString(title), context.getString(description))
                    .outerCircleColor(color)
                    .dimColor(android.R.color.black)
                    .drawShadow(true)
                    .cancelable(true)
                    .tintTarget(true)
                    .transparentTarget(true)
                    .titleTextSize(20)
                    .descriptionTextSize(14)
                    .targetRadius(targetSize.scaledSize(fontScale))
            }
        }

        /**
         * These defaults are shared by all three invoke overloads.
         */
        companion object {

            private var defaultColor = R.color.gv_blue
            private var defaultSize = 33 // dp

            operator fun invoke(
                view: View,
                title: Int,
                description: Int,
                color: Int = defaultColor,
                size: Int = defaultSize,
                scaleTarget: Boolean = true
            ) = Target({ view }, title, description, color, TargetSize(size, scaleTarget))

            /**
             * Unlike the overload that takes a View, this one defers the view lookup until the
             * target is shown.
             */
            operator fun invoke(
                view: () -> View?,
                title: Int,
                description: Int,
                color: Int = defaultColor,
                size: Int = defaultSize,
                scaleTarget: Boolean = true
            ) = Target(view, title, description, color, TargetSize(size, scaleTarget))

            operator fun invoke(
                view: View,
                title: Int,
                description: Int,
                color: Int = defaultColor,
                targetSize: TargetSize
            ) = Target({ view }, title, description, color, targetSize)
        }
    }

    data class TargetSize(val size: Int, val scaled: Boolean) {

        /**
         * Truncates rather than rounds. For example, 33 at 1.15 gives 37.95, which becomes 37,
         * while an unscaled size stays 33.
         */
        fun scaledSize(fontScale: Float) = if(scaled) {
            (size * fontScale).toInt()
        } else {
            size
        }
    }

    /**
     * A single Tutorial acts as a one-element list, so it can be passed wherever an Iterable of
     * tutorials is expected.
     */
    override fun iterator(): Iterator<Tutorial> = setOf(this).iterator()
    /**
     * Sequence(this) goes through Sequence's companion invoke, which creates a new Sequence
     * holding this tutorial before ts is appended.
     */
    operator fun plus(ts: Iterable<Tutorial>) = Sequence(this) + ts

    /**
     * before runs only when the target is actually displayed. If there is no view, onComplete runs
     * at once and neither hook runs.
     */
    operator fun invoke(activity: Activity, onComplete: () -> Unit) {
        target.tapTarget?.let { tapTarget ->
            before?.invoke()
            TapTargetView.showFor(activity, tapTarget, Listener {
                // Completion runs before the after hook.
                onComplete()
                after?.invoke()
            })
        }?:onComplete()
    }

    class Sequence: Iterable<Tutorial> {

        private var tutorials = mutableListOf<Tutorial>()

        override fun iterator(): Iterator<Tutorial> = tutorials.iterator()

        /**
         * Mutates and returns this same instance, so a + b also changes a. A null list adds
         * nothing.
         */
        operator fun plus(tutorialList: Iterable<Tutorial>?): Sequence {
            tutorialList?.let { tutorials.addAll(it) }
            return this
        }

        operator fun invoke(activity: Activity) = executeSequence(activity, tutorials)

        /**
         * Each step waits for the current target to be dismissed, then recurses on a copy without
         * the first element. An empty list ends the chain.
         */
        private fun executeSequence(activity: Activity, targets: List<Tutorial>, onComplete: (() -> Unit)? = null) {
            if(targets.isEmpty()) {
                onComplete?.invoke()
            } else {
                targets.first().invoke(activity) {
                    executeSequence(activity, targets.drop(1), onComplete)
                }
            }
        }

        /**
         * The sleep is the Future's work, and the sequence starts in the andFinally callback once
         * it ends.
         */
        fun delayed(activity: Activity, delay: Long): Future<Unit> {
            return Future({ Thread.sleep(delay) }).andFinally {
                invoke(activity)
            }
        }

        companion object {
            /**
             * An existing Sequence is returned as is, so later plus calls change the caller's
             * instance.
             */
            operator fun invoke(initialValue: Iterable<Tutorial>?) =
                if(initialValue is Sequence) initialValue
                else Sequence() + initialValue
        }
    }

    private class Listener(val onComplete: () -> Unit): TapTargetView.Listener() {

        /**
         * Dismissal is what advances the sequence to the next tutorial.
         */
        override fun onTargetDismissed(view: TapTargetView?, userInitiated: Boolean) {
            super.onTargetDismissed(view, userInitiated)
            onComplete()
        }

        /**
         * A tap on the outer circle follows the same path as a cancel.
         */
        override fun onOuterCircleClick(view: TapTargetView?) {
            super.onOuterCircleClick(view)
            onTargetCancel(view)
        }
    }

    companion object {
        /**
         * t is evaluated only when the flag allows showing, so the targets are never built
         * otherwise.
         */
        operator fun invoke(s: Settings, key: Int, t: () -> Iterable<Tutorial>): Sequence? =
            if (canShow(s, key)) {
                Sequence(t())
            } else {
                null
            }

        fun canShow(settings: Settings, key: Int) = !wasShown(settings, key)

        fun wasShown(settings: Settings, key: Int) = settings.getBoolean(key)

        fun markShown(settings: Settings, key: Int) {
            settings.setBoolean(key, true)
        }
    }
}
