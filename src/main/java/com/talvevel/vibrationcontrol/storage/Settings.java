/*
 * Wraps the app's default SharedPreferences with typed getters and setters. The overloads that
 * take an int treat it as a string resource id and resolve it to the key through r. Persistable
 * values and lists are stored as Base64 text of a Java-serialized array. Each element gets onSave
 * before it is written and onLoad after it is read. Reading accepts only a limited set of class
 * names, and an entry of a refused or changed class comes back as an empty array.
 */
package com.talvevel.vibrationcontrol.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import com.talvevel.vibrationcontrol.util.CrashLogging;
import com.talvevel.vibrationcontrol.util.Option;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;

public class Settings {

    /**
     * Application context
     */
    Context context;

    /**
     * Default preference store
     */
    SharedPreferences preferences;

    /**
     * Constructor
     * @param context
     */
    public Settings(Context context) {
        this.context = context;
        // All values live in the app's default SharedPreferences, the same store any other user of
        // that store sees.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Get
     * @param key
     * @return value associated to the key
     */
    public boolean getBoolean(int key) {
        // Like every int overload, this takes a string resource id whose text is the preference
        // key.
        return getBoolean(r(key), false);
    }

    public boolean getBoolean(int key, boolean defaultValue) {
        return getBoolean(r(key), defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }


    public Option<Boolean> getBooleanOpt(int key) {
        // Tells a stored false apart from an absent key, which getBoolean would both report as
        // false.
        return preferences.contains(r(key)) ? Option.Some(getBoolean(key)) : Option.<Boolean>None();
    }

    public Context getContext() {
        return context;
    }

    public int getInt(int key) {
        return getInt(r(key), 0);
    }

    public int getInt(int key, int defaultValue) {
        return getInt(r(key), defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public <T extends Persistable> ArrayList<T> getList(int key) {
        return getList(key, new ArrayList<T>());
    }

    public <T extends Persistable> ArrayList<T> getList(int key, ArrayList<T> defaultValue) {
        return getList(r(key), defaultValue);
    }

    public <T extends Persistable> ArrayList<T> getList(String key, ArrayList<T> defaultValue) {
        // A missing or empty entry yields the default; an entry of a changed or refused class
        // decodes to an empty array and so gives an empty list, not the default.
        T[] array = getArray(key, null);
        return array != null ? new ArrayList<>(Arrays.asList(array)) : defaultValue;
    }

    public Persistable getPersistable(int key) {
        return getPersistable(key, null);
    }

    public Persistable getPersistable(int key, Persistable defaultValue) {
        return getPersistable(r(key), defaultValue);
    }

    public Persistable getPersistable(String key, Persistable defaultValue) {
        // The empty-array default sends missing entries to defaultValue below; array is null only
        // when decode was skipped because there is no context.
        Persistable[] array = getArray(key, new Persistable[0]);
        if (array == null) throw new IllegalArgumentException("debug");
        // Exactly one element is required, so an entry that setList wrote with two items gives
        // defaultValue.
        return array.length == 1 ? array[0] : defaultValue;
    }

    public String getString(int key) {
        return getString(r(key), "");
    }

    public String getString(int key, int defaultValue) {
        // The default is also a resource id and is resolved to its text.
        return getString(r(key), r(defaultValue));
    }

    public String getString(int key, String defaultValue) {
        return getString(r(key), defaultValue);
    }

    public String getString(String key, String defaultValue) {
        try {
            // The assignment happens only on success, so on failure the given default is returned.
            defaultValue = preferences.getString(key, defaultValue);
        } catch (ClassCastException cce) {
            // A value of another type under this key, such as an int, is logged and removed, so
            // later reads get the default without throwing.
            CrashLogging.invoke(this, "trying to get String " + key + " but value was " + preferences.getAll().get(key), cce);
            preferences.edit().remove(key).apply();
        }
        return defaultValue;
    }

    /**
     * Setter for booleans
     * @param key
     * @param value
     */
    public void setBoolean(int key, boolean value) {
        setBoolean(r(key), value);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void setInt(int key, int value) {
        setInt(r(key), value);
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public <T extends Persistable> void setList(int key, ArrayList<T> value) {
        setList(r(key), value);
    }

    public <T extends Persistable> void setList(String key, ArrayList<T> value) {
        SharedPreferences.Editor editor = preferences.edit();
        // toArray on the empty array allocates a Persistable array of the list's size; a null list
        // encodes to null, and putString with null removes the key.
        T[] array = (T[]) new Persistable[0];
        array = value == null ? null : value.toArray(array);
        editor.putString(key, encode(array));
        editor.apply();
    }

    public <T extends Persistable> void setPersistable(int key, Option<T> value) {
        // An empty Option removes the key instead of storing an empty array.
        if (value.isEmpty()) unset(key);
        else setPersistable(r(key), value.get());
    }

    public void setPersistable(int key, Persistable value) {
        setPersistable(r(key), value);
    }

    public void setPersistable(String key, Persistable value) {
        // A single value is stored as a one-element array, the form getPersistable expects.
        Persistable[] array = {value};
        setArray(key, array);

    }

    public void setString(int key, String value) {
        setString(r(key), value);
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Remove a key from store
     * @param key
     */
    public void unset(int key) {
        SharedPreferences.Editor e = preferences.edit();
        e.remove(r(key));
        e.apply();
    }


    /** ************************************************* **/
    /** ****************** INTERNAL ********************* **/
    /** ************************************************* **/

    private <T extends Persistable> T[] getArray(String key, T[] defaultValue) {
        String str = getString(key, "");
        // Empty text stands for no entry; getString returns it for a missing key and after
        // removing a mistyped one.
        if (str.length() == 0) return defaultValue;
        return decode(str);
    }

    private <T extends Persistable> void setArray(String key, T[] value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, encode(value));
        editor.apply();
    }

    private <T extends Persistable> T[] decode(String encoded) {
        T[] array = null;
        // Without a context, nothing is decoded and null is returned.
        if (encoded != null && context != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT));

            try {
                ObjectInputStream objectIn = new ObjectInputStream(bis) {
                    // Only the app's own classes and the Java and Kotlin types they hold are read;
                    // any other class is refused like a changed one
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName().replaceFirst("^\\[+L?", "");
                        if (name.length() > 1 && !name.matches("(com\\.talvevel\\.vibrationcontrol|java\\.lang|java\\.util|kotlin)\\..*"))
                            throw new InvalidClassException(name, "not a stored value");
                        return super.resolveClass(desc);
                    }
                };
                // The erased cast only checks that the object is a Persistable array; anything
                // else raises ClassCastException, which is caught below.
                array = (T[]) objectIn.readObject();
                objectIn.close();
            } catch (InvalidClassException e) {
                // Class changed in between, or not one a stored value is made of: discard
                return (T[]) new Persistable[0];
            } catch (IOException e) {
                // Unreadable stream data reaches the caller as an IllegalArgumentException instead
                // of an IOException.
                throw new IllegalArgumentException("debug: IO", e);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("debug: class not found", e);
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("debug: Classcast", cce);
            }
            // Each element gets onLoad with the context after reading, as the counterpart of the
            // onSave done in encode.
            for (Persistable p : array) p.onLoad(context);
        }
        return array;
    }

    private <T extends Persistable> String encode(T[] array) {
        String result = null;
        // With a null array or no context, null is returned; otherwise each element's onSave runs
        // before the array is serialized.
        if (array != null && context != null) {
            for (T elm : array) {
                elm.onSave(context);
            }
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                ObjectOutputStream objectOut = new ObjectOutputStream(bos);
                objectOut.writeObject(array);
                objectOut.close();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            }
            // Base64.DEFAULT inserts line breaks, which Base64.decode in decode accepts.
            result = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        }
        return result;

    }

    /**
     * Resolve a string resource, or null without a context
     * @param s
     * @return
     */
    private String r(int s) {
        // Without a context, every key resolves to null.
        return context == null ? null : context.getString(s);
    }
}
