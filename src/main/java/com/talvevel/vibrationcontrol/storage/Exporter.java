/*
 * Writes every stored preference except those on an export blacklist to an XML properties file,
 * and asks before replacing an existing file. Callers build it with fromSettings, toFile and
 * whenDone, then call apply. If the file exists and overwrite is unset, apply shows a dialog
 * instead: OK sets overwrite and calls apply again, while Cancel only runs whenDone. String values
 * get STRING_KEY_PREFIX on their key, so that Importer can tell them from numbers and booleans
 * that are also written as text.
 */
package com.talvevel.vibrationcontrol.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.util.Function;
import com.talvevel.vibrationcontrol.util.extensions.MaterialIconUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Exporter implements Function {

    public static Exporter fromSettings(Settings settings) {
        return new Exporter(settings);
    }

    final Settings settings;

    /**
     * The target of the export; toFile must be called before apply, which opens it.
     */
    File file;

    /**
     * Set only by the overwrite dialog; once true, apply writes over an existing file without
     * asking.
     */
    boolean overwrite;

    /**
     * Runs once the export is written or declined
     */
    Function whenDone;

    /**
     * Marks the keys of String values, so that an import keeps them as Strings
     */
    static final String STRING_KEY_PREFIX = "string:";

    private Exporter(Settings settings) {
        this.settings = settings;
    }

    public Exporter toFile(String path) {
        Uri uri = Uri.parse(path);
        // Only the path part of the parsed Uri is used, so a file: Uri and a plain absolute path
        // give the same file.
        this.file = new File(uri.getPath());
        return this;
    }

    public Exporter whenDone(Function whenDone) {
        this.whenDone = whenDone;
        return this;
    }

    @Override
    public void apply() {
        SharedPreferences p = settings.preferences;
        // With an existing file and no consent yet, apply only shows the dialog and returns;
        // whenDone runs later, after the dialog choice or the repeated apply.
        if (!overwrite && file.exists()) replaceDialog();
        else {
            Map<String, ?> keys = p.getAll();
            Properties properties = new Properties();
            // The entries are copied into a list so they can be sorted by key and walked in that
            // order.
            List<Map.Entry<String, ?>> orderedEntries = new ArrayList<>(keys.entrySet());

            // order entries by keys
            Collections.sort(orderedEntries, new Comparator<Map.Entry<String, ?>>() {
                @Override
                public int compare(Map.Entry<String, ?> lhs, Map.Entry<String, ?> rhs) {
                    return lhs.getKey().compareTo(rhs.getKey());
                }
            });

            // get set of blacklisted preferences
            Set<String> blacklist = ImportExportBlacklist.forExport(settings.context);

            // save settings to a string-string map
            for (Map.Entry<String, ?> entry : orderedEntries) {
                String key = entry.getKey();
                // Blacklisted keys are left out, and entries with a null key or value are skipped
                // because Properties does not accept nulls.
                if (blacklist.contains(key)) continue;
                if (key == null || entry.getValue() == null) continue;
                // For example, a Boolean true under vibrate is stored as vibrate=true, while the
                // String abc under name is stored as string:name=abc.
                properties.setProperty(entry.getValue() instanceof String ? STRING_KEY_PREFIX + key : key, entry.getValue().toString());
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // storeToXML writes the localized title as the file's comment, and the success
                // toast shows only when writing succeeded.
                properties.storeToXML(out, settings.getContext().getString(R.string.import_export_file_title));

                Context context = settings.getContext();
                Toast.makeText(context, R.string.import_export_export_done, Toast.LENGTH_LONG).show();
            } catch (FileNotFoundException e) {
                // A path that cannot be opened for writing, such as one in a missing folder, ends
                // up here.
                Toast.makeText(settings.getContext(), R.string.import_export_file_not_found, Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(settings.getContext(), R.string.import_export_file_invalid, Toast.LENGTH_LONG).show();
            }
            // whenDone runs after success and after either failure toast alike.
            if (whenDone != null) whenDone.apply();
        }
    }

    /**
     * Request if the user wants to replace the file.
     */
    private void replaceDialog() {
        Context context = settings.getContext();
        MaterialDialog.SingleButtonCallback accepted = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Accepting sets overwrite and runs apply again, which now writes the file and
                // then calls whenDone.
                overwrite = true;
                apply();
            }
        };
        MaterialDialog.SingleButtonCallback declined = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Declining writes nothing but still calls whenDone, so the caller can carry on.
                if (whenDone != null) whenDone.apply();
            }
        };
        // The dialog cannot be cancelled, so it is closed through one of its two buttons.
        new MaterialStyledDialog.Builder(context)
                .setTitle(context.getString(R.string.dialog_export_overwrite_title))
                .setDescription(context.getString(R.string.dialog_export_overwrite_description))
                .setPositive(context.getString(android.R.string.ok), accepted)
                .setNegative(context.getString(android.R.string.cancel), declined)
                .setHeaderColor(R.color.gv_orange)
                .setIcon(MaterialIconUtil.invoke(GoogleMaterial.Icon.gmd_file_upload, context))
                .withDialogAnimation(true)
                .withIconAnimation(false)
                .setCancelable(false)
                .show();
    }

}
