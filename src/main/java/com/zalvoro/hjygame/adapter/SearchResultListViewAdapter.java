/*
 * Turns a list of search results into list rows of three kinds: up to two special images, up to
 * two hot images, or a game row with a download button and a progress area. Each game row's
 * widgets are tagged with download_url + "-" + id plus a suffix (_bar, _tv, _fl, _btn). Later
 * events can then find a row with listview.findViewWithTag without holding a reference to it:
 * download notifications through toNotify, package-install broadcasts, and deletions reported by
 * DownloadingAdapter. Download state lives in the static maps on Gvariable, keyed by the same
 * url-id string, and in each item's status string ("0", "1" or null). The constructor registers
 * both a download watcher and a broadcast receiver, so the owner must call cancelReceiver and
 * cancelWatcher when it is done.
 */
package com.zalvoro.hjygame.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.detail.DetailMTActivity;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.detail.DetailVedioActivity;
import com.zalvoro.hjygame.entity.commend_jh_entity;
import com.zalvoro.hjygame.personcenter.download.DownLoader;
import com.zalvoro.hjygame.personcenter.download.DownloadManageVo;
import com.zalvoro.hjygame.personcenter.download.DownloadingAdapter;
import com.zalvoro.hjygame.personcenter.download.DownloadingVo;
import com.zalvoro.hjygame.personcenter.download.FileInfo;
import com.zalvoro.hjygame.personcenter.download.Gvariable;
import com.zalvoro.hjygame.watcher.DownloadNotifyTask;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;
import com.zalvoro.hjygame.watcher.DownloadWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementing DownloadWatcher lets DownloadWatchedImpl push FileInfo progress and state changes
 * into toNotify.
 */
public class SearchResultListViewAdapter extends BaseAdapter implements DownloadWatcher {

	private Activity context;
	private ImageLoader mImageLoader;
	private ArrayList<commend_jh_entity> mListItems;
	/**
	 * The three intents are built once with their target class; each click only overwrites the
	 * "ListString" extra before starting the activity.
	 */
	private Intent detailIntent;
	private Intent mtIntent;
	private Intent vedioIntent;
	private DownloadingVo downloadingvo;// 下载信息
	private DownloadManageVo downloadManagerVo;
	/**
	 * Holds only the most recently started DownLoader; every running download is looked up in
	 * Gvariable.downloads by its url-id key.
	 */
	private DownLoader downloader;// 下载对象
	private PullToRefreshListView listview;
	private SharedPreferences preferences;
	/**
	 * Maps an item id to the position where getView last drew it, so toNotify can find the entity
	 * to update; only game rows add entries.
	 */
	private Map<String, Integer> indexRelation;
	private Receiver receiver;// 广播接收器
	/**
	 * Its class name is the key under which this adapter is added to and removed from
	 * DownloadWatchedImpl.
	 */
	private FragmentActivity activity;
	
	public SearchResultListViewAdapter(
			ArrayList<commend_jh_entity> in_mListItems, Activity in_context,
			ImageLoader in_mImageLoader,
			PullToRefreshListView listview,FragmentActivity activity) {
		super();

		this.mListItems = in_mListItems;
		this.context = in_context;
		this.mImageLoader = in_mImageLoader;
		this.activity = activity;
		this.listview = listview;
		detailIntent = new Intent();
		detailIntent.setClass(context, DetailMainActivity.class);
		mtIntent = new Intent();
		mtIntent.setClass(context, DetailMTActivity.class);
		vedioIntent = new Intent();
		vedioIntent.setClass(context, DetailVedioActivity.class);
		downloadManagerVo = new DownloadManageVo(context);
		preferences = context.getSharedPreferences("hjygame_packageNames", Context.MODE_PRIVATE);
		indexRelation = new HashMap<String, Integer>();
		// Registers under the host activity's class name, which is the same key cancelWatcher
		// later removes.
		if(activity!=null){
			DownloadWatchedImpl.getInstance().add(activity.getClass().getName(), this);
		}
		receiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter();
	    // PACKAGE_ADDED intents carry a package: URI, so the filter also needs the "package" data
	    // scheme or the receiver would never match them.
	    intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
	    intentFilter.addDataScheme("package");
	    // Registered on the context given to the constructor; the owner must call cancelReceiver
	    // before that context goes away.
	    context.registerReceiver(receiver, intentFilter);//注册广播
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list contents change.
		return position;
	}
	
