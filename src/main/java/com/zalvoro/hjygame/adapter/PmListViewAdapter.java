/*
 * Fills each list row with one game entry: icon, shortened title and description, download count
 * and size, and one control that shows download, progress, install or open. The constructor
 * registers the adapter as a DownloadWatcher under a key taken from the fragment, activity or fl2,
 * and it also registers a receiver for package installs; cancelWatcher and cancelReceiver undo
 * these two steps. Every row widget is tagged "url-appId_suffix", so click handlers, the delete
 * listener and the install receiver find widgets by tag in whichever list is present. Download
 * state lives in Gvariable's shared maps keyed "url-appId", and the entity's status string chooses
 * which control a row shows.
 */
package com.zalvoro.hjygame.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.detail.fl2Fragment;
import com.zalvoro.hjygame.entity.pm_jingpin_entity;
import com.zalvoro.hjygame.personcenter.download.DownLoader;
import com.zalvoro.hjygame.personcenter.download.DownloadManageVo;
import com.zalvoro.hjygame.personcenter.download.DownloadingAdapter;
import com.zalvoro.hjygame.personcenter.download.DownloadingVo;
import com.zalvoro.hjygame.personcenter.download.FileInfo;
import com.zalvoro.hjygame.personcenter.download.Gvariable;
import com.zalvoro.hjygame.tool.ChildListView;
import com.zalvoro.hjygame.tool.ImageShower;
import com.zalvoro.hjygame.watcher.DownloadNotifyTask;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;
import com.zalvoro.hjygame.watcher.DownloadWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * As a DownloadWatcher, the adapter gets FileInfo updates through toNotify and writes the new
 * status back into the list entries.
 */
public class PmListViewAdapter extends BaseAdapter implements DownloadWatcher{
	private Activity activity;
	private Fragment fragment;
	private ArrayList<pm_jingpin_entity> mListItems;
    private DownLoader downloader;
    private PullToRefreshListView listview;
    private ChildListView mlistview;
	private Activity context;
	private Intent detailIntent;
	/**
	 * Maps an appId to the position where getView last drew it, so toNotify can find the entity
	 * for a FileInfo id.
	 */
	private Map<String, Integer> indexRelation;
	private DownloadingVo downloadingvo;
	private boolean isRank;
    /**
     * When neither fragment nor activity is given, this is the third source for the watcher key;
     * its getFlclassid value is appended to the class name.
     */
    private fl2Fragment fl2;
    private DownloadManageVo downloadManagerVo;
    private SharedPreferences preferences;
    /**
     * Created and registered in the constructor; it stays registered until cancelReceiver is
     * called.
     */
    private Receiver receiver;

