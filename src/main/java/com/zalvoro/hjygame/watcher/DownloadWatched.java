/*
 * Contract for a keyed registry of DownloadWatcher listeners that receive FileInfo updates.
 */
package com.zalvoro.hjygame.watcher;

import com.zalvoro.hjygame.personcenter.download.FileInfo;

public interface DownloadWatched {
	
	//添加监听器
	public void add(String key,DownloadWatcher watcher);
	//通知所有监听器
	public void notifyWatcher(FileInfo model);
	//删除监听器
	public void remove(String key);
	}
