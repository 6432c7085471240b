package com.talvevel.vibrationcontrol.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;
import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.storage.Exporter;
import com.talvevel.vibrationcontrol.storage.Importer;
import com.talvevel.vibrationcontrol.storage.Settings;
import com.talvevel.vibrationcontrol.util.Function;
import com.talvevel.vibrationcontrol.util.Permissions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Screen with no layout of its own: it checks storage permissions, opens a picker, runs the import
 * or export, then finishes.
 */
public abstract class AbstractImportExportActivity extends AppCompatActivity {
	/**
	 * Request ID for the file picker during an import
	 */
	private static final int IMPORT_FILE_REQUEST_ID = 346;
	/**
	 * Request ID for the folder picker during an export
	 */
	private static final int EXPORT_FOLDER_REQUEST_ID = 347;
	/**
	 * Request ID for the storage permissions request during an import
	 */
	private static final int PERMISSION_IMPORT_REQUEST_ID = 34;
	/**
	 * Request ID for the storage permissions request during an export
	 */
	private static final int PERMISSION_EXPORT_REQUEST_ID = 35;

	Settings settings;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before startImport or startExport, which subclasses call right after
		// super.onCreate.
		settings = new Settings(this);
	}

	/**
	 * Ensures permissions and start the import process
	 */
	protected void startImport() {
		// If a permission request is launched instead, the picker opens later from
		// onRequestPermissionsResult.
		if (ensurePermissions(PERMISSION_IMPORT_REQUEST_ID))
			pickFileForImport();

	}

	/**
	 * Ensures permissions and start the export process
	 */
	protected void startExport() {
		if (ensurePermissions(PERMISSION_EXPORT_REQUEST_ID))
			pickFolderForExport();
	}

	/**
	 * Does the import from the selected file
	 *
	 * @param file The picked file from which to import settings
	 */
	private void doImport(Uri file) {
		// getPath yields a filesystem path because getPickedItem always returns a file uri.
		Importer.toSettings(settings)
				.fromFile(file.getPath())
				.apply();

		finish();
	}

	/**
	 * Does the export from the selected folder
	 *
	 * @param folder The picked folder in which to export the settings
	 */
	private void doExport(Uri folder) {
		Exporter.fromSettings(settings)
				.toFile(folder + "/" + filename())
				.whenDone(new Function() {
					@Override
					public void apply() {
						finish();
					}
				})
				.apply();
	}

	/**
	 * Constructs the filename to export the settings to
	 *
	 * @return A constructed filename
	 */
	@SuppressLint("SimpleDateFormat")
	private String filename() {
		// The date pattern comes from a string resource and is formatted with the default locale.
		String date = new SimpleDateFormat(getString(R.string.import_export_new_file_date))
				.format(Calendar.getInstance().getTime());
		return getString(R.string.import_export_new_file_start) + date + getString(R.string.import_export_new_file_extension);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker for either request closes the activity; any other request code goes
		// to super.
		if (requestCode == IMPORT_FILE_REQUEST_ID && resultCode == RESULT_OK) {
			doImport(getPickedItem(data));
		} else if (requestCode == EXPORT_FOLDER_REQUEST_ID && resultCode == RESULT_OK) {
			doExport(getPickedItem(data));
		} else if (requestCode != EXPORT_FOLDER_REQUEST_ID && requestCode != IMPORT_FILE_REQUEST_ID) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Permissions.Result result = Permissions.result(settings, permissions, grantResults);

		boolean hasPermissions = result.grants(Manifest.permission.READ_EXTERNAL_STORAGE)
				&& result.grants(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Both storage permissions must be granted; the request ID decides which picker reopens.
		if (requestCode == PERMISSION_EXPORT_REQUEST_ID && hasPermissions) {
			pickFolderForExport();
		} else if (requestCode == PERMISSION_IMPORT_REQUEST_ID && hasPermissions) {
			pickFileForImport();
		} else if (requestCode == PERMISSION_EXPORT_REQUEST_ID || requestCode == PERMISSION_IMPORT_REQUEST_ID) {
			// The storage permissions have not been granted by the user, closing the activity
			finish();
		}

		// Super runs for every request code, including the two handled here.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Starts a file picker to get a file to import the setting from
	 */
	private void pickFileForImport() {
		Intent i = new Intent(this, FilePickerActivity.class);
		// Can create new folder(s)
		i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
		// Pick a file
		i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
		startActivityForResult(i, IMPORT_FILE_REQUEST_ID);
	}

	/**
	 * Starts a folder picker to get where to save the file to export the settings to
	 */
	private void pickFolderForExport() {
		Intent i = new Intent(this, FilePickerActivity.class);
		// Can create new folder(s)
		i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
		// Pick a folder
		i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
		startActivityForResult(i, EXPORT_FOLDER_REQUEST_ID);
	}

	/**
	 * Ensures the permissions necessary to read and write files on the external storage are granted
	 *
	 * @param requestId If a permission request is necessary, the request ID to be used
	 * @return True if the permissions have been granted, false if a permission request has been launched
	 */
	private boolean ensurePermissions(int requestId) {
		boolean hasPermission = Permissions.hasPermission(settings, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (!hasPermission) {
			Permissions.requestBuilder(this)
					.with(Manifest.permission.READ_EXTERNAL_STORAGE)
					.with(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.request(requestId);
		}
		// False means a request is pending, so the caller must not open a picker yet.
		return hasPermission;
	}

	/**
	 * Gets the uri of the selected item using a file picker dialog and some
	 * ugly details to convert from content:// to file://
	 *
	 * @param data The data intent from a dialog box result
	 * @return The file:// uri to the selected item
	 */
	private Uri getPickedItem(Intent data) {
		// The picker returns a content uri; it is resolved to a File and rebuilt as a file uri.
		Uri uri = data.getData();
		File file = Utils.getFileForUri(uri);
		return Uri.fromFile(file);
	}

	/**
	 * The import starts as soon as the activity is created.
	 */
	public static class ImportActivity extends AbstractImportExportActivity {
		@Override
		protected void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			startImport();
		}
	}

	/**
	 * The export starts as soon as the activity is created.
	 */
	public static class ExportActivity extends AbstractImportExportActivity {
		@Override
		protected void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			startExport();
		}
	}
}
