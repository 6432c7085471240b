/*
 * A Robolectric test fills the shadowed package manager with fake apps and checks how
 * AppListActivity lists and opens them. install registers each package. Only launcher apps also
 * answer the MAIN/LAUNCHER intent query, so the default list holds just those, sorted by label.
 * The show-all menu item then brings in the rest.
 */
package com.talvevel.vibrationcontrol.view.list

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.support.v7.widget.RecyclerView
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.subhandler.AppSubHandler
import com.talvevel.vibrationcontrol.view.*
import com.talvevel.vibrationcontrol.view.handler.WhatsAppEventHandlerEditActivity
import com.talvevel.vibrationcontrol.view.handler.subhandler.AppHandlerEditActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppListActivityTest {

    /**
     * With launcher = false the package is installed but never answers the MAIN/LAUNCHER query,
     * which keeps Sync off the default list.
     */
    private fun install(pkg: String, label: String, launcher: Boolean) {
        val pm = shadowOf(app.packageManager)
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        if (launcher) pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info; nonLocalizedLabel = label }
        })
    }

    @Test
    fun launcherAppsOpenTheirEditorAndMenuShowsAllApps() {
        grantNotificationAccess()
        install("com.whatsapp", "WhatsApp", true)
        install("com.example.mail", "Mail", true)
        install("com.example.sync", "Sync", false)
        val a = launch(AppListActivity::class.java).get()
        val list = a.findViewById<RecyclerView>(R.id.pattern_list)

        // Mail comes before WhatsApp although it was installed later, so the rows follow their
        // labels.
        assertEquals(listOf("Mail", "WhatsApp"), list.column(R.id.name))
        list.getChildAt(0).performClick()
        val editor = shadowOf(a).nextStartedActivity
        assertEquals(AppHandlerEditActivity::class.java.name, editor.component!!.className)
        // A plain app opens the generic editor with an AppSubHandler for its package as a
        // serialized extra, while com.whatsapp goes to its own editor.
        assertEquals("com.example.mail", (editor.getSerializableExtra(AppHandlerEditActivity.subHandlerIntentKey) as AppSubHandler).packageName)
        list.getChildAt(1).performClick()
        assertEquals(WhatsAppEventHandlerEditActivity::class.java.name, a.next())

        a.menu(R.id.menu_toggle_apps_show_all)
        // relayout binds the rows added by the toggle before they are read. containsAll keeps the
        // check independent of any other packages the list may show.
        list.relayout()
        assertTrue(list.column(R.id.name).containsAll(listOf("Mail", "Sync", "WhatsApp")))
    }
}
