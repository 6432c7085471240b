/*
 * Reads an XML properties file, in the form Exporter writes, back into the preference store. Each
 * entry goes through PreferenceSaveFunction. That function skips blacklisted keys and decides the
 * stored type from the key prefix and the text itself. After all entries are saved, a reload
 * broadcast and a toast follow. A file that cannot be opened or parsed only shows a toast and
 * saves nothing.
 */
package com.talvevel.vibrationcontrol.storage;

import android.net.Uri;
import android.widget.Toast;

import com.talvevel.vibrationcontrol.R;
import com.talvevel.vibrationcontrol.services.broadcastevents.LocalBroadcast;
import com.talvevel.vibrationcontrol.util.Function;
import com.talvevel.vibrationcontrol.util.FunctionI;
import com.talvevel.vibrationcontrol.util.Option;
import com.talvevel.vibrationcontrol.util.Tuple;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public class Importer implements Function {

    public static Importer toSettings(Settings settings) {
        return new Importer(settings);
    }

    final Settings settings;

    File file;

    private Importer(Settings settings) {
        this.settings = settings;
    }

    public Importer fromFile(String path) {
        Uri uri = Uri.parse(path);
        // Only the path part of the parsed Uri is used, so a file: Uri and a plain path both work.
        this.file = new File(uri.getPath());
        return this;
    }

    @Override
    public void apply() {
        // Runs only when the file was read; a failed read has already shown its toast.
        getProperties().forEach(new FunctionI<Properties>() {
            @Override
            public void apply(Properties value) {
                Enumeration<Object> p = value.keys();
                PreferenceSaveFunction save = new PreferenceSaveFunction(settings);
                while (p.hasMoreElements()) {
                    // Keys read by loadFromXML are Strings, so this cast holds.
                    String key = (String) p.nextElement();
                    String prop = value.getProperty(key);
                    save.apply(new Tuple<>(key, prop));
                }

                // Sent once, after every entry is saved, so that listeners reload the imported
                // values together.
                LocalBroadcast.invoke(settings.getContext(), LocalBroadcast.RELOAD_REQUIRED);
                Toast.makeText(settings.getContext(), R.string.import_export_import_done, Toast.LENGTH_LONG).show();
            }
        });
    }

    private Option<Properties> getProperties() {
        // try-with-resources closes the stream on every path, including parse failures.
        try (FileInputStream in = new FileInputStream(file)) {
            Properties properties = new Properties();
            properties.loadFromXML(in);
            return Option.of(properties);
        } catch (FileNotFoundException e) {
            Toast.makeText(settings.getContext(), R.string.import_export_file_not_found, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(settings.getContext(), R.string.import_export_file_invalid, Toast.LENGTH_LONG).show();
        }
        return Option.None();
    }

    /**
     * Save new preferences
     */
    static class PreferenceSaveFunction implements FunctionI<Tuple<String, String>> {

        final Settings settings;
        private final Set<String> blacklist;

        public PreferenceSaveFunction(Settings settings) {
            this.settings = settings;
            // The import blacklist is read once per import and checked for every key.
            this.blacklist = ImportExportBlacklist.forImport(settings.context);
        }

        @Override
        public void apply(Tuple<String, String> value) {
            if (blacklist.contains(value.x)) return;
            // A prefixed key is stored as a String under the unprefixed key, and that key is
            // checked against the blacklist too; e.g. string:code=5 saves code as the String 5.
            if (value.x.startsWith(Exporter.STRING_KEY_PREFIX)) {
                String key = value.x.substring(Exporter.STRING_KEY_PREFIX.length());
                if (!blacklist.contains(key)) settings.setString(key, value.y);
            } else if (!setInt(value.x, value.y)) {
                if (!setBoolean(value.x, value.y)) {
                    settings.setString(value.x, value.y);
                }
            }
        }

        private boolean setInt(String key, String value) {
            try {
                // parseInt rejects decimals and values outside the int range with
                // NumberFormatException, which leads to the next type being tried.
                int i = Integer.parseInt(value);
                settings.setInt(key, i);
                return true;
            } catch (NumberFormatException e) {
                //failed to get int
            }
            return false;
        }

        /**
         * matches needs the whole value to be true or false in any case, so a value with a
         * trailing space stays a String.
         */
        private Pattern booleanPattern = Pattern.compile("true|false", Pattern.CASE_INSENSITIVE);

        private boolean setBoolean(String key, String value) {
            boolean isBooleanValue = booleanPattern.matcher(value).matches();
            // Boolean.valueOf also ignores case, so it agrees with the pattern.
            if (isBooleanValue) settings.setBoolean(key, Boolean.valueOf(value));
            return isBooleanValue;
        }
    }
}
