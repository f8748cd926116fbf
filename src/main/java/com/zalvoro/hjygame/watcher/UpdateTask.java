/*
 * Refreshes one row of a plain ListView on the UI thread, finding its views by url-id tags with
 * the _bar and _tv suffixes. Downloading or paused items get the bar set to rate and a percent or
 * 继续 label, chosen by the Gvariable.downloads entry. Downloaded items get the install label and
 * the bar reset to 0.
 */
package com.zalvoro.hjygame.watcher;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvoro.hjygame.personcenter.download.FileInfo;
import com.zalvoro.hjygame.personcenter.download.Gvariable;

public class UpdateTask extends AsyncTask<Void, Void, Void> {
	FileInfo content;
	ListView listview;
	
	public UpdateTask(FileInfo content, ListView listview) {
		this.content=content;
		this.listview=listview;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
			// state 2: downloading, 1: paused, 3: downloaded
			if(content.getState()==1
					||content.getState()==2){
				int rate=content.getRate();
				String url = content.getUrl();
				String id=content.getId();
				ProgressBar progressbar= (ProgressBar) listview.findViewWithTag(url
						+ "-" + id + "_" + "bar");
				TextView tv=(TextView) listview.findViewWithTag(url + "-" + id + "_"
						+ "tv");
				// Unlike the text, the bar accepts rate 100, so a finished download can show a
				// full bar while its label stays unchanged.
				if(progressbar!=null&&rate<=100){
					progressbar.setProgress(rate);
				}
				if(Gvariable.downloads.get(url+"-"+id)!=null){
					if (tv != null
							&& Gvariable.downloads.get(url + "-" + id).getState() == 2
							&& rate < 100) {
						tv.setText(rate+"%");
					} else if (tv != null
							&& Gvariable.downloads.get(url + "-" + id).getState() == 1
							&& rate < 100) {
						tv.setText("继续");
					}
				}
			}else if(content.getState()==3){
				Log.i("Tag", "3333333333");
				String url = content.getUrl();
				String id=content.getId();
				TextView tv=(TextView) listview.findViewWithTag(url + "-" + id + "_"
						+ "tv");
				ProgressBar progressbar= (ProgressBar) listview.findViewWithTag(url
						+ "-" + id + "_" + "bar");
				// The install label is written only when both the text and the bar are found.
				if(tv!=null&&progressbar!=null){
					Log.i("Tag", "444444444444");
					tv.setText("安装");
					progressbar.setProgress(0);
				}
			}
	}
	
	
}
