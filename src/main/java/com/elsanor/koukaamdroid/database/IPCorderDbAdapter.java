package com.elsanor.koukaamdroid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elsanor.koukaamdroid.communicator.xml.ResponseParser;
import com.elsanor.koukaamdroid.dataconfig.CameraDataItem;
import com.elsanor.koukaamdroid.dataconfig.IPCorderDataItem;

import java.util.List;

/**
 * Database access helper for stored ipcorders, their layouts and cameras, and
 * application settings.
 */
public class IPCorderDbAdapter {

	public static final String KEY_TITLE = "title";
	public static final String KEY_IP = "ip";
	public static final String KEY_PORT = "port";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_ID = "_id";

	public static final String KEY_CORDERID = "_corderId";
	public static final String KEY_LAYOUTID = "_layoutId";
	public static final String KEY_NAME = "_name";
	public static final String KEY_CODEC = "codec";
	public static final String KEY_STREAM = "stream";
	public static final String KEY_PRESENCE = "presence";

	public static final String KEY_KEY = "key";
	public static final String KEY_VALUE = "value";

	private static final String TAG = "IPCorderDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_IPCORDERS_CREATE = "create table ipcorders (_id integer primary key autoincrement, "
			+ "title text not null, ip text not null, port text not null, username text not null, password text not null);";

	/**
	 * Layout _id is the primary key on its own, so a layout id is unique across all ipcorders, not
	 * per ipcorder.
	 */
	private static final String DATABASE_LAYOUTS_CREATE = "create table layouts (_corderId integer "
			+ "constraint fk_corderId references ipcorders(_id) on delete cascade, _id integer not null primary key);";

	/**
	 * codec and presence store enum ordinals. Reordering those enums changes the meaning of rows
	 * already stored.
	 */
	private static final String DATABASE_CAMERAS_CREATE = "create table cameras (_corderId integer constraint fk_corderId references ipcorders(_id) on delete cascade, _layoutId integer "
			+ "constraint fk_layoutId references layouts(_id) on delete cascade, _name text not null, _id integer primary key autoincrement, codec integer not null, stream text, presence integer not null);";

	/**
	 * key has no unique constraint. createSetting for an existing key adds a second row,
	 * updateSetting changes every row with that key, and fetchSettingEntry positions at the first
	 * match.
	 */
	private static final String DATABASE_SETTINGS_CREATE = "create table settings "
			+ "(_id integer primary key autoincrement, key text not null, value text not null);";

	private static final String DATABASE_NAME = "data";
	private static final String DATABASE_TABLE_IPCORDERS = "ipcorders";
	private static final String DATABASE_TABLE_LAYOUTS = "layouts";
	private static final String DATABASE_TABLE_CAMERAS = "cameras";
	private static final String DATABASE_TABLE_SETTINGS = "settings";

	public final static String KEY_GRID_RATIO = "grid_ratio";
	public final static String KEY_ZOOMING = "zooming";
	public final static String KEY_MESSAGE_LEVEL = "message_level";
	public final static String KEY_AUTO_RESOLUTION = "auto_resolution";
	public final static String KEY_RELEASE_LOCK = "release_lock";
	public final static String KEY_WELCOME_DIALOG_LICENCE = "welcome_dialog_licence";
	public final static String KEY_WELCOME_DIALOG_HIDE = "welcome_dialog_hide";
	
	private static final int DATABASE_VERSION = 4;

	private final Context mCtx;

	/**
	 * onUpgrade drops and recreates every table. Raising DATABASE_VERSION therefore erases all
	 * stored ipcorders, layouts, cameras and settings.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLite enforces the "on delete cascade" clauses only when foreign keys are switched
			// on, and this class never switches them on. The delete methods therefore remove child
			// rows themselves.
			db.execSQL(DATABASE_SETTINGS_CREATE);
			db.execSQL(DATABASE_IPCORDERS_CREATE);
			db.execSQL(DATABASE_LAYOUTS_CREATE);
			db.execSQL(DATABASE_CAMERAS_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data.");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SETTINGS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_IPCORDERS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LAYOUTS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CAMERAS);
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public IPCorderDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public IPCorderDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// The first call creates the database, or upgrades it, via onCreate or onUpgrade.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Calling close before open does nothing. mDb is not cleared, so isOpen relies on
		// mDb.isOpen().
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	public boolean isOpen() {
		return mDb != null && mDb.isOpen();
	}

	// ---------------------------------------------------------
	// IP Orders
	// ---------------------------------------------------------

	/**
	 * Create a new ipcorder in the DB using the details provided. The
	 * ipcorder ID is returned, or -1 if there was an error creating the
	 * ipcorder.
	 * 
	 * @param ipcorderDataItem
	 *            title, address, port, username and password of the ipcorder
	 * @return id of inserted item or -1 if failed
	 */
	public long createIPCorderEntry(IPCorderDataItem ipcorderDataItem) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, ipcorderDataItem.title);
		initialValues.put(KEY_IP, ipcorderDataItem.host);
		initialValues.put(KEY_PORT, ipcorderDataItem.port);
		initialValues.put(KEY_USERNAME, ipcorderDataItem.username);
		initialValues.put(KEY_PASSWORD, ipcorderDataItem.password);