	public PmListViewAdapter(ArrayList<pm_jingpin_entity> mListItems, Activity context, ImageLoader mImageLoader, 
			boolean isRank, PullToRefreshListView listview, ChildListView mlistview, Fragment fragment, Activity activity, fl2Fragment in_fl2){
		// Clears the shared image loader's memory cache each time an adapter is built, before any
		// row loads its icon.
		ImageLoader.getInstance().clearMemoryCache();
		this.mListItems = mListItems;
		this.context = context;
		this.isRank = isRank;
		this.detailIntent = new Intent();
		this.detailIntent.setClass(context, DetailMainActivity.class);
		this.listview = listview;
		this.mlistview = mlistview;
		this.fragment = fragment;
		this.activity = activity;
		this.fl2 = in_fl2;
		// The key is chosen in this order: fragment, then activity, then fl2. cancelWatcher uses
		// the same order so that remove gets the same key add used.
		if(fragment != null){
        	DownloadWatchedImpl.getInstance().add(fragment.getClass().getName(), this);
        }else if(activity != null){
        	DownloadWatchedImpl.getInstance().add(activity.getClass().getName(), this);
        }else if(in_fl2 != null){
        	DownloadWatchedImpl.getInstance().add(fl2.getClass().getName()+fl2.getFlclassid(), this);
        }
		downloadManagerVo = new DownloadManageVo(context);
		preferences = context.getSharedPreferences("hjygame_packageNames", context.MODE_PRIVATE);
		indexRelation = new HashMap<String, Integer>();

		//创建应用安装广播接收器
	    receiver = new Receiver();

        //注册intentFilter --监听application 应用程序安装的action
        String action="android.intent.action.PACKAGE_ADDED";
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(action);
        intentFilter.addDataScheme("package");//监听数据scheme为package(应用程序)
        // Registered on the passed context, which leaves the receiver tied to that context until
        // cancelReceiver unregisters it.
        context.registerReceiver(receiver, intentFilter);
	}
	@Override
	public int getCount() {
		return mListItems.size();
	}
	@Override
	public Object getItem(int arg0) {
		return mListItems.get(arg0);
	}
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Standard holder reuse: a row is inflated and its widgets looked up only once, and
		// recycled rows get their holder back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.pm_jingpin_cell , null);
			viewHolder = new ViewHolder();
			viewHolder.tipImage = (ImageView) convertView.findViewById(R.id.pm_jingpin_order);
			viewHolder.logoImgView = (ImageView) convertView.findViewById(R.id.pm_jingpin_img);
			viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.pm_jingpin_title);
			viewHolder.downTextView = (TextView) convertView.findViewById(R.id.pm_jingpin_download);
			viewHolder.desTextView = (TextView) convertView.findViewById(R.id.pm_jingpin_des);
			viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_game_xy_progress);
			viewHolder.progressTextView = (TextView) convertView.findViewById(R.id.tv_game_xy_progress);
			viewHolder.progressFl = (FrameLayout) convertView.findViewById(R.id.fl_game_xy_pro);
			viewHolder.downBtn = (Button) convertView.findViewById(R.id.pm_jingpin_btn);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// In rank mode, positions 0, 1 and 2 show the first, second and third badges, and every
		// later row hides the badge.
		if(isRank){
			if(position == 0){
				viewHolder.tipImage.setVisibility(View.VISIBLE);
				viewHolder.tipImage.setImageResource(R.drawable.iv_luobo_one);
			}else if(position ==1){
				viewHolder.tipImage.setVisibility(View.VISIBLE);
				viewHolder.tipImage.setImageResource(R.drawable.iv_luobo_two);
			}else if(position ==2){
				viewHolder.tipImage.setVisibility(View.VISIBLE);
				viewHolder.tipImage.setImageResource(R.drawable.iv_luobo_three);
			}else{
				viewHolder.tipImage.setVisibility(View.GONE);
			}
		}
		pm_jingpin_entity info = mListItems.get(position);
		String titleText = info.getAppName().trim();
		// Titles longer than 10 characters are cut, so a 12-character name shows its first 10
		// characters plus "…".
		if(titleText.length() > 10){
			titleText = titleText.substring(0, 10);
			titleText += "…";
		}
		viewHolder.titleTextView.setText(titleText);
		// Count in red, then grey text; for example 1200 downloads and 35 MB gives "1200次下载
		// 35M", since the &nbsp; entities become spaces.
		String downText = "<font color='#E83917'>"+info.getDownloadNum()+"</font>";
		downText += "<font color='#656565'>次下载&nbsp;&nbsp;&nbsp;"+info.getPackageVol()+"M</font>";
		viewHolder.downTextView.setText(Html.fromHtml(downText));
		String desText = info.getAppDetail().trim();
		// The text is cut to 15 characters before tags are stripped, so a tag split by the cut
		// shows up as "<br" or "<b". Full "<br>" is removed first so that no ">" is left behind,
		// and the other two replaces then remove the partial tags.
		if(desText.length() > 15){
			desText = desText.substring(0, 15);
			desText += "…";
		}
		if(desText.contains("<br>")){
			desText = desText.replace("<br>", "");
		}
		if(desText.contains("<br")){
			desText = desText.replace("<br", "");
		}
		if(desText.contains("<b")){
			desText = desText.replace("<b", "");
		}
		viewHolder.desTextView.setText(desText);
		viewHolder.logoImgView.setTag(info.getIconUrl());
		// The tag was just set to the icon URL, so this only fails when that URL is null. In that
		// case no placeholder is set and no image is loaded.
		if(viewHolder.logoImgView.getTag() != null && viewHolder.logoImgView.getTag().equals(info.getIconUrl())){
			viewHolder.logoImgView.setImageResource(R.drawable.img_loading_rotate);
			ImageShower.displayImage(context, viewHolder.logoImgView, info.getIconUrl(), 0, 56, 56);
		}
		// The numeric appId becomes the row's view id, and the click listener reads it back
		// through v.getId(). Integer.parseInt throws if the id isn't numeric.
		if(mListItems.get(position).getAppId() != null && !"".equals(mListItems.get(position).getAppId()) && !"null".equals(mListItems.get(position).getAppId())){
			convertView.setId(Integer.parseInt(mListItems.get(position).getAppId()));
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(String.valueOf(v.getId()));
				// The same Intent is reused for every row; each click replaces the "ListString"
				// extra with a one-element list before it starts the detail screen.
				detailIntent.putStringArrayListExtra("ListString", list);
				context.startActivity(detailIntent);
			}
		});
		indexRelation.put(info.getAppId(), position);
		// These four tags have the form "url-appId_bar/tv/fl/btn". The listeners, the delete
		// callback and the receiver rebuild these exact strings to find the widgets.
		viewHolder.progressBar.setTag(info.getDownload_url()+"-"+info.getAppId()+"_"+"bar");
		viewHolder.progressTextView.setTag(info.getDownload_url()+"-"+info.getAppId()+"_"+"tv");
		viewHolder.progressFl.setTag(info.getDownload_url()+"-"+info.getAppId()+"_"+"fl");
		viewHolder.downBtn.setTag(info.getDownload_url()+"-"+info.getAppId()+"_"+"btn");
		// Only entries whose download URL ends in ".apk" get a download control; every other row
		// hides both the button and the progress area.
		if(info.getDownload_url() != null && !"null".equals(info.getDownload_url()) && ((info.getDownload_url()).endsWith(".apk"))){
			// Status "0": if the package is already installed and there is no update file, the
			// status moves to "1" and installApp2 runs. Otherwise, if the downloaded file exists,
			// the row offers "安装". If neither holds, the status is cleared and the user link is
			// removed.
			if("0".equals(info.getStatus())){
				if(Gvariable.judgeAppExistByPackageName(info.getPackageName(), context) && !(new File(Gvariable.checkUpdateFilePath(info.getDownload_url(), info.getAppId())).exists())){
					info.setStatus("1");
					downloadManagerVo.installApp2(info.getDownload_url(), info.getPackageName(),info.getAppId(),viewHolder.downBtn,viewHolder.progressFl);
				}else if(new File(Gvariable.checkFilePath(info.getDownload_url(), info.getAppId())).exists()){
					viewHolder.progressFl.setVisibility(View.VISIBLE);
					viewHolder.downBtn.setVisibility(View.GONE);
					viewHolder.progressTextView.setText("安装");
					viewHolder.progressBar.setProgress(0);
				}else{
					info.setStatus(null);
					downloadManagerVo.delUserAppRef2(info.getAppId(),viewHolder.progressFl,viewHolder.downBtn);
				}
			}else if("1".equals(info.getStatus())){
				if(!Gvariable.downloads.containsKey(info.getDownload_url()+"-"+info.getAppId())){
					if(Gvariable.judgeAppExistByPackageName(info.getPackageName(), context)){
						viewHolder.progressFl.setVisibility(View.GONE);
						viewHolder.downBtn.setVisibility(View.VISIBLE);
						viewHolder.downBtn.setBackgroundResource(R.drawable.btn_open_back);
						viewHolder.downBtn.setText("打开");
						viewHolder.downBtn.setTextColor(Color.parseColor("#fd5f09"));
					}else{
						info.setStatus(null);
						downloadManagerVo.delUserAppRef2(info.getAppId(),viewHolder.progressFl,viewHolder.downBtn);
					}
				}else{
					if(Gvariable.downloads.get(info.getDownload_url()+"-"+info.getAppId()) != null){
						downloading(info.getDownload_url(),info.getAppId(), viewHolder.progressBar,viewHolder.progressTextView,viewHolder.progressFl,viewHolder.downBtn);
						// A finished download (rate 100) switches the row to the progress area,
						// sets status "0" and calls sendRequest with the app id, version and URL.
						if(Gvariable.downings.get(mListItems.get(position).getDownload_url()+"-"+mListItems.get(position).getAppId()) != null){
							if(Gvariable.downings.get(mListItems.get(position).getDownload_url()+"-"+mListItems.get(position).getAppId()).getRate() == 100){
								viewHolder.downBtn.setVisibility(View.GONE);
								viewHolder.progressFl.setVisibility(View.VISIBLE);
								info.setStatus("0");
								downloadManagerVo.sendRequest(info.getAppId(), info.getVersion(), info.getDownload_url());
							}
						}
					}else{
						viewHolder.progressFl.setVisibility(View.GONE);
						viewHolder.downBtn.setVisibility(View.VISIBLE);
						viewHolder.downBtn.setText("");
						viewHolder.downBtn.setBackgroundResource(R.drawable.game_xy_downbtn);
					}
				}
			}else{
				if(Gvariable.downloads.get(info.getDownload_url()+"-"+info.getAppId()) != null){
					downloading(info.getDownload_url(),info.getAppId(), viewHolder.progressBar,viewHolder.progressTextView,viewHolder.progressFl,viewHolder.downBtn);
					if(Gvariable.downings.get(mListItems.get(position).getDownload_url()+"-"+mListItems.get(position).getAppId()) != null){
						if(Gvariable.downings.get(mListItems.get(position).getDownload_url()+"-"+mListItems.get(position).getAppId()).getRate() == 100){
							viewHolder.downBtn.setVisibility(View.GONE);
							viewHolder.progressFl.setVisibility(View.VISIBLE);
							info.setStatus("0");
							downloadManagerVo.sendRequest(info.getAppId(), info.getVersion(), info.getDownload_url());
						}
					}
				}else{
					viewHolder.progressFl.setVisibility(View.GONE);
					viewHolder.downBtn.setVisibility(View.VISIBLE);
					viewHolder.downBtn.setText("");
					viewHolder.downBtn.setBackgroundResource(R.drawable.game_xy_downbtn);
				}
			}
		}else{
			viewHolder.downBtn.setVisibility(View.GONE);
			viewHolder.progressFl.setVisibility(View.GONE);
		}
		// The handler uses the final local info from this getView call, so it always acts on the
		// entry this row showed when it was bound. mlistview is searched only when listview is
		// null.
		viewHolder.downBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv;
				Button btn;
				FrameLayout fl;
				ProgressBar bar;
				String tag = Gvariable.getUrlAndId(v.getTag().toString());
				if(listview == null && mlistview != null){
					tv = (TextView) mlistview.findViewWithTag(tag+"_"+"tv");
					btn = (Button) mlistview.findViewWithTag(tag+"_"+"btn");
					fl = (FrameLayout) mlistview.findViewWithTag(tag+"_"+"fl");
					bar = (ProgressBar) mlistview.findViewWithTag(tag+"_"+"bar");
				}else{
					tv = (TextView) listview.findViewWithTag(tag+"_"+"tv");
					btn = (Button) listview.findViewWithTag(tag+"_"+"btn");
					fl = (FrameLayout) listview.findViewWithTag(tag+"_"+"fl");
					bar = (ProgressBar) listview.findViewWithTag(tag+"_"+"bar");
				}
				// The button text decides the action: any text other than "打开", including the
				// empty text of the download button, starts a new download.
				if(!"打开".equals(btn.getText().toString())){
					fl.setVisibility(View.VISIBLE);
					btn.setVisibility(View.GONE);
					bar.setProgress(0);
					tv.setText("0%");
					downloader = new DownLoader();
					// The downloader is stored under "url-appId" before it is configured, so
					// downloading() and the progress-bar handler can reach it by the same key.
					Gvariable.downloads.put(info.getDownload_url() + "-" + info.getAppId(),downloader);

					downloader.setContext(context);
					downloader.setUrl(info.getDownload_url());
					downloader.setAppid(info.getAppId());
					downloader.setHeadurl(info.getIconUrl());
					downloader.setName(info.getAppName());
					downloader.setVersion(info.getVersion());
					// setFilePath takes no argument and is called after the URL, app id, name and
					// version are set on the downloader.
					downloader.setFilePath();

					Gvariable.downloads.put(info.getDownload_url()+"-"+info.getAppId(), downloader);
					downloader.startDownload();

					//用户下载记录
					downloadingvo = new DownloadingVo();
					downloadingvo.setDownloadUrl(info.getDownload_url());
					downloadingvo.setHeadUrl(info.getIconUrl());
					downloadingvo.setId(info.getAppId());
					downloadingvo.setName(info.getAppName());
					// Appends a record of the user's download to Gvariable.downingvos; nothing
					// here removes duplicates.
					Gvariable.downingvos.add(downloadingvo);
				}else if("打开".equals(btn.getText().toString())){
					// Fallback order for opening an app: the package name stored in
					// Gvariable.packnames, then the entity's own package name, then a lookup by
					// URL and id. If all three fail, the status is cleared and the app link is
					// removed.
					if(Gvariable.packnames.containsKey(Gvariable.getUrlAndId(v.getTag().toString())) && 
							Gvariable.judgeAppExistByPackageName(Gvariable.packnames.get(Gvariable.getUrlAndId(v.getTag().toString())),context)){
						Gvariable.openApkByName(Gvariable.packnames.get(Gvariable.getUrlAndId(v.getTag().toString())), context);
					}else if(info.getPackageName() != null && !"".equals(info.getPackageName()) && !"null".equals(info.getPackageName()) && Gvariable.judgeAppExistByPackageName(info.getPackageName() ,context)){
						Gvariable.openApkByName(info.getPackageName(), context);
					}else if(Gvariable.judgeAppExist(Gvariable.getUrl(v.getTag().toString()),context,Gvariable.getId(v.getTag().toString()))){
						Gvariable.openApk(Gvariable.getUrl(v.getTag().toString()),context,Gvariable.getId(v.getTag().toString()));
					}else{
						info.setStatus(null);
						downloadManagerVo.delUserAppRef(Gvariable.getId(v.getTag().toString()),fl,btn);
					}
				}
			}
		});

		// This listener is registered again on every getView call, through a static method on
		// DownloadingAdapter.
		DownloadingAdapter.setOnDeleteDowningFileListener(new DownloadingAdapter.OnDeleteDowningFileListener() {
			@Override
			public void onDeleteFile(String downloadurlandid) {
				if(downloadurlandid != null){
					Button btn;FrameLayout fl;
					if(listview == null && mlistview != null){
						btn = (Button) mlistview.findViewWithTag(downloadurlandid+"_btn");
						 fl = (FrameLayout) mlistview.findViewWithTag(downloadurlandid+"_fl");
					}else{
						btn = (Button) listview.findViewWithTag(downloadurlandid+"_btn");
						fl = (FrameLayout) listview.findViewWithTag(downloadurlandid+"_fl");
					}
					// The "_" is appended so that getUrl and getId receive the same
					// "url-appId_suffix" form as a widget tag.
					String packname = Gvariable.getPackageName(Gvariable.getUrl(downloadurlandid+"_"), context,Gvariable.getId(downloadurlandid+"_"));
					// Only rows currently in the list are updated; if the app is installed the row
					// shows "打开", otherwise it shows the download button again.
					if(btn != null && fl != null && !Gvariable.judgeAppExistByPackageName(packname, context)){
						btn.setVisibility(View.VISIBLE);
						btn.setBackgroundResource(R.drawable.game_xy_downbtn);
						btn.setText("");
						fl.setVisibility(View.GONE);
					}else if(btn != null && fl != null && Gvariable.judgeAppExistByPackageName(packname, context)){
						fl.setVisibility(View.GONE);
						btn.setVisibility(View.VISIBLE);
						btn.setBackgroundResource(R.drawable.btn_open_back);
						btn.setText("打开");
						btn.setTextColor(Color.parseColor("#fd5f09"));
					}
				}
			}

		});

		// Tapping the progress area acts on its text. "继续" resumes the download (state 2) and "安装"
		// installs the file if it still exists. Any other text with a live downloader pauses it
		// (state 1) and shows "继续".
		viewHolder.progressBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv;
				Button btn;
				FrameLayout fl;
				String tag = Gvariable.getUrlAndId(v.getTag().toString());
				if(listview == null && mlistview != null){
					tv = (TextView) mlistview.findViewWithTag(tag+"_"+"tv");
					btn = (Button) mlistview.findViewWithTag(tag+"_"+"btn");
					fl = (FrameLayout) mlistview.findViewWithTag(tag+"_"+"fl");
				}else{
					tv = (TextView) listview.findViewWithTag(tag+"_"+"tv");
					btn = (Button) listview.findViewWithTag(tag+"_"+"btn");
					fl= (FrameLayout) listview.findViewWithTag(tag+"_"+"fl");
				}
				if(tv != null && "继续".equals(tv.getText().toString())){
					if(Gvariable.downloads.get(tag) != null){
						//2: 下载中
						Gvariable.downloads.get(tag).setState(2);
						Gvariable.downloads.get(tag).startDownload();
					}
				}else if(tv != null && "安装".equals(tv.getText().toString())){
					// When the downloaded file is missing, the row falls back to the download
					// state through delUserAppRef.
					if(new File(Gvariable.checkFilePath(Gvariable.getUrl(v.getTag().toString()), Gvariable.getId(v.getTag().toString()))).exists()){
						String packagename = Gvariable.getPackageName(Gvariable.getUrl(v.getTag().toString()),context,Gvariable.getId(v.getTag().toString()));
						Gvariable.installApk(Gvariable.getUrl(v.getTag().toString()), context,Gvariable.getId(v.getTag().toString()),packagename);
					}else{
						info.setStatus(null);
						downloadManagerVo.delUserAppRef(Gvariable.getId(v.getTag().toString()),fl,btn);
					}
				}else if(Gvariable.downloads.get(tag) != null && tv != null){
					//1: 暂停
					Gvariable.downloads.get(tag).setState(1);
					tv.setText("继续");
				}
			}
		});
		return convertView;
	}
	/**
	 * Restores a recycled row from the shared maps. In state 2 it shows the rate, or 0% when there
	 * is no progress entry yet. In state 1 it shows the rate with "继续". A rate of exactly 100
	 * leaves the bar and text as they are, and the caller handles that case.
	 */
	private void downloading(String url, String id, ProgressBar bar,TextView tv,FrameLayout fl,Button btn){
		if(Gvariable.downloads.get(url+"-"+id) != null){
			if(Gvariable.downloads.get(url+"-"+id).getState() ==  2){
				btn.setVisibility(View.GONE);
				fl.setVisibility(View.VISIBLE);
				if(Gvariable.downings.get(url+"-"+id) != null && Gvariable.downings.get(url+"-"+id).getRate() != 100){
					bar.setProgress(Gvariable.downings.get(url+"-"+id).getRate());
					tv.setText(Gvariable.downings.get(url+"-"+id).getRate()+"%");
				}else if(Gvariable.downings.get(url+"-"+id)== null){
					bar.setProgress(0);
					tv.setText("0%");
				}
			}else if(Gvariable.downloads.get(url+"-"+id).getState() ==  1){
				btn.setVisibility(View.GONE);
				fl.setVisibility(View.VISIBLE);
				if(Gvariable.downings.get(url+"-"+id) != null && Gvariable.downings.get(url+"-"+id).getRate() != 100){
					bar.setProgress(Gvariable.downings.get(url+"-"+id).getRate());
					tv.setText("继续");
				}
			}
		}
	}
	/**
	 * A single holder field reused across getView calls; each call assigns it before use, and the
	 * listeners find widgets by tag instead of through this field.
	 */
	private ViewHolder viewHolder = null;

	class ViewHolder{
		ImageView logoImgView;
		TextView titleTextView;
		TextView desTextView;
		TextView downTextView;
		ProgressBar progressBar;//进度条
		TextView progressTextView;//进度文本
		FrameLayout progressFl;//进度区域
		ImageView tipImage;
		Button downBtn;
	}

	/**
	 * Hands the update to DownloadNotifyTask together with both lists, then sets the entity
	 * status: state 3 sets "0" and state 4 sets "1".
	 */
	@Override
	public void toNotify(FileInfo fileinfo) {
		new DownloadNotifyTask(fileinfo, listview, mlistview, context).execute();
		if(fileinfo.getState() == 3){
			// The size check guards against stale positions in indexRelation after the list has
			// shrunk, for example a stored 7 when only 5 items remain.
			if(indexRelation.containsKey(fileinfo.getId()) && mListItems.size() > indexRelation.get(fileinfo.getId())){
				mListItems.get(indexRelation.get(fileinfo.getId())).setStatus("0");
			}
		}else if(fileinfo.getState() == 4){
			if(indexRelation.containsKey(fileinfo.getId()) && mListItems.size() > indexRelation.get(fileinfo.getId())){
				mListItems.get(indexRelation.get(fileinfo.getId())).setStatus("1");
				// The package name comes from the FileInfo if present, otherwise from
				// Gvariable.packnames under "url-id"; if both are null, the entity keeps its old
				// name.
				if(fileinfo.getPackagename() != null){
					mListItems.get(indexRelation.get(fileinfo.getId())).setPackageName(fileinfo.getPackagename());
				}else if(Gvariable.packnames.get(fileinfo.getUrl()+"-"+fileinfo.getId()) != null){
					mListItems.get(indexRelation.get(fileinfo.getId())).setPackageName(Gvariable.packnames.get(fileinfo.getUrl()+"-"+fileinfo.getId()));
				}
			}
		}
	}
	
	/**
	 * Must be called once to balance the registration in the constructor; Android throws
	 * IllegalArgumentException if the receiver isn't registered.
	 */
	public void cancelReceiver(){
		context.unregisterReceiver(receiver);
	}

	private class Receiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context context, Intent intent) { 
		  if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")){ 
		   // The data string has the form "package:<name>", and "package:" is 8 characters, so
		   // this removes the prefix and keeps the installed package name.
		   String packagname = intent.getDataString().substring(8);
		   // Only packages that Gvariable.urlAndIds maps to a "url-appId" key are handled; getUrl
		   // and getId split that key.
		   if(packagname != null && Gvariable.urlAndIds.containsKey(packagname)){
			   String url = Gvariable.getUrl(Gvariable.urlAndIds.get(packagname));
			   String id = Gvariable.getId(Gvariable.urlAndIds.get(packagname));
			   Button btn;FrameLayout fl;
				if(listview == null && mlistview != null){
					btn = (Button) mlistview.findViewWithTag(url+"-"+id+"_btn");
					fl = (FrameLayout) mlistview.findViewWithTag(url+"-"+id+"_fl");
				}else{
					btn = (Button) listview.findViewWithTag(url+"-"+id+"_btn");
					fl = (FrameLayout) listview.findViewWithTag(url+"-"+id+"_fl");
				}
			   // installApp runs only when both widgets for the row are currently in the list.
			   if(btn != null && fl != null && packagname != null)
			   downloadManagerVo.installApp(url, packagname,id,btn,fl);
		   }
		  } 
		 } 
	}
	/**
	 * Uses the same fragment, activity, fl2 order as the constructor, so it removes the key that
	 * was added.
	 */
	public void cancelWatcher(){
        if(fragment != null){
        	DownloadWatchedImpl.getInstance().remove(fragment.getClass().getName());
        }else if(activity != null){
        	DownloadWatchedImpl.getInstance().remove(activity.getClass().getName());
        }else if(fl2 != null){
        	DownloadWatchedImpl.getInstance().remove(fl2.getClass().getName()+fl2.getFlclassid());
        }
	}
}
