/*
 * Maps each given package name to its icon, falling back to the icon of the package's launch
 * activity when the application icon is null. A package the PackageManager cannot find is logged
 * and left out of the map.
 */
package com.talvevel.vibrationcontrol.util.icons;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.Map;

public class LoadAppIconTask extends LoadIconTask<String, Drawable> {
	public LoadAppIconTask(Activity activity, LoadIconTaskListener<Drawable> listener) {
		super(activity, listener);
	}

	@Override
	protected Map<String, Drawable> getMapping(Map<String, Drawable> icons, String... apps) {
		// The activity field comes from LoadIconTask and supplies the PackageManager used for
		// every lookup.
		PackageManager manager = activity.getPackageManager();
		for (String pkgName : apps) {
			try {
				Drawable ico = manager.getApplicationIcon(pkgName);
				if (ico == null) {
					Intent i = manager.getLaunchIntentForPackage(pkgName);
					if (i != null) {
						ico = manager.getActivityIcon(i);
					}
				}
				// The value can still be null if both lookups give nothing, since it is stored
				// without a check.
				icons.put(pkgName, ico);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Utils.LoadIconsTask", "Unable to find icon for package '" + pkgName + "': " + e.getMessage());
			}
		}
		return icons;
	}
}
