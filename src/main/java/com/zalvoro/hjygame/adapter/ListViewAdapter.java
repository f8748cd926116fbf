/*
 * Binds a pull-to-refresh list of game entries into three kinds of row: a looping advertisement
 * banner at position 0, a paged strip of recommended games at position 5 with four games per page,
 * and ordinary game rows everywhere else. Ordinary rows show download, progress, install and open
 * controls. Their state comes from each entry's status string plus the shared download registries
 * in Gvariable. Every row widget is tagged with "url-id" plus a suffix, so the download watcher
 * callback, the package-added receiver and the delete listener can find a row's widgets in the
 * list by tag alone. The owner calls cancelReceiver and cancelWatcher to undo the registrations
 * made in the constructor.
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
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.detail.DetailAdvActivity;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.entity.game_xy_entity;
import com.zalvoro.hjygame.entity.game_xy_entity_adv;
import com.zalvoro.hjygame.personcenter.download.DownLoader;
import com.zalvoro.hjygame.personcenter.download.DownloadManageVo;
import com.zalvoro.hjygame.personcenter.download.DownloadingAdapter;
import com.zalvoro.hjygame.personcenter.download.DownloadingVo;
import com.zalvoro.hjygame.personcenter.download.FileInfo;
import com.zalvoro.hjygame.personcenter.download.Gvariable;
import com.zalvoro.hjygame.tool.ChildViewPager;
import com.zalvoro.hjygame.tool.ImageShower;
import com.zalvoro.hjygame.tool.ViewPagerScroller;
import com.zalvoro.hjygame.watcher.DownloadNotifyTask;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;
import com.zalvoro.hjygame.watcher.DownloadWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as a DownloadWatcher so that toNotify receives download state changes for the entries
 * this adapter shows.
 */
public class ListViewAdapter extends BaseAdapter implements DownloadWatcher {
	/**
	 * Holders of the most recently bound row of each kind; getView reassigns them on every call,
	 * so they only mean something during that call.
	 */
	private ViewHolder4HeadItem headHolder;
	private ViewHolder4Usual usuralItemHolder;
	private ViewHolder4HorizontalItem horizontalHolder;
	/**
	 * Backing list shared with the caller; loadApp, toNotify and the click handlers change
	 * entries' status and package name in place.
	 */
	private ArrayList<game_xy_entity> mListItems;
	private Activity context;
	private Fragment fragment;
	private ArrayList<ImageView> mImageViews;
	private ArrayList<View> mImageViews_app;
	private List<String> clickString;
	private Intent detailIntent;
	private Intent advIntent;
	private LayoutInflater inflater = null; 
	/**
	 * Banner page last selected, as a dot index from 0 to n-1; the banner touch handler uses it to
	 * pick the advertisement to open.
	 */
	public int selectedPage;
	/**
	 * Games per strip page; it is a double so that size / app_line_number divides in floating
	 * point before Math.ceil.
	 */
	private double app_line_number = 4;
	/**
	 * Remembered pages of the banner and of the strip, so a rebind of those rows restores the page
	 * the user left them on.
	 */
	private int currentPage = 0;
	private int horCurrentPage = 0;
	private int selectedAppPage;
	private DownloadManageVo downloadManagerVo;
	private Receiver receiver;
	private PullToRefreshListView listview;
	private List<View> dotViewsList;
	private ChildViewPager viewPager;
	private ChildViewPager viewPager_app;
	/**
	 * Maps an entry id to its list position; it is filled as ordinary rows are bound and read by
	 * toNotify to update the matching entry.
	 */
	private Map<String, Integer> indexRelation;
	private SharedPreferences preferences;
	private DownLoader downloader;
	private DownloadingVo downloadingvo;
	
	/**
	 * The image loader's memory cache is cleared first. The two detail intents are built once here
	 * and reused by every click and touch handler, which only replace their "ListString" extra.
	 */
	public ListViewAdapter(ArrayList<game_xy_entity> in_mListItems, Activity in_context, 
			ImageLoader in_mImageLoader,PullToRefreshListView listview, Fragment in_fragment){
		ImageLoader.getInstance().clearMemoryCache();
		this.mListItems = in_mListItems;
		this.context = in_context;
		this.fragment = in_fragment;
		this.listview = listview;
		this.detailIntent = new Intent();
		detailIntent.setClass(context, DetailMainActivity.class);
		this.advIntent = new Intent();
		advIntent.setClass(context, DetailAdvActivity.class);
		downloadManagerVo = new DownloadManageVo(context);
		preferences=context.getSharedPreferences("hjygame_packageNames", Context.MODE_PRIVATE);
		indexRelation = new HashMap<String, Integer>();
		// The adapter registers as a watcher only when a fragment is given, keyed by that
		// fragment's class name.
		if( fragment != null ) {
			DownloadWatchedImpl.getInstance().add(fragment.getClass().getName(), this);
		}
		receiver= new Receiver();
		IntentFilter intentFilter = new IntentFilter(); 
		// PACKAGE_ADDED broadcasts carry a "package:" data URI, so the filter needs the "package"
		// data scheme to match them.
		intentFilter.addAction("android.intent.action.PACKAGE_ADDED");  
		intentFilter.addDataScheme("package");  
		context.registerReceiver(receiver, intentFilter); 
		inflater = LayoutInflater.from(context);
	}
	
	
	private void setCurrentItem(int position){
		viewPager.setCurrentItem(position);
	}
	
