/*
 * Reads and writes int and boolean values by key through ContentResolver.call on a fixed provider
 * authority, so the provider holds the values and this class only builds the requests. A put sends
 * the key, a type tag and the value in a Bundle and picks either the memory or the persistent
 * method. A get sends the key as the argument and accepts the reply only when its type tag
 * matches. Errors are printed and swallowed: a failed put does nothing and a failed get returns
 * the default.
 */
package com.cyvoria.eReader.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Key-Value store.
 */
public class KVStore {
    private static final String AUTH = "com.weldevan.eReader.kvprovider";
    private static final Uri URI = Uri.parse("content://" + AUTH);

    private static final String METHOD_PUT_MEMORY = "put_memory";
    private static final String METHOD_PUT_PERSIST = "put_persist";
    private static final String METHOD_GET = "get";

    private static final String KEY = "key";
    private static final String TYPE = "type";
    private static final String VALUE = "value";

    public static void putIntMemory(Context context, String key, int value) {
        put(context, METHOD_PUT_MEMORY, key, value, "int");
    }

    public static void putIntPersist(Context context, String key, int value) {
        put(context, METHOD_PUT_PERSIST, key, value, "int");
    }

    /**
     * The type tag guards against mismatches; for example, a key stored with putBooleanPersist
     * makes getInt return defValue.
     */
    public static int getInt(Context context, String key, int defValue) {
        Bundle result = call(context, METHOD_GET, key, null);
        if (result == null)
            return defValue;
        String type = result.getString(TYPE);
        if (!"int".equals(type))
            return defValue;
        int value = result.getInt(VALUE, defValue);
        return value;
    }

    public static void putBooleanMemory(Context context, String key, boolean value) {
        put(context, METHOD_PUT_MEMORY, key, value, "boolean");
    }

    public static void putBooleanPersist(Context context, String key, boolean value) {
        put(context, METHOD_PUT_PERSIST, key, value, "boolean");
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        Bundle result = call(context, METHOD_GET, key, null);
        if (result == null)
            return defValue;
        String type = result.getString(TYPE);
        if (!"boolean".equals(type))
            return defValue;
        boolean value = result.getBoolean(VALUE, defValue);
        return value;
    }

    /**
     * The type tag is sent separately from the value; any value that is neither Integer nor
     * Boolean would be sent without a VALUE entry.
     */
    private static void put(Context context, String method, String key, Object value, String type) {
        try {
            Bundle extra = new Bundle();
            extra.putString(KEY, key);
            extra.putString(TYPE, type);
            if (value instanceof Integer) {
                extra.putInt(VALUE, (int) value);
            } else if (value instanceof Boolean) {
                extra.putBoolean(VALUE, (boolean) value);
            }

            // Puts pass a null argument, because the key travels inside the extras.
            call(context, method, null, extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception gives null, which the getters treat the same as a missing key.
     */
    private static Bundle call(Context context, String method, String arg, Bundle extra) {
        try {
            return context.getContentResolver().call(URI, method, arg, extra);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
