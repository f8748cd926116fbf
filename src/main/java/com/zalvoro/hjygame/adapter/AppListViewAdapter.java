/*
 * Binds a mixed list of game entries to rows of four kinds: an advert header, a paged horizontal
 * strip of apps, group picture rows and usual app rows with download controls. getView picks the
 * kind, reuses or builds a view holder, and hands off to one loader per kind; every tap sends an
 * ID or page URL to a detail activity as a one-item "ListString" extra. Usual rows are wired into
 * shared download state in Gvariable through tags built as url + "-" + id + suffix, so later
 * callbacks can find the row's widgets with listview.findViewWithTag. Download progress arrives
 * through toNotify as a DownloadWatcher, and package installs arrive through a broadcast receiver.
 * Callers must pair construction with cancelReceiver and cancelWatcher.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.detail.DetailVedioActivity;
import com.zalvoro.hjygame.detail.DetailZJActivity;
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
import com.zalvoro.hjygame.watcher.DownloadNotifyTask;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;
import com.zalvoro.hjygame.watcher.DownloadWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List adapter that also receives download updates through toNotify, because the constructor
 * registers it with DownloadWatchedImpl.
 */
public class AppListViewAdapter extends BaseAdapter implements DownloadWatcher {

    /**
     * Used to inflate rows, start detail activities, and register or unregister the install
     * receiver; also passed to DownLoader and the download helpers.
     */
    private Activity context;

    /**
     * Intents built once in the constructor and reused by the tap handlers; each tap overwrites
     * the "ListString" extra before starting the activity.
     */
    private Intent detailIntent;
    private Intent groupIntent;

    private Intent speIntent;
    private LayoutInflater inflater;
    /**
     * Holders are adapter-wide fields that getView sets before calling a loader, and the loaders
     * read them instead of taking them as parameters. A loader is only correct when it runs right
     * after getView has set the matching holder.
     */
    private ViewHolder4HeadItem headHolder;
    private ViewHolder4Usual usuralItemHolder;
    private ViewHolder4HorizontalItem horizontalHolder;

    private ChildViewPager viewPager_app;
    /**
     * A double, so that size / app_line_number in initHorizontalView divides in floating point and
     * Math.ceil can round a partial page up.
     */
    private double app_line_number = 4;

    /**
     * Pages of the horizontal strip, rebuilt on each bind; each page's tag is the list of app IDs
     * shown on it, in slot order.
     */
    private ArrayList<View> mImageViews_app;
    private ArrayList<game_xy_entity> mListItems;
    private static final int TYPE1 = 1;
    private static final int TYPE2 = 2;
    private static final int TYPE3 = 3;
    private static final int TYPE4 = 4;
    /**
     * Page of the horizontal strip to restore when the strip row is rebound; onPageSelected
     * updates it.
     */
    private int horCurrentPage = 0;
    private int selectedAppPage;
    private DownloadManageVo downloadManagerVo;
    private SharedPreferences preferences;
    /**
     * Maps an app ID to the position where loadApp last bound it, so that toNotify can update that
     * entry's status. Only usual rows that have been bound get an entry.
     */
    private Map<String, Integer> indexRelation;
    private Fragment fragment;
    private PullToRefreshListView listview;

    private DownLoader downloader;

    /**
     * ID list for the strip page being built; initHorizontalView replaces it before each
     * loadHorApp call, which fills it, and then stores it as the page's tag.
     */
    private List<String> clickString;

    private Receiver receiver;

    private DownloadingVo downloadingvo;
    private ViewHolder4TuiJian tuijianHolder;