	@Override  
	public int getCount() {  
	    return this.mListItems.size();  
	}

	@Override
	public Object getItem(int index) {
		return this.mListItems.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is the banner (type 1), position 5 the recommended strip (type 2), and every
		// other position an ordinary row (type 3); the entries at 0 and 5 must carry the banner
		// and strip lists.
		return position == 0 ? 1 : ( position == 5 ? 2 : 3 );
	}

	@Override
	public int getViewTypeCount() {
		// ListView needs each type to lie between 0 and count-1; with types 1 to 3, a count of 4
		// covers them.
		return 4;
	}
	
	@Override  
	public View getView(int index, View in_view, ViewGroup parent) {
		// A recycled view always comes from a row of the same type, so its tag holds the matching
		// holder and the casts in the else branch hold.
		if (in_view == null) {
			if( getItemViewType(index) == 1 ){
				in_view = inflater.inflate(R.layout.head_viewpager, null);
				headHolder = new ViewHolder4HeadItem();
				headHolder.ll_dot = (LinearLayout)in_view.findViewById(R.id.dotLayout);
				headHolder.pager = (ChildViewPager) in_view.findViewById(R.id.headviewpager);
				in_view.setTag(headHolder);
			}else if( getItemViewType(index) == 2 ){
				in_view=inflater.inflate(R.layout.commend_hor_listview,null);
				horizontalHolder = new ViewHolder4HorizontalItem();
				horizontalHolder.pager = (ChildViewPager) in_view.findViewById(R.id.commend_hor_viewpager);
				in_view.setTag(horizontalHolder);
			}else{
				in_view = inflater.inflate(R.layout.game_xy_cell, null);
				usuralItemHolder = new ViewHolder4Usual();
				usuralItemHolder.img_game = (ImageView) in_view.findViewById(R.id.game_xy_img);
				usuralItemHolder.tv_downloadCount = (TextView) in_view.findViewById(R.id.game_xy_download);
				usuralItemHolder.tv_name = (TextView) in_view.findViewById(R.id.game_xy_title);
				usuralItemHolder.tv_summary = (TextView) in_view.findViewById(R.id.game_xy_des);
				usuralItemHolder.tv_progress = (TextView) in_view.findViewById(R.id.tv_game_xy_progress);
				usuralItemHolder.fl = (FrameLayout) in_view.findViewById(R.id.fl_game_xy_pro);
				usuralItemHolder.proBar =(ProgressBar)in_view.findViewById(R.id.pb_game_xy_progress);
				usuralItemHolder.btn_download = (Button)in_view.findViewById(R.id.game_xy_btn);
				in_view.setTag(usuralItemHolder);
			}
		} else {
			if( getItemViewType(index) == 1 ){
				headHolder = (ViewHolder4HeadItem) in_view.getTag();
			}else if( getItemViewType(index) == 2 ){
				horizontalHolder = (ViewHolder4HorizontalItem) in_view.getTag();
			}else{
				usuralItemHolder = (ViewHolder4Usual) in_view.getTag();
			}
		}
		// Content is rebound on every call, recycled or not, because a recycled view may have
		// shown another entry.
		if( getItemViewType(index) == 1 ){
			initHeadView(index,headHolder);
		}else if( getItemViewType(index) == 2 ){
			initHorizontalView(index,horizontalHolder);
		}else{
			loadApp(in_view,usuralItemHolder,index);
		}
		
		return in_view;
	}
	
