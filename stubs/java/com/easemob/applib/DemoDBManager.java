/* Stand-in for the Easemob chat demo's DemoDBManager: the group-info rows in an SQLite database. */
package com.easemob.applib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps chat groups' id, name and avatar in one SQLite table through a single instance built on
 * HXSDKHelper's application context, which must be set first. Saving runs in one transaction,
 * skips groups without an id and replaces rows with the same id.
 */
public class DemoDBManager {

	private static final String TABLE = "group_info";
	private static final String COLUMN_ID = "group_id";
	private static final String COLUMN_NAME = "group_name";
	private static final String COLUMN_AVATAR = "group_avatar";

	private static DemoDBManager instance;

	private final SQLiteOpenHelper dbHelper;

	private DemoDBManager(Context context) {
		dbHelper = new SQLiteOpenHelper(context, "hx_group_info.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " TEXT PRIMARY KEY, "
						+ COLUMN_NAME + " TEXT, " + COLUMN_AVATAR + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized DemoDBManager getInstance() {
		if (instance == null) {
			instance = new DemoDBManager(HXSDKHelper.getInstance().getAppContext());
		}
		return instance;
	}

	/** Adds the groups, replacing rows with the same group id. */
	public synchronized void saveGroupInfoList(List<GroupInfo> groups) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (GroupInfo group : groups) {
				if (group.getGroupId() == null) {
					continue;
				}
				ContentValues values = new ContentValues();
				values.put(COLUMN_ID, group.getGroupId());
				values.put(COLUMN_NAME, group.getGroupName());
				values.put(COLUMN_AVATAR, group.getGroupAvatar());
				db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public synchronized List<GroupInfo> getGroupInfoList() {
		List<GroupInfo> groups = new ArrayList<GroupInfo>();
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE,
				new String[] { COLUMN_ID, COLUMN_NAME, COLUMN_AVATAR }, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				GroupInfo group = new GroupInfo();
				group.setGroupId(cursor.getString(0));
				group.setGroupName(cursor.getString(1));
				group.setGroupAvatar(cursor.getString(2));
				groups.add(group);
			}
		} finally {
			cursor.close();
		}
		return groups;
	}
}
