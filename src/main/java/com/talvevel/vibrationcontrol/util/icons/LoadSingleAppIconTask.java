/*
 * Finds one icon for an ImageView off the main thread, trying each package name in order and
 * returning the first icon found. If the view still exists, the icon is then set on it.
 */
package com.talvevel.vibrationcontrol.util.icons;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class LoadSingleAppIconTask extends AsyncTask<String, Void, Drawable> {
	/**
	 * A weak reference lets the view be collected while the task is still running.
	 */
	private final WeakReference<ImageView> imageViewReference;
	private PackageManager manager;

	public LoadSingleAppIconTask(ImageView imageView) {
		imageViewReference = new WeakReference<>(imageView);
		// The PackageManager is taken in the constructor, so the background work never needs the
		// view.
		manager = imageView.getContext().getPackageManager();
	}

	@Override
	protected Drawable doInBackground(String... apps) {
		for (String pkgName : apps) {
			try {
				Drawable applicationIcon = manager.getApplicationIcon(pkgName);
				if (applicationIcon == null) {
					Intent i = manager.getLaunchIntentForPackage(pkgName);
					if (i != null) {
						applicationIcon = manager.getActivityIcon(i);
					}
				}
				// A null icon does not end the search; the loop moves on to the next package name.
				if (applicationIcon != null) {
					return applicationIcon;
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Utils.LoadIconsTask", "Unable to find icon for package '" + pkgName + "': " + e.getMessage());
			}
		}
		// This is reached when no names were given or none produced an icon, and it leaves the
		// view unchanged.
		return null;
	}

	@Override
	protected void onPostExecute(Drawable drawable) {
		if (imageViewReference != null) {
			ImageView imageView = imageViewReference.get();
			// Skips the update if the view has been collected or no icon was found, keeping
			// whatever image the view already shows.
			if (imageView != null && drawable != null) {
				imageView.setImageDrawable(drawable);
			}
		}
	}
}
