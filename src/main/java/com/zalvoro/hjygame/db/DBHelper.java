/*
 * Opens the app's SQLite file at schema version 2 and creates the hjy_app table of download
 * records when the file is first made.
 */
package com.zalvoro.hjygame.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		super(context, "jyhdhjydatabase.db", null, 2);
	}

	/**
	 * Runs only when the database file does not exist yet, so the table schema here applies to
	 * fresh installs.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	    String sql = "create table hjy_app(id varchar(16),downurl varchar(250),headUrl varchar(250),name varchar(20),version varchar(30),completeSize integer,totalSize integer,rate integer)";
	    db.execSQL(sql);
	}

	/**
	 * Left empty, so a database from an older version keeps whatever tables it already has.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	
}