		// Returns -1 if the insert fails.
		return mDb.insert(DATABASE_TABLE_IPCORDERS, null, initialValues);
	}

	/**
	 * Delete the ipcorder with the given id, together with its layouts and
	 * cameras
	 * 
	 * @param _corderId
	 *            id of ipcorder to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteIPCorderEntry(long _corderId) {
		// Layouts and cameras are removed first. The result is true only if the ipcorder row
		// itself existed.
		deleteCascadeFromIPCorderEntry(_corderId);
		return mDb.delete(DATABASE_TABLE_IPCORDERS, KEY_ID + "=" + _corderId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all ipcorders in the database
	 * 
	 * @return Cursor over all ipcorders
	 */
	public Cursor fetchAllIPCorderTitles() {
		return mDb.query(DATABASE_TABLE_IPCORDERS, new String[] { KEY_ID, KEY_TITLE }, null, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the ipcorder that matches the given id
	 * 
	 * @param _corderId
	 *            id of ipcorder to retrieve
	 * @return Cursor positioned to matching ipcorder, if found
	 */
	public Cursor fetchIPCorderEntry(long _corderId) throws SQLException {
		// moveToFirst fails on an empty result, so callers must check the count before reading.
		// The caller owns and closes the cursor.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE_IPCORDERS, new String[] { KEY_ID, KEY_TITLE, KEY_IP, KEY_PORT,
				KEY_USERNAME, KEY_PASSWORD }, KEY_ID + "=" + _corderId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetchAllIPCorderEntries() throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_TABLE_IPCORDERS, new String[] { KEY_ID, KEY_TITLE, KEY_IP, KEY_PORT,
				KEY_USERNAME, KEY_PASSWORD }, null, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Update the ipcorder using the details provided. The ipcorder to be updated is
	 * specified using the corderId, and it is altered to use the title, ip, port,
	 * username, and password values passed in
	 * 
	 * @param _corderId
	 *            id of ipcorder to update
	 * @param ipcorderDataItem
	 *            new title, address, port, username and password of the ipcorder
	 * @return true if the ipcorder was successfully updated, false otherwise
	 */
	public boolean updateIPCorderEntry(long _corderId, IPCorderDataItem ipcorderDataItem) {
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, ipcorderDataItem.title);
		args.put(KEY_IP, ipcorderDataItem.host);
		args.put(KEY_PORT, ipcorderDataItem.port);
		args.put(KEY_USERNAME, ipcorderDataItem.username);
		args.put(KEY_PASSWORD, ipcorderDataItem.password);

		return mDb.update(DATABASE_TABLE_IPCORDERS, args, KEY_ID + "=" + _corderId, null) > 0;
	}

	// ---------------------------------------------------------
	// Cameras
	// ---------------------------------------------------------

	/**
	 * Create a new camera in the given layout of the ipcorder. The layout is
	 * created too if it does not exist yet.
	 * 
	 * @param _corderId
	 *            id of the ipcorder
	 * @param _layoutId
	 *            id of the layout
	 * @param cameraDataItem
	 *            name, codec, stream and presence of the camera
	 * 
	 * @return true if the camera was inserted, false otherwise
	 */
	public boolean createCameraEntry(long _corderId, long _layoutId, CameraDataItem cameraDataItem) {
		boolean ret;
		ContentValues initialLayoutValues = new ContentValues();
		initialLayoutValues.put(KEY_CORDERID, _corderId);
		initialLayoutValues.put(KEY_ID, _layoutId);
		// insert layout or ignore if the layout already exists
		try {
			// Every SQLiteConstraintException is swallowed here, not only the duplicate-id case.
			// Other SQLExceptions propagate.
			mDb.insertOrThrow(DATABASE_TABLE_LAYOUTS, null, initialLayoutValues);
		} catch (SQLiteConstraintException e) {
		}

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CORDERID, _corderId);
		initialValues.put(KEY_LAYOUTID, _layoutId);
		initialValues.put(KEY_NAME, cameraDataItem._name);
		initialValues.put(KEY_CODEC, cameraDataItem.codec.ordinal());
		initialValues.put(KEY_STREAM, cameraDataItem.stream);
		initialValues.put(KEY_PRESENCE, cameraDataItem.presence.ordinal());
		// Autoincrement row ids start at 1 and a failed insert returns -1, so > 0 means the row
		// was inserted.
		ret = mDb.insert(DATABASE_TABLE_CAMERAS, null, initialValues) > 0;
		Log.d(TAG, "createCameraEntry: " + ret + ", corderId: " + _corderId + ", layout: " + _layoutId + ", codec: "
				+ cameraDataItem.codec.ordinal() + ", stream: " + cameraDataItem.stream + ", presence: "
				+ cameraDataItem.presence.ordinal() + ", camera: " + cameraDataItem._name);
		return ret;
	}

	/**
	 * Delete the camera with the given name from the given layout
	 * 
	 * @param _corderId
	 *            id of the ipcorder
	 * @param _layoutId
	 *            id of the layout
	 * @param _name
	 *            name of camera to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteCameraEntry(long _corderId, long _layoutId, String _name) {
		boolean ret;
		// The name is bound as an argument. String.valueOf turns a null name into "null", which
		// matches a camera literally named "null".
		ret = mDb.delete(DATABASE_TABLE_CAMERAS, KEY_CORDERID + "=" + _corderId + " and " + KEY_LAYOUTID + "=" + _layoutId
				+ " and " + KEY_NAME + "=?", new String[] { String.valueOf(_name) }) > 0;
		Log.d(TAG, "deleteCameraEntry: " + ret + ", corderId: " + _corderId + ", layout: " + _layoutId + ", camera: "
				+ _name);
		return ret;
	}

	public Cursor fetchAllCameraEntries(long _corderId, long _layoutId) {
		Cursor mCursor = mDb.query(DATABASE_TABLE_CAMERAS, new String[] { KEY_NAME, KEY_CODEC, KEY_STREAM, KEY_PRESENCE },
				KEY_CORDERID + "=" + _corderId + " and " + KEY_LAYOUTID + "=" + _layoutId, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Rows are matched by name and the name is not changed. If no camera matches, this returns
	 * false and creates nothing.
	 */
	public boolean updateCameraEntry(long _corderId, long _layoutId, CameraDataItem cameraDataItem) {
		boolean ret;
		ContentValues args = new ContentValues();
		args.put(KEY_CODEC, cameraDataItem.codec.ordinal());
		args.put(KEY_STREAM, cameraDataItem.stream);
		args.put(KEY_PRESENCE, cameraDataItem.presence.ordinal());

		ret = mDb.update(DATABASE_TABLE_CAMERAS, args, KEY_CORDERID + "=" + _corderId + " and " + KEY_LAYOUTID + "="
				+ _layoutId + " and " + KEY_NAME + "=?", new String[] { String.valueOf(cameraDataItem._name) }) > 0;
		Log.d(TAG, "updateCameraEntry: " + ret + ", corderId: " + _corderId + ", layout: " + _layoutId + ", codec: "
				+ cameraDataItem.codec.ordinal() + ", stream: " + cameraDataItem.stream + ", presence: "
				+ cameraDataItem.presence.ordinal() + ", camera: " + cameraDataItem._name);
		return ret;
	}
	
	/**
	 * Deletes layouts and cameras of the ipcorder that are not in the list; layout 0 is always
	 * kept. For ipcorder 3 and layouts 1 and 2, the layout filter is "_corderId=3 and _id!=0 and
	 * _id!=1 and _id!=2". An empty list removes every nonzero layout.
	 */
	public void deleteUnusedLayouts(long _corderId, List<ResponseParser.LayoutItem> layouts) {
		StringBuilder sb = new StringBuilder();
		sb.append(KEY_CORDERID + "=" + _corderId + " and " + KEY_ID + "!=0");
		for (ResponseParser.LayoutItem layoutItem : layouts) {
			sb.append(" and " + KEY_ID + "!=" + layoutItem.id);
		}

		int res = mDb.delete(DATABASE_TABLE_LAYOUTS, sb.toString(), null);
		Log.d(TAG, "deleteUnusedLayouts: " + res + " layouts deleted in corderId " + _corderId);
		sb = new StringBuilder();
		// Cameras are removed separately with the same filter on _layoutId, because the schema
		// cascade is not relied on.
		sb.append(KEY_CORDERID + "=" + _corderId + " and " + KEY_LAYOUTID + "!=0");
		for (ResponseParser.LayoutItem layoutItem : layouts) {
			sb.append(" and " + KEY_LAYOUTID + "!=" + layoutItem.id);
		}

		res = mDb.delete(DATABASE_TABLE_CAMERAS, sb.toString(), null);
		Log.d(TAG, "delete cascade CameraEntries deleted: " + res + " in corderId " + _corderId);
	}

	public boolean deleteLayout(long _corderId, long _layoutId) {
		boolean ret;
		// Cameras go first, then the layout row.
		deleteCascadeFromLayoutEntry(_corderId, _layoutId);
		ret = mDb.delete(DATABASE_TABLE_LAYOUTS, KEY_CORDERID + "=" + _corderId + " and " + KEY_ID + "=" + _layoutId, null) > 0;
		Log.d(TAG, "deleteLayoutEntry: " + ret + ", corderId: " + _corderId + ", layout: " + _layoutId);
		return ret;
	}

	// ---------------------------------------------------------
	// Settings
	// ---------------------------------------------------------

	/**
	 * Create a new setting in the DB using the details provided.
	 * 
	 * @param key
	 *            the name of the setting
	 * @param value
	 *            the value of the setting
	 * 
	 * @return true if the setting was inserted, false otherwise
	 */
	public boolean createSetting(String key, String value) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_KEY, key);
		initialValues.put(KEY_VALUE, value);
		return mDb.insert(DATABASE_TABLE_SETTINGS, null, initialValues) > 0;
	}

	/**
	 * Update the setting using the details provided. The setting to be updated is
	 * specified using the setting key, and it is altered to use the value passed in
	 * 
	 * @param key
	 *            key of setting to update
	 * @param value
	 *            value to set the setting to
	 * @return true if the setting was successfully updated, false otherwise
	 */
	public boolean updateSetting(String key, String value) {
		ContentValues args = new ContentValues();
		// The key is written back unchanged; only the value changes.
		args.put(KEY_KEY, key);
		args.put(KEY_VALUE, value);
		return mDb.update(DATABASE_TABLE_SETTINGS, args, KEY_KEY + "=?", new String[] { String.valueOf(key) }) > 0;
	}

	/**
	 * Return a Cursor positioned at the setting that matches the given key
	 * 
	 * @param key
	 *            key of setting to retrieve
	 * @return Cursor positioned to matching setting, if found
	 */
	public Cursor fetchSettingEntry(String key) throws SQLException {
		Cursor mCursor = mDb.query(DATABASE_TABLE_SETTINGS, new String[] { KEY_ID, KEY_KEY, KEY_VALUE }, KEY_KEY + "=?",
				new String[] { String.valueOf(key) }, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Delete the setting with the given key
	 * 
	 * @param key
	 *            key of setting to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteSetting(String key) {
		return mDb.delete(DATABASE_TABLE_SETTINGS, KEY_KEY + "=?", new String[] { String.valueOf(key) }) > 0;
	}

	private void deleteCascadeFromIPCorderEntry(long _corderId) {
		// Removes every layout and every camera of the ipcorder, whatever layout the cameras
		// belong to.
		int res = mDb.delete(DATABASE_TABLE_LAYOUTS, KEY_CORDERID + "=" + _corderId, null);
		Log.d(TAG, "Cascade delete: LayoutEntries deleted: " + res + ", corderId: " + _corderId);
		res = mDb.delete(DATABASE_TABLE_CAMERAS, KEY_CORDERID + "=" + _corderId, null);
		Log.d(TAG, "Cascade delete: CameraEntries deleted: " + res + ", corderId: " + _corderId);
	}
	
	private void deleteCascadeFromLayoutEntry(long _corderId, long _layoutId) {
		int res = mDb.delete(DATABASE_TABLE_CAMERAS, KEY_CORDERID + "=" + _corderId + " and " + KEY_LAYOUTID + "="
				+ _layoutId, null);
		Log.d(TAG, "Cascade delete: CameraEntries deleted: " + res + ", corderId: " + _corderId);
	}
}
