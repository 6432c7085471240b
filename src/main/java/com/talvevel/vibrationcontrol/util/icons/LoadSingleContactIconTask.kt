/*
 * Looks up a contact photo off the main thread and shows it in an ImageView, or shows a gray
 * person icon if no photo is found. The view is held weakly, so the result is dropped if the view
 * is gone.
 */
package com.talvevel.vibrationcontrol.util.icons

import android.net.Uri
import android.os.AsyncTask
import android.widget.ImageView
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil
import java.lang.ref.WeakReference

class LoadSingleContactIconTask(val settings: Settings, imageView: ImageView)
    : AsyncTask<String, Void, Uri?>() {

    val imageViewReference = WeakReference(imageView)

    override fun doInBackground(vararg contactIds: String) =
            contactIds.map { ContactIcons.getSingle(settings, it).nullable }.firstOrNull()

    override fun onPostExecute(uri: Uri?) {
        if (uri != null) {
            imageViewReference.get()?.setImageURI(uri)
        } else {
            imageViewReference.get()
                    ?.setImageDrawable(MaterialIconUtil.gray(GoogleMaterial.Icon.gmd_person, settings.context))
        }
    }
}
