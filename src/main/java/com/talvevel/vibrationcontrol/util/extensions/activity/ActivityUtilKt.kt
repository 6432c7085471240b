/*
 * Activity helpers for toolbar setup, restoring saved values and staggering row animations.
 * getPersistable reads from the saved-instance bundle and the intent extras through
 * getSerializedData, then casts the value and calls onLoad with the activity.
 */
@file:JvmName("ActivityUtilKt")

package com.talvevel.vibrationcontrol.util.extensions.activity

import android.animation.Animator
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.storage.Persistable
import com.talvevel.vibrationcontrol.util.Option
import java.io.Serializable

/**
 * If the layout has no Toolbar under that id, null still goes to setSupportActionBar and the
 * navigation listener is skipped.
 */
fun AppCompatActivity.setupToolbar(): Toolbar? {
    val toolbar = findViewById(R.id.toolbar) as? Toolbar
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    toolbar?.setNavigationOnClickListener { onBackPressed() }
    return toolbar
}


fun AppCompatActivity.getSerializedData(savedInstanceState: Bundle?, key: String): Option<Serializable> {
    val bundle = Option(savedInstanceState?.getSerializable(key))
    val intentData = Option(intent?.extras?.getSerializable(key))

    // The saved-state lookup is the receiver of orElse, and the intent extra is its argument.
    return bundle.orElse(intentData)
}

fun <P : Persistable> AppCompatActivity.getPersistable(savedInstanceState: Bundle?, key: String): Option<P> {
    return getSerializedData(savedInstanceState, key)
            .map {
                (it as Persistable).run {
                    onLoad(this@getPersistable)
                    this as P
                }
            }
}

fun AppCompatActivity.animateRows(rowContainer: LinearLayout, onComplete: (() -> Unit)? = null) {
    // The first child is left as is; only the last row reports completion
    for (i in 1 until rowContainer.childCount) {
        val row = rowContainer.getChildAt(i)
        val animation = row.animate()
                .setStartDelay((ActivityUtil.SCALE_DELAY * i + 100).toLong())
                .scaleX(1f)
                .scaleY(1f)

        // With fewer than two children, onComplete is never called.
        if (onComplete != null && i == rowContainer.childCount-1) {
            animation.setListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator?) {
                    onComplete()
                }

                override fun onAnimationCancel(animator: Animator?) {}
                override fun onAnimationRepeat(animator: Animator?) {}
                override fun onAnimationStart(animator: Animator?) {}
            })
        }
    }
}
