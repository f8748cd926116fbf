/*
 * No-op DownloadWatcher whose toNotify ignores the FileInfo it receives.
 */
package com.zalvoro.hjygame.watcher;

import com.zalvoro.hjygame.personcenter.download.FileInfo;

public class DownloadWatcherImpl implements DownloadWatcher {

	@Override
	public void toNotify(FileInfo content) {
		
	}
	
}
