/*
 * Shows the game centre's album list, fetched five at a time from the album endpoint through the
 * shared Volley queue into a pull-to-refresh list. onCreateView queues the first request and
 * starts the loading animation. Each reply's album array becomes game_xy_entity rows appended to
 * mListItems. The first success builds GameZJListViewAdapter in initList, and pull-down or pull-up
 * call initData again with offset 0 or the next page. Failures show an error page whose button
 * retries the current offset; specialType goes with every request.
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
import com.zalvoro.hjygame.adapter.GameZJListViewAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.entity.game_xy_entity;
import com.zalvoro.hjygame.personcenter.RadishAnimation;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//===========游戏中心里面的专辑列表Fragment===========
public class zjFragment extends Fragment {
    /**
     * Comes from the MySingleVolley singleton, so these requests share one queue with the rest of
     * the app.
     */
    private RequestQueue mQueue;
    private View layout;
    /**
     * Album rows reuse the game entity type; replies append here, pull-down clears it, and the
     * adapter is notified after each change.
     */
    private ArrayList<game_xy_entity> mListItems;
    private GameZJListViewAdapter mAdapter;
    private PullToRefreshListView mListView;
    private ImageLoader mImageLoader;
    private Activity context;
    /**
     * Page size as a string for the fetchNum parameter; offsets step by 5, so pageCount 3 asks for
     * begNum "15".
     */
    private String pageNumber = "5";
    private int pageCount = 0;
    /**
     * 1 makes a successful reply build the adapter through initList; 0 marks a pull refresh that
     * only notifies it.
     */
    private int mem_isQueryFirst = 1;
    /**
     * Sent as specialType: "0" asks for game albums; application.zjFragment sets "1".
     */
    protected String specialType = "0";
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
        // Queued before the views are looked up; Volley delivers the reply on the main thread
        // after onCreateView returns, so the view fields are set by then.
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
        // Only the mode is stored: album pages have no first-page header rows, so the offset
        // itself is not needed when the reply arrives.
        mem_isQueryFirst = isfirst;
        // specialType is read at each call, so a change takes effect from the next request on.
        String server_url = serverApiURL.serverIP + serverApiURL.queryGameZJURL+"?begNum="+begNum+"&fetchNum="+pageNumber+
                "&specialType="+specialType;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "flag" throws JSONException into the catch below, leaving
                            // the loading view as it is.
                            if(response.getString("flag").equals("succ")) {
                                if (RadishAnimation.isRunnding()) {
                                    RadishAnimation.endAnimation(imageView);
                                }
                                if (errorlayout.getVisibility() == View.VISIBLE) {
                                    errorlayout.setVisibility(View.GONE);
                                }
                                imageView.setVisibility(View.GONE);
                                if (mListView.getVisibility() == View.GONE) {
                                    mListView.setVisibility(View.VISIBLE);
                                }
                                //============================ 专辑信息 ============================
                                JSONArray gameJson = response.getJSONArray("sepcial");
                                // Reads the array under the key "sepcial", spelled as the reply
                                // has it; each album fills only id, name, detail and logo URL of
                                // its entity.
                                for (int i = 0; i < gameJson.length(); i++) {
                                    game_xy_entity gxe = new game_xy_entity();
                                    gxe.setID(gameJson.getJSONObject(i).getString("id"));
                                    gxe.setTitle(gameJson.getJSONObject(i).getString("specialName"));
                                    gxe.setDes(gameJson.getJSONObject(i).getString("specialDetail"));
                                    gxe.setImgURL(gameJson.getJSONObject(i).getString("specialLogoUrl"));
                                    mListItems.add(gxe);
                                }
                                // Pull refreshes only notify and end the spinner; the first load
                                // and retries build a new adapter over the same list.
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
                                // The retry listener is reattached on each failure and asks for
                                // the current pageCount offset with isfirst 1.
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
                            Log.e("Mytag","zjFragment-----"+e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only these four error types show the error page; any other VolleyError, such as
                // a ParseError, leaves the view unchanged.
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
        // The timeout is 10 s with one retry at multiplier 1.0, so failure is reported after about
        // 30 s at worst.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        mQueue.add(jsonObjectRequest);
    }
    //============初始化列表============
    private void initList() {
        // Looks the list view up again from the same layout, so it is the same view found in
        // onCreateView.
        mListView = (PullToRefreshListView)layout.findViewById(R.id.game_xy_listview);
        // Unlike the game list, this adapter gets neither the list view nor the fragment.
        mAdapter = new GameZJListViewAdapter(mListItems, context, null);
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
        // Pull-down restarts at offset 0 and clears the rows first, so the reply replaces the
        // whole list.
        pageCount = 0;
        mListItems.clear();
        mAdapter.notifyDataSetChanged();
        initData(Integer.toString(pageCount),0);
    }
    //--------上拉刷新
    private void pullUpToRefresh() {
        // Pull-up moves one page on: pageCount 1 asks for begNum "5" and pageCount 2 for "10".
        pageCount += 1;
        initData(Integer.toString((pageCount * Integer.parseInt(pageNumber))),0);
    }
    /**
     * Does no background work; it only moves onRefreshComplete into onPostExecute, on the main
     * thread after the listener has returned.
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

}
