/*
 * Serves a small key-value store over ContentProvider.call. A static ConcurrentHashMap sits in
 * front of a private SharedPreferences file named kv_store. onCreate loads every saved entry into
 * the map. Reads then check the map first and fall back to the file. Writes always update the map
 * and, for put_persist, also queue a file write. The stored types are int, long, boolean and
 * string, each tagged with a type word.
 */
package com.cyvoria.eReader.db.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用content Provider實現的KV儲存結構
 * Provider本身持有原生SharedPreferences{@link #sp}、靜態Key/Value MAP{@link #CACHE}
 * 靜態MAP作為memory cache，持久化交給SharedPreferences(apply非同步寫入)
 * 透過call存取，call后面要帶參數
 * a.call("put_memory"...);只寫入memory
 * a.call("put_persist"...);寫入memory並持久化
 * a.call("get"...);拿
 * 
 * 其他.query,.delete,.update,.insert 等沒有實現
 * 
 *
 */
public class KVProvider extends ContentProvider{

	/**
	 * Set in onCreate; call relies on it for the fallback read and for persisting.
	 */
	private SharedPreferences sp;
	/**
	 * 記憶體快取
	 */
	private static final ConcurrentHashMap<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

	private static final String METHOD_GET = "get";

	private static final String METHOD_PUT_MEMORY = "put_memory";

	private static final String METHOD_PUT_PERSIST = "put_persist";
	
	private static final String SP_NAME = "kv_store";
	/**
	 * These are the Bundle keys callers use: KEY names the entry, VALUE carries it, and TYPE holds
	 * "int", "long", "boolean" or "string".
	 */
	private static final String KEY = "key";
	private static final String VALUE = "value";
	private static final String TYPE = "type";
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		sp = getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// Entries of any type are loaded here. A saved float, though, is still never returned,
		// because get only answers the four tagged types.
		Map<String, ?> map = sp.getAll();
		if(map != null){
			CACHE.putAll(map);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * 依method讀取或寫入KV，結果以Bundle回傳
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle result = new Bundle();
		if(METHOD_GET.equals(method)){
			Object value = CACHE.get(arg);
			// On a map miss, get reads the value from the file and caches it for later calls.
			if(value == null){
				if(sp.contains(arg)){
					value = sp.getAll().get(arg);
					if(value!=null) CACHE.put(arg, value);
				}
			}
			// A missing key or an unsupported value type leaves the result empty. Callers can
			// detect this by checking whether TYPE is absent.
			if(value!=null){
				if(value instanceof Integer){
					result.putInt(VALUE, (int)value);
					result.putString(TYPE, "int");
				}else if(value instanceof Long){
					result.putLong(VALUE, (long)value);
					result.putString(TYPE, "long");
				}else if(value instanceof Boolean){
					result.putBoolean(VALUE, (boolean)value);
					result.putString(TYPE, "boolean");
				}else if(value instanceof String){
					result.putString(VALUE, (String)value);
					result.putString(TYPE, "string");
				}
			}
		}else if(METHOD_PUT_MEMORY.equals(method) || METHOD_PUT_PERSIST.equals(method)){
			// A put without extras stores nothing and returns an empty Bundle.
			if(extras!=null){
				String cacheKey = extras.getString(KEY);
				Object cacheValue = null;
				String type = extras.getString(TYPE);
				// The type word chooses the Bundle getter. An unknown or missing type leaves
				// cacheValue null, so nothing is stored. For "int" with no VALUE, getInt gives 0,
				// so 0 is stored.
				if("int".equals(type)){
					cacheValue = extras.getInt(VALUE);
				}else if("long".equals(type)){
					cacheValue = extras.getLong(VALUE);
				}else if("boolean".equals(type)){
					cacheValue = extras.getBoolean(VALUE);
				}else if("string".equals(type)){
					cacheValue = extras.getString(VALUE);
				}
				
				// For "string", a missing VALUE gives null, so the put is skipped.
				if(cacheKey != null && cacheValue != null){
					// A put_memory value overrides the saved one for later gets. When the process
					// restarts, onCreate reloads the file and the saved value returns.
					CACHE.put(cacheKey, cacheValue);
					if(METHOD_PUT_PERSIST.equals(method)){
						SharedPreferences.Editor editor = sp.edit();
						if(cacheValue instanceof Integer){
							editor.putInt(cacheKey, (int)cacheValue);
						}else if(cacheValue instanceof Long){
							editor.putLong(cacheKey, (long)cacheValue);
						}else if(cacheValue instanceof Boolean){
							editor.putBoolean(cacheKey, (boolean)cacheValue);
						}else if(cacheValue instanceof String){
							editor.putString(cacheKey, (String)cacheValue);
						}
						// apply returns before the disk write finishes.
						editor.apply();
					}
				}
			}
		}
		// Unknown method names also get an empty Bundle.
		return result;
	}	
}
