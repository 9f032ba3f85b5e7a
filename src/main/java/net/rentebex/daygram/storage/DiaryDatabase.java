/*
 * Static helpers that store one diary entry per date in a SQLite table named diary, keyed by a
 * date string from DiaryItem. Each call opens the database through openDatabase, runs a single
 * query or change, and closes its cursor and database in finally. No connection is kept between
 * calls. The only shared state is the static activity, which openDatabase uses as its Context,
 * falling back to App.getInstance() when none is set. Rows become DiaryItem objects through
 * fromCursor.
 */
package net.rentebex.daygram.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.rentebex.daygram.App;
import net.rentebex.daygram.model.DiaryItem;

public class DiaryDatabase {
	/**
	 * Context used for the database file; when null, openDatabase uses the application instance.
	 */
	private static transient Activity activity;
	
	public static void setActivity(Activity activity){
		DiaryDatabase.activity = activity;
	}

	/**
	 * Returns true when a row exists for that date.
	 */
	public static boolean hasEntry(int year, int month, int day){
		String date = DiaryItem.formatDate(year, month, day);
		
		Cursor cur = null;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			cur = db.query("diary", new String[]{"date"}, "date=?",  new String[]{date}, null, null, null);
			return cur.moveToFirst();
		} finally {
			if(cur != null){
				cur.close();
			}
			
			if(db != null){
				db.close();
			}
		}
	}

	public static DiaryItem findNext(DiaryItem item){
		DiaryItem res = null;
		Cursor cur = null;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			// Text comparison on the date column with LIMIT 1, so the loop assigns at most once;
			// returns null when no later entry exists.
			cur = db.query("diary", null, "date>?", new String[]{item.getDateString()}, null, null, "date ASC", "1");
            while(cur.moveToNext()){
				res = fromCursor(cur);
			}
		} finally {
			if(cur != null){
				cur.close();
			}
			
			if(db != null){
				db.close();
			}
		}
		
		return res;
	}
	
	public static DiaryItem findPrevious(DiaryItem item){
		DiaryItem res = null;
		Cursor cur = null;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			// Mirror of findNext: highest date below the item's, or null.
			cur = db.query("diary", null, "date<?", new String[]{item.getDateString()}, null, null, "date DESC", "1");
            while(cur.moveToNext()){
				res = fromCursor(cur);
			}
		} finally {
			if(cur != null){
				cur.close();
			}
			
			if(db != null){
				db.close();
			}
		}
		
		return res;
	}
    
	/**
	 * Changes only content and the updated stamp of the row with the item's date; if no such row
	 * exists, nothing is written and no row is added.
	 */
	public static void update(DiaryItem item){
        SQLiteDatabase db = null;
		try {
            ContentValues values = new ContentValues();
            values.put("content", item.getText());
            values.put("updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            
			db = openDatabase();
            db.update("diary", values, "date=?",  new String[]{item.getDateString()});
		} finally {
			if(db != null){
				db.close();
			}
		}
	}
    
    /**
     * The cursor must already sit on a row that has the year, month, day and content columns;
     * created and updated are not read.
     */
    public static DiaryItem fromCursor(Cursor cur){
        int year = cur.getInt(cur.getColumnIndex("year"));
        int month = cur.getInt(cur.getColumnIndex("month"));
        int day = cur.getInt(cur.getColumnIndex("day"));
        String content = cur.getString(cur.getColumnIndex("content"));
        
        DiaryItem item = new DiaryItem(year, month, day);
        item.setText(content);
        return item;
    }

	public static DiaryItem findByDate(int year, int month, int day){
		String date = DiaryItem.formatDate(year, month, day);
		DiaryItem res = null;
		
		Cursor cur = null;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			// date is the primary key, so at most one row matches; res stays null when the day has
			// no entry.
			cur = db.query("diary", null, "date=?",  new String[]{date}, null, null, null);
			while(cur.moveToNext()){
				res = fromCursor(cur);
			}
		} finally {
			if(cur != null){
				cur.close();
			}
			
			if(db != null){
				db.close();
			}
		}
		
		return res;
	}

	public static void delete(DiaryItem item){
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
            // Removes the entry, then sets the current time as the updated stamp of the newest
            // remaining entry. When the table is now empty, latestDate stays null and the stamp is
            // skipped.
            db.delete("diary", "date=?", new String[]{item.getDateString()});
			
			String latestDate = null;
			Cursor dateCur = db.rawQuery("SELECT date FROM diary ORDER BY date DESC LIMIT 1", null);
			while(dateCur.moveToNext()){
				latestDate = dateCur.getString(dateCur.getColumnIndex("date"));
			}
			dateCur.close();
			
			if(latestDate != null){
				ContentValues values = new ContentValues();
				values.put("updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				db.update("diary", values, "date=?",  new String[]{latestDate});
			}
		} finally {
			if(db != null){
				db.close();
			}
		}
	}
	
	/**
	 * Caller owns the returned database and must close it. onCreate and onUpgrade are empty at
	 * version 1. The schema is therefore created here on every open, and IF NOT EXISTS keeps
	 * repeat runs harmless.
	 */
	public static SQLiteDatabase openDatabase(){
		Context ctx = activity;
		if(ctx == null){
			ctx = App.getInstance();
		}
		
		// Path inside the app's private files directory, passed to the helper as an absolute name.
		File file = ctx.getFileStreamPath("daygram.sqlite");
		SQLiteOpenHelper helper = new SQLiteOpenHelper(ctx, file.getAbsolutePath(), null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
            }
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
		};
		
		SQLiteDatabase wdb = helper.getWritableDatabase();
		String createTableSql = "CREATE TABLE IF NOT EXISTS diary ("
				+ "   date     text    not null primary key,"
				+ "   year     integer not null,"
				+ "   month    integer not null,"
				+ "   day      integer not null,"
				+ "   content  text    not null,"
				+ "   created  text    not null,"
				+ "   updated  text    "
				+ ")";
		wdb.execSQL(createTableSql);
		
		String createIndex = "CREATE INDEX IF NOT EXISTS diary_idx_0 ON diary (year, month)";
		wdb.execSQL(createIndex);
		
		return wdb;
	}
    
    
    /**
     * Sets created and updated to the current time. The date is the primary key, so a second
     * insert for a stored date does not replace the existing row; existing dates go through
     * update.
     */
    public static void insert(DiaryItem item) {
		SQLiteDatabase db = null;
		try {
            ContentValues values = new ContentValues();
			values.put("date",    item.getDateString());
			values.put("year",    item.getYear());
			values.put("month",   item.getMonth());
			values.put("day",     item.getDay());
			values.put("content", item.getText());
			values.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			values.put("updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            
			db = openDatabase();
            db.insert("diary", null, values);
		} finally {
			if(db != null){
				db.close();
			}
		}
	}

	public static boolean isEmpty(){
		return count() == 0;
	}

	public static int count(){
		Cursor cur = null;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			// COUNT always yields exactly one row, so moveToFirst cannot fail here.
			cur = db.rawQuery("SELECT COUNT(1) FROM diary", null);
			cur.moveToFirst();
			return cur.getInt(0);
		} finally {
			if(cur != null){
				cur.close();
			}
			
			if(db != null){
				db.close();
			}
		}
	}
	
	public static List<DiaryItem> search(String query){
		List<DiaryItem> result = new ArrayList<DiaryItem>();
		Cursor cur = null;
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			// The query is bound as a parameter and wrapped in % on both sides. Any % or _ it
			// contains still acts as a wildcard. An empty query matches every entry, since content
			// is never null. Results come in ascending date order, and the list is empty when
			// nothing matches.
			cur = db.query("diary", null, "content LIKE '%' || ? || '%'",  new String[]{query}, null, null, "date ASC");
			while(cur.moveToNext()){
				DiaryItem item = fromCursor(cur);
				result.add(item);
			}
		} finally {
			if(cur != null){
				cur.close();
			}
			
			if(db != null){
				db.close();
			}
		}
		return result;
	}
}
