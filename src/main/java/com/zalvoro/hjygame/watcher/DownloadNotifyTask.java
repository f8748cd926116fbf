/*
 * Pushes one download's FileInfo onto list rows on the UI thread, since the background step is
 * empty. It uses the ChildListView when no PullToRefreshListView was given and finds the row's
 * bar, text, button and frame by tag. It then branches on content's state: progress for
 * downloading or paused, an install label when downloaded, and an open button when installed.
 * Views that are not found are null, and each branch checks for that before writing.
 */
package com.zalvoro.hjygame.watcher;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.personcenter.download.FileInfo;
import com.zalvoro.hjygame.personcenter.download.Gvariable;
import com.zalvoro.hjygame.tool.ChildListView;

public class DownloadNotifyTask extends AsyncTask<Void, Void, Void> {
	private FileInfo content;
	private PullToRefreshListView listview;
	private ChildListView mlistview;
	private Context context;

	public DownloadNotifyTask(FileInfo content,
			PullToRefreshListView listview,ChildListView mlistview,Context context) {
		this.content = content;
		this.listview = listview;
		this.mlistview=mlistview;
		this.context=context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// state 2: downloading, 1: paused, 3: downloaded, 4: installed
		if (content.getState() == 2
				|| content.getState() == 1) {
			int completedsize = content.getCompletedSize();
			int totalsize = content.getTotalSize();
			int rate = content.getRate();
			String url = content.getUrl();
			String id = content.getId();
			ProgressBar progressbar=null;
			TextView tv=null;
			Button btn=null;
			FrameLayout fl=null;
			// The child list is searched only when listview is null and mlistview is not;
			// otherwise listview is searched.
			if(listview==null&&mlistview!=null){
				progressbar= (ProgressBar) mlistview.findViewWithTag(url
						+ "-" + id + "_" + "bar");
				tv=(TextView) mlistview.findViewWithTag(url + "-" + id + "_"
						+ "tv");
				btn=(Button) mlistview.findViewWithTag(url + "-" + id + "_"
						+ "btn");
				fl=(FrameLayout) mlistview.findViewWithTag(url + "-" + id + "_"
						+ "fl");
			}else{
				progressbar= (ProgressBar) listview.findViewWithTag(url
						+ "-" + id + "_" + "bar");
				tv=(TextView) listview.findViewWithTag(url + "-" + id + "_"
						+ "tv");
				btn=(Button) listview.findViewWithTag(url + "-" + id + "_"
						+ "btn");
				fl= (FrameLayout) listview.findViewWithTag(url + "-" + id + "_"
						+ "fl");
			}
			// Any completed bytes swap the button for the frame that holds the bar and text.
			if(completedsize>0&&btn!=null&&fl!=null){
				btn.setVisibility(View.GONE);
				fl.setVisibility(View.VISIBLE);
			}
			// The percent comes from the sizes rather than from rate: 250 of 1000 gives 0.25 * 100
			// = 25. When completed equals total, including 0 of 0, the guard fails and the bar is
			// left as it is.
			if (progressbar != null && completedsize < totalsize) {
				progressbar.setProgress((int) (completedsize * 1.0 / totalsize
						* 100));
			}
			// With an entry in Gvariable.downloads, the text follows that entry's state: the
			// percent while it is 2, 继续 while it is 1, and nothing once rate reaches 100.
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
			}else{
				// Without an entry, a downloading item falls back to its button. If
				// Gvariable.judgeAppExistByPackageName reports the package absent, the button gets
				// the download drawable and empty text; otherwise it becomes the orange open
				// button. Paused items without an entry are left unchanged.
				String packname=Gvariable.getPackageName(url, context, id);
				if(btn!=null&&fl!=null&&content.getState()==2
						&&!Gvariable.judgeAppExistByPackageName(packname, context)){
					fl.setVisibility(View.GONE);
					btn.setVisibility(View.VISIBLE);
					btn.setBackgroundResource(R.drawable.game_xy_downbtn);
					btn.setText("");
				}else if(btn!=null&&fl!=null&&content.getState()==2
						&&Gvariable.judgeAppExistByPackageName(packname, context)){
					fl.setVisibility(View.GONE);
					btn.setVisibility(View.VISIBLE);
					btn.setBackgroundResource(R.drawable.btn_open_back);
					btn.setText("打开");
					btn.setTextColor(Color.parseColor("#fd5f09"));
				}
			}
		} else if (content.getState() == 3) {
			String url = content.getUrl();
			String id = content.getId();
			TextView tv=null; 
			ProgressBar progressbar=null;
			if(listview==null&&mlistview!=null){
				tv=(TextView) mlistview.findViewWithTag(url + "-" + id + "_"
						+ "tv");
				progressbar= (ProgressBar) mlistview.findViewWithTag(url
						+ "-" + id + "_" + "bar");
			}else{
				tv=(TextView) listview.findViewWithTag(url + "-" + id + "_"
						+ "tv");
				progressbar= (ProgressBar) listview.findViewWithTag(url
						+ "-" + id + "_" + "bar");
			}
			// Both views must be found before the install label is shown and the bar is reset to
			// 0.
			if(tv!=null&&progressbar!=null){
				tv.setText("安装");
				progressbar.setProgress(0);
			}
		} else if (content.getState() == 4) {
			String url = content.getUrl();
			String id = content.getId();
			Button btn=null;
			FrameLayout fl=null;
			if(listview==null&&mlistview!=null){
				 btn=(Button) mlistview.findViewWithTag(url + "-" + id + "_"
						+ "btn");
				 fl=(FrameLayout) mlistview.findViewWithTag(url + "-" + id + "_"
						+ "fl");
			}else{
				 btn=(Button) listview.findViewWithTag(url + "-" + id + "_"
						+ "btn");
				 fl=(FrameLayout) listview.findViewWithTag(url + "-" + id + "_"
						+ "fl");
			}
			// Installed items hide the progress frame and show the button with the open background
			// and orange text.
			if(btn!=null&&fl!=null){
				fl.setVisibility(View.GONE);
				btn.setVisibility(View.VISIBLE);
				btn.setBackgroundResource(R.drawable.btn_open_back);
				btn.setText("打开");
				btn.setTextColor(Color.parseColor("#fd5f09"));
			}
		}
	}
}
