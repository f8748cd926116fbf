/*
 * Callback given a FileInfo when a DownloadWatched implementation broadcasts an update.
 */
package com.zalvoro.hjygame.watcher;

import com.zalvoro.hjygame.personcenter.download.FileInfo;

public interface DownloadWatcher {
	/*****
	 * 更新显示
	 * 
	 */
	public void toNotify(FileInfo content);
}