	private void initHorizontalView(int index,ViewHolder4HorizontalItem holder) {
		// Pages are rebuilt from scratch on each bind; each page view carries the list of game ids
		// in its slots as its tag, which the touch handler reads.
		mImageViews_app = new ArrayList<View>();
		View in_view = null;
		List<game_xy_entity> hormImgList = new ArrayList<game_xy_entity>();
		hormImgList = mListItems.get(index).getHorList();
		// Example: 10 games give ceil(10 / 4.0) = 3 pages, and the last page holds games 8 and 9.
		for (int t = 0; t < Math.ceil(hormImgList.size()/app_line_number); t++) {
			in_view = inflater.inflate(R.layout.commend_hor_listview_viewpager, null);
			// clickString must be a fresh list before loadHorApp appends this page's ids to it.
			clickString = new ArrayList<String>();
			loadHorApp(in_view,index,t);
			in_view.setTag(clickString);
			mImageViews_app.add(in_view);
		} 
		
		viewPager_app = holder.pager;
		viewPager_app.setFocusable(true);
		viewPager_app.setAdapter(new CommendSpeViewPageAdapter(mImageViews_app));
		viewPager_app.setOnPageChangeListener(new appPageChangeListener());
		// ViewPager only reports a selection when the current item changes. Moving to page 1 and
		// back to 0 makes appPageChangeListener run for page 0 and install the touch handler.
		if(horCurrentPage == 0){
			viewPager_app.setCurrentItem(1);
			viewPager_app.setCurrentItem(0);
		}else{
			viewPager_app.setCurrentItem(horCurrentPage);
		}
		
		// With a single page the pager cannot move, so no selection is reported and the touch
		// handler is attached here directly instead.
		if(Math.ceil(hormImgList.size() / app_line_number) > 1){
			viewPager_app.setCurrentItem(horCurrentPage);
		}else{
			viewPager_app.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {  
				@Override  
				public void onSingleTouch(float x) {  
					ArrayList<String> stringList = new ArrayList<String>();
					List<String> clickList = (List<String>) mImageViews_app.get(selectedAppPage).getTag();
					// The screen width is split into four equal bands, one per slot. Example:
					// width 1080 and a page with 2 games give a limit of 540; a touch at x = 300
					// is past 270 and at most 540, so the game in slot 1 opens.
					int screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();
					if(x > screenWidth * clickList.size()/4){
						return; // a band with no item on this page
					}
					if(screenWidth/4>= x){
						stringList.add(clickList.get(0).toString());
					}else if(x > screenWidth/4 && x <= screenWidth/2){
						stringList.add(clickList.get(1).toString());
					}else if(x > screenWidth/2 && x <= screenWidth * 3/4){
						stringList.add(clickList.get(2).toString());
					}else{
						stringList.add(clickList.get(3).toString());
					}
					detailIntent.putStringArrayListExtra("ListString", stringList);
					context.startActivity(detailIntent); 
				}  
			});
		}	
	}
	
	private void initHeadView(int index,ViewHolder4HeadItem holder) {
		// Precondition: the banner list must be non-empty, since every image index is taken modulo
		// its size.
		ArrayList<game_xy_entity_adv> advImgList = new ArrayList<game_xy_entity_adv>();
		advImgList = mListItems.get(index).getAdvImageList();
		holder.ll_dot.removeAllViews();
		mImageViews = new ArrayList<ImageView>();
		dotViewsList = new ArrayList<View>();
		// n advertisements yield n + 2 pages that wrap around; with n = 3 the pages show
		// advertisements 0, 1, 2, 0, 1. Only the first n pages get a dot.
		for (int i = 0; i < advImgList.size()+2; i++) {
			ImageView imgView = new ImageView(context);
			ImageShower.displayImage(context, imgView,  advImgList.get(i % advImgList.size()).getLogoURL(), 0, 0, 0);
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Each page keeps its advertisement's page URL as its tag, and the banner touch
			// handler passes that URL on to DetailAdvActivity.
			imgView.setTag(advImgList.get(i % advImgList.size()).getPageURL());
			mImageViews.add(imgView);
			if( i < advImgList.size() ) {
				ImageView dotView = new ImageView(context);
				// Dots are 15 by 15 pixels with a 7 pixel margin on each side.
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(15, 15);
				param.leftMargin = 7;
				param.rightMargin = 7;
				holder.ll_dot.addView(dotView, param);
				dotViewsList.add(dotView);
			}
		}

		// Only the first dot starts highlighted; MyPageChangeListener moves the highlight as pages
		// change.
		for (int i = 0;i < dotViewsList.size() ; i++) {
			if (i == 0) {
				dotViewsList.get(i).setBackgroundResource(
						R.drawable.icon_circle_focus_on);
			} else {
				dotViewsList.get(i).setBackgroundResource(
						R.drawable.icon_circle_focus_off);
			}
		}
		
		viewPager = holder.pager;
		viewPager.setFocusable(true);
		viewPager.setAdapter(new ViewPageAdapter(mImageViews));
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		// Same step as for the strip: moving to page 1 and back makes MyPageChangeListener fire
		// for page 0, which sets the touch handler and the dots.
		if(currentPage == 0){
			viewPager.setCurrentItem(1);
			viewPager.setCurrentItem(0);
		}else{
			viewPager.setCurrentItem(currentPage);
		}
		ViewPagerScroller mViewPagerScroller = new ViewPagerScroller(context);    
        mViewPagerScroller.initViewPagerScroll(viewPager); 
	}
	
	private void loadApp(View view, ViewHolder4Usual holder ,int index){
		
		TextView titleTextView = holder.tv_name;
		String titleText = mListItems.get(index)
				.getTitle().trim();
		// Titles longer than 10 characters keep their first 10 characters and get an ellipsis.
		if( titleText.length() > 10 ) {
			titleText = new StringBuilder(titleText.substring(0, 10) )
					.append("…").toString();
		}
		titleTextView.setText(titleText);
		TextView downTextView =holder.tv_downloadCount;
		String downText = "<font color='#E83917'>"
						+ mListItems.get(index)
								.getDownNumber() + "</font>";
		// The assembled HTML is parsed so that the download count shows in one color and the "次下载"
		// text plus the package size in "M" shows in another.
		downTextView.setText(Html.fromHtml(new StringBuilder(downText)
				.append("<font color='#656565'>次下载&nbsp;&nbsp;&nbsp;").append(mListItems.get(index).getPackageVol())
				.append("M</font>").toString()));
		
		TextView desTextView =holder.tv_summary;
		String desText = mListItems.get(index).getDes().trim();
		// Truncation to 15 characters runs before tag stripping, so a tag cut at the limit may
		// remain as "<br" or "<b". Order matters: "<br>" goes first so no stray ">" is left, and
		// "<br" goes before "<b" so no stray "r" is left.
		if( desText.length() > 15 ) {
			desText = new StringBuilder(desText.substring(0,15)).append("…").toString();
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
		desTextView.setText(desText);
		
		ImageView imgView =holder.img_game;
		// The loading drawable is set first so a recycled row does not keep the previous game's
		// image while the new one loads.
		imgView.setImageResource(R.drawable.img_loading_rotate);
		ImageShower.displayImage(context, imgView, mListItems.get(index).getImgURL(), 0, 0, 0);
		
		// The row view's id is set to the game id, which the click listener below reads back; when
		// present, the id must parse as an int.
		if(mListItems.get(index).getID() != null && !"".equals(mListItems.get(index).getID()) && !"null".equals(mListItems.get(index).getID())){
			view.setId(Integer.parseInt(mListItems.get(index).getID()));
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View v) {  
				ArrayList<String> stringList = new ArrayList<String>();
				stringList.add(String.valueOf(v.getId()));
				detailIntent.putStringArrayListExtra("ListString", stringList);
				context.startActivity(detailIntent);  
			}
		});	
		// Recorded so that toNotify can find this entry's position from a download's id.
		indexRelation.put(mListItems.get(index).getID(), index);
		
		final ProgressBar bar =holder.proBar;
        // Tags are "url-id" plus a per-widget suffix. For example, url a.apk and id 42 give
        // "a.apk-42_bar", "a.apk-42_tv", "a.apk-42_fl" and "a.apk-42_btn". The same "url-id"
        // string without a suffix is the key in Gvariable.downloads and Gvariable.downings.
        bar.setTag(new StringBuilder(String.valueOf(mListItems.get(index).getDownload_url())).append("-").append(mListItems.get(index).getID()).append("_bar").toString());
		final TextView tv = holder.tv_progress;
		tv.setTag(new StringBuilder(String.valueOf(mListItems.get(index).getDownload_url())).append("-").append(mListItems.get(index).getID()).append("_tv").toString());
		final FrameLayout fl = holder.fl;
		fl.setTag(new StringBuilder(String.valueOf(mListItems.get(index).getDownload_url())).append("-").append(mListItems.get(index).getID()).append("_fl").toString());
		final Button btn = holder.btn_download;
		btn.setTag(new StringBuilder(String.valueOf(mListItems.get(index).getDownload_url())).append("-").append(mListItems.get(index).getID()).append("_btn").toString());
		// Only entries whose download url ends in ".apk" get download controls; all others hide
		// both the button and the progress frame.
		if(mListItems.get(index).getDownload_url() != null && !"null".equals(mListItems.get(index).getDownload_url()) && mListItems.get(index).getDownload_url().endsWith(".apk")){
			// Status "0" case. If the app is installed and no update file is present, the entry
			// moves to status "1" and installApp2 updates the row. If the package file is present,
			// the row offers "安装". With neither, the status is cleared and delUserAppRef2 resets
			// the record and the row.
			if ("0".equals(mListItems.get(index).getStatus())) {//已下载
				if(Gvariable.judgeAppExistByPackageName(mListItems.get(index).getPackageName(), context) && !new File(Gvariable.checkUpdateFilePath(mListItems.get(index).getDownload_url(),mListItems.get(index).getID())).exists()){
					mListItems.get(index).setStatus("1");
					downloadManagerVo.installApp2(mListItems.get(index).getDownload_url(), mListItems.get(index).getPackageName(), mListItems.get(index).getID(), btn, fl);
				}else if(new File(Gvariable.checkFilePath(mListItems.get(index).getDownload_url(), mListItems.get(index).getID())).exists()){//安装包存在，等待安装
					fl.setVisibility(View.VISIBLE);
					btn.setVisibility(View.GONE);
					tv.setText("安装");
					bar.setProgress(0);
				}else{//数据库和手机都无数据，数据重置
					mListItems.get(index).setStatus(null);
					downloadManagerVo.delUserAppRef2(mListItems.get(index).getID(), fl, btn);
				}
			} else if ("1".equals(mListItems.get(index).getStatus()) 
					&& ! Gvariable.downloads.containsKey(new StringBuilder(String.valueOf(mListItems.get(index).getDownload_url())).append("-").append(mListItems.get(index).getID()).toString())) {
				// Reached with status "1" and no downloader under "url-id". An app found on the
				// device gets the "打开" button; otherwise the status is cleared and the record is
				// reset.
				if(Gvariable.judgeAppExistByPackageName(mListItems.get(index).getPackageName(), context)){// 已安装
					fl.setVisibility(View.GONE);
					btn.setVisibility(View.VISIBLE);
					btn.setBackgroundResource(R.drawable.btn_open_back);
					btn.setText("打开");
					btn.setTextColor(Color.parseColor("#fd5f09"));
				}else{
					mListItems.get(index).setStatus(null);
					downloadManagerVo.delUserAppRef2(mListItems.get(index).getID(), fl, btn);
				}
			} else if (Gvariable.downloads.get(new StringBuilder(String.valueOf(mListItems.get(index).getDownload_url())).append("-").append(mListItems.get(index).getID()).toString()) != null) {//下载中
				// Reached when a downloader is registered under "url-id": downloading shows its
				// progress. Once the recorded rate reaches 100, the entry moves to status "0" and
				// sendRequest is called with id, version and url.
				downloading(mListItems.get(index).getDownload_url(), mListItems.get(index).getID(), bar ,tv ,fl ,btn);
				if(Gvariable.downings.get(new StringBuilder(String.valueOf(mListItems.get(index).getDownload_url())).append("-").append(mListItems.get(index).getID()).toString()) != null 
						&& Gvariable.downings.get(new StringBuilder(String.valueOf(mListItems.get(index).getDownload_url())).append("-").append(mListItems.get(index).getID()).toString()).getRate() == 100){//下载100%
					btn.setVisibility(View.GONE);
					fl.setVisibility(View.VISIBLE);
					mListItems.get(index).setStatus("0");
					downloadManagerVo.sendRequest(mListItems.get(index).getID(), mListItems.get(index).getVersion(), mListItems.get(index).getDownload_url());
				}
			} else {//初始状态
				// With neither a matching status nor a downloader, the plain download button shows
				// with its text cleared.
				fl.setVisibility(View.GONE);
				btn.setVisibility(View.VISIBLE);
				btn.setText("");
				btn.setBackgroundResource(R.drawable.game_xy_downbtn);
			}
		}else{
			btn.setVisibility(View.GONE);
			fl.setVisibility(View.GONE);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View v) {
				// The button text decides the action: any text other than "打开", including the
				// cleared download button, starts a download.
				if( ! "打开".equals(btn.getText().toString()) ) {
					fl.setVisibility(View.VISIBLE);
					btn.setVisibility(View.GONE);
					bar.setProgress(0);
					tv.setText("0%");
					// A new DownLoader is registered in Gvariable.downloads under the row's
					// "url-id" key, configured from the entry and started. A DownloadingVo for the
					// same game is then appended to Gvariable.downingvos.
					downloader = new DownLoader();
					
					Gvariable.downloads.put(new StringBuilder(String.valueOf(mListItems.get(index).getDownload_url())).append("-").append(mListItems.get(index).getID()).toString(), downloader);
					downloader.setContext(context);
					downloader.setUrl(mListItems.get(index).getDownload_url());
					downloader.setAppid(mListItems.get(index).getID());
					downloader.setHeadurl(mListItems.get(index).getImgURL());
					downloader.setVersion(mListItems.get(index).getVersion());
					downloader.setName(mListItems.get(index).getTitle());
					downloader.setFilePath();//设置下载文件保存位置
					Gvariable.downloads.put(new StringBuilder(String.valueOf(mListItems.get(index).getDownload_url())).append("-").append(mListItems.get(index).getID()).toString(), downloader);
					downloader.startDownload();//开始下载
					downloadingvo = new DownloadingVo();
					downloadingvo.setDownloadUrl(mListItems.get(index).getDownload_url());
					downloadingvo.setHeadUrl(mListItems.get(index).getImgURL());
					downloadingvo.setId(mListItems.get(index).getID());
					downloadingvo.setName(mListItems.get(index).getTitle());
					Gvariable.downingvos.add(downloadingvo);
				}else{
					if("打开".equals(btn.getText().toString())){
						// To open the app, the package name is tried from Gvariable.packnames,
						// then from the entry, then by url and id. If none finds an installed app,
						// the status is cleared and delUserAppRef resets the row.
						if(Gvariable.packnames.containsKey(Gvariable.getUrlAndId(v.getTag().toString())) && Gvariable.judgeAppExistByPackageName(Gvariable.packnames.get(Gvariable.getUrlAndId(v.getTag().toString())),context)){
							Gvariable.openApkByName(Gvariable.packnames.get(Gvariable.getUrlAndId(v.getTag().toString())),context);
						}else if(mListItems.get(index).getPackageName() != null && ! "".equals(mListItems.get(index).getPackageName()) && !"null".equals(mListItems.get(index).getPackageName()) && Gvariable.judgeAppExistByPackageName(mListItems.get(index).getPackageName(),context)){
							Gvariable.openApkByName(mListItems.get(index).getPackageName(),context);
						}else if(Gvariable.judgeAppExist(Gvariable.getUrl(v.getTag().toString()),context,Gvariable.getId(v.getTag().toString()))){
							Gvariable.openApk(Gvariable.getUrl(v.getTag().toString()),context,Gvariable.getId(v.getTag().toString()));
						}else{
							mListItems.get(index).setStatus(null);
							downloadManagerVo.delUserAppRef(Gvariable.getId(v.getTag().toString()), fl, btn);
						}
					}
				}
			}
		});
		// Set through the class on every bind, so the listener set last serves all rows; it uses
		// only the list and the context, not this row's widgets.
		DownloadingAdapter.setOnDeleteDowningFileListener(new DownloadingAdapter.OnDeleteDowningFileListener() {  
			@Override  
			public void onDeleteFile(String str) {  
				// str is a "url-id" key. The row's button and frame are looked up by tag, and
				// nothing changes when they are not in the list. The row shows "打开" if the package
				// is installed, otherwise the plain download button.
				if(str != null ){
					Button btn = (Button) listview.findViewWithTag(new StringBuilder(str).append("_btn").toString());
					FrameLayout layout = (FrameLayout) listview.findViewWithTag(new StringBuilder(str).append("_fl").toString());
					String packname = Gvariable.getPackageName(Gvariable.getUrl(new StringBuilder(str).append("_").toString()), context, Gvariable.getId(new StringBuilder(str).append("_").toString()));
					if(btn != null && layout != null && 
							! Gvariable.judgeAppExistByPackageName(packname,context)){
						btn.setVisibility(View.VISIBLE);
						btn.setBackgroundResource(R.drawable.game_xy_downbtn);
						btn.setText("");
						layout.setVisibility(View.GONE);
					}else if(btn != null && layout != null &&
							Gvariable.judgeAppExistByPackageName(packname,context)){
						layout.setVisibility(View.GONE);
						btn.setVisibility(View.VISIBLE);
						btn.setBackgroundResource(R.drawable.btn_open_back);
						btn.setText("打开");
						btn.setTextColor(Color.parseColor("#fd5f09"));
					}
				}
			}  
		});
		// Clicking the progress area acts on the text. With "继续" it resumes by setting state 2 and
		// restarting. With "安装" it installs the downloaded file if it still exists, otherwise it
		// resets the row. With any other text and an active downloader, it pauses with state 1 and
		// shows "继续".
		bar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String tag = Gvariable.getUrlAndId(v.getTag().toString());
				TextView tv = (TextView) listview.findViewWithTag(new StringBuilder(String.valueOf(tag)).append("_tv").toString());
				Button btn = (Button) listview.findViewWithTag(new StringBuilder(String.valueOf(tag)).append("_btn").toString());
				FrameLayout layout = (FrameLayout) listview.findViewWithTag(new StringBuilder(String.valueOf(tag)).append("_fl").toString());
				if(tv != null && "继续".equals(tv.getText().toString())){
					if(Gvariable.downloads.get(tag) != null){
						Gvariable.downloads.get(tag).setState(2);
						Gvariable.downloads.get(tag).startDownload();
					}
				}else if (tv != null && "安装".equals(tv.getText().toString())){
					if(new File(Gvariable.checkFilePath(Gvariable.getUrl(v.getTag().toString()),Gvariable.getId(v.getTag().toString()))).exists()){
						String packagename = Gvariable.getPackageName(Gvariable.getUrl(v.getTag().toString()), context, Gvariable.getId(v.getTag().toString()));
						Gvariable.installApk(Gvariable.getUrl(v.getTag().toString()), context ,Gvariable.getId(v.getTag().toString()) , packagename);
					}else {
						mListItems.get(index).setStatus(null);
						downloadManagerVo.delUserAppRef(Gvariable.getId(v.getTag().toString()), layout, btn);
					}
				}else if (Gvariable.downloads.get(tag) != null && tv != null){
					Gvariable.downloads.get(tag).setState(1);
					tv.setText("继续");
				}	
			}     
        });	
	}
	
	/**
	 * In state 2 the bar and text show the rate (rate 37 gives "37%"), or 0% when no rate is
	 * recorded yet. In state 1 the bar keeps the rate and the text reads "继续". A rate of 100 is
	 * left to the caller in loadApp.
	 */
	private void downloading(String url, String id, ProgressBar bar,TextView tv, FrameLayout fl, Button btn ){
		if(Gvariable.downloads.get(new StringBuilder(String.valueOf(url)).append("-").append(id).toString()) != null){
    		if(Gvariable.downloads.get(new StringBuilder(String.valueOf(url)).append("-").append(id).toString()).getState() == 2){
    			btn.setVisibility(View.GONE);
    			fl.setVisibility(View.VISIBLE);
    			if(Gvariable.downings.get(new StringBuilder(String.valueOf(url)).append("-").append(id).toString()) != null && Gvariable.downings.get(new StringBuilder(String.valueOf(url)).append("-").append(id).toString()).getRate() != 100){
    				bar.setProgress(Gvariable.downings.get(new StringBuilder(String.valueOf(url)).append("-").append(id).toString()).getRate());
    				tv.setText(new StringBuilder(String.valueOf(Gvariable.downings.get(new StringBuilder(String.valueOf(url)).append("-").append(id).toString()).getRate())).append("%").toString());
    			}else if(Gvariable.downings.get(new StringBuilder(String.valueOf(url)).append("-").append(id).toString()) == null){
    				tv.setText("0%");
    				bar.setProgress(0);
    			}
    		}else if(Gvariable.downloads.get(new StringBuilder(String.valueOf(url)).append("-").append(id).toString()).getState() == 1){
    			btn.setVisibility(View.GONE);
    			fl.setVisibility(View.VISIBLE);
    			if(Gvariable.downings.get(new StringBuilder(String.valueOf(url)).append("-").append(id).toString()) != null && Gvariable.downings.get(new StringBuilder(String.valueOf(url)).append("-").append(id).toString()).getRate() != 100){
    				bar.setProgress(Gvariable.downings.get(new StringBuilder(String.valueOf(url)).append("-").append(id).toString()).getRate());
    				tv.setText("继续");
    			}
    		}
    	}
	}
	
	/**
	 * Each notification first runs DownloadNotifyTask on the list and then updates the backing
	 * entry. State 3 sets status "0", and state 4 sets status "1" and stores the package name.
	 */
	@Override  
	public void toNotify(FileInfo fileInfo) {  
		new DownloadNotifyTask(fileInfo, listview, null,context).execute();
		if(fileInfo.getState() == 3){
			// The size check skips ids whose recorded position lies past the end of the current
			// list, which can happen after the list shrinks.
			if(indexRelation.containsKey(fileInfo.getId()) && mListItems.size() > indexRelation.get(fileInfo.getId())){
				mListItems.get(indexRelation.get(fileInfo.getId())).setStatus("0");
			}
		}else if(fileInfo.getState() == 4){
			if(indexRelation.containsKey(fileInfo.getId()) && mListItems.size() > indexRelation.get(fileInfo.getId())){
				mListItems.get(indexRelation.get(fileInfo.getId())).setStatus("1");
				// The package name comes from the notification when present, otherwise from
				// Gvariable.packnames under "url-id".
				if(fileInfo.getPackagename() != null ){
					mListItems.get(indexRelation.get(fileInfo.getId())).setPackageName(fileInfo.getPackagename());
				}else if(Gvariable.packnames.get(new StringBuilder(String.valueOf(fileInfo.getUrl())).append("-").append(fileInfo.getId()).toString()) != null ){
					mListItems.get(indexRelation.get(fileInfo.getId())).setPackageName(Gvariable.packnames.get(new StringBuilder(String.valueOf(fileInfo.getUrl())).append("-").append(fileInfo.getId()).toString()));
				}
			}
		}
	}  
	
	private void loadHorApp(View view ,int index,int t){
		TextView textview = null;
		ImageView imageview = null;
		// Page t covers games 4t to 4t + 3, stopping at the end of the list, and i % 4 picks the
		// slot. Example: 6 games and t = 1 fill slots 0 and 1 with games 4 and 5, and slots 2 and
		// 3 keep the layout's content.
		for(int i = (int)app_line_number*t; i< mListItems.get(index).getHorList().size() && i< (int)app_line_number*t+app_line_number ; i++ ){
			switch ( i % (int)app_line_number) {
			case 0:
				textview = (TextView) view.findViewById(R.id.game_yx_title1);
				imageview = (ImageView) view.findViewById(R.id.game_yx_img1);
				break;
			case 1:
				textview = (TextView) view.findViewById(R.id.game_yx_title2);
				imageview = (ImageView) view.findViewById(R.id.game_yx_img2);
				break;
			case 2:
				textview = (TextView) view.findViewById(R.id.game_yx_title3);
				imageview = (ImageView) view.findViewById(R.id.game_yx_img3);
				break;
			case 3:
				textview = (TextView) view.findViewById(R.id.game_yx_title4);
				imageview = (ImageView) view.findViewById(R.id.game_yx_img4);
				break;
			}
			// Titles longer than 5 characters become their first 4 characters plus "..."; for
			// example "ABCDEFG" becomes "ABCD...".
			String title =  mListItems.get(index).getHorList().get(i).getTitle() == null ? "" :  mListItems.get(index).getHorList().get(i).getTitle().trim();
			if( title.length() > 5 ) {
				title = title.subSequence(0, 4) + "...";
			}
			textview.setText(title);
			String imgURL = mListItems.get(index).getHorList().get(i).getImgURL() == null ? "" : mListItems.get(index).getHorList().get(i).getImgURL();
			imageview.setImageResource(R.drawable.img_loading_rotate);
			ImageShower.displayImage(context, imageview, imgURL, 0, 0, 0);
			// Ids are appended in slot order, so a slot's index equals its position in
			// clickString, which the touch handlers rely on.
			clickString.add(mListItems.get(index).getHorList().get(i).getID());
		}
	}
	
	/**
	 * Undoes the receiver registration made in the constructor; a second call throws, since the
	 * receiver is then no longer registered.
	 */
	public void cancelReceiver() {
		context.unregisterReceiver(receiver);
	}
	
	/**
	 * Undoes the watcher registration; it needs the fragment given to the constructor to be
	 * non-null.
	 */
	public void cancelWatcher() {
		DownloadWatchedImpl.getInstance().remove(fragment.getClass().getName());
	}
	
	/**
	 * Widgets of an ordinary game row, looked up once per inflated view and stored as that view's
	 * tag.
	 */
	class ViewHolder4Usual
	{
		public ImageView img_game;
		public TextView tv_name;
		public TextView tv_downloadCount;
		public TextView tv_summary;
		public TextView tv_progress;
		public FrameLayout fl;
		public ProgressBar proBar;
		public Button btn_download;
	}
	
	/**
	 * Dot strip and pager of the banner row.
	 */
	class ViewHolder4HeadItem
	{
		public LinearLayout ll_dot;
		public ChildViewPager pager;
		public TextView tv_dot;
		public FrameLayout fl;
	}
	
	class ViewHolder4HorizontalItem
	{
		public ChildViewPager pager;
	}
	
	/**
	 * Keeps the banner dots, the remembered page and the touch handler in step with the selected
	 * page.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int arg0) { }  
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) { }  
		@Override
		public void onPageSelected(int position) {
			// Pages past n wrap to their advertisement: with 3 advertisements, page 3 maps to 0
			// and page 4 to 1.
			int newPosition = position % dotViewsList.size();
			selectedPage = newPosition;
			currentPage = newPosition;
			// The handler opens DetailAdvActivity with the page URL stored as the tag of the image
			// at selectedPage.
			viewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {  
				@Override  
				public void onSingleTouch(float x) { 
					ArrayList<String> stringList = new ArrayList<String>();
					stringList.add(mImageViews.get(selectedPage).getTag().toString());
					advIntent.putStringArrayListExtra("ListString", stringList);
					context.startActivity(advIntent);  
				}  
			});  
			for (int i = 0; i < dotViewsList.size(); i++) {        
	            if (i == newPosition) {  
	            	dotViewsList.get(newPosition).setBackgroundResource(R.drawable.icon_circle_focus_on);        
	                
	            } else {  
	            	dotViewsList.get(i).setBackgroundResource(R.drawable.icon_circle_focus_off);  
	            }  
	        }
		}
	}
	
	/**
	 * Updates a row in the list when a package finishes installing.
	 */
	private class Receiver extends BroadcastReceiver {
		@Override    
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED") ){
				// The data string has the form "package:" followed by the name, so dropping 8
				// characters leaves the name.
				String packageName=intent.getDataString().substring(8);
				// Gvariable.urlAndIds maps a package name to its "url-id" key, from which the
				// row's tags are rebuilt. Rows not in the list give null views and are left
				// unchanged.
				if(packageName!=null && Gvariable.urlAndIds.containsKey(packageName)){
					String url = Gvariable.getUrl(Gvariable.urlAndIds.get(packageName));
					String id =Gvariable.getId(Gvariable.urlAndIds.get(packageName));
					Button btn = (Button) listview.findViewWithTag(new StringBuilder(String.valueOf(url)).append("-").append(id).append("_btn").toString());
					FrameLayout fl = (FrameLayout) listview.findViewWithTag(new StringBuilder(String.valueOf(url)).append("-").append(id).append("_fl").toString());
					if(btn != null && fl != null && packageName != null){
						downloadManagerVo.installApp(url, packageName, id, btn, fl);
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the remembered strip page and the touch handler in step with the selected page.
	 */
	private class appPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int arg0) { }  
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) { }  
		@Override
		public void onPageSelected(int position) {
			// The position is reduced modulo the page count, giving the page whose id list the
			// handler reads.
			int newPosition = position % mImageViews_app.size();
			selectedAppPage = newPosition;
			horCurrentPage = newPosition;
			for (int i = 0; i < mImageViews_app.size(); i++) { 
				// Uses the same four-band mapping as initHorizontalView: a touch beyond the filled
				// slots is ignored, and otherwise the band index picks the game id to open.
				viewPager_app.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {  
					@Override  
					public void onSingleTouch(float x) {  
						ArrayList<String> stringList = new ArrayList<String>();
						List<String> clickList = (List<String>) mImageViews_app.get(selectedAppPage).getTag();
						int screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();
						if(x > screenWidth * clickList.size()/4){
							return; // a band with no item on this page
						}
						if(screenWidth/4>= x){
							stringList.add(clickList.get(0).toString());
						}else if(x > screenWidth/4 && x <= screenWidth/2){
							stringList.add(clickList.get(1).toString());
						}else if(x > screenWidth/2 && x <= screenWidth * 3/4){
							stringList.add(clickList.get(2).toString());
						}else{
							stringList.add(clickList.get(3).toString());
						}
						detailIntent.putStringArrayListExtra("ListString", stringList);
						context.startActivity(detailIntent); 
					}  
				});
			}
		}  
	}
}
