/*
 * Updates one item's download controls from a FileInfo snapshot. The background step is empty, so
 * onPostExecute, which AsyncTask runs on the UI thread, does all the work. It first checks that
 * the progress bar's tag still belongs to this url and id. It then branches on the item's state to
 * show progress, the 继续 label, the install label or the open button.
 */
package com.zalvoro.hjygame.watcher;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.personcenter.download.FileInfo;
import com.zalvoro.hjygame.personcenter.download.Gvariable;

public class DetailTask extends AsyncTask<Void, Void, Void>{
	FileInfo content;
	Button download;
	ProgressBar progressBar;
	TextView tvProgress;
	FrameLayout frameLayout;
	
	public DetailTask(FileInfo content, Button download, ProgressBar progressBar, 
						TextView tvProgress, FrameLayout frameLayout) {
		this.content=content;
		this.download=download;
		this.progressBar=progressBar;
		this.tvProgress=tvProgress;
		this.frameLayout=frameLayout;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		String url = content.getUrl();
		String id=content.getId();
		int rate=content.getRate();
		// Compares url + "-" + id with what Gvariable.getUrlAndId extracts from the bar's tag; a
		// null bar, a null tag or a mismatch returns before any view is touched.
		if(progressBar==null||progressBar.getTag()==null
				||!(url+"-"+id).equals(Gvariable.getUrlAndId((String)progressBar.getTag()))){
			return;
		}
		// state 2: downloading, 1: paused, 3: downloaded, 4: installed
		if(content.getState()==1||content.getState()==2){
			if(rate>=0){
            	download.setVisibility(View.GONE);
            	frameLayout.setVisibility(View.VISIBLE);
            }
            // Progress is written only while Gvariable.downloads holds an entry for this key and
            // rate is below 100.
            if(progressBar!=null&&rate<100&&
            		Gvariable.downloads.get(url+"-"+id)!=null){
	            progressBar.setProgress(rate);
            }
            if(Gvariable.downloads.get(url+"-"+id)!=null){
	            if(tvProgress!=null&&Gvariable.downloads.get(url+"-"+id).getState()==2&&rate<100){
	            	tvProgress.setText(rate+"%");
	            }else if(tvProgress!=null&&Gvariable.downloads.get(url+"-"+id).getState()==1&&rate<100){
	            	tvProgress.setText("继续");
	            }
            }
		}else if(content.getState()==3){
			tvProgress.setText("安装");
			progressBar.setProgress(0);
		}else if(content.getState()==4){
			frameLayout.setVisibility(View.GONE);
			download.setVisibility(View.VISIBLE);
			download.setBackgroundResource(R.drawable.btn_open_back);
			download.setText("打开");
			download.setTextColor(Color.parseColor("#fd5f09"));
		}
	}
}
