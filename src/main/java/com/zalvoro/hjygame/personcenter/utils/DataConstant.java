/*
 * Lazily resolves the jyhdpic folder under external storage, creating it on first use and caching
 * the File; later calls return the cached object without checking that it still exists.
 */
package com.zalvoro.hjygame.personcenter.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class DataConstant {
	private static File rootFile;
	public static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "jyhdpic/";
	
	public static File getRootFile(){
		if(rootFile==null){
			try {
				rootFile = new File(BASE_PATH);
				if(!rootFile.exists()){
					rootFile.mkdirs();
				}
			}catch (Exception e) {
				Log.e("Mytag", "DataConstant-----"+e.getMessage());
			}
		}
		return rootFile;
	}

}
