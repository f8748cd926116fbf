/*
 * Holds the process-wide download state as static collections shared by the adapter and the
 * downloaders, all keyed by "url-id" strings, plus helpers that build APK paths and act on APKs.
 * Paths sit under the external storage root, in one folder for normal downloads and another for
 * updates, with one subfolder per id and the URL's last segment as the file name. Each path
 * builder checks that its result stays within its folder. The install, open and installed-check
 * helpers all resolve the file through checkFilePath, so an update copy is used ahead of a normal
 * one. getUrlAndId, getUrl and getId parse the tag and key strings built by the adapter.
 */
package com.zalvoro.hjygame.personcenter.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Gvariable {
	public static Map<String, DownLoader> downloads = new HashMap<String, DownLoader>();//普通下载项缓存队列
	public static List<DownloadingVo> downingvos = new ArrayList<DownloadingVo>();//下载对象队列
	public static Map<String,String> packnames = new HashMap<String, String>();
	/**
	 * At most four submitted tasks run at once; further ones wait in the pool's queue.
	 */
	public static ExecutorService executorService = Executors.newFixedThreadPool(4);//下载线程池
	public static Map<String,FileInfo> downings = new HashMap<String, FileInfo>();//当前下载队列
	/**
	 * installApk fills this with values in "url-id_" form, whose trailing underscore the get*
	 * parsers strip.
	 */
	public static Map<String, String> urlAndIds = new HashMap<String, String>();//包名和url-id对应
	
	//flag为1时使用更新专用文件夹
	public static String getFilePath(String url, String id, int flag){
		String filepath = null;
		String path = null;
		int leftlen = url.lastIndexOf("/") ;
		path = url.substring(leftlen+1);
		String folder = null;
		if(flag == 1){
			folder = "jyhdupdapks";
		}else {
			folder = "jyhdapks";
		}
		String base = Environment.getExternalStorageDirectory().getPath()+File.separator+folder;
		filepath = base+File.separator+id;
		// Both the id folder and the final file are checked before any folder is made, so a
		// rejected id or name throws IllegalArgumentException without touching storage.
		requireInside(base, filepath);
		requireInside(base, filepath + File.separator+path);
		File file = new File(filepath);
		// Only the id folder is created; the file itself is not. With id "7" and flag 0 the result
		// is <external>/jyhdapks/7/g.apk.
		if(!file.exists()){
			file.mkdirs();
		}
		filepath = filepath + File.separator+path;
		return filepath;
	}
	
	//确保路径位于指定目录之内
	private static void requireInside(String base, String filepath){
		try {
			// The added separator stops a sibling such as "jyhdapks2" from counting as inside
			// "jyhdapks". Comparing canonical paths judges ".." segments by where they resolve.
			String basePath = new File(base).getCanonicalPath() + File.separator;
			if(!new File(filepath).getCanonicalPath().startsWith(basePath)){
				throw new IllegalArgumentException("Invalid download path: " + filepath);
			}
		} catch (IOException e) {
			// A path that cannot be resolved is rejected the same way, with the IOException kept
			// as the cause.
			throw new IllegalArgumentException("Invalid download path: " + filepath, e);
		}
	}
	
	//优先返回更新文件路径
	public static String checkFilePath(String url, String id){
		String filepath = null;
		String upfilepath = null;
		String updir = null;
		String dir = null;
		String path = null;
		int leftlen = url.lastIndexOf("/") ;
		path = url.substring(leftlen+1);
		String folder = "jyhdupdapks";
		updir = Environment.getExternalStorageDirectory().getPath()+File.separator+folder+File.separator+id;
		dir = Environment.getExternalStorageDirectory().getPath()+File.separator+"jyhdapks"+File.separator+id;
		filepath = dir + File.separator+path;
		upfilepath = updir + File.separator+path;
		// Both candidate paths are checked, even though only one is returned.
		requireInside(Environment.getExternalStorageDirectory().getPath()+File.separator+"jyhdapks", filepath);
		requireInside(Environment.getExternalStorageDirectory().getPath()+File.separator+folder, upfilepath);
		File file = new File(upfilepath);
		// The update copy is chosen only if that file already exists; otherwise the normal path is
		// returned whether it exists or not. Unlike getFilePath, nothing is created here.
		if(file.exists()){
			filepath = upfilepath;
		}
		return filepath;
	}
	
	//返回更新文件路径
	public static String checkUpdateFilePath(String url, String id){
		String filepath = null;
		String path = null;
		int leftlen = url.lastIndexOf("/") ;
		path = url.substring(leftlen+1);
		String folder = "jyhdupdapks";
		filepath = Environment.getExternalStorageDirectory().getPath()+File.separator+folder+File.separator+id;
		filepath = filepath + File.separator+path;
		// Returns the update-folder path without checking that it exists and without making
		// folders.
		requireInside(Environment.getExternalStorageDirectory().getPath()+File.separator+folder, filepath);
		return filepath;
	}
	
	//安装APK
	public static void installApk(String url, Context context, String id, String packagename){
		// The entry is recorded before the installer starts and is never removed here, so it stays
		// even if the install does not finish.
		urlAndIds.put(packagename, url+"-"+id+"_");
		Intent intent = new Intent();
		// NEW_TASK is needed to start an activity from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String filepath = checkFilePath(url, id);
		intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
		context.startActivity(intent);
		
	}
	
	//判断应用是否已安装
	public static boolean judgeAppExist(String url, Context context, String id) {
		String filepath = null;
		filepath = checkFilePath(url, id);
		String packagename = null;
		PackageManager pm = context.getPackageManager(); 
		// The package name is read from the APK file itself; if the file is missing or unreadable,
		// info is null and packagename stays null.
		PackageInfo info = pm.getPackageArchiveInfo(filepath, 
		        PackageManager.GET_ACTIVITIES); 
		if (info != null) { 
		       ApplicationInfo appInfo = info.applicationInfo; 
		       packagename = appInfo.packageName;  
		}
		PackageInfo packageInfo;  
        try {  
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);  
        } catch (PackageManager.NameNotFoundException e) {  
            packageInfo = null;  
            Log.e("Mytag", "Gvariable-----"+e.getMessage());
        }
        // The app counts as installed only if getPackageInfo succeeded; a NameNotFoundException is
        // logged and means not installed.
        if(packageInfo == null){
        	return false;
        }else {
        	return true;
        }
	}
	
	
	/**
	 * Same installed check as judgeAppExist, but for a package name the caller already has.
	 */
	public static boolean judgeAppExistByPackageName(String packagename, Context context){
		 PackageInfo packageInfo;  
	        try {  
	            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);  
	        } catch (PackageManager.NameNotFoundException e) {  
	            packageInfo = null;  
	            Log.e("Mytag", "Gvariable-----"+e.getMessage());
	        }
	        if(packageInfo == null){
	        	return false;
	        }else {
	        	return true;
	        }
	}
	
	/**
	 * Returns null when the APK chosen by checkFilePath cannot be parsed.
	 */
	public static String getPackageName(String url, Context context, String id) {
		String filepath;
		filepath = checkFilePath(url, id);
		String packagename = null;
		PackageManager pm = context.getPackageManager(); 
		PackageInfo info = pm.getPackageArchiveInfo(filepath, 
		        PackageManager.GET_ACTIVITIES); 
		if (info != null) { 
		       ApplicationInfo appInfo = info.applicationInfo; 
		       packagename = appInfo.packageName;  
		}
		return packagename;
	}
	

	
	public static void openApk(String url, Context context , String id) {
		PackageInfo packageArchiveInfo;
		PackageManager packageManager;
		String packageName = null;
		String filepath = checkFilePath(url, id);
		packageManager = context.getPackageManager();
		packageArchiveInfo = packageManager.getPackageArchiveInfo(filepath,
				PackageManager.GET_ACTIVITIES);
		if (packageArchiveInfo != null) {
			packageName = packageArchiveInfo.applicationInfo.packageName;

			// The launch intent is looked up by the archive's package name, so one comes back only
			// if that package is installed.
			Intent intent = packageManager
					.getLaunchIntentForPackage(packageName);

			// A package with no launcher entry has no intent to start.
			if (intent != null) {
				context.startActivity(intent);
			}
		}
	}
	
	/**
	 * A null name does nothing, and so does a package with no launch intent.
	 */
	public static void openApkByName(String name, Context context){
		if(name != null){
			PackageManager packageManager = context.getPackageManager();  
	        Intent intent=new Intent();  
	        intent = packageManager.getLaunchIntentForPackage(name);  
	          
	        if (intent != null) {
	        	context.startActivity(intent);
	        }
		}
	}
	
	public static String getUrlAndId(String tag){
		String result = tag;
		if(tag.contains("_")){
			int lastindex = tag.lastIndexOf("_");
			result = tag.substring(0, lastindex);
		}
		return result;
	}
	
	public static String getUrl(String tag){
		String result ;
		if(tag.contains("_")){
			int lastindex = tag.lastIndexOf("_");
			result = tag.substring(0, lastindex);
		}else {
			result = tag;
		}
		String url = result.substring(0, result.lastIndexOf("-"));
		return url;
	}
	
	public static String getId(String tag){
		String result;
		if(tag.contains("_")){
			int lastindex = tag.lastIndexOf("_");
			result = tag.substring(0, lastindex);
		}else {
			result = tag;
		}
		// The id is everything after the last hyphen, so it comes back whole only if it has no
		// hyphen of its own; with no hyphen at all, the whole string is returned.
		String id =  result.substring(result.lastIndexOf("-")+1);
		return id;
	}
	
	public static DownloadingVo findDownloadingvoById(String id){
		DownloadingVo downloadingvo = null;
		// The whole list is scanned and the last match wins; the result is null if no id matches.
		// id must not be null.
		Iterator<DownloadingVo> downvoit = downingvos.iterator();
		while(downvoit.hasNext()){
			DownloadingVo vo = downvoit.next();
		   	if(id.equals(vo.getId())){
		   		downloadingvo = vo;
		   	}
		}
		return downloadingvo;
	}
	/*
	* 递归删除目录下的所有文件和子目录
	 * */
	public static void deleteAllFiles(File root) {
		// listFiles returns null for a non-directory or unreadable path, and then nothing is
		// deleted.
		File files[] = root.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory()) { // 判断是否为文件夹
					// A folder is emptied first because File.delete removes only empty folders.
					// root itself is never deleted.
					deleteAllFiles(f);
					try {
						f.delete();
					} catch (Exception e) {
					}
				} else {
					if (f.exists()) { // 判断是否存在
						try {
							f.delete();
						} catch (Exception e) {
						}
					}
				}
			}
	}
}
