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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.detail.DetailAdvActivity;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.detail.DetailZJActivity;
import com.zalvoro.hjygame.entity.commend_jh_entity;
import com.zalvoro.hjygame.entity.game_xy_entity_adv;
import com.zalvoro.hjygame.personcenter.download.DownLoader;
import com.zalvoro.hjygame.personcenter.download.DownloadManageVo;
import com.zalvoro.hjygame.personcenter.download.DownloadingAdapter;
import com.zalvoro.hjygame.personcenter.download.DownloadingAdapter.OnDeleteDowningFileListener;
import com.zalvoro.hjygame.personcenter.download.DownloadingVo;
import com.zalvoro.hjygame.personcenter.download.FileInfo;
import com.zalvoro.hjygame.personcenter.download.Gvariable;
import com.zalvoro.hjygame.tool.ChildViewPager;
import com.zalvoro.hjygame.tool.ChildViewPager.OnSingleTouchListener;
import com.zalvoro.hjygame.tool.ImageShower;
import com.zalvoro.hjygame.watcher.DownloadNotifyTask;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;
import com.zalvoro.hjygame.watcher.DownloadWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏精华Tab页的ListViewAdapter
 */
public class CommendJHListViewAdapter extends BaseAdapter implements DownloadWatcher{
	
	/**
	 * The pagers, their page views, the click list and the selected-page indexes are single
	 * fields, so they describe whichever subject or horizontal row was bound last; the page-change
	 * and touch listeners read them when the event arrives, not when they are created.
	 */
	private ChildViewPager viewPager,viewPager_app;
	/**
	 * getView sets each holder field just before passing it to the matching init method, so a
	 * field holds the holder of the row currently being bound.
	 */
	private ViewHolder4Subject subjectHolder;
	private ViewHolder4Hot hotHolder;
	private ViewHolder4Usual usuralItemHolder;
	private ViewHolder4TuiJian tuiJianHolder;
	private ViewHolder4AdvHead headHolder;
	private ViewHolder4Horizontal horiziontalHolder;
	/**
	 * Page views of the subject pager and the horizontal pager; each page view's tag is the list
	 * of URLs or ids that a tap on that page can open.
	 */
	private ArrayList<View> mImageViews,mImageViews_app;
	/**
	 * Supplied by the caller and not copied here; the adapter reads it for counts and rows and
	 * also writes status and package name back into its entries.
	 */
	private ArrayList<commend_jh_entity> mListItems;
	private LayoutInflater inflater;
	private Activity context;
	private ImageLoader mImageLoader;
	private PullToRefreshListView listview;
	/**
	 * Row types returned by getItemViewType from the position alone; the values run from 1 to 6.
	 */
	private static final int TYPE1 = 1;
	private static final int TYPE2 = 2;
	private static final int TYPE3 = 3;
	private static final int TYPE4 = 4;
	private static final int TYPE5 = 5;
	private static final int TYPE6 = 6;
	/**
	 * Three intents reused for every click: detail screen, subject screen and advertisement
	 * screen. Each click overwrites the "ListString" extra with a one-element list just before
	 * starting the activity.
	 */
	private Intent detailIntent,speIntent,advIntent;
	private Fragment fragment;
	private Receiver receiver;
	private SharedPreferences preferences;
	/**
	 * Indexes into mImageViews_app and mImageViews, set by the page-change listeners and read by
	 * the touch handlers at tap time.
	 */
	private int selectedAppPage,selectedPage;
	/**
	 * Replaced by a new list before each page is filled; the page view then takes that list as its
	 * tag, which is how a tap finds the items of its own page.
	 */
	private List<String> clickString;
	/**
	 * Receives the install, record-removal and request calls for ordinary rows; downloader and
	 * downloadingvo below hold the last download started from a row button.
	 */
	private DownloadManageVo downloadManagerVo;
	private DownLoader downloader;
	private DownloadingVo downloadingvo;
	//该变量代表之前显示哪个页面，用来保存之前页面的值，以便再次加载进来时显示该页面
	//定义的时候初始化为0
	private int currentPage = 0;
	//横向每页显示的应用数量
	private double app_line_number = 4.0;
	//保存id和listview中position的对应关系,id--->index
	private Map<String,Integer> indexRelation;

	/**
	 * Stores the list and collaborators, prepares the three target intents and registers two
	 * listeners that stay active until cancelWatcher and cancelReceiver are called. With a null
	 * fragment the adapter is not added to DownloadWatchedImpl.
	 */
	public CommendJHListViewAdapter(ArrayList<commend_jh_entity> mListItems,
			Activity applicationContext, ImageLoader mImageLoader,PullToRefreshListView listview,Fragment fragment) {
		this.mListItems = mListItems;
		this.context = applicationContext;
		this.mImageLoader = mImageLoader;
		this.fragment = fragment;
		this.listview = listview;
		detailIntent = new Intent();
		detailIntent.setClass(context, DetailMainActivity.class);
		speIntent = new Intent();
		speIntent.setClass(context, DetailZJActivity.class);
		advIntent = new Intent();
		advIntent.setClass(context, DetailAdvActivity.class);
		downloadManagerVo = new DownloadManageVo(context);
		preferences = context.getSharedPreferences("hjygame_packageNames", Activity.MODE_PRIVATE);
		indexRelation = new HashMap<String,Integer>();
		//注册监听器
		if(fragment != null)
			DownloadWatchedImpl.getInstance().add(fragment.getClass().getName(), this);
		// Package-added broadcasts carry a "package:" URI as their data, so the filter needs that
		// data scheme; Receiver reads the package name from that URI.
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package"); 
		context.registerReceiver(receiver, filter);	
	}
	
	/**
	 * Every findViewWithTag lookup and every DownloadNotifyTask created in toNotify use this list,
	 * so views outside it are not found.
	 */
	public void setListview(PullToRefreshListView listview){
		this.listview = listview;
	}

