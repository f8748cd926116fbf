package com.zalvoro.hjygame.watcher;

import com.zalvoro.hjygame.personcenter.download.FileInfo;

import java.util.HashMap;
import java.util.Map;

public class DownloadWatchedImpl implements DownloadWatched{
	
	private Map<String, DownloadWatcher> map;
	/**
	 * unlocked is false only while notifyWatcher iterates. add and remove are ignored then, so the map
	 * never changes mid-loop.
	 */
	private boolean unlocked;
	
	private static DownloadWatchedImpl mInstance;

	private DownloadWatchedImpl() {
		map=new HashMap<String, DownloadWatcher>();
		unlocked=true;
	}
	public static synchronized  DownloadWatchedImpl  getInstance(){
		if(null==mInstance){
		mInstance=new DownloadWatchedImpl();
		}
		return mInstance;
		}
	
	@Override//添加监听
	public void add(String key,DownloadWatcher watcher) {
		// A duplicate key keeps its first watcher.
		if(unlocked&&!map.containsKey(key)){
			map.put(key, watcher);
		}
	}
	@Override
	public void remove(String key) {//删除监听
		if(unlocked){
			map.remove(key);
		}
		
	}
	@Override//更新界面
	public void notifyWatcher(FileInfo model) {
		unlocked=false;
		for (DownloadWatcher v : map.values()) {
			v.toNotify(model);
		}
		unlocked=true;
	}

}
