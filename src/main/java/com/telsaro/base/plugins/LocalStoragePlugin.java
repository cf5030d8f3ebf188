/*
 * Stores JavaScript key-value pairs in a SQLite table with one text value per text key. The
 * constructor opens a writable database through DBOpenHelper. initialize sends every stored entry
 * to JavaScript in one callback, while setItem, removeItem and clear write without replying and
 * getItem returns a value directly. Errors are logged and not passed on; destroy closes the
 * database.
 */
package com.telsaro.base.plugins;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LocalStoragePlugin extends AndroidWebViewPlugin {
	private static final String TAG = LocalStoragePlugin.class.getSimpleName();
	private final String databaseName = "jsb.sqlite";
	private final String tableName = "data";
	private final int databaseVersion = 1;
	private DBOpenHelper databaseOpenHelper = null;
	private SQLiteDatabase database = null;

	public LocalStoragePlugin(WebView webView, BaseAppActivity activity) {
		super(webView, activity);

		// If opening fails, database stays null. initialize then reports CODE_FAILED, and the other
		// methods throw NullPointerException inside their try blocks, which is logged.
		try {
			databaseOpenHelper = new DBOpenHelper();
			database = databaseOpenHelper.getWritableDatabase();
		} catch (SQLException e) {
			Log.d(TAG, "initialize error", e);
		}
	}

	public void destroy() {
		if (database != null) {
			database.close();
		}
	}

	public void initialize(final JsCallContext jsCB) {
		Log.d(TAG, "getData start");
		if (database == null) {
			Log.d(TAG, "getData database is null");
			// CODE_FAILED tells JS that storage is unavailable. CODE_SUCCEED below carries every
			// stored entry.
			callJSCallback(jsCB, CODE_FAILED);
		} else {
			Map<String, Object> data = new HashMap<>();
			try {
				// Reads the whole table in one pass so JavaScript can hold all entries at once.
				Cursor cursor = database.rawQuery("select key, value from " + tableName, new String[]{});
				while (cursor.moveToNext()) {
					data.put(cursor.getString(0), cursor.getString(1));
				}
				cursor.close();
			} catch(Exception e) {
				Log.e(TAG, "getData", e);
			}
			Log.d(TAG, "getData finish entries - " + data.size());
			// Succeeds even after a query error, sending whatever entries were read before it,
			// possibly none.
			callJSCallback(jsCB, CODE_SUCCEED, Utils.jsonOf("data", Utils.convertMapToJson(data)));
		}
	}

	public void setItem(final JsCallContext jsCB, JSONObject jsInfo) {
		try {
			String key = jsInfo.getString("key");
			// A missing value is stored as the text "undefined".
			String value = jsInfo.optString("value", "undefined");
			// The key is the table's primary key, so replace overwrites an existing row instead of
			// adding a second one.
			database.execSQL("replace into " + tableName + " (key,value) values (?,?)",
					new Object[] {key, value});
		} catch (Exception e) {
			Log.e(TAG, "setItem", e);
		}
	}

	/**
	 * Returns null when the key is absent or the query fails. The primary key allows at most one
	 * row, and the loop keeps the first.
	 */
	public String getItem(final String key) {
		String value = null;
		try {
			Cursor cursor = database.rawQuery("select value from " + tableName + " where key=?",
					new String[] {key});

			while (cursor.moveToNext()) {
				if (value != null) {
					Log.e(TAG, "The key contains more than one value.");
					break;
				}
				value = cursor.getString(0);
			}
			cursor.close();
		} catch(Exception e) {
			Log.e(TAG, "getItem", e);
		}
		return value;
	}

	public void removeItem(final JsCallContext jsCB, JSONObject jsInfo) {
		try {
			String key = jsInfo.getString("key");
			// Deleting a key that isn't stored changes nothing and raises no error.
			database.execSQL("delete from " + tableName + " where key=?", new Object[] {key});
		} catch (Exception e) {
			Log.e(TAG, "removeItem", e);
		}
	}

	public void clear(final JsCallContext jsCB) {
		try {
			// Deletes every row but keeps the table, so later writes still work.
			database.execSQL("delete from " + tableName);
		} catch (Exception e) {
			Log.e(TAG, "clear", e);
		}
	}

	/**
	 * onCreate runs only when the database file is first created; onUpgrade only logs and changes
	 * no schema.
	 */
	private class DBOpenHelper extends SQLiteOpenHelper {
		DBOpenHelper() {
			super(activity, databaseName, null, databaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "onCreate");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +"(key TEXT PRIMARY KEY,value TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG,"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		}
	}
}
