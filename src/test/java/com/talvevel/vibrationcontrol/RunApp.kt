/*
 * Runs the manifest's launcher activity in Robolectric with native graphics on a 360 by 640 dp
 * xhdpi screen. launch finds the launcher intent through the package manager, loads its activity
 * class by name, drives it through setup and drains the main looper. It then walks the visible
 * views printing their texts, draws the window's decor view into a bitmap saved as PNG, and takes
 * the activity through pause, stop and destroy.
 */
package com.talvevel.vibrationcontrol

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, outside the test suite: `mvn test -Dtest=RunApp`. Starts the manifest's launcher activity,
 * prints the texts on its screen and writes a picture of it to target/screenshots/launcher.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // Fails with a NullPointerException when the manifest declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        // Runs work posted to the main looper during setup, so the view tree is laid out before it
        // is read and drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val root = controller.get().window.decorView
        println("Screen of ${cls.simpleName}:")
        printTexts(root)
        // Sized from the laid-out decor view; at xhdpi (2x) the 360 by 640 dp screen is 720 by
        // 1280 pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The system property screenshot.dir overrides the default folder.
        val file = File(System.getProperty("screenshot.dir", "target/screenshots"), "launcher.png")
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality value 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
        controller.pause().stop().destroy()
    }

    private fun printTexts(view: View) {
        // A view that is INVISIBLE or GONE is skipped with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
