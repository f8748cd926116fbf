/*
 * Refreshes one row of a download list on the UI thread, writing the rate and a pause or resume
 * label. It finds the row's views through tags built from url, id and a suffix.
 */
package com.zalvoro.hjygame.watcher;

import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvoro.hjygame.personcenter.download.FileInfo;
import com.zalvoro.hjygame.personcenter.download.Gvariable;

public class DownLoaderManagerTask extends AsyncTask<Void, Void, Void> {
	private FileInfo content;
	private ListView listview;

	public DownLoaderManagerTask(FileInfo content, ListView listview) {
		this.content = content;
		this.listview = listview;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		int rate = content.getRate();
		
		String url = content.getUrl();
		String id = content.getId();
		// For url "u" and id "7" the lookups use the tags "u-7_bar", "u-7_ratetv" and
		// "u-7_statetv"; a view that is not found comes back null and is skipped.
		ProgressBar progressbar = (ProgressBar) listview.findViewWithTag(url
				+ "-" + id + "_bar");
		TextView tv = (TextView) listview.findViewWithTag(url + "-" + id
				+ "_ratetv");
		TextView statetv = (TextView) listview.findViewWithTag(url + "-" + id
				+ "_statetv");
		if(rate>=0&&tv!=null){
			tv.setText(rate+"%");
		}
		if (progressbar != null&&rate<100) {
			progressbar.setProgress(rate);
		}
		// The state label follows the entry in Gvariable.downloads, not content's own state.
		if(Gvariable.downloads.get(url + "-" + id)!=null){
			// state 2: downloading, 1: paused
			if (statetv != null
					&& Gvariable.downloads.get(url + "-" + id).getState() == 2
					&& rate < 100) {
				statetv.setText("暂停");
			} else if (statetv != null
					&& Gvariable.downloads.get(url + "-" + id).getState() == 1
					&& rate < 100) {
				statetv.setText("继续");
			} 
		}
		
	}

}
