/*
 * Runs the subclass's getMapping on a fresh HashMap in the background and passes the result to the
 * listener's setIcons there. Afterwards, onPostExecute calls notifyDone on the UI thread, so
 * notifyDone always follows setIcons.
 */
package com.talvevel.vibrationcontrol.util.icons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

public abstract class LoadIconTask<T, U> extends AsyncTask<T, Void, Void> {
	protected @SuppressLint("StaticFieldLeak") Activity activity;

	private LoadIconTaskListener<U> listener;

	LoadIconTask(Activity activity, LoadIconTaskListener<U> listener) {
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(T... items) {
		// setIcons runs on the worker thread, so the listener must not touch views inside it.
		listener.setIcons(getMapping(new HashMap<String, U>(), items));
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.notifyDone();
	}

	protected abstract Map<String, U> getMapping(Map<String, U> icons, T... items);

	public interface LoadIconTaskListener<U> {
		void notifyDone();

		void setIcons(Map<String, U> icons);
	}
}