    /**
     * Clears the image loader's memory cache, builds the three detail intents, and registers for
     * package-added broadcasts. The watcher is registered under the fragment's class name only
     * when a fragment is given, but cancelWatcher reads the fragment without a null check.
     */
    public AppListViewAdapter(ArrayList<game_xy_entity> in_mListItems, Activity in_context, ImageLoader mImageLoader, PullToRefreshListView listview, Fragment in_fragment) {
        super();
        ImageLoader.getInstance().clearMemoryCache();
        this.mListItems = in_mListItems;
        this.context = in_context;
        this.fragment = in_fragment;
        this.listview = listview;
        detailIntent = new Intent();
        detailIntent.setClass(context, DetailMainActivity.class);
        speIntent = new Intent();
        speIntent.setClass(context, DetailZJActivity.class);
        groupIntent = new Intent();
        groupIntent.setClass(context, DetailVedioActivity.class);
        downloadManagerVo = new DownloadManageVo(context);
        this.preferences = context.getSharedPreferences("hjygame_packageNames", Context.MODE_PRIVATE);
        this.indexRelation = new HashMap<String, Integer>();
        if (fragment != null) {
            DownloadWatchedImpl.getInstance().add(fragment.getClass().getName(), this);
        }
        //注册广播
        receiver = new Receiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        // Package broadcasts carry a "package:" data URI, so the filter needs this scheme or no
        // broadcasts match.
        intentFilter.addDataScheme("package");
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public int getCount() {
        return mListItems.size();
    }

    @Override
    public Object getItem(int index) {
        return mListItems.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Row IDs are the positions, so they change whenever the list changes.
        return index;
    }

    /*
     * 添加横向类型
     */
    @Override
    public int getItemViewType(int position) {
        // Position 0 is the advert header and position 1 the horizontal strip. Any later item that
        // carries a group picture object is a group row, wherever a page put it (a later page with
        // one to three apps puts it straight after them); all others are usual app rows.
        return position == 0 ? TYPE1 : (position == 1 ? TYPE2 : (mListItems.get(position).getGroupPicVo() == null ? TYPE4 : TYPE3));
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every view type to be less than this count; the types used are 1 to 4, so
        // adding a type 5 or more means raising it.
        return 5;
    }

    @Override
    public View getView(int index, View view, ViewGroup arg2) {
        // Recycled views come back only for the same view type, so a cast of view.getTag() below
        // always meets the holder class created for that type.
        inflater = LayoutInflater.from(context);

        int type = getItemViewType(index);

        if (view == null) {
            if (type == TYPE1) {
                // Inflated without a parent, so the root layout's parameters are not taken from
                // the list.
                view = inflater.inflate(R.layout.app_list_head, null);
                headHolder = new ViewHolder4HeadItem();
                headHolder.iv1 = (ImageView) view.findViewById(R.id.app_list_head_img1);
                headHolder.iv2 = (ImageView) view.findViewById(R.id.app_list_head_img2);
                headHolder.iv3 = (ImageView) view.findViewById(R.id.app_list_head_img3);
                view.setTag(headHolder);
            } else if (type == TYPE2) {
                view = inflater.inflate(R.layout.commend_hor_listview, null);
                horizontalHolder = new ViewHolder4HorizontalItem();
                horizontalHolder.pager = (ChildViewPager) view.findViewById(R.id.commend_hor_viewpager);
                view.setTag(horizontalHolder);
            } else if (type == TYPE3) {
                view = inflater.inflate(R.layout.application_group_item_layout, null);
                tuijianHolder = new ViewHolder4TuiJian();
                tuijianHolder.tv_title = (TextView) view.findViewById(R.id.tv_application_group);
                tuijianHolder.iv1 = (ImageView) view.findViewById(R.id.iv_application_item_type1);
                tuijianHolder.iv2 = (ImageView) view.findViewById(R.id.iv_application_item_type2);
                tuijianHolder.iv_parent1 = (ImageView) view.findViewById(R.id.ll_application_item_type1);
                tuijianHolder.iv_parent2 = (ImageView) view.findViewById(R.id.ll_application_item_type2);
                view.setTag(tuijianHolder);
            } else {
                view = inflater.inflate(R.layout.game_xy_cell, null);
                usuralItemHolder = new ViewHolder4Usual();
                usuralItemHolder.img_game = (ImageView) view.findViewById(R.id.game_xy_img);
                usuralItemHolder.tv_downloadCount = (TextView) view.findViewById(R.id.game_xy_download);
                usuralItemHolder.tv_name = (TextView) view.findViewById(R.id.game_xy_title);
                usuralItemHolder.tv_summary = (TextView) view.findViewById(R.id.game_xy_des);
                usuralItemHolder.tv_progress = (TextView) view.findViewById(R.id.tv_game_xy_progress);
                usuralItemHolder.fl = (FrameLayout) view.findViewById(R.id.fl_game_xy_pro);
                usuralItemHolder.proBar = (ProgressBar) view.findViewById(R.id.pb_game_xy_progress);
                usuralItemHolder.btn_download = (Button) view.findViewById(R.id.game_xy_btn);
                view.setTag(usuralItemHolder);
            }
        } else {
            if (type == TYPE1) {
                headHolder = (ViewHolder4HeadItem) view.getTag();
            } else if (type == TYPE2) {
                horizontalHolder = (ViewHolder4HorizontalItem) view.getTag();
            } else if (type == TYPE3) {
                tuijianHolder = (ViewHolder4TuiJian) view.getTag();
            } else {
                usuralItemHolder = (ViewHolder4Usual) view.getTag();
            }
        }
        // Each branch hands off to the loader that reads the holder just set above.
        if (type == TYPE1) {
            initHeadView(index, view);
        } else if (type == TYPE2) {
            initHorizontalView(index, view, inflater);
        } else if (type == TYPE3) {
            loadGroupViews(index, view);
        } else {
            loadApp(view, index);
        }

        return view;
    }

    /**
     * Builds one pager page per four strip apps and sets up page tracking. For example, 10 apps
     * give Math.ceil(10 / 4.0) = 3 pages holding 4, 4 and 2 apps. With a single page the tap
     * listener is installed here, and with more pages it comes from appPageChangeListener.
     */
    private void initHorizontalView(int index, View view, LayoutInflater inflater) {
        mImageViews_app = new ArrayList<View>();
        View in_view = null;
        // The strip's apps come from this row's entry through getHorList; the outer list is only
        // used to reach that entry.
        List<game_xy_entity> hormImgList = mListItems.get(index).getHorList();
        for (int t = 0; t < Math.ceil(hormImgList.size() / app_line_number); t++) {
            in_view = inflater.inflate(R.layout.commend_hor_listview_viewpager, null);
            clickString = new ArrayList<String>();
            loadHorApp(in_view, index, t);
            in_view.setTag(clickString);
            mImageViews_app.add(in_view);
        }
        viewPager_app = horizontalHolder.pager;
        viewPager_app.setFocusable(true);
        viewPager_app.setAdapter(new CommendSpeViewPageAdapter(mImageViews_app));
        viewPager_app.setOnPageChangeListener(new appPageChangeListener());
        // On a first bind, stepping to page 1 and back makes the pager report a selection, so
        // appPageChangeListener can record the page and install its tap listener. Otherwise the
        // page saved in horCurrentPage is restored.
        if (horCurrentPage == 0) {
            viewPager_app.setCurrentItem(1);
            viewPager_app.setCurrentItem(0);
        } else {
            viewPager_app.setCurrentItem(horCurrentPage);
        }
        if (Math.ceil(hormImgList.size() / app_line_number) > 1) {
            viewPager_app.setCurrentItem(horCurrentPage);
        } else {
            // A tap's x coordinate is mapped to one of four equal screen quarters, and the app ID
            // in that slot of the current page is sent to the detail activity.
            viewPager_app.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
                @Override
                public void onSingleTouch(float x) {
                    ArrayList<String> stringList = new ArrayList<String>();
                    // selectedAppPage is the page index last reported by onPageSelected and starts at 0.
                    List<String> clickList = (List<String>) mImageViews_app.get(selectedAppPage).getTag();
                    int screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();
                    // Stops a tap in a quarter that has no app. For example, with a width of 1080
                    // and two apps on the page, any x above 1080 * 2 / 4 = 540 is ignored. An x of
                    // 300 falls in the second quarter (above 270, up to 540) and opens
                    // clickList.get(1).
                    if (x > screenWidth * clickList.size() / 4) {
                        return; // a quarter with no item on this page
                    }
                    if (screenWidth / 4 >= x) {
                        stringList.add(clickList.get(0).toString());
                    } else if (x > screenWidth / 4 && x <= screenWidth / 2) {
                        stringList.add(clickList.get(1).toString());
                    } else if (x > screenWidth / 2 && x <= screenWidth * 3 / 4) {
                        stringList.add(clickList.get(2).toString());
                    } else {
                        stringList.add(clickList.get(3).toString());
                    }
                    detailIntent.putStringArrayListExtra("ListString", stringList);
                    context.startActivity(detailIntent);
                }
            });
        }
    }

    /**
     * Fills at most three advert slots from the row's advert list, in order; slots beyond the
     * list's size are left as they are. Each image's tag is its page URL, which speListener sends
     * on a tap.
     */
    private void initHeadView(int index, View view) {
        ArrayList<game_xy_entity_adv> advImgList = mListItems.get(index).getAdvImageList();
        for (int i = 0; i < Math.min(advImgList.size(), 3); i++) {
            ImageView imgView = null;
            switch (i) {
                case 0:
                    imgView = headHolder.iv1;
                    imgView.setBackgroundResource(R.drawable.img_loading_lay);
                    // The first slot is given 320, 140 and the other two 160, 70 as the last two
                    // display arguments.
                    ImageShower.displayImage(context, imgView, advImgList.get(i).getLogoURL(), R.drawable.img_loading_lay, 320, 140);
                    break;
                case 1:
                    imgView = headHolder.iv2;
                    imgView.setBackgroundResource(R.drawable.img_loading_lay);
                    ImageShower.displayImage(context, imgView, advImgList.get(i).getLogoURL(), R.drawable.img_loading_lay, 160, 70);
                    break;
                case 2:
                    imgView = headHolder.iv3;
                    imgView.setBackgroundResource(R.drawable.img_loading_lay);
                    ImageShower.displayImage(context, imgView, advImgList.get(i).getLogoURL(), R.drawable.img_loading_lay, 160, 70);
                    break;
            }
            imgView.setTag(advImgList.get(i).getPageURL());
            imgView.setOnClickListener(speListener);
        }
    }

    /**
     * Sends the tapped advert's page URL, read from the view tag, to DetailZJActivity.
     */
    private View.OnClickListener speListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<String> stringList = new ArrayList<String>();
            stringList.add(v.getTag().toString());
            speIntent.putStringArrayListExtra("ListString", stringList);
            context.startActivity(speIntent);
        }
    };

    /**
     * Fills a usual app row and decides which download control it shows, based on the entry's
     * status, the shared download maps, files on disk and installed packages. It also attaches the
     * click handlers for the row, the button and the progress bar.
     */
    private void loadApp(View view, int index) {
        // 赋予名称
        TextView titleTextView = usuralItemHolder.tv_name;
        String titleText = mListItems.get(index).getTitle() == null ? "" : mListItems.get(index).getTitle().trim();
        // Titles longer than 10 characters are cut to 10 and get an ellipsis. For example, a
        // 12-character title shows its first 10 characters followed by "…".
        titleText = titleText.length() > 10 ? titleText.substring(0, 10) + "…" : titleText;
        titleTextView.setText(titleText);

        // 赋予下载次数和评级大小
        TextView downTextView = usuralItemHolder.tv_downloadCount;
        // The download count is shown in one colour and the "times downloaded" text plus the
        // package size in another, through Html.fromHtml.
        String downText = "<font color='#E83917'>" + mListItems.get(index).getDownNumber() + "</font>";
        downText += ("<font color='#656565'>次下载&nbsp;&nbsp;&nbsp;" + mListItems.get(index).getPackageVol() + "M</font>");
        downTextView.setText(Html.fromHtml(downText));

        // 赋予简介
        TextView desTextView = usuralItemHolder.tv_summary;
        String desText = mListItems.get(index).getDes() == null ? "" : mListItems.get(index).getDes().trim();
        // The description is cut to 15 characters before the line-break markup is removed. The
        // replacements run in order "<br>", "<br", "<b", so a full "<br>" disappears at the first
        // step.
        desText = desText.length() > 15 ? desText.substring(0, 15) + "…" : desText;
        desText = desText.contains("<br>") ? desText.replace("<br>", "") : desText;
        desText = desText.contains("<br") ? desText.replace("<br", "") : desText;
        desText = desText.contains("<b") ? desText.replace("<b", "") : desText;
        desTextView.setText(desText);

        // 赋予logo
        ImageView iv = usuralItemHolder.img_game;
        iv.setImageResource(R.drawable.img_loading_rotate);
        ImageShower.displayImage(context, iv, mListItems.get(index).getImgURL(), 0, 0, 0);

        // The view's ID carries the app ID, which the row click listener reads back. An ID that is
        // missing, empty or "null" leaves the view's ID unchanged, and a non-numeric ID makes
        // Integer.parseInt throw NumberFormatException.
        if (mListItems.get(index).getID() != null && !"".equals(mListItems.get(index).getID()) && !"null".equals(mListItems.get(index).getID())) {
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
        // Records this ID's position for toNotify; a later bind of the same ID overwrites it.
        this.indexRelation.put(mListItems.get(index).getID(), index);

        ProgressBar bar = usuralItemHolder.proBar;
        // Each control's tag is download_url + "-" + ID + a suffix (_bar, _tv, _fl, _btn). The
        // listeners below and the receiver rebuild these strings to find the current row's
        // widgets.
        bar.setTag(mListItems.get(index).getDownload_url() + "-" + mListItems.get(index).getID() + "_bar");
        TextView tv = usuralItemHolder.tv_progress;
        tv.setTag(mListItems.get(index).getDownload_url() + "-" + mListItems.get(index).getID() + "_tv");
        FrameLayout fl = usuralItemHolder.fl;
        fl.setTag(mListItems.get(index).getDownload_url() + "-" + mListItems.get(index).getID() + "_fl");
        Button btn = usuralItemHolder.btn_download;
        btn.setTag(mListItems.get(index).getDownload_url() + "-" + mListItems.get(index).getID() + "_btn");
        // Download controls appear only for URLs ending in ".apk"; any other entry hides both the
        // button and the progress frame.
        if (mListItems.get(index).getDownload_url() != null && !"null".equals(mListItems.get(index).getDownload_url()) && (mListItems.get(index).getDownload_url().endsWith(".apk"))) {
            // Status "0": if the app is installed and no update file exists, the status moves to
            // "1" and installApp2 runs. Otherwise, if the downloaded file exists, the frame shows
            // the install label 安装 with an empty bar. With neither, the status is cleared and the
            // user's record is removed through delUserAppRef2.
            if ("0".equals(mListItems.get(index).getStatus())) {
                if (Gvariable.judgeAppExistByPackageName(mListItems.get(index).getPackageName(), context) && !new File(Gvariable.checkUpdateFilePath(mListItems.get(index).getDownload_url(), mListItems.get(index).getID())).exists()) {
                    //如果已经删除了更新包，则删除对应的记录
                    mListItems.get(index).setStatus("1");
                    downloadManagerVo.installApp2(mListItems.get(index).getDownload_url(), mListItems.get(index).getPackageName(), mListItems.get(index).getID(), btn, fl);
                } else if (new File(Gvariable.checkFilePath(mListItems.get(index).getDownload_url(), mListItems.get(index).getID())).exists()) {
                    fl.setVisibility(View.VISIBLE);
                    btn.setVisibility(View.GONE);
                    tv.setText("安装");
                    bar.setProgress(0);
                } else {
                    mListItems.get(index).setStatus(null);
                    downloadManagerVo.delUserAppRef2(mListItems.get(index).getID(), fl, btn);
                }
            } else if ("1".equals(mListItems.get(index).getStatus()) && !Gvariable.downloads.containsKey(mListItems.get(index).getDownload_url() + "-" + mListItems.get(index).getID())) {
                if (Gvariable.judgeAppExistByPackageName(mListItems.get(index).getPackageName(), context)) {
                    fl.setVisibility(View.GONE);
                    btn.setVisibility(View.VISIBLE);
                    btn.setBackgroundResource(R.drawable.btn_open_back);
                    btn.setText("打开");
                    btn.setTextColor(Color.parseColor("#fd5f09"));
                } else {
                    mListItems.get(index).setStatus(null);
                    downloadManagerVo.delUserAppRef2(mListItems.get(index).getID(), fl, btn);
                }
            } else if (Gvariable.downloads.get(mListItems.get(index).getDownload_url() + "-" + mListItems.get(index).getID()) != null) {
                //从正在下载固定表查询下载状态
                downloading(mListItems.get(index).getDownload_url(), mListItems.get(index).getID(), bar, tv, fl, btn);
                if (Gvariable.downings.get(mListItems.get(index).getDownload_url() + "-" + mListItems.get(index).getID()) != null && Gvariable.downings.get(mListItems.get(index).getDownload_url() + "-" + mListItems.get(index).getID()).getRate() == 100) {
                    btn.setVisibility(View.GONE);
                    fl.setVisibility(View.VISIBLE);
                    mListItems.get(index).setStatus("0");
                    downloadManagerVo.sendRequest(mListItems.get(index).getID(), mListItems.get(index).getVersion(), mListItems.get(index).getDownload_url());
                }
            } else {
                // No status and no download: the plain download button is shown with its text
                // cleared.
                fl.setVisibility(View.GONE);
                btn.setVisibility(View.VISIBLE);
                btn.setText("");
                btn.setBackgroundResource(R.drawable.game_xy_downbtn);
            }
        } else {
            btn.setVisibility(View.GONE);
            fl.setVisibility(View.GONE);
        }
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //如果是立即下载
                if (!"打开".equals(btn.getText().toString())) {
                    fl.setVisibility(View.VISIBLE);
                    btn.setVisibility(View.GONE);
                    bar.setProgress(0);
                    tv.setText("0%");
                    downloader = new DownLoader();
                    Gvariable.downloads.put(mListItems.get(index).getDownload_url() + "-" + mListItems.get(index).getID(), downloader);
                    downloader.setContext(context);
                    downloader.setUrl(mListItems.get(index).getDownload_url());
                    downloader.setAppid(mListItems.get(index).getID());
                    downloader.setHeadurl(mListItems.get(index).getImgURL());
                    downloader.setName(mListItems.get(index).getTitle());
                    downloader.setVersion(mListItems.get(index).getVersion());
                    downloader.setFilePath();
                    Gvariable.downloads.put(mListItems.get(index).getDownload_url() + "-" + mListItems.get(index).getID(), downloader);
                    downloader.startDownload();

                    downloadingvo = new DownloadingVo();
                    downloadingvo.setDownloadUrl(mListItems.get(index).getDownload_url());
                    downloadingvo.setHeadUrl(mListItems.get(index).getImgURL());
                    downloadingvo.setId(mListItems.get(index).getID());
                    downloadingvo.setName(mListItems.get(index).getTitle());
                    Gvariable.downingvos.add(downloadingvo);
                } else if ("打开".equals(btn.getText().toString())) {
                    if (Gvariable.packnames.containsKey(Gvariable.getUrlAndId(v.getTag().toString())) && Gvariable.judgeAppExistByPackageName(Gvariable.packnames.get(Gvariable.getUrlAndId(v.getTag().toString())), context)) {
                        Gvariable.openApkByName(Gvariable.packnames.get(Gvariable.getUrlAndId(v.getTag().toString())), context);
                    } else if (mListItems.get(index).getPackageName() != null && !"".equals(mListItems.get(index).getPackageName()) && !"null".equals(mListItems.get(index).getPackageName()) && Gvariable.judgeAppExistByPackageName(mListItems.get(index).getPackageName(), context)) {
                        Gvariable.openApkByName(mListItems.get(index).getPackageName(), context);
                    } else if (Gvariable.judgeAppExist(Gvariable.getUrl(v.getTag().toString()), context, Gvariable.getId(v.getTag().toString()))) {
                        Gvariable.openApk(Gvariable.getUrl(v.getTag().toString()), context, Gvariable.getId(v.getTag().toString()));
                    } else {
                        mListItems.get(index).setStatus(null);
                        downloadManagerVo.delUserAppRef(Gvariable.getId(v.getTag().toString()), fl, btn);
                    }
                }
            }
        });

        // The listener is set through a static method on DownloadingAdapter, so each bound row
        // replaces it and only the last one set is called. It gets a url-id key, finds the row's
        // widgets by tag, and shows either the download button or 打开, depending on whether the
        // package is installed.
        DownloadingAdapter.setOnDeleteDowningFileListener(new DownloadingAdapter.OnDeleteDowningFileListener() {
            @Override
            public void onDeleteFile(String key) {
                if (key != null) {
                    Button btn = (Button) listview.findViewWithTag(key + "_btn");
                    FrameLayout layout = (FrameLayout) listview.findViewWithTag(key + "_fl");
                    String packname = Gvariable.getPackageName(Gvariable.getUrl(key + "_"), context, Gvariable.getId(key + "_"));
                    if (btn != null && layout != null && !Gvariable.judgeAppExistByPackageName(packname, context)) {
                        btn.setVisibility(View.VISIBLE);
                        btn.setBackgroundResource(R.drawable.game_xy_downbtn);
                        btn.setText("");
                        layout.setVisibility(View.GONE);
                    } else if (btn != null && layout != null && Gvariable.judgeAppExistByPackageName(packname, context)) {
                        layout.setVisibility(View.GONE);
                        btn.setVisibility(View.VISIBLE);
                        btn.setBackgroundResource(R.drawable.btn_open_back);
                        btn.setText("打开");
                        btn.setTextColor(Color.parseColor("#fd5f09"));
                    }
                }
            }
        });
        // Tapping the bar acts according to its label. 继续 (continue) sets the stored downloader to
        // state 2 and restarts it. 安装 installs the file if it exists, and otherwise clears the
        // row's status. Any other label sets state 1 and changes the label to 继续.
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same url-id key locates the downloader in Gvariable.downloads and, with
                // "_tv", "_btn" or "_fl" added, the row's current widgets.
                String tag = Gvariable.getUrlAndId(v.getTag().toString());
                TextView tv = (TextView) listview.findViewWithTag(tag + "_" + "tv");
                Button btn = (Button) listview.findViewWithTag(tag + "_" + "btn");
                FrameLayout layout = (FrameLayout) listview.findViewWithTag(tag + "_" + "fl");
                if (tv != null && "继续".equals(tv.getText().toString())) {
                    if (Gvariable.downloads.get(tag) != null) {
                        Gvariable.downloads.get(tag).setState(2);
                        Gvariable.downloads.get(tag).startDownload();
                    }
                } else if (tv != null && "安装".equals(tv.getText().toString())) {
                    //安装软件
                    if (new File(Gvariable.checkFilePath(Gvariable.getUrl(v.getTag().toString()), Gvariable.getId(v.getTag().toString()))).exists()) {
                        String packagename = Gvariable.getPackageName(Gvariable.getUrl(v.getTag().toString()), context, Gvariable.getId(v.getTag().toString()));
                        Gvariable.installApk(Gvariable.getUrl(v.getTag().toString()), context, Gvariable.getId(v.getTag().toString()), packagename);
                    } else {
                        mListItems.get(index).setStatus(null);
                        downloadManagerVo.delUserAppRef(Gvariable.getId(v.getTag().toString()), layout, btn);
                    }
                } else {
                    if (Gvariable.downloads.get(tag) != null && tv != null) {
                        Gvariable.downloads.get(tag).setState(1);
                        tv.setText("继续");
                    }
                }
            }
        });
    }

    /**
     * Fills page t of the strip with apps t*4 up to t*4+3, stopping at the list's end; i % 4 picks
     * the slot. For example, with 10 apps, page 2 fills slots 0 and 1 with apps 8 and 9 and leaves
     * slots 2 and 3 untouched. Each app's ID is added to clickString in slot order, which the tap
     * handlers rely on.
     */
    private void loadHorApp(View view, int index, int t) {
        // 加载展开的图片
        TextView textview = null;
        ImageView imageview = null;
        // 加载一屏的图片，一屏4个
        for (int i = (int) app_line_number * t; i < mListItems.get(index).getHorList().size() && i < (int) app_line_number * t + app_line_number; i++) {
            switch (i % (int) app_line_number) {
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
            String title = mListItems.get(index).getHorList().get(i).getTitle() == null ? "" : mListItems.get(index).getHorList().get(i).getTitle().trim();
            // Titles longer than five characters keep four characters plus "...". For example, a
            // six-character title shows its first four followed by "...".
            if (title.length() > 5) {
                title = title.subSequence(0, 4) + "...";
            }
            textview.setText(title);
            // 加载img
            String imgURL = mListItems.get(index).getHorList().get(i).getImgURL() == null ? "" : mListItems.get(index).getHorList().get(i).getImgURL();
            imageview.setBackgroundResource(R.drawable.img_loading_rotate);
            ImageShower.displayImage(context, imageview, imgURL, 0, 0, 0);
            clickString.add(mListItems.get(index).getHorList().get(i).getID());
        }
    }

    // viewpager
    private class appPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int pos) {
            // The modulo keeps the index inside the page list. The result is also saved in
            // horCurrentPage so that a rebind returns to this page.
            selectedAppPage = pos % mImageViews_app.size();
            horCurrentPage = selectedAppPage;
            for (int i = 0; i < mImageViews_app.size(); i++) {
                viewPager_app.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
                    @Override
                    public void onSingleTouch(float x) {
                        ArrayList<String> stringList = new ArrayList<String>();
                        List<String> clickList = (List<String>) mImageViews_app.get(selectedAppPage).getTag();

                        int screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();
                        // Same mapping as in initHorizontalView: taps beyond the last filled
                        // quarter are ignored, and the rest open the app in that quarter's slot.
                        if (x > screenWidth * clickList.size() / 4) {
                            return; // a quarter with no item on this page
                        }
                        if (screenWidth / 4 >= x) {
                            stringList.add(clickList.get(0).toString());
                        } else if (x > screenWidth / 4 && x <= screenWidth / 2) {
                            stringList.add(clickList.get(1).toString());
                        } else if (x > screenWidth / 2 && x <= screenWidth * 3 / 4) {
                            stringList.add(clickList.get(2).toString());
                        } else {
                            stringList.add(clickList.get(3).toString());
                        }
                        detailIntent.putStringArrayListExtra("ListString", stringList);
                        context.startActivity(detailIntent);

                    }
                });
            }
        }
    }

    /**
     * When a package is installed, finds the visible row that matches it and lets
     * downloadManagerVo switch that row to the installed state.
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                // A package broadcast's data string has the form "package:<name>", so dropping the
                // first eight characters leaves the package name.
                String packageName = intent.getDataString().substring(8);
                // Gvariable.urlAndIds supplies the url-id string for the package, from which the
                // row's "_btn" and "_fl" tags are rebuilt. If the row is not currently laid out in
                // the list, nothing changes.
                if (packageName != null && Gvariable.urlAndIds.containsKey(packageName)) {
                    String url = Gvariable.getUrl(Gvariable.urlAndIds.get(packageName));
                    String id = Gvariable.getId(Gvariable.urlAndIds.get(packageName));
                    Button btn = (Button) listview.findViewWithTag(url + "-" + id + "_btn");
                    FrameLayout fl = (FrameLayout) listview.findViewWithTag(url + "-" + id + "_fl");
                    if (btn != null && fl != null && packageName != null) {
                        downloadManagerVo.installApp(url, packageName, id, btn, fl);
                    }
                }
            }
        }
    }

    @Override
    public void toNotify(FileInfo content) {
        new DownloadNotifyTask(content, listview, null, context).execute();
        // State 3 sets the status to "0", so the next bind takes the downloaded-file branch. State
        // 4 sets it to "1" and stores a package name, taken from the update if present and
        // otherwise from Gvariable.packnames.
        if (content.getState() == 3) {
            if (indexRelation.containsKey(content.getId()) && mListItems.size() > indexRelation.get(content.getId())) {
                mListItems.get(indexRelation.get(content.getId())).setStatus("0");
            }
        } else if (content.getState() == 4) {
            if (indexRelation.containsKey(content.getId()) && mListItems.size() > indexRelation.get(content.getId())) {
                mListItems.get(indexRelation.get(content.getId())).setStatus("1");
                if (content.getPackagename() != null) {
                    mListItems.get(indexRelation.get(content.getId())).setPackageName(content.getPackagename());
                } else {
                    if (Gvariable.packnames.get(content.getUrl() + "-" + content.getId()) != null) {
                        mListItems.get(indexRelation.get(content.getId())).setPackageName(Gvariable.packnames.get(content.getUrl() + "-" + content.getId()));
                    }
                }
            }

        }

    }

    /**
     * Shows a registered download's progress from Gvariable.downings. In state 2 the bar shows the
     * rate and its percentage, or 0% when there is no record yet. In state 1 the bar keeps the
     * rate and the label reads 继续; a rate of 100 changes nothing here.
     */
    private void downloading(String url, String id, ProgressBar bar, TextView tv, FrameLayout fl, Button btn) {
        if (Gvariable.downloads.get(url + "-" + id) != null) {
            if (Gvariable.downloads.get(url + "-" + id).getState() == 2) {
                btn.setVisibility(View.GONE);
                fl.setVisibility(View.VISIBLE);
                if (Gvariable.downings.get(url + "-" + id) != null && (Gvariable.downings.get(url + "-" + id).getRate() != 100)) {
                    bar.setProgress(Gvariable.downings.get(url + "-" + id).getRate());
                    tv.setText(Gvariable.downings.get(url + "-" + id).getRate() + "%");
                } else {
                    if (Gvariable.downings.get(url + "-" + id) == null) {
                        tv.setText("0%");
                        bar.setProgress(0);
                    }
                }
            } else if (Gvariable.downloads.get(url + "-" + id).getState() == 1) {
                btn.setVisibility(View.GONE);
                fl.setVisibility(View.VISIBLE);
                if (Gvariable.downings.get(url + "-" + id) != null && (Gvariable.downings.get(url + "-" + id).getRate() != 100)) {
                    bar.setProgress(Gvariable.downings.get(url + "-" + id).getRate());
                    tv.setText("继续");
                }
            }
        }
    }

    /**
     * Holder for the three advert images of the header row.
     */
    class ViewHolder4HeadItem {
        public ImageView iv1;
        public ImageView iv2;
        public ImageView iv3;
    }

    /**
     * Holder for the strip row's pager.
     */
    class ViewHolder4HorizontalItem {
        public ChildViewPager pager;
    }


    /**
     * Holder for a usual app row: logo, texts, the progress frame with its bar and label, and the
     * download or open button.
     */
    class ViewHolder4Usual {
        public ImageView img_game;
        public TextView tv_downloadCount;
        public TextView tv_name;
        public TextView tv_summary;
        public TextView tv_progress;
        public FrameLayout fl;
        public ProgressBar proBar;
        public Button btn_download;
    }

    /**
     * Holder for a group row: the title and the two image slots filled by loadGroupViews.
     */
    class ViewHolder4TuiJian {
        public ImageView iv1;
        public ImageView iv2;
        public ImageView iv_parent1;
        public ImageView iv_parent2;
        public TextView tv_title;
    }

    /**
     * Unregisters the package receiver registered in the constructor; it must be called once the
     * adapter is no longer used.
     */
    public void cancelReceiver() {
        this.context.unregisterReceiver(receiver);
    }

    /**
     * Removes the watcher entry keyed by the fragment's class name; it reads the fragment, so it
     * needs the fragment passed to the constructor.
     */
    public void cancelWatcher() {
        DownloadWatchedImpl.getInstance().remove(fragment.getClass().getName());
    }

    /**
     * 加载推荐里面的组数据
     *
     * @param index
     * @param view
     */
    private void loadGroupViews(int index, View view) {
        ImageView layout = null;
        ImageShower.initLoaderPic(context, R.drawable.img_loading_lay);
        TextView textview = tuijianHolder.tv_title;
        for (int i = 0; i < 2; i++) {
            switch (i) {
                case 0:
                    layout = tuijianHolder.iv_parent1;
                    break;
                case 1:
                    layout = tuijianHolder.iv_parent2;
                    break;
                default:
                    break;
            }
            if (mListItems.get(index).getGroupPicVo() != null) {
                textview.setText(mListItems.get(index).getGroupPicVo().getGroupName());
                if (i == 0) {
                    layout.setTag(mListItems.get(index).getGroupPicVo().getSid());
                    layout.setImageResource(R.drawable.img_loading_lay);
                    ImageShower.displayImage(context, layout, mListItems.get(index).getGroupPicVo().getSpic(),
                            R.drawable.img_loading_rotate, 240, 100);
                    layout.setOnClickListener(groupListener);
                } else {
                    layout.setTag(mListItems.get(index).getGroupPicVo().getVid());
                    layout.setImageResource(R.drawable.img_loading_lay);
                    ImageShower
                            .displayImage(context, layout, mListItems.get(index).getGroupPicVo().getVpic(), R.drawable.img_loading_rotate, 240, 100);
                    layout.setOnClickListener(groupListener);
                }
            }
        }
    }

    /**
     * Sends the tapped group image's tag, either the sid or the vid, to the activity in
     * detailIntent.
     */
    private View.OnClickListener groupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<String> stringList = new ArrayList<String>();
            stringList.add(v.getTag().toString());
            detailIntent.putStringArrayListExtra("ListString", stringList);
            context.startActivity(detailIntent);
        }
    };

}