	/**
	 * Game rows get their view id from the numeric item id in getView; this listener passes that
	 * id as a string to the detail screen.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ArrayList<String> stringList = new ArrayList<String>();
			stringList.add(String.valueOf(v.getId()));
			detailIntent.putStringArrayListExtra("ListString", stringList);
			context.startActivity(detailIntent);
		}
	};
	/**
	 * The tag here is the hot image's logo URL, which is set on the ImageView in getView.
	 */
	private View.OnClickListener mtListener = new View.OnClickListener() {
		@Override
		public void onClick(View clickedView) {
			ArrayList<String> stringList = new ArrayList<String>();
			stringList.add(clickedView.getTag().toString());
			mtIntent.putStringArrayListExtra("ListString", stringList);
			context.startActivity(mtIntent);
		}
	};
	/**
	 * The tag here is the special image's page URL, which is set on its RelativeLayout in getView.
	 */
	private View.OnClickListener vedioListener = new View.OnClickListener() {
		@Override
		public void onClick(View clickedView) {
			ArrayList<String> stringList = new ArrayList<String>();
			stringList.add(clickedView.getTag().toString());
			vedioIntent.putStringArrayListExtra("ListString", stringList);
			context.startActivity(vedioIntent);
		}
	};

	/**
	 * convertView is never reused: every call inflates a new row, so tags and listeners are
	 * rebuilt each time. The layout is chosen in a fixed order: special images if any, else hot
	 * images, else the plain game row.
	 */
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {

		View view;
		if (mListItems.get(index).getSpeImageList().size() != 0) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.game_sp_cell, null);
			TextView gameSpTitle = (TextView) view
					.findViewById(R.id.game_sp_title1);
			String title1 = (mListItems.get(index).getSpeImageList().get(0)
					.getTitle()).trim();
			// Titles longer than 10 characters keep their first 9 and gain an ellipsis, so a
			// 12-character title shows as 10 characters.
			if (title1.length() > 10) {
				title1 = title1.substring(0, 9) + "…";
			}
			gameSpTitle.setText(title1);
			ImageView gameSpImg = (ImageView) view
					.findViewById(R.id.game_sp_img1);
			gameSpImg.setScaleType(ImageView.ScaleType.FIT_XY);
			ImageLoader.ImageListener listener1 = ImageLoader.getImageListener(gameSpImg,
					R.drawable.img_loading_lay, R.drawable.img_loading_lay);
			mImageLoader.get(mListItems.get(index).getSpeImageList().get(0)
					.getLogoURL(), listener1);
			RelativeLayout gameSpRelative = (RelativeLayout) view
					.findViewById(R.id.game_sp_layout1);
			gameSpRelative.setTag(mListItems.get(index).getSpeImageList().get(
					0).getPageURL());
			gameSpRelative.setOnClickListener(vedioListener);
			RelativeLayout gameSpRL2 = (RelativeLayout) view
					.findViewById(R.id.game_sp_layout2);
			// The second slot is filled only when there are at least two special images.
			// INVISIBLE, unlike GONE, keeps its space, so the first slot does not shift.
			if (mListItems.get(index).getSpeImageList().size() > 1) {
				TextView gameSpTitle2 = (TextView) view
						.findViewById(R.id.game_sp_title2);
				String title2 = (mListItems.get(index).getSpeImageList().get(1)
						.getTitle()).trim();
				if (title2.length() > 10) {
					title2 = title2.substring(0, 9) + "…";
				}
				gameSpTitle2.setText(title2);
				ImageView gameSpImg2 = (ImageView) view
						.findViewById(R.id.game_sp_img2);
				gameSpImg2.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader.ImageListener listener2 = ImageLoader.getImageListener(
						gameSpImg2, R.drawable.img_loading_lay,
						R.drawable.img_loading_lay);
				mImageLoader.get(mListItems.get(index).getSpeImageList().get(1)
						.getLogoURL(), listener2);
				gameSpRL2.setTag(mListItems.get(index).getSpeImageList().get(1)
						.getPageURL());
				gameSpRL2.setOnClickListener(vedioListener);
			} else {
				gameSpRL2.setVisibility(View.INVISIBLE);
			}

		} else if (mListItems.get(index).getHotImageList().size() != 0) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.search_mt_cell, null);
			ImageView mtImg1 = (ImageView) view
					.findViewById(R.id.search_mt_img1);
			mtImg1.setScaleType(ImageView.ScaleType.FIT_XY);
			ImageLoader.ImageListener listener1 = ImageLoader.getImageListener(mtImg1,
					R.drawable.img_loading_rotate_stand,
					R.drawable.img_loading_rotate_stand);
			mImageLoader.get(mListItems.get(index).getHotImageList().get(0)
					.getLogoURL(), listener1);
			// mtListener reads this tag, so the detail screen receives the logo URL rather than a
			// page URL.
			mtImg1.setTag(mListItems.get(index).getHotImageList().get(0)
					.getLogoURL());
			mtImg1.setOnClickListener(mtListener);

			ImageView mtImg2 = (ImageView) view
					.findViewById(R.id.search_mt_img2);
			if (mListItems.get(index).getHotImageList().size() > 1) {
				mtImg2.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader.ImageListener listener2 = ImageLoader.getImageListener(mtImg2,
						R.drawable.img_loading_rotate_stand,
						R.drawable.img_loading_rotate_stand);
				mImageLoader.get(mListItems.get(index).getHotImageList().get(1)
						.getLogoURL(), listener2);
				mtImg2.setTag(mListItems.get(index).getHotImageList().get(1)
						.getLogoURL());
				mtImg2.setOnClickListener(mtListener);
			} else {
				mtImg2.setVisibility(View.INVISIBLE);
			}

		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.game_xy_cell, null);
			TextView gameXyTitle = (TextView) view
					.findViewById(R.id.game_xy_title);
			// Unlike the image cells, this keeps 10 characters before the ellipsis, so a
			// 14-character title shows as 11.
			String title = (mListItems.get(index).getTitle()).trim();
			if (title.length() > 10) {
				title = title.substring(0, 10) + "…";
			}
			gameXyTitle.setText(title);
			TextView gameXyDown = (TextView) view
					.findViewById(R.id.game_xy_download);
			// Builds a two-colour line: the download count in one colour, then the "次下载" label,
			// some spacing and the package size followed by "M".
			String down = "<font color='#E83917'>"
					+ mListItems.get(index).getDownNumber()
					+ "</font><font color='#656565'>次下载&nbsp;&nbsp;&nbsp;"
					+ mListItems.get(index).getPackageVol() + "M</font>";
			gameXyDown.setText(Html.fromHtml(down));
			// 游戏描述
			TextView gameXyDes = (TextView) view
					.findViewById(R.id.game_xy_des);

			// Truncation to 15 characters happens before the tags are removed. The three replaces
			// run from longest to shortest, so "<br>" goes whole, then any "<br" left over (as in
			// "<br/>", which leaves "/>"), then "<b".
			String des = (mListItems.get(index).getDes()).trim();
			if (des.length() > 15) {
				des = des.substring(0, 15) + "…";
			}
			if (des.contains("<br>")) {
				des = des.replace("<br>", "");
			}
			if (des.contains("<br")) {
				des = des.replace("<br", "");
			}
			if (des.contains("<b")) {
				des = des.replace("<b", "");
			}
			gameXyDes.setText(des);

			ImageView gameXyImg = (ImageView) view
					.findViewById(R.id.game_xy_img);
			// 装载LOGO
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(gameXyImg,
					R.drawable.img_loading_rotate, R.drawable.img_loading_rotate);
			mImageLoader.get(mListItems.get(index).getImgURL(), listener);
			// Only ids that are not null, empty or the string "null" are parsed. These ids must be
			// numeric strings, or Integer.parseInt throws NumberFormatException.
			if (mListItems.get(index).getId() != null
					&& !"".equals(mListItems.get(index).getId())
					&& !"null".equals(mListItems.get(index).getId())) {
				view.setId(Integer.parseInt(mListItems.get(
						index).getId()));
			}

			view.setOnClickListener(buttonListener);
			// Overwritten on every redraw, so it always holds the latest position of that id.
			indexRelation.put(mListItems.get(index).getId(), index);
			final ProgressBar bar = (ProgressBar) view.findViewById(R.id.pb_game_xy_progress);// 进度条
			// Removing the suffix from these tags gives the url-id key used by
			// Gvariable.downloads, downings and packnames.
			bar.setTag(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId()+"_bar");
			final TextView tv = (TextView) view.findViewById(R.id.tv_game_xy_progress);// 进度
			tv.setTag(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId()+"_tv");
			final FrameLayout fl = (FrameLayout) view.findViewById(R.id.fl_game_xy_pro);// 进度控件组
			fl.setTag(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId()+"_fl");
			final Button btn = (Button) view.findViewById(R.id.game_xy_btn);// 下载控件
			btn.setTag(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId()+"_btn");
			
			// Only a download_url that ends in ".apk" gets download controls; any other row hides
			// both the button and the progress frame.
			if(mListItems.get(index).getDownload_url() != null&&!"null".equals(mListItems.get(index).getDownload_url())&&mListItems.get(index).getDownload_url().endsWith(".apk")){
				if("0".equals(mListItems.get(index).getStatus())){
					if(Gvariable.judgeAppExistByPackageName(mListItems.get(index).getPackageName(),context)&&!new File(Gvariable.checkUpdateFilePath(mListItems.get(index).getDownload_url(), mListItems.get(index).getId())).exists()){
						mListItems.get(index).setStatus("1");
						downloadManagerVo.installApp2(mListItems.get(index).getDownload_url(), mListItems.get(index).getPackageName(), mListItems.get(index).getId(), btn, fl);
					}else if(new File(Gvariable.checkFilePath(mListItems.get(index).getDownload_url(), mListItems.get(index).getId())).exists()){//本地文件存在
						fl.setVisibility(View.VISIBLE);
						btn.setVisibility(View.GONE);
						tv.setText("安装");
						bar.setProgress(0);
					}else{
						mListItems.get(index).setStatus(null);
						downloadManagerVo.delUserAppRef2(mListItems.get(index).getId(), fl, btn);
					}
				}else if("1".equals(mListItems.get(index).getStatus())&&!Gvariable.downloads.containsKey(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId())){
					if(Gvariable.judgeAppExistByPackageName(mListItems.get(index).getPackageName(),context)){
						fl.setVisibility(View.GONE);
						btn.setVisibility(View.VISIBLE);
						btn.setBackgroundResource(R.drawable.btn_open_back);
						btn.setText("打开");
						btn.setTextColor(Color.parseColor("#fd5f09"));
					}else {
						mListItems.get(index).setStatus(null);
						downloadManagerVo.delUserAppRef2(mListItems.get(index).getId(), fl, btn);
					}
				}else if(Gvariable.downloads.get(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId())!=null){//暂停  等待
					downloading(mListItems.get(index).getDownload_url(), mListItems.get(index).getId(), bar, tv, fl, btn);
					if(Gvariable.downings.get(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId()) != null&&Gvariable.downings.get(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId()).getRate()==100){
						btn.setVisibility(View.GONE);
						fl.setVisibility(View.VISIBLE);
						mListItems.get(index).setStatus("0");
						downloadManagerVo.sendRequest(mListItems.get(index).getId(), mListItems.get(index).getVersion(), mListItems.get(index).getDownload_url());
					}
				}else{
					fl.setVisibility(View.GONE);
					btn.setVisibility(View.VISIBLE);
					btn.setText("");
					btn.setBackgroundResource(R.drawable.game_xy_downbtn);
				}
			}else{//没有download_url
				btn.setVisibility(View.GONE);
				fl.setVisibility(View.GONE);
			}
			
			// 设置下载监听
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				 public void onClick(View v) {
					if(!"打开".equals(btn.getText().toString())){
						//可能是 等待  暂停 初始
						fl.setVisibility(View.VISIBLE);
						btn.setVisibility(View.GONE);
						tv.setText("0%");
						bar.setProgress(0);

						downloader = new DownLoader();
						Gvariable.downloads.put(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId(), downloader);
						
						downloader.setContext(context);
						downloader.setUrl(mListItems.get(index).getDownload_url());
						downloader.setAppid(mListItems.get(index).getId());
						downloader.setHeadurl(mListItems.get(index).getImgURL());
						downloader.setName(mListItems.get(index).getTitle());
						downloader.setVersion(mListItems.get(index).getVersion());
						downloader.setFilePath();
						Gvariable.downloads.put(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId(),
								downloader);
						downloader.startDownload();
						
						downloadingvo = new DownloadingVo();
						downloadingvo.setDownloadUrl(mListItems.get(index).getDownload_url());
						downloadingvo.setHeadUrl(mListItems.get(index).getImgURL());
						downloadingvo.setName(mListItems.get(index).getTitle());
						downloadingvo.setId(mListItems.get(index).getId());
						Gvariable.downingvos.add(downloadingvo);
					}else if("打开".equals(btn.getText().toString())){//如果btn的内容是"打开"   表示已安装
						// The package is looked up three ways in turn: Gvariable.packnames by the
						// url-id from the tag, then the item's own packageName, then by URL and
						// id. If none finds an installed app, the status is cleared and
						// delUserAppRef resets the row.
						if (Gvariable.packnames.containsKey(Gvariable.getUrlAndId(v.getTag().toString())) && Gvariable.judgeAppExistByPackageName(Gvariable.packnames.get(Gvariable.getUrlAndId(v.getTag().toString())),context)) {
							Gvariable.openApkByName(Gvariable.packnames.get(Gvariable.getUrlAndId(v.getTag().toString())),context);
						}else if(mListItems.get(index).getPackageName() != null&&!"".equals(mListItems.get(index).getPackageName())&&!"null".equals(mListItems.get(index).getPackageName())&&Gvariable.judgeAppExistByPackageName(mListItems.get(index).getPackageName(),context)){
							Gvariable.openApkByName(mListItems.get(index).getPackageName(),context);
						}else if (Gvariable.judgeAppExist(Gvariable.getUrl(v.getTag().toString()),context,Gvariable.getId(v.getTag().toString()))) {
							Gvariable.openApk(Gvariable.getUrl(v.getTag().toString()),context,Gvariable.getId(v.getTag().toString()));
						}else{//如果没有安装
							mListItems.get(index).setStatus(null);
							downloadManagerVo.delUserAppRef(Gvariable.getId(v.getTag().toString()), fl, btn);//删除
						}
					}
				}
			});

			// 删除下载信息
			DownloadingAdapter
					.setOnDeleteDowningFileListener(new DownloadingAdapter.OnDeleteDowningFileListener() {
						@Override
						public void onDeleteFile(String downurl) {
							if (downurl != null) {
								Button btn = (Button) listview.findViewWithTag(
										downurl+"_btn");
								FrameLayout fl = (FrameLayout) listview.findViewWithTag(
										downurl+"_fl");
								// Appending "_" gives the same url-id-then-underscore shape as a
								// widget tag before it is passed to getUrl and getId.
								String packname = Gvariable.getPackageName(Gvariable.getUrl(downurl+"_"), context, Gvariable.getId(downurl+"_"));
								// The button goes back to "download" when the package is not
								// installed, or shows "打开" when it is; if the row is not on
								// screen, both lookups return null and nothing changes.
								if (btn != null && fl != null && !Gvariable.judgeAppExistByPackageName(packname,context)) {
									btn.setVisibility(View.VISIBLE);
									btn.setBackgroundResource(R.drawable.game_xy_downbtn);
									btn.setText("");
									fl.setVisibility(View.GONE);
								}else if(btn != null && fl != null && Gvariable.judgeAppExistByPackageName(packname,context)){
									fl.setVisibility(View.GONE);
									btn.setVisibility(View.VISIBLE);
									btn.setBackgroundResource(R.drawable.btn_open_back);
									btn.setText("打开");
									btn.setTextColor(Color.parseColor("#fd5f09"));
								}
							}
						}
					});
			// 设置点击监听
			bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes the suffix from the bar's tag to get the url-id key shared by the
					// Gvariable maps and the sibling widgets' tags.
					String downurl = Gvariable.getUrlAndId(v.getTag().toString());
					TextView tv = (TextView) listview.findViewWithTag(
							downurl+"_tv");
					Button btn = (Button) listview.findViewWithTag(
							downurl+"_btn");
					FrameLayout layout = (FrameLayout)listview.findViewWithTag(downurl+"_fl");
					if (tv != null && "继续".equals(tv.getText().toString())) {
						// 继续下载
						if (Gvariable.downloads.get(downurl) != null) {
							Gvariable.downloads.get(downurl).setState(2);
							Gvariable.downloads.get(downurl).startDownload();
						}
					}else if (tv != null && "安装".equals(tv.getText().toString())){
						if(new File(Gvariable.checkFilePath(Gvariable.getUrl(v.getTag().toString()), Gvariable.getId(v.getTag().toString()))).exists()){//本地存在
							String packagename = Gvariable.getPackageName(Gvariable.getUrl(v.getTag().toString()), context, Gvariable.getId(v.getTag().toString()));
							Gvariable.installApk(Gvariable.getUrl(v.getTag().toString()), context, Gvariable.getId(v.getTag().toString()),packagename);
						}else{//本地已不存在
							mListItems.get(index).setStatus(null);
							downloadManagerVo.delUserAppRef(Gvariable.getId(v.getTag().toString()), layout, btn);
						}
					} else if (Gvariable.downloads.get(downurl) != null
							&& tv != null) {
						// 暂停下载
						Gvariable.downloads.get(downurl).setState(1);
						tv.setText("继续");
					}
				}
			});
			
		}
		return view;
	}
	
	/**
	 * Uses the same state codes as the bar's click handler: 2 means downloading and 1 means
	 * paused. In state 2 the row shows the saved rate, or 0% if there is no entry in downings yet.
	 * In state 1 it shows the saved rate with "继续". A rate of exactly 100 leaves the widgets as
	 * they are for the caller to handle, and other states change nothing.
	 */
	private void downloading(String downurl, String id,
			ProgressBar bar, TextView tv, FrameLayout fl, Button btn) {
		if (Gvariable.downloads.get(downurl+"-"+id) != null) {
			if (Gvariable.downloads.get(downurl+"-"+id).getState() == 2) {
				// 准备下载
				btn.setVisibility(View.GONE);
				fl.setVisibility(View.VISIBLE);
				if (Gvariable.downings.get(downurl+"-"+id) != null
						&& Gvariable.downings.get(downurl+"-"+id)
								.getRate() != 100) 
						{ //如果进度不为100就表示当前有下载信息 此时可以更新状态
					bar.setProgress(Gvariable.downings.get(downurl+"-"+id)
							.getRate());
					tv.setText(Gvariable.downings.get(downurl+"-"+id)
							.getRate() + "%");
				}else if(Gvariable.downings.get(downurl+"-"+id)==null){
					//如果下载信息不在Gvariable.downings中 就默认是刚开始下载  所以直接显示0%
					tv.setText("0%");
					bar.setProgress(0);
				}
			} else if (Gvariable.downloads.get(downurl+"-"+id).getState() == 1) {
				// 暂停的
				btn.setVisibility(View.GONE);
				fl.setVisibility(View.VISIBLE);
				if (Gvariable.downings.get(downurl+"-"+id) != null
						&& Gvariable.downings.get(downurl+"-"+id)
								.getRate() != 100) {
					bar.setProgress(Gvariable.downings.get(downurl+"-"+id)
							.getRate());
					tv.setText("继续");
				}
			}
		}

	}
	
	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
	 * must run exactly once per adapter.
	 */
	public void cancelReceiver(){
		context.unregisterReceiver(receiver);
	}
	
	public void cancelWatcher(){
		// Uses the same class-name key as the registration in the constructor.
		DownloadWatchedImpl.getInstance().remove(activity.getClass().getName());
	}

	/**
	 * First starts a DownloadNotifyTask to refresh the on-screen widgets for this file. It then
	 * records the outcome on the entity: state 3 sets status "0", and state 4 sets "1" and stores
	 * the package name from fileInfo or, failing that, from Gvariable.packnames.
	 */
	@Override
	public void toNotify(FileInfo fileInfo) {
		new DownloadNotifyTask(fileInfo,listview,null,context).execute();
		if(fileInfo.getState()==3){
			// The stored position may come from an older, longer list. If id "12" maps to position
			// 5 but the list now has 4 items, the update is skipped instead of going out of range.
			if(indexRelation.containsKey(fileInfo.getId())&&mListItems.size()>indexRelation.get(fileInfo.getId())){
				mListItems.get(indexRelation.get(fileInfo.getId())).setStatus("0");
			}
		}else if(fileInfo.getState()==4){
			if(indexRelation.containsKey(fileInfo.getId())&&mListItems.size()>indexRelation.get(fileInfo.getId())){
				mListItems.get(indexRelation.get(fileInfo.getId())).setStatus("1");
				if(fileInfo.getPackagename()!=null){
					mListItems.get(indexRelation.get(fileInfo.getId())).setPackageName(fileInfo.getPackagename());
				}else if(Gvariable.packnames.get(fileInfo.getUrl()+"-"+fileInfo.getId())!=null){
					mListItems.get(indexRelation.get(fileInfo.getId())).setPackageName(Gvariable.packnames.get(fileInfo.getUrl()+"-"+fileInfo.getId()));
				}
			}
		}
	}
	
	/**
	 * Reacts only to packages that Gvariable.urlAndIds maps to a url-id. It updates the row only
	 * while that row's button and frame are on screen, since findViewWithTag returns null
	 * otherwise.
	 */
	private class Receiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {// 实现onReceive方法  
            if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")){//安装广播
                // The data string has the form "package:<name>", and "package:" is 8 characters
                // long, so substring(8) leaves just the package name.
                String pkgName=intent.getDataString().substring(8);
                if(pkgName!=null&&Gvariable.urlAndIds.containsKey(pkgName)){//app安装
                	String url = Gvariable.getUrl(Gvariable.urlAndIds.get(pkgName));
                	String id = Gvariable.getId(Gvariable.urlAndIds.get(pkgName));
                    Button btn = (Button) listview.findViewWithTag(
							url+"-"+id+"_btn");
					FrameLayout fl = (FrameLayout) listview.findViewWithTag(
							url+"-"+id+"_fl");
					if(btn!=null&&fl!=null&&pkgName!=null){
						// installApp receives the row's button and frame so it can redraw that row
						// for the newly installed package.
						downloadManagerVo.installApp(url, pkgName,id,btn,fl);
					}
                }
            }
        }
    }

}