	@Override
	public int getCount() {
		// One row per entry; the special layouts occupy entries 0, 1, 2, 8 and 14 of the same
		// list.
		return mListItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever entries are inserted or removed.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		int type;
		if (position == 0) {
			type = TYPE1;
		} else if(position==1){
			type = TYPE2; 
		}else if(position == 2){
			type = TYPE3; 
		}else if(position == 8){
			type = TYPE4; 
		}else if(position == 14){
			type = TYPE5; 
		}else {
			type = TYPE6;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		// ListView needs every returned type to be below this count; the types run from 1 to 6, so
		// 7 covers them and the value 0 goes unused.
		return 7;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = this.getItemViewType(position);
		if (convertView == null) {
			inflater = LayoutInflater.from(context);
			if (type == TYPE1) {
				convertView = inflater.inflate(R.layout.commend_head_adv, null);
				headHolder = new ViewHolder4AdvHead();
				headHolder.iv = (ImageView) convertView.findViewById(R.id.commend_head_adv);
				headHolder.tv_title = (TextView) convertView.findViewById(R.id.commend_head_adv_bottom);
				convertView.setTag(headHolder);
			} else if (type == TYPE2) {
				convertView = inflater
						.inflate(R.layout.commend_head_recom, null);
				tuiJianHolder = new ViewHolder4TuiJian();
				tuiJianHolder.ll_pad1 = (LinearLayout) convertView.findViewById(R.id.commend_recom_pad1);
				tuiJianHolder.ll_pad2 = (LinearLayout) convertView.findViewById(R.id.commend_recom_pad2);
				tuiJianHolder.ll_pad3 = (LinearLayout) convertView.findViewById(R.id.commend_recom_pad3);
				tuiJianHolder.ll_pad4 = (LinearLayout) convertView.findViewById(R.id.commend_recom_pad4);
				tuiJianHolder.tv_downloadCount1 = (TextView) convertView.findViewById(R.id.commend_recom_download1);
				tuiJianHolder.tv_downloadCount2 = (TextView) convertView.findViewById(R.id.commend_recom_download2);
				tuiJianHolder.tv_downloadCount3 = (TextView) convertView.findViewById(R.id.commend_recom_download3);
				tuiJianHolder.tv_downloadCount4 = (TextView) convertView.findViewById(R.id.commend_recom_download4);
				tuiJianHolder.tv_summary1 = (TextView) convertView.findViewById(R.id.commend_recom_des1);
				tuiJianHolder.tv_summary2 = (TextView) convertView.findViewById(R.id.commend_recom_des2);
				tuiJianHolder.tv_summary3 = (TextView) convertView.findViewById(R.id.commend_recom_des3);
				tuiJianHolder.tv_summary4 = (TextView) convertView.findViewById(R.id.commend_recom_des4);
				tuiJianHolder.tv_title1 = (TextView) convertView.findViewById(R.id.commend_recom_title1);
				tuiJianHolder.tv_title2 = (TextView) convertView.findViewById(R.id.commend_recom_title2);
				tuiJianHolder.tv_title3 = (TextView) convertView.findViewById(R.id.commend_recom_title3);
				tuiJianHolder.tv_title4 = (TextView) convertView.findViewById(R.id.commend_recom_title4);
				tuiJianHolder.iv1 = (ImageView)convertView.findViewById(R.id.commend_recom_img1);
				tuiJianHolder.iv2 = (ImageView)convertView.findViewById(R.id.commend_recom_img2);
				tuiJianHolder.iv3 = (ImageView)convertView.findViewById(R.id.commend_recom_img3);
				tuiJianHolder.iv4 = (ImageView)convertView.findViewById(R.id.commend_recom_img4);
				convertView.setTag(tuiJianHolder);
			} else if (type == TYPE3) {
				convertView = inflater.inflate(R.layout.commend_head_spe, null);
				subjectHolder = new ViewHolder4Subject();
				subjectHolder.pager = (ChildViewPager) convertView.findViewById(R.id.commend_spe_viewpager);
				convertView.setTag(subjectHolder);
			} else if (type == TYPE4) {
				convertView = inflater.inflate(R.layout.commend_hor_listview, null);
				horiziontalHolder = new ViewHolder4Horizontal();
				horiziontalHolder.pager = (ChildViewPager) convertView.findViewById(R.id.commend_hor_viewpager);
				convertView.setTag(horiziontalHolder);
			} else if (type == TYPE5) {
				convertView = inflater.inflate(R.layout.commend_head_hot, null);
				hotHolder = new ViewHolder4Hot();
				hotHolder.iv1 = (ImageView) convertView.findViewById(R.id.commend_img_hot1);
				hotHolder.iv2 = (ImageView) convertView.findViewById(R.id.commend_img_hot2);
				hotHolder.tv_title = (TextView) convertView.findViewById(R.id.commend_hot_btn_title);
				hotHolder.tv1 = (TextView) convertView.findViewById(R.id.commend_img_hot_bottom1);
				hotHolder.tv2 = (TextView) convertView.findViewById(R.id.commend_img_hot_bottom2);
				convertView.setTag(hotHolder);
			} else{
				convertView = inflater.inflate(R.layout.game_xy_cell, null);
				usuralItemHolder = new ViewHolder4Usual();
				usuralItemHolder.img_game = (ImageView) convertView.findViewById(R.id.game_xy_img);
				usuralItemHolder.tv_downloadCount = (TextView) convertView.findViewById(R.id.game_xy_download);
				usuralItemHolder.tv_name = (TextView) convertView.findViewById(R.id.game_xy_title);
				usuralItemHolder.tv_summary = (TextView) convertView.findViewById(R.id.game_xy_des);
				usuralItemHolder.tv_progress = (TextView) convertView.findViewById(R.id.tv_game_xy_progress);
				usuralItemHolder.fl = (FrameLayout) convertView.findViewById(R.id.fl_game_xy_pro);
				usuralItemHolder.proBar = (ProgressBar) convertView.findViewById(R.id.pb_game_xy_progress);
				usuralItemHolder.btn_download = (Button) convertView.findViewById(R.id.game_xy_btn) ;
				convertView.setTag(usuralItemHolder);
			}
		} else {
			if (type == TYPE1) {
				headHolder = (ViewHolder4AdvHead) convertView.getTag();
			} else if (type == TYPE2) {
				tuiJianHolder = (ViewHolder4TuiJian) convertView.getTag();
			} else if (type == TYPE3) {
				subjectHolder = (ViewHolder4Subject) convertView.getTag();
			} else if(type == TYPE4) {
				horiziontalHolder = (ViewHolder4Horizontal) convertView.getTag();
			} else if (type == TYPE5) {
				hotHolder = (ViewHolder4Hot) convertView.getTag();
			} else {
				usuralItemHolder = (ViewHolder4Usual) convertView.getTag();
			}
		}
		// Ordinary rows pass the view itself, because loadApp reads the holder from the tag and
		// also sets the view's id and click listener.
		if (type == TYPE1) {
			initHeadView(position, headHolder);
		} else if (type == TYPE2) {
			initTuiJianView(position, tuiJianHolder);
		} else if (type == TYPE3) {
			initSubjectView(position, subjectHolder, inflater);
		} else if (type == TYPE4) {
			initHorizontalView(position, horiziontalHolder, inflater);
		} else if (type == TYPE5) {
			initHotView(position, hotHolder);
		}  else {
			loadApp(convertView,position);
		}
		return convertView;
	}

	/**
	 * 初始化热点视图
	 * @param position
	 * @param holder
	 */
	private void initHotView(int position, ViewHolder4Hot holder) {
		// Fills at most two slots from the entry's hot list, even when the list is longer; item i
		// goes to slot i + 1.
		holder.tv_title.setText("最热");
		ArrayList<game_xy_entity_adv> hotmImgList = new ArrayList<game_xy_entity_adv>();
		hotmImgList = mListItems.get(position).getHotImageList();
		for (int i = 0; i < hotmImgList.size() && i <= 1; i++) {
			TextView tv = null;
			ImageView iv = null;
			switch (i) {
			case 0:
				tv = holder.tv1;
				iv = holder.iv1;
				break;
			case 1:
				tv = holder.tv2;
				iv = holder.iv2;
				break;
			default:
				break;
			}
			String title = hotmImgList.get(i).getTitle().trim();
			// Titles over 12 characters keep the first 11 plus an ellipsis: 13 characters become
			// 11 plus "…", while 12 characters are shown unchanged.
			if (title.length() > 12) {
				title = title.substring(0, 11) + "…";
			}
			tv.setText(title);
			iv.setScaleType(ScaleType.FIT_XY);
			iv.setBackgroundResource(R.drawable.img_loading_lay) ;
			ImageShower.displayImage(context, iv, hotmImgList.get(i).getLogoURL(), 0, 0, 0);
			// The game id rides on the image tag, and the click sends it as the one-element list
			// to the detail screen.
			iv.setTag(hotmImgList.get(i).getId());
			iv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<String> in_list = new ArrayList<String>();
					in_list.add(v.getTag().toString());
					detailIntent.putStringArrayListExtra("ListString", in_list);
					context.startActivity(detailIntent);
				}
			});
		}
	}

	/**
	 * 初始化横向listview
	 * @param position
	 * @param holder
	 * @param inflater
	 */
	private void initHorizontalView(int position,ViewHolder4Horizontal holder, LayoutInflater inflater) {
		// Builds one page view per four apps, with pages = ceil(size / 4.0): 10 apps give
		// ceil(2.5) = 3 pages holding 4, 4 and 2 apps. app_line_number is a double so the division
		// keeps its fraction; integer division would give 10 / 4 = 2 pages and drop the last two
		// apps.
		mImageViews_app = new ArrayList<View>();
		ArrayList<commend_jh_entity> hormImgList = new ArrayList<commend_jh_entity>();
		hormImgList = mListItems.get(position).getHorList();
		for (int t = 0; t < Math.ceil(hormImgList.size() / app_line_number); t++) {
			View view = inflater.inflate(R.layout.commend_hor_listview_viewpager,null);
			// A fresh list for each page, because loadHorApp appends to this field and the page
			// view keeps it as its tag.
			clickString = new ArrayList<String>();
			loadHorApp(view, position, t);
			view.setTag(clickString);
			mImageViews_app.add(view);
		}
		viewPager_app = holder.pager;
		viewPager_app.setFocusable(true);
		// The listener is set before any setCurrentItem call below, so those selections reach it.
		viewPager_app.setAdapter(new CommendSpeViewPageAdapter(mImageViews_app));
		viewPager_app.setOnPageChangeListener(new appPageChangeListener());
		// ViewPager reports onPageSelected only when the item changes. Stepping to 1 and back to 0
		// makes appPageChangeListener run for page 0 and set selectedAppPage, currentPage and the touch
		// listener.
		if (currentPage == 0) {
			viewPager_app.setCurrentItem(1);
			viewPager_app.setCurrentItem(0);
		} else {
			viewPager_app.setCurrentItem(currentPage);
		}
		// With more than one page, the selection goes back to currentPage and the page listener
		// installs the touch handler. With a single page, the handler is installed here and reads
		// selectedAppPage.
		if (Math.ceil(hormImgList.size() / app_line_number) > 1) {
			viewPager_app.setCurrentItem(currentPage);
		} else {
			viewPager_app.setOnSingleTouchListener(new OnSingleTouchListener() {

				@Override
				public void onSingleTouch(float x) {
					ArrayList<String> in_list = new ArrayList<String>();
					List<String> clickList = (List<String>) mImageViews_app.get(selectedAppPage)
							.getTag();
					int screenWidth = context.getWindowManager()
							.getDefaultDisplay().getWidth();
					// The touch x splits the screen into quarters, and each quarter picks the id
					// at that slot on the current page. On a screen 1080 pixels wide, x up to 270
					// picks slot 0, up to 540 slot 1, up to 810 slot 2, and anything beyond picks
					// slot 3. A quarter with no item on the page opens nothing.
					if (x > screenWidth * clickList.size() / 4) {
						return;
					}
					// The divisions are integer divisions: a screen 1082 pixels wide gives a
					// first-quarter limit of 270.
					if (screenWidth / 4 >= x) {
						in_list.add(clickList.get(0).toString());
					} else if (x > screenWidth / 4
							&& x <= (screenWidth / 2)) {
						in_list.add(clickList.get(1).toString());
					} else if (x > screenWidth / 2
							&& x <= (screenWidth * 3 / 4)) {
						in_list.add(clickList.get(2).toString());
					} else {
						in_list.add(clickList.get(3).toString());
					}
					detailIntent.putStringArrayListExtra("ListString",
							in_list);
					context.startActivity(detailIntent);
				}
			});
		}
	}

	/**
	 * 初始化专题视图
	 * @param position
	 * @param holder
	 * @param inflater
	 */
	private void initSubjectView(final int position,ViewHolder4Subject holder, LayoutInflater inflater) {
		// Puts two subjects on each page, with pages = ceil(size / 2.0): 5 subjects give 3 pages
		// holding items 0–1, 2–3 and 4. Item i goes to slot i % 2 of page t, and each page's tag
		// lists the subjects' page URLs, which the touch handlers send to the subject screen.
		mImageViews = new ArrayList<View>();
		ArrayList<game_xy_entity_adv> spemImgList = new ArrayList<game_xy_entity_adv>();
		spemImgList = mListItems.get(position).getSpeImageList();
		double line_number = 2.0;//每页显示的专题数量
		for (int t = 0; t < Math.ceil(spemImgList.size() / line_number); t++) {
			View view = inflater.inflate(R.layout.commend_head_spe_viewpager,
					null);
			clickString = new ArrayList<String>();
			// i starts at 2t and stops after 2t + 1, and i < size cuts the last page short when
			// the count is odd.
			for (int i = (int) line_number * t; i < spemImgList.size()
					&& i <= (int) line_number * t + 1; i++) {
				TextView tv = null;
				ImageView iv = null;
				switch (i % (int) line_number) {
				case 0:
					tv = (TextView) view
							.findViewById(R.id.commend_img_spe_bottom1);
					iv = (ImageView) view.findViewById(R.id.commend_img_spe1);
					break;
				case 1:
					tv = (TextView) view
							.findViewById(R.id.commend_img_spe_bottom2);
					iv = (ImageView) view.findViewById(R.id.commend_img_spe2);
					break;
				default:
					break;
				}
				// Same rule as the hot titles: over 12 characters becomes the first 11 plus "…".
				String title = spemImgList.get(i).getTitle().trim();
				if (title.length() > 12) {
					title = title.substring(0, 11) + "…";
				}
				tv.setText(title);
				iv.setScaleType(ScaleType.FIT_XY);
				iv.setBackgroundResource(R.drawable.img_loading_lay) ;
				ImageShower
						.displayImage(context, iv, spemImgList.get(i).getLogoURL(), 0, 0, 0);
				clickString.add(spemImgList.get(i).getPageURL());
			}
			view.setTag(clickString);
			mImageViews.add(view);
		}
		viewPager = holder.pager;
		viewPager.setFocusable(true);
		viewPager.setAdapter(new CommendSpeViewPageAdapter(mImageViews));
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		if (Math.ceil(spemImgList.size() / line_number) > 1) {// 多于一页时由页面切换监听器设置单击事件
			viewPager.setCurrentItem(1);
			viewPager.setCurrentItem(0);
		} else {
			selectedPage = 0; // the only page, whichever page a former binding left selected
			viewPager.setOnSingleTouchListener(new OnSingleTouchListener() {

				@Override
				public void onSingleTouch(float x) {
					ArrayList<String> in_list = new ArrayList<String>();
					List<String> clickList = (List<String>) mImageViews.get(selectedPage).getTag();
					// A tap on the left half of the screen opens the first subject on the page,
					// and a tap on the right half opens the second, where the page has one.
					if (context.getWindowManager().getDefaultDisplay()
							.getWidth() / 2 > x) {
						in_list.add(clickList.get(0).toString());
					} else if (clickList.size() < 2) {
						return;
					} else {
						in_list.add(clickList.get(1).toString());
					}
					speIntent.putStringArrayListExtra("ListString", in_list);
					context.startActivity(speIntent);
				}
			});
		}
	}

	/**
	 * 初始化推荐视图
	 * @param position
	 * @param holder
	 */
	private void initTuiJianView(int position, ViewHolder4TuiJian holder) {
		ArrayList<commend_jh_entity> recomImgList = new ArrayList<commend_jh_entity>();
		// Fills up to four recommended slots, with item i going to slot i + 1; items past the
		// fourth are not shown.
		recomImgList = mListItems.get(position).getCommendImageList();
		for (int i = 0; i < recomImgList.size() && i <= 3; i++) {
			TextView tvTitle = null, tvDown = null, tvDes = null;
			ImageView iv = null;
			LinearLayout pad = null;
			switch (i) {
			case 0:
				tvTitle = holder.tv_title1;
				tvDown = holder.tv_downloadCount1;
				tvDes = holder.tv_summary1;
				iv = holder.iv1;
				pad = holder.ll_pad1;
				break;
			case 1:
				tvTitle = holder.tv_title2;
				tvDown = holder.tv_downloadCount2;
				tvDes = holder.tv_summary2;
				iv = holder.iv2;
				pad = holder.ll_pad2;
				break;
			case 2:
				tvTitle = holder.tv_title3;
				tvDown = holder.tv_downloadCount3;
				tvDes = holder.tv_summary3;
				iv = holder.iv3;
				pad = holder.ll_pad3;
				break;
			case 3:
				tvTitle = holder.tv_title4;
				tvDown = holder.tv_downloadCount4;
				tvDes = holder.tv_summary4;
				iv = holder.iv4;
				pad = holder.ll_pad4;
				break;
			default:
				break;
			}
			String title = recomImgList.get(i).getTitle().trim();
			// Titles over four characters keep four plus "…", and descriptions over seven keep six
			// plus "…": "abcdefghij" as a description shows "abcdef…".
			if (title.length() > 4) {
				title = title.substring(0, 4) + "…";
			}
			tvTitle.setText(title);
			// The download count is wrapped in HTML font tags so Html.fromHtml shows it in
			// red-orange, followed by "次下载" in grey.
			String down = "<font color="+ "'#E83917'>" + recomImgList.get(i).getDownNumber() + "</font>";
			tvDown.setText(Html.fromHtml(down+"<font color="+"'#656565'>次下载"));
			String des = recomImgList.get(i).getDes().trim();
			if (des.length() > 7) {
				des = des.substring(0, 6) + "…";
			}
			tvDes.setText(des);
			iv.setImageResource(R.drawable.img_loading_rotate);
			ImageShower.displayImage(context, iv, recomImgList.get(i).getImgURL(), 0, 0, 0);
			// The whole cell carries the id and takes the click, so a tap anywhere on it opens the
			// detail screen.
			pad.setTag(recomImgList.get(i).getId());
			pad.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayList<String> in_list = new ArrayList<String>();
					in_list.add(v.getTag().toString());
					detailIntent.putStringArrayListExtra("ListString", in_list);
					context.startActivity(detailIntent);
				}
			});
		}
	}

	/**
	 * 初始化顶部的广告栏
	 * @param position
	 * @param headerHolder
	 */
	private void initHeadView(int position, ViewHolder4AdvHead headerHolder) {
		// Shows only the first advertisement, so the entry at position 0 needs a non-empty list.
		// The image's tag is the page URL that advListener sends to the advertisement screen.
		ArrayList<game_xy_entity_adv> advImgList = new ArrayList<game_xy_entity_adv>();
		advImgList = mListItems.get(position).getAdvImageList();
		ImageView imageview = headerHolder.iv;
		imageview.setScaleType(ScaleType.FIT_XY);
		imageview.setBackgroundResource(R.drawable.img_loading_lay);
		ImageShower.displayImage(context, imageview, advImgList.get(0).getLogoURL(), 0, 0, 0);
		TextView headerTitleView = headerHolder.tv_title;
		headerTitleView.setText(advImgList.get(0).getTitle());
		imageview.setTag(advImgList.get(0).getPageURL());
		imageview.setOnClickListener(advListener);
	}

	/**
	 * Tracks the subject pager's selection and, on every selection, puts the two-halves touch
	 * handler on the pager.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pos) {
			// The view index is kept in selectedPage because the touch listener reads it at tap time, not
			// when the listener is created.
			selectedPage = pos % mImageViews.size();
			// Each pass sets a new handler on the same pager and replaces the previous one, so a
			// single handler remains; it does not use i.
			for (int i = 0; i < mImageViews.size(); i++) {
				viewPager
						.setOnSingleTouchListener(new OnSingleTouchListener() {

							@Override
							public void onSingleTouch(float x) {
								ArrayList<String> in_list = new ArrayList<String>();
								List<String> clickList = (List<String>) mImageViews
										.get(selectedPage).getTag();
								if (context.getWindowManager()
										.getDefaultDisplay().getWidth() / 2 > x) {
									in_list.add(clickList.get(0).toString());
								} else if (clickList.size() < 2) {
									return;
								} else {
									in_list.add(clickList.get(1).toString());
								}
								speIntent
										.putStringArrayListExtra("ListString",
												in_list);
								context.startActivity(speIntent);
							}
						});
			}
		}
	}
	
	/**
	 * Fills page t of the horizontal row with items 4t to 4t + 3 of the entry's horizontal list,
	 * putting item i in slot i % 4. Each item's id is appended to the clickString field, so the
	 * caller must set a fresh list before each call; page 1 of 10 apps covers items 4 to 7.
	 */
	private void loadHorApp(View in_view, int position, int t) {// 加载横向页面中的应用
		TextView tv = null;
		ImageView iv = null;
		for (int i = (int) app_line_number * t; i < mListItems.get(position)
				.getHorList().size()
				&& i < (int) app_line_number * t + app_line_number; i++) {
			switch (i % (int) app_line_number) {
			case 0:
				tv = (TextView) in_view.findViewById(R.id.game_yx_title1);
				iv = (ImageView) in_view.findViewById(R.id.game_yx_img1);
				break;
			case 1:
				tv = (TextView) in_view.findViewById(R.id.game_yx_title2);
				iv = (ImageView) in_view.findViewById(R.id.game_yx_img2);
				break;
			case 2:
				tv = (TextView) in_view.findViewById(R.id.game_yx_title3);
				iv = (ImageView) in_view.findViewById(R.id.game_yx_img3);
				break;
			case 3:
				tv = (TextView) in_view.findViewById(R.id.game_yx_title4);
				iv = (ImageView) in_view.findViewById(R.id.game_yx_img4);
				break;
			default:
				break;
			}
			// A null title or image URL becomes an empty string. Titles over five characters keep
			// four plus "...", so "abcdef" shows "abcd...".
			String in_title = mListItems.get(position).getHorList().get(i)
					.getTitle() == null ? "" : mListItems.get(position)
					.getHorList().get(i).getTitle().trim();
			if (in_title.length() > 5) {
				in_title = in_title.subSequence(0, 4) + "...";
			}
			tv.setText(in_title);
			String img_url = mListItems.get(position).getHorList().get(i)
					.getImgURL() == null ? "" : mListItems.get(position)
					.getHorList().get(i).getImgURL();
			iv.setBackgroundResource(R.drawable.img_loading_rotate);
			ImageShower.displayImage(context, iv, img_url, 0, 0, 0);
			clickString.add(mListItems.get(position).getHorList().get(i).getId());
		}
	}
	
	/**
	 * Shared by the banner: it reads the page URL from the clicked view's tag and sends it to the
	 * advertisement screen.
	 */
	private View.OnClickListener advListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ArrayList<String> in_list = new ArrayList<String>();
			in_list.add(v.getTag().toString());
			advIntent.putStringArrayListExtra("ListString", in_list);
			context.startActivity(advIntent);
		}
	};
	
	/**
	 * Records the selected horizontal page in two places. selectedAppPage is read by the touch
	 * handler, and currentPage lets initHorizontalView restore that page when the row is bound
	 * again; the listener then installs the quarter-of-screen handler.
	 */
	private class appPageChangeListener implements OnPageChangeListener { // 横向页面滑动时的监听器
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pos) {
			selectedAppPage = pos % mImageViews_app.size();
			currentPage = selectedAppPage;
			viewPager_app.setOnSingleTouchListener(new OnSingleTouchListener() {

				@Override
				public void onSingleTouch(float x) {
					ArrayList<String> in_list = new ArrayList<String>();
					List<String> clickList = (List<String>) mImageViews_app.get(selectedAppPage)
							.getTag();
					int screenWidth = context.getWindowManager()
							.getDefaultDisplay().getWidth();
					// This is the same slot rule as the single-page handler: with 3 ids on a page
					// and a screen 1080 pixels wide, the limit is 810, so a tap past 810 opens
					// nothing.
					if (x > screenWidth * clickList.size() / 4) {
						return;
					}
					if (screenWidth / 4 >= x) {
						in_list.add(clickList.get(0).toString());
					} else if (x > screenWidth / 4 && x <= (screenWidth / 2)) {
						in_list.add(clickList.get(1).toString());
					} else if (x > screenWidth / 2 && x <= (screenWidth * 3 / 4)) {
						in_list.add(clickList.get(2).toString());
					} else {
						in_list.add(clickList.get(3).toString());
					}
					detailIntent.putStringArrayListExtra("ListString", in_list);
					context.startActivity(detailIntent);
				}
			});
		}

	}
	
	/**
	 * Holder for the subject row, which holds only its pager; the pages are rebuilt on every
	 * binding.
	 */
	class ViewHolder4Subject { // 专题页
		public ChildViewPager pager;
	}
	
	/**
	 * Holder for the hot row: two images, their captions and the section title.
	 */
	class ViewHolder4Hot {
		public ImageView iv1, iv2;
		public TextView tv_title, tv1, tv2;

	}
	
	/*
	 * 普通适配器
	 */
	class ViewHolder4Usual {
		/**
		 * Plain game-row fields; the four download fields below are tagged in loadApp and looked
		 * up again by those tags.
		 */
		public TextView tv_name;
		public TextView tv_downloadCount;
		public TextView tv_summary;
		public ImageView img_game;
		//进度条：显示下载进度
		public ProgressBar proBar;
		//显示下载进度数值
		public TextView tv_progress;
		//包装进度条和进度文字的布局文件
		public FrameLayout fl;
		//下载按钮
		public Button btn_download;
	}
	
	/**
	 * Holder for the banner row: one image and its caption.
	 */
	class ViewHolder4AdvHead {
		public ImageView iv;
		public TextView tv_title;

	}
	
	/**
	 * Holder for the horizontal app row, which holds only its pager.
	 */
	class ViewHolder4Horizontal {  //横向listview
		public ChildViewPager pager;
	}
	
	class ViewHolder4TuiJian { // 推荐
		public ImageView iv1, iv2, iv3, iv4;
		public TextView tv_title1, tv_title2, tv_title3, tv_title4;
		public TextView tv_summary1, tv_summary2, tv_summary3, tv_summary4;
		public TextView tv_downloadCount1, tv_downloadCount2, tv_downloadCount3,
				tv_downloadCount4;
		/**
		 * Cell containers that carry the game id and take the click for each recommended slot.
		 */
		public LinearLayout ll_pad1, ll_pad2, ll_pad3, ll_pad4;
	}

	/**
	 * Binds an ordinary game row. It fills in the text and icon, wires the click to the detail
	 * screen, records the id's position and tags the four download views. It then picks how the
	 * download control looks from the entry's status and the Gvariable maps, and attaches handlers
	 * for the button and the progress bar.
	 */
	private void loadApp(final View convertView, final int index) {
		 final ViewHolder4Usual holder = (ViewHolder4Usual) convertView.getTag();
		TextView tvName = holder.tv_name;
		String name= mListItems.get(index).getTitle() == null ? ""
				: mListItems.get(index).getTitle().trim();
		// Names over 10 characters keep 10 plus "…": a 12-character name shows its first 10
		// characters and "…".
		if (name.length() > 10) {
			name = name.substring(0, 10) + "…";
		}
		tvName.setText(name);
		TextView tvDownloadCount = holder.tv_downloadCount;
		String downstring = "<font color=" + "'#E83917'>"
				+ mListItems.get(index).getDownNumber()
				+ "</font>";
		tvDownloadCount.setText(Html.fromHtml(downstring + "<font color="
				+ "'#656565'>次下载&nbsp;&nbsp;&nbsp;"
				+ mListItems.get(index).getPackageVol() + "M</font>"));
		TextView tvSummary = holder.tv_summary;
		String summary = mListItems.get(index).getDes() == null ? ""
				: mListItems.get(index).getDes().trim();
		// The summary is cut to 15 characters plus "…" before the markup fragments are removed, so
		// it can end up shorter. "<br>" is removed first, then any leftover "<br", then "<b".
		if (summary.length() > 15) {
			summary = summary.substring(0, 15) + "…";
		}
		if(summary.contains("<br>")) summary = summary.replace("<br>", "");
		if(summary.contains("<br")) summary = summary.replace("<br","");
		if(summary.contains("<b")) summary = summary.replace("<b","");
		tvSummary.setText(summary);
		ImageView imgGame = holder.img_game;
		if (mListItems.get(index).getImgURL() != null) {
			imgGame.setImageResource(R.drawable.img_loading_rotate);
			ImageShower.displayImage(context, imgGame, mListItems.get(index).getImgURL(), 0, 0, 0);
		}
		// The id becomes the view id, which the click handler reads back with getId.
		// Integer.parseInt throws NumberFormatException for an id that is not a decimal integer,
		// and an empty, null or "null" id skips this step.
		if(mListItems.get(index).getId() != null && !"".equals(mListItems.get(index).getId()) && !"null".equals(mListItems.get(index).getId())){
			convertView.setId(Integer.parseInt(mListItems.get(index).getId()));
		}
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<String> in_list = new ArrayList<String>();
				in_list.add(v.getId()+"");
				detailIntent.putStringArrayListExtra("ListString", in_list);
				context.startActivity(detailIntent);
			}
		});

		// Lets toNotify find this entry's position by id. Only ids bound at least once are
		// present, and a later binding of the same id overwrites the position.
		indexRelation.put(mListItems.get(index).getId(), index);
		//进度条
		final ProgressBar bar = holder.proBar;
		// Tags follow the form url-id_suffix: URL u and id 42 give "u-42_bar", "u-42_tv",
		// "u-42_fl" and "u-42_btn". Other handlers rebuild these strings to find the views.
		bar.setTag(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId()+"_bar");
		//进度文字
		final TextView tv = holder.tv_progress;
		tv.setTag(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId()+"_tv");
		//进度包容器
		final FrameLayout fl = holder.fl;
		fl.setTag(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId()+"_fl");
		//下载按钮
		final Button btn = holder.btn_download;
		btn.setTag(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId()+"_btn");
		// Download controls appear only when the download URL ends in ".apk"; otherwise the button
		// and frame are both hidden.
		if (mListItems.get(index).getDownload_url() != null
				&& !"null".equals(mListItems.get(index).getDownload_url())
				&& mListItems.get(index).getDownload_url().endsWith(".apk")) {
			//判断是否已经下载完毕
			if("0".equals(mListItems.get(index).getStatus())){
				//判断是否已经安装
				if(Gvariable.judgeAppExistByPackageName(mListItems.get(index).getPackageName(), context)
						&& !new File(Gvariable.checkUpdateFilePath(mListItems.get(index).getDownload_url(),mListItems.get(index).getId())).exists()){
					// Status "0" means downloaded. If the package is already installed and no
					// update file exists, the entry becomes "1" and installApp2 receives the
					// button and frame.
					mListItems.get(index).setStatus("1");
					downloadManagerVo.installApp2(mListItems.get(index).getDownload_url(),mListItems.get(index).getPackageName(),mListItems.get(index).getId(),btn,fl);
				}else if(new File(Gvariable.checkFilePath(mListItems.get(index).getDownload_url(),mListItems.get(index).getId())).exists()){
					// The APK file is present but not installed, so the frame shows "安装"; that
					// text is what the progress-bar handler checks before installing.
					fl.setVisibility(View.VISIBLE);
					btn.setVisibility(View.GONE);
					tv.setText("安装");
					bar.setProgress(0);
				}else{
					// Neither installed nor on disk, so the status is cleared and delUserAppRef2
					// receives the views.
					mListItems.get(index).setStatus(null);
					downloadManagerVo.delUserAppRef2(mListItems.get(index).getId(),fl,btn);
				}
			}else if("1".equals(mListItems.get(index).getStatus()) && !Gvariable.downloads.containsKey(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId())){
				if(Gvariable.judgeAppExistByPackageName(mListItems.get(index).getPackageName(), context)){
					fl.setVisibility(View.GONE);
					btn.setVisibility(View.VISIBLE);
					btn.setBackgroundResource(R.drawable.btn_open_back);
					btn.setText("打开");
					btn.setTextColor(Color.parseColor("#fd5f09"));
				}else{
					mListItems.get(index).setStatus(null);
					downloadManagerVo.delUserAppRef2(mListItems.get(index).getId(),fl,btn);
				}
			}else if(Gvariable.downloads.get(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId()) != null){  //  此情况为已经点击了下载按钮，但是还没有下载完成
				downloading(mListItems.get(index).getDownload_url(),mListItems.get(index).getId(),bar,tv,fl,btn);
				if(Gvariable.downings.get(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId()) != null
						&& Gvariable.downings.get(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId()).getRate() == 100){
					btn.setVisibility(View.GONE);
					fl.setVisibility(View.VISIBLE);
					mListItems.get(index).setStatus("0");
					downloadManagerVo.sendRequest(mListItems.get(index).getId(),mListItems.get(index).getVersion(),mListItems.get(index).getDownload_url());
				}
			}else{  //  下载按钮
				// No status and no downloader: a plain download button with empty text, so a click
				// on it starts a download.
				btn.setVisibility(View.VISIBLE);
				fl.setVisibility(View.GONE);
				btn.setText("");
				btn.setBackgroundResource(R.drawable.game_xy_downbtn);
			}
		}else{
			btn.setVisibility(View.GONE);
			fl.setVisibility(View.GONE);
		}
		// The button text decides the action. Any text other than "打开" on a visible button starts
		// a download: it shows 0%, registers a new DownLoader in Gvariable.downloads under url-id
		// before starting it, and adds a DownloadingVo to downingvos.
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//判断点击打开的按钮还是点击下载的按钮
				if(!"打开".equals(btn.getText().toString()) && btn.getVisibility() == View.VISIBLE){  //   点击下载按钮
					fl.setVisibility(View.VISIBLE);
					btn.setVisibility(View.GONE);
					bar.setProgress(0);
					tv.setText("0%");
					//开始下载
					downloader = new DownLoader();
					Gvariable.downloads.put(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId(), downloader);
					downloader.setContext(context);
					downloader.setUrl(mListItems.get(index).getDownload_url());
					downloader.setAppid(mListItems.get(index).getId());
					downloader.setVersion(mListItems.get(index).getVersion());
					downloader.setName(mListItems.get(index).getTitle());
					downloader.setHeadurl(mListItems.get(index).getImgURL());
					downloader.setFilePath();
					Gvariable.downloads.put(mListItems.get(index).getDownload_url()+"-"+mListItems.get(index).getId(), downloader);
					downloader.startDownload();
					//增加到下载队列	
					downloadingvo = new DownloadingVo();
					downloadingvo.setDownloadUrl(mListItems.get(index).getDownload_url());
					downloadingvo.setHeadUrl(mListItems.get(index).getImgURL());
					downloadingvo.setId(mListItems.get(index).getId());
					downloadingvo.setName(mListItems.get(index).getTitle());
					Gvariable.downingvos.add(downloadingvo);
				}else if("打开".equals(btn.getText().toString())){  //   点击打开按钮
					// Opening tries three lookups in order: the package stored for this url-id in
					// Gvariable.packnames, the entry's own package name, then the check by URL and
					// id. If none finds an installed app, the status is cleared and delUserAppRef
					// receives the views.
					if(Gvariable.packnames.containsKey(Gvariable.getUrlAndId(v.getTag().toString())) && Gvariable.judgeAppExistByPackageName(Gvariable.packnames.get(Gvariable.getUrlAndId(v.getTag().toString())), context)){
						Gvariable.openApkByName(Gvariable.packnames.get(Gvariable.getUrlAndId(v.getTag().toString())), context);
					}else if(mListItems.get(index).getPackageName() !=null && !"".equals(mListItems.get(index).getPackageName())
							&& !"null".equals(mListItems.get(index).getPackageName()) && Gvariable.judgeAppExistByPackageName(mListItems.get(index).getPackageName(), context)){
						Gvariable.openApkByName(mListItems.get(index).getPackageName(), context);
					}else if(Gvariable.judgeAppExist(Gvariable.getUrl(v.getTag().toString()),context,Gvariable.getId(v.getTag().toString()))){
						Gvariable.openApk(Gvariable.getUrl(v.getTag().toString()), context, Gvariable.getId(v.getTag().toString()));
					}else {
						mListItems.get(index).setStatus(null);
						downloadManagerVo.delUserAppRef(Gvariable.getId(v.getTag().toString()),fl,btn);
					}
				}
			}
		});
		
		//注册删除正在下载队列的点击事件
		DownloadingAdapter.setOnDeleteDowningFileListener(new OnDeleteDowningFileListener() {
			
			@Override
			public void onDeleteFile(String url) {
				// The incoming url is joined with "_btn" and "_fl", so it must be in url-id form.
				// Only rows currently inside listview are found and changed: an uninstalled
				// package brings back the download button, and an installed one shows "打开".
				if(url !=null){
					Button btn = (Button) listview.findViewWithTag(url+"_btn");
					FrameLayout fl = (FrameLayout) listview.findViewWithTag(url+"_fl");
					String packageName = Gvariable.getPackageName(Gvariable.getUrl(url+"_"), context, Gvariable.getId(url+"_"));
					//判断是否安装过根据file文件确定包名
					if (btn != null && fl != null && !Gvariable.judgeAppExistByPackageName(packageName, context)) {// 還没安裝
						btn.setVisibility(View.VISIBLE);
						btn.setBackgroundResource(R.drawable.game_xy_downbtn);
						btn.setText("");
						fl.setVisibility(View.GONE);
					}else if(btn != null && fl != null && Gvariable.judgeAppExistByPackageName(packageName, context)){  //   已经安装
						fl.setVisibility(View.GONE);
						btn.setVisibility(View.VISIBLE);
						btn.setBackgroundResource(R.drawable.btn_open_back);
						btn.setText("打开");
						btn.setTextColor(Color.parseColor("#fd5f09"));
					}
				}
			}
		});
		
		//控制暂停或者开始
		bar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text under the bar decides the action. "继续" sets state 2 and restarts the
				// download, and "安装" installs from the file or clears the status when the file is
				// gone. Any other text sets state 1 and writes "继续", which the next tap reads.
				String url = Gvariable.getUrlAndId(v.getTag().toString());
				final TextView tv = (TextView) listview.findViewWithTag(url+"_tv");
				final Button btn = (Button) listview.findViewWithTag(url+"_btn");
				final FrameLayout fl = (FrameLayout) listview.findViewWithTag(url+"_fl");
				if(tv !=null && "继续".equals(tv.getText().toString())){
					if(Gvariable.downloads.get(url) != null){  //   重新开始下载
						Gvariable.downloads.get(url).setState(2);
						Gvariable.downloads.get(url).startDownload();
					}
				}else if(tv !=null && "安装".equals(tv.getText().toString())){  //   安装
					if(new File(Gvariable.checkFilePath(Gvariable.getUrl(v.getTag().toString()),Gvariable.getId(v.getTag().toString()))).exists()){
						final String packagename = Gvariable.getPackageName(Gvariable.getUrl(v.getTag().toString()),context,Gvariable.getId(v.getTag().toString()));
						Gvariable.installApk(Gvariable.getUrl(v.getTag().toString()),context,Gvariable.getId(v.getTag().toString()),packagename);
					}else {
						mListItems.get(index).setStatus(null);
						downloadManagerVo.delUserAppRef(Gvariable.getId(v.getTag().toString()),fl,btn);
					}
				}else{
					if(Gvariable.downloads.get(url) != null && tv != null){
						Gvariable.downloads.get(url).setState(1);
						tv.setText("继续");
					}
				}
			}
		});
	
	
	}
			
	//判断应用是否处于正在下载情况
	private void downloading(String home_id,String id,ProgressBar bar,TextView tv_cell, FrameLayout fl,Button btn){
		// Restores a row from its DownLoader, where home_id is the download URL. State 2 shows the
		// frame with the rate from Gvariable.downings, or 0% when no rate is recorded, and state 1
		// shows the frame with "继续". A rate of exactly 100 leaves the progress views unchanged,
		// and loadApp handles that case after this call returns.
		if(Gvariable.downloads.get(home_id+"-"+id) != null){
			if(Gvariable.downloads.get(home_id+"-"+id).getState() == 2){  //  正在下载。。。  更新进度条、进度数值、按钮显示状态
				btn.setVisibility(View.GONE);
				fl.setVisibility(View.VISIBLE);
				if(Gvariable.downings.get(home_id+"-"+id) != null && Gvariable.downings.get(home_id+"-"+id).getRate() != 100){
				bar.setProgress(Gvariable.downings.get(home_id+"-"+id).getRate());
				tv_cell.setText(Gvariable.downings.get(home_id+"-"+id).getRate()+"%");
				}else if(Gvariable.downings.get(home_id+"-"+id) == null){
					tv_cell.setText("0%");
					bar.setProgress(0);
				}
			}else if(Gvariable.downloads.get(home_id+"-"+id).getState() == 1){  //  暂停下载
				btn.setVisibility(View.GONE);
				fl.setVisibility(View.VISIBLE);
				if(Gvariable.downings.get(home_id+"-"+id) != null && Gvariable.downings.get(home_id+"-"+id).getRate() != 100){
					bar.setProgress(Gvariable.downings.get(home_id+"-"+id).getRate());
				tv_cell.setText("继续");
				}
			}
		}
	}

	/**
	 * Receives download events. DownloadNotifyTask updates the row views, state 3 marks the entry
	 * "0", and state 4 marks it "1" and records a package name taken from the file or from
	 * Gvariable.packnames. The size check skips ids whose stored position lies beyond the current
	 * list.
	 */
	@Override
	public void toNotify(FileInfo file) {
		new DownloadNotifyTask(file,listview,null,context).execute();
		//判断下载完成的状态，如果完成，将该position对应的该item中的status设置为0
		if(file.getState() == 3){
			//判断是否包含该id
			if(indexRelation.containsKey(file.getId())  && mListItems.size() > indexRelation.get(file.getId())){
				mListItems.get(indexRelation.get(file.getId())).setStatus("0");
			}
		}else if(file.getState() == 4){
			if(indexRelation.containsKey(file.getId())  && mListItems.size() > indexRelation.get(file.getId())){
				mListItems.get(indexRelation.get(file.getId())).setStatus("1");
				//检查该下载文件的包名是否存在
				if(file.getPackagename() != null){
					mListItems.get(indexRelation.get(file.getId())).setPackageName(file.getPackagename());
				}else if(Gvariable.packnames.get(file.getUrl()+"-"+file.getId()) != null){
					mListItems.get(indexRelation.get(file.getId())).setPackageName(Gvariable.packnames.get(file.getUrl()+"-"+file.getId()));
				}
			}
		}
	}
	
	/**
	 * The data string has the form "package:name", so substring(8) drops the 8-character prefix.
	 * Gvariable.urlAndIds maps the package to its url-id, which is split to rebuild the "_btn" and
	 * "_fl" tags. Only a row visible in listview is handed to installApp.
	 */
	private class Receiver extends BroadcastReceiver{  //安装过程监听

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
				String packageName = intent.getDataString().substring(8);  //      8---package:packename
				if(packageName != null && Gvariable.urlAndIds.containsKey(packageName)){
					String url = Gvariable.getUrl(Gvariable.urlAndIds.get(packageName));
					String id =  Gvariable.getId(Gvariable.urlAndIds.get(packageName));
					Button btn = (Button) listview.findViewWithTag(url+
							"-"+id+"_btn");
					FrameLayout fl = (FrameLayout) listview.findViewWithTag(url+"-"+id+"_fl");
					if(btn != null && fl != null && packageName != null){
						downloadManagerVo.installApp(url, packageName, id, btn, fl);
					}
				}
			}
		}
	}
	
	/**
	 * Pairs with the registerReceiver call in the constructor; a second call makes
	 * unregisterReceiver throw IllegalArgumentException.
	 */
	public void cancelReceiver(){
		context.unregisterReceiver(receiver);
	}
	
	/**
	 * Removes the watcher under the fragment's class name, the same key the constructor added, so
	 * it needs the non-null fragment that was passed in.
	 */
	public void cancelWatcher(){
		DownloadWatchedImpl.getInstance().remove(fragment.getClass().getName());
	}
}
