/*
 * Keeps app data in one private shared-preferences file. Strings are stored as they are, while
 * objects go through Java serialization and Base64 into a string value and come back by the
 * reverse path. Reads never throw for bad data: a missing, unreadable or wrongly typed value reads
 * back as null, and a shop list as an empty list. Writes use apply, so they take effect in memory
 * at once and reach disk later.
 */
package co.tortevo.gooutz.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import co.tortevo.gooutz.model.Shop;

/**
 * The app's shared preferences. Objects are stored by Java serialization, Base64-encoded.
 */
public class PrefsHelper {

    private static final String PREFS_NAME = "gooutz_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored object, or null when there is none, it cannot be read or is not of cls. */
    public static Object getObject(Context context, String key, Class<?> cls) {
        Object value = decode(prefs(context).getString(key, null));
        // isInstance is false for null, so a missing or undecodable value also yields null here.
        return cls.isInstance(value) ? value : null;
    }

    /** Stores a Serializable value; null clears it. */
    public static void putObject(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, encode(value));
        }
        editor.apply();
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putShopList(Context context, String key, List<Shop> shops) {
        // Copied into an ArrayList because getShopList accepts only ArrayList; a stored list of
        // another class would read back empty.
        putObject(context, key, shops == null ? null : new ArrayList<Shop>(shops));
    }

    /** The stored list, or an empty one. */
    @SuppressWarnings("unchecked")
    public static ArrayList<Shop> getShopList(Context context, String key) {
        Object value = getObject(context, key, ArrayList.class);
        return value == null ? new ArrayList<Shop>() : (ArrayList<Shop>) value;
    }

    private static String encode(Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // NO_WRAP keeps the encoded value on a single line, matching the flag that decode
            // uses.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("not serializable: " + value.getClass().getName(), e);
        }
    }

    private static Object decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
