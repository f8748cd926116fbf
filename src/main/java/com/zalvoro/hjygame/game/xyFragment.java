/*
 * Shows the game centre's game list in a pull-to-refresh list, loaded page by page from a server
 * JSON endpoint through the shared Volley queue. onCreateView reports the page visit, starts the
 * first request and starts the loading animation. initData builds the request URL, and its
 * listener turns each reply into game_xy_entity rows appended to mListItems. The first successful
 * reply builds the adapter in initList, which routes pull-down (offset 0) and pull-up (next
 * offset) back into initData; later replies only notify the adapter. A failure swaps the list for
 * an error page whose button requests the current offset again.
 */
package com.zalvoro.hjygame.game;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.socialize.utils.Log;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.adapter.ListViewAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.entity.game_xy_entity;
import com.zalvoro.hjygame.entity.game_xy_entity_adv;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.personcenter.RadishAnimation;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//===========游戏中心里面的游戏列表Fragment===========
public class xyFragment extends Fragment {
    /**
     * Comes from the MySingleVolley singleton, so these requests share one queue with the rest of
     * the app.
     */
    private RequestQueue mQueue;
    private View layout;
    /**
     * Rows handed to ListViewAdapter: replies append to it, pull-down clears it, and
     * notifyDataSetChanged tells the adapter after each change.
     */
    private ArrayList<game_xy_entity> mListItems;
    private ListViewAdapter mAdapter;
    private PullToRefreshListView mListView;
    private ImageLoader mImageLoader;
    private Activity context;
    /**
     * Page size kept as a string because it goes straight into the fetchNum parameter; paging math
     * parses it back, so page 2 starts at 2 * 18 = 36.
     */
    private String pageNumber = "18";
    /**
     * Index of the last requested page; the request offset is pageCount * pageNumber.
     */
    private int pageCount = 0;
    /**
     * begNum of the latest request, read by the listener when the reply arrives; "0" marks the
     * first page, which alone gets the ad row and the hot-list row.
     */
    private String mem_begNum = "0";
    /**
     * 1 means a successful reply builds the adapter through initList (first load or retry); 0
     * means a pull refresh that only notifies the existing adapter.
     */
    private int mem_isQueryFirst = 1;
    //============加载动画
    private ImageView imageView;
    //-----------错误界面
    private LinearLayout errorlayout;
    private Button errorbtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        layout = context.getLayoutInflater().inflate(R.layout.game_xy_refresh, null);
        mListItems = new ArrayList<game_xy_entity>();
        //--------volley请求池
        mQueue = MySingleVolley.getInstance(context).getRequestQueue();
        mImageLoader = MySingleVolley.getInstance(context).getImageLoader();
        sendPageData();
        // The request is queued before the views below are looked up; Volley posts its listeners
        // to the main thread after onCreateView returns, so imageView, mListView and errorlayout
        // are set by then.
        initData(Integer.toString(pageCount),1);
        //======加载动画
        imageView = (ImageView)layout.findViewById(R.id.iv_loading_pic);
        mListView = (PullToRefreshListView)layout.findViewById(R.id.game_xy_listview);
        RadishAnimation.startAnimation(imageView);
        //====error
        errorlayout = (LinearLayout)layout.findViewById(R.id.ll_error_page);
        errorbtn = (Button)layout.findViewById(R.id.btn_load_again);
        return layout;
    }

    //网络请求
    private void initData(String begNum,int isfirst) {
        // Both are stored in fields because the listener reads them later; a newer call overwrites
        // them before an older reply is handled.
        mem_begNum = begNum;
        mem_isQueryFirst = isfirst;
        // Ad type is fixed at 1, and the device token id from serverSession goes with each
        // request.
        String server_url = serverApiURL.serverIP + serverApiURL.queryGameXYURL+"?begNum="+begNum+"&fetchNum="+pageNumber+
                "&advType=1"+"&deviceId="+ serverSession.personinfo.getDeviceTokenid();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString throws JSONException if "flag" is absent, which drops to
                            // the catch below and leaves the loading view in place.
                            if(response.getString("flag").equals("succ")) {
                                if (RadishAnimation.isRunnding()) {
                                    RadishAnimation.endAnimation(imageView);
                                }
                                if (errorlayout.getVisibility() == View.VISIBLE) {
                                    errorlayout.setVisibility(View.GONE);
                                }
                                imageView.setVisibility(View.GONE);
                                // Shows the list again on success, including after an error page
                                // had hidden it.
                                if (mListView.getVisibility() == View.GONE) {
                                    mListView.setVisibility(View.VISIBLE);
                                }

                                //============================ 广告信息 ============================
                                if(mem_begNum.equals("0")) {
                                    JSONArray advJson = response.getJSONArray("adv");
                                    ArrayList<game_xy_entity_adv> advList = new ArrayList<game_xy_entity_adv>();
                                    for (int i = 0; i < advJson.length(); i++) {
                                        game_xy_entity_adv advEntity = new game_xy_entity_adv();
                                        advEntity.setTitle(advJson.getJSONObject(i).getString("advName"));
                                        advEntity.setLogoURL(advJson.getJSONObject(i).getString("advLogo"));
                                        advEntity.setPageURL(advJson.getJSONObject(i).getString("advUrl"));
                                        advList.add(advEntity);
                                    }
                                    game_xy_entity gxe = new game_xy_entity();
                                    gxe.setAdvImageList(advList);
                                    mListItems.add(gxe);
                                }
                                //============================ 游戏信息 ============================
                                JSONArray gameJson = response.getJSONArray("game");
                                // Collects the first page's games at indices 4 through 15, twelve
                                // in all, for one hot-list row.
                                ArrayList<game_xy_entity> horList = new ArrayList<game_xy_entity>();
                                for (int i = 0; i < gameJson.length(); i++) {
                                    game_xy_entity gxe = new game_xy_entity();
                                    gxe.setID(gameJson.getJSONObject(i).getString("gameId"));
                                    gxe.setTitle(gameJson.getJSONObject(i).getString("gameName"));
                                    gxe.setDownNumber(gameJson.getJSONObject(i).getString("downloadNum"));
                                    gxe.setPackageVol(gameJson.getJSONObject(i).getString("packageVol"));
                                    gxe.setDes(gameJson.getJSONObject(i).getString("gameDes"));
                                    gxe.setImgURL(gameJson.getJSONObject(i).getString("iconUrl"));
                                    gxe.setDownload_url(gameJson.getJSONObject(i).getString("apkUrl"));
                                    gxe.setVersion(gameJson.getJSONObject(i).getString("version"));
                                    gxe.setStatus(gameJson.getJSONObject(i).getString("appStatus"));
                                    gxe.setPackageName(gameJson.getJSONObject(i).getString("packageName"));
                                    // Example with 18 games at offset "0": games 0–3 become rows,
                                    // 4–15 fold into one hot-list row added when i reaches 15, and
                                    // 16–17 become rows, giving 8 items with the ad row. Later
                                    // pages add every game as its own row.
                                    if(i>=4&&i<=15&&mem_begNum.equals("0")){
                                        horList.add(gxe);
                                        if(i==15){
                                            game_xy_entity gxy = new game_xy_entity();
                                            gxy.setHotList(horList);
                                            mListItems.add(gxy);
                                        }
                                    }else{
                                        mListItems.add(gxe);
                                    }
                                }
                                // A pull refresh already has an adapter, so it only notifies and
                                // ends the spinner; the first load and error retries go through
                                // initList, which builds a new adapter over the same list.
                                if (mem_isQueryFirst == 0) {//上拉 下拉刷新
                                    mAdapter.notifyDataSetChanged();
                                    new FinishRefresh().execute();
                                } else {
                                    initList();
                                }
                            } else {
                                // A flag other than "succ" is handled like a network failure: hide
                                // the list, show the error page, stop the spinner and the
                                // animation.
                                if(mListView.getVisibility()==View.VISIBLE){
                                    mListView.setVisibility(View.GONE);
                                }
                                errorlayout.setVisibility(View.VISIBLE);
                                mListView.onRefreshComplete();
                                if(RadishAnimation.isRunnding()){
                                    RadishAnimation.endAnimation(imageView);
                                }
                                imageView.setVisibility(View.GONE);
                                // The retry listener is reattached on each failure; it asks for
                                // the current pageCount offset with isfirst 1, so a success
                                // rebuilds the adapter.
                                errorbtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        imageView.setVisibility(View.VISIBLE);
                                        RadishAnimation.startAnimation(imageView);
                                        errorlayout.setVisibility(View.GONE);
                                        initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)),1);
                                    }
                                });
                            }

                        }catch (JSONException e) {
                            // A malformed reply is only logged; the views keep their state,
                            // including a running animation.
                            Log.e("Mytag","xyFragment-----"+e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only these four error types show the error page; any other VolleyError, such as
                // a ParseError, leaves the view as it is.
                if (error instanceof NetworkError || error instanceof NoConnectionError ||
                        error instanceof TimeoutError || error instanceof ServerError) {
                    if(mListView.getVisibility()==View.VISIBLE){
                        mListView.setVisibility(View.GONE);
                    }
                    errorlayout.setVisibility(View.VISIBLE);
                    mListView.onRefreshComplete();
                    if(RadishAnimation.isRunnding()){
                        RadishAnimation.endAnimation(imageView);
                    }
                    imageView.setVisibility(View.GONE);
                    //------重新加载
                    errorbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imageView.setVisibility(View.VISIBLE);
                            RadishAnimation.startAnimation(imageView);
                            errorlayout.setVisibility(View.GONE);
                            initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)),1);
                        }
                    });
                }
            }
        });
        // The timeout is 10 s, with one retry and a backoff multiplier of 1.0. The retry waits
        // 20 s, so the error listener fires after about 30 s at worst.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        mQueue.add(jsonObjectRequest);
    }

    /**
     * 上报页面访问数据
     */
    public void sendPageData() {
        // Relies on getActivity(), so it must run while attached, as it does from onCreateView;
        // the cast expects the application class to be HjyApplication.
        HjyApplication application = (HjyApplication) getActivity().getApplication();
        // initData runs before the visit is uploaded with the key "game_xy" and the current time.
        application.initData();
        application.uploadPageData("game_xy",new Date());
    }

    //============初始化列表============
    private void initList() {
        // Unlike the album list, this adapter also receives the list view and this fragment;
        // Mode.BOTH turns on both pull directions.
        mAdapter = new ListViewAdapter(mListItems, context, null, mListView, xyFragment.this);
        mListView.setAdapter(mAdapter);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pullDownToRefresh();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pullUpToRefresh();
            }
        });
    }
    //-------下拉刷新--------
    private void pullDownToRefresh() {
        // Pull-down restarts at offset 0 and empties the list first, so the page-0 reply rebuilds
        // the ad and hot-list rows from scratch.
        pageCount = 0;
        mListItems.clear();
        mAdapter.notifyDataSetChanged();
        initData(Integer.toString(pageCount),0);
    }
    //--------上拉刷新
    private void pullUpToRefresh() {
        // Pull-up moves one page on: with page size 18, pageCount 1 asks for begNum "18" and
        // pageCount 2 for "36".
        pageCount += 1;
        initData(Integer.toString((pageCount * Integer.parseInt(pageNumber))),0);
    }
    /**
     * Does no background work; it exists so onRefreshComplete runs from onPostExecute on the main
     * thread after the listener has returned, not inside it.
     */
    private class FinishRefresh extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... values) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mListView.onRefreshComplete();
        }
    }
    @Override
    public void onDestroy() {
        // mAdapter stays null until the first successful reply, so a fragment destroyed while
        // loading or on the error page skips the adapter cleanup.
        if(mAdapter!=null) {
            mAdapter.cancelReceiver();
            mAdapter.cancelWatcher();
        }
        super.onDestroy();
    }
}
