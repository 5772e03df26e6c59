/*
 * Keeps one process-wide helper over task.db, built lazily from the application context.
 * getDBManager returns null until initDBManager has run, which is why Notifier calls init first.
 * Tasks arrive from the server as JSON and go in as pending rows. Rows are later changed only by
 * taskId, marked done or cancelled.
 */
package hc.x.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hc.x.pull.obj.TaskObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pushed tasks, in the SQLite table task.
 */
public class DBManager extends SQLiteOpenHelper {
	/**
	 * Null until initDBManager; reads through getDBManager are not synchronized.
	 */
	private static DBManager dbManager = null;

	private DBManager(Context context) {
		super(context, "task.db", null, 1);
	}

	public static synchronized void initDBManager(Context context) {
		if (dbManager == null) {
			dbManager = new DBManager(context.getApplicationContext());
		}
	}

	public static DBManager getDBManager() {
		return dbManager;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because taskId is the primary key, CONFLICT_IGNORE in insertData2TaskTable keeps the row
		// that is already stored. done holds the text "true" or "false".
		db.execSQL("CREATE TABLE task (taskId INTEGER PRIMARY KEY, msg TEXT, time INTEGER, type INTEGER, done TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The tasks that the where clause selects, by taskId.
	 */
	public List<TaskObject> getTask2TaskTable(String where) {
		List<TaskObject> list = new ArrayList<TaskObject>();
		// A null where selects every row. The caller's clause goes into the SQL as it is, with no
		// bound arguments, and rows come back ordered by ascending taskId.
		Cursor c = getReadableDatabase().query("task", new String[] { "taskId", "msg", "time", "type", "done" },
				where, null, null, null, "taskId");
		try {
			while (c.moveToNext()) {
				list.add(new TaskObject(c.getLong(0), c.getString(1), c.getLong(2), c.getInt(3), c.getString(4)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Stores the server's tasks as pending; a task already stored is kept as it is.
	 */
	public void insertData2TaskTable(JSONArray tasks) throws JSONException {
		SQLiteDatabase db = getWritableDatabase();
		for (int i = 0; i < tasks.length(); i++) {
			JSONObject task = tasks.getJSONObject(i);
			ContentValues values = new ContentValues();
			// getLong throws JSONException for a task without a taskId, which ends the loop. There
			// is no transaction, so the tasks inserted before it stay.
			values.put("taskId", task.getLong("taskId"));
			// Missing fields fall back to "" or 0, and a time of 0 means at once.
			values.put("msg", task.optString("msg"));
			values.put("time", task.optLong("time"));
			values.put("type", task.optInt("type"));
			values.put("done", "false");
			// Example: if task 7 arrives again after it was done, the insert is ignored and the
			// row keeps done "true".
			db.insertWithOnConflict("task", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	public void cancelData2TaskTableById(String taskId) {
		ContentValues values = new ContentValues();
		// Cancelling sets type to -1 as well as marking the task done.
		values.put("type", -1);
		values.put("done", "true");
		updateTask(taskId, values);
	}

	public void doneData2TaskTableById(String taskId) {
		ContentValues values = new ContentValues();
		values.put("done", "true");
		updateTask(taskId, values);
	}

	private void updateTask(String taskId, ContentValues values) {
		// Updates nothing when no row has that taskId.
		getWritableDatabase().update("task", values, "taskId = ?", new String[] { taskId });
	}
}
