/*
 * Wraps one SQLite handle, opened in the constructor and kept in a lazily built singleton, and
 * gives row operations on hjy_app, whose rows map to FileInfo download records. Rows are inserted
 * whole, read back all at once, checked by id, updated for progress by id and URL, deleted, or
 * dropped with the table. tabIsExist lets callers check for the table before createTable or
 * deleteTable. closeDb closes the shared handle, and the singleton keeps that closed handle
 * afterwards.
 */
package com.zalvoro.hjygame.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalvoro.hjygame.personcenter.download.FileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description:Andiord数据库操作类
 */
public class Dao {
	private DBHelper dbHelper;
	private static Context context;
	private SQLiteDatabase database;
	/**
	 * Built once per process; the context passed on later calls to getDaoInstance is ignored.
	 */
	private static Dao dao;
	public Dao(Context context ) {
		Dao.context = context;
		dbHelper = new DBHelper(Dao.context);
		// getReadableDatabase normally returns a writable handle, which the insert, update and
		// delete methods below rely on.
		database = dbHelper.getReadableDatabase();
	}
	//获取唯一的Dao
	public synchronized static Dao getDaoInstance(Context context) {
		// synchronized stops two threads from each building an instance. The first caller's
		// context is the one that stays.
		if (dao == null) {
			dao = new Dao(context);
		}
		return dao;
	}
	public void saveFileInfo(FileInfo fileinfo){
		// The values are positional, so their order must match the CREATE TABLE columns: id,
		// downurl, headUrl, name, version, completeSize, totalSize, rate.
		database.execSQL("insert into hjy_app values(?,?,?,?,?,?,?,?)",
				new Object[]{fileinfo.getId(),fileinfo.getUrl(),fileinfo.getHeadUrl(),fileinfo.getName(),fileinfo.getVersion(),fileinfo.getCompletedSize(),fileinfo.getTotalSize(),fileinfo.getRate()});
	}
	public void createTable(){
		// Fails with an SQL error if hjy_app already exists; check with tabIsExist first.
		database.execSQL("create table hjy_app(id varchar(16),downurl varchar(250),headUrl varchar(250),name varchar(20),version varchar(30),completeSize integer,totalSize integer,rate integer)");
	}
	

	public List<FileInfo> getInfos(){
		List<FileInfo> list = new ArrayList<FileInfo>();
		String sql = "select * from hjy_app";
		
		// Returns an empty list when the table has no rows. The order of rows is not specified.
		Cursor cursor = database.rawQuery(sql, new String[]{});
		while(cursor.moveToNext()){
			FileInfo fileinfo = new FileInfo();
			fileinfo.setId(cursor.getString(cursor.getColumnIndex("id")));
			fileinfo.setUrl(cursor.getString(cursor.getColumnIndex("downurl")));
			fileinfo.setHeadUrl(cursor.getString(cursor.getColumnIndex("headUrl")));
			fileinfo.setName(cursor.getString(cursor.getColumnIndex("name")));
			fileinfo.setVersion(cursor.getString(cursor.getColumnIndex("version")));
			fileinfo.setCompletedSize(cursor.getInt(cursor.getColumnIndex("completeSize")));
			fileinfo.setTotalSize(cursor.getInt(cursor.getColumnIndex("totalSize")));
			fileinfo.setRate((cursor.getInt(cursor.getColumnIndex("rate"))));
			list.add(fileinfo);
		}
		cursor.close();
		return list;
	}
	public boolean isHasInfors(String id){
		String sql = "select count(*) from hjy_app where id=?";
		Cursor cursor = database.rawQuery(sql, new String[]{id});
		// count(*) always yields exactly one row, so moveToFirst succeeds even when nothing
		// matches.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count==0?false:true;
	}

	public void updataInfos(String id,int compeleteSize,int rate,String urlstr){
		// Changes only rows that match both id and download URL. If none match, nothing changes
		// and no error is raised.
		String sql = "update hjy_app set completeSize=?,rate=? where id=? and downurl=?";
		Object[] bindArgs = {compeleteSize,rate,id,urlstr};
		database.execSQL(sql, bindArgs);
	}
	public void closeDb(){
		dbHelper.close();
		if(database!=null&&database.isOpen()){
		  database.close();
		}
	}
	public void delete(String id){

		database.delete("hjy_app", "id=?", new String[]{id});
	}
	public void delete(){
		database.delete("hjy_app", "", null);
	}
	public void deleteTable() {
		// Throws if the table is already gone.
		String sql = "drop table hjy_app";
		database.execSQL(sql);
	}
	public boolean tabIsExist(String tabName){
		boolean result = false;
		if(tabName == null){
			return false;
		}
		try {
			String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
			// The name is trimmed before matching. Any exception is logged and the method returns
			// false, the same as for a missing table.
			Cursor cursor = database.rawQuery(sql, new String[]{tabName.trim()});
			if(cursor.moveToNext()){
				int count = cursor.getInt(0);
				if(count>0){
					result = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("Mytag", "Dao-----"+e.getMessage());
		}
		return result;
	}
}
