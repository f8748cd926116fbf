/*
 * Shows server search results for the keyword passed as the first entry of the launching intent's
 * "ListString" extra, loading them ten rows at a time into a pull-up-to-load list. onCreate shows
 * a progress dialog and requests offset 0. Each Volley response turns the JSON arrays app, vedio
 * and pic into rows appended to mListItems, the list handed to the adapter. The first response
 * builds the adapter through initList, and each later pull-up raises pageCount, requests the next
 * offset and only notifies the adapter. pageCount and mem_isQueryFirst are fields shared by the
 * request and its callbacks, so a callback reads the values left by the latest request.
 */
package com.zalvoro.hjygame.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.adapter.SearchResultListViewAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.entity.commend_jh_entity;
import com.zalvoro.hjygame.entity.game_xy_entity_adv;
import com.zalvoro.hjygame.personcenter.utils.CustomerProgressBarDialog;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//搜索结果页
public class searchResult extends FragmentActivity implements View.OnClickListener{
    private RequestQueue mQueue;
    private ImageLoader mImageLoader;
    private SearchResultListViewAdapter mAdapter;
    private PullToRefreshListView mListView;
    private TextView allResult;
    private TextView backText;
    //list item数据
    private ArrayList<commend_jh_entity> mListItems;
    private CustomerProgressBarDialog jhDialog;
    //列表每页显示数量和页码下标(默认从0开始)
    private String pageNumber="10";
    /**
     * Zero-based page index; the offset sent is pageCount times the page size, e.g. pageCount 2
     * requests begNum 20.
     */
    private int pageCount=0;
    //是否是初次加载数据
    private int mem_isQueryFirst=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        mListItems = new ArrayList<commend_jh_entity>();
        // Both come from the MySingleVolley singleton; the image loader is passed on to the
        // adapter in initList.
        mQueue = MySingleVolley.getInstance(this).getRequestQueue();
        mImageLoader = MySingleVolley.getInstance(this).getImageLoader();
        // Cancelable progress dialog shown before the first request; a response with flag succ
        // or a failed request dismisses it.
        jhDialog=new CustomerProgressBarDialog(this);
        jhDialog.setCancleDialog(true);
        jhDialog.show();
        initView();
        // First page: offset "0" and isfirst 1, so the response builds the list through initList.
        initData(Integer.toString(pageCount),1);
        setOnListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.yx, menu);
        return true;
    }
    private void initView()
    {
        allResult = (TextView)findViewById(R.id.tv_all_search_result);
        mListView= (PullToRefreshListView)findViewById(R.id.search_result_listview);
        backText = (TextView)findViewById(R.id.result_title_backbtn);
    }
    private void initData(String begNum,int isfirst)
    {
        try {
            mem_isQueryFirst=isfirst;
            Intent intent = getIntent();
            ArrayList<String> stringList = intent.getStringArrayListExtra("ListString");
            // begNum is the row offset, fetchNum the page size, userId and deviceId come from
            // serverSession.personinfo, and only the first keyword in the extra is sent,
            // URL-encoded as UTF-8; URLEncoder.encode declares UnsupportedEncodingException, hence
            // the catch at the end.
            String server_url =new StringBuilder(serverApiURL.serverIP).append(serverApiURL.searchResultURL).append("?begNum=").append(begNum).append("&fetchNum=").append(pageNumber).append("&userId=").append(serverSession.personinfo.getUid()).append("&deviceId=").append(serverSession.personinfo.getDeviceTokenid()).append("&keyWord=").append(URLEncoder.encode(stringList.get(0), "UTF-8")).toString();
            // A null body makes this a GET request; Volley delivers both listeners on the main
            // thread, so they can touch views and mListItems directly.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    server_url,
                    null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // getString throws JSONException if flag is missing, which the
                                // catch below logs; any other flag value adds no rows.
                                if (response.getString("flag").equals("succ"))
                                {
                                    JSONArray appJson= response.getJSONArray("app");
                                    // Row order within each page: up to two app rows, one row
                                    // holding up to two videos, one row holding up to two
                                    // pictures, then the remaining apps. Example: 5 apps, 3 videos
                                    // and no pics give app0, app1, a video row with two videos,
                                    // app2, app3, app4.
                                    int i=0;
                                    for (; i <appJson.length()&&i<2 ; i++) {
                                        commend_jh_entity cje_app= new commend_jh_entity();
                                        cje_app.setId(appJson.getJSONObject(i).getString("id"));
                                        cje_app.setTitle(appJson.getJSONObject(i).getString("choseName"));
                                        cje_app.setDes(appJson.getJSONObject(i).getString("choseDes"));
                                        cje_app.setImgURL(appJson.getJSONObject(i).getString("iconUrl"));
                                        cje_app.setDownNumber(appJson.getJSONObject(i).getString("downloadNum"));
                                        cje_app.setPackageVol(appJson.getJSONObject(i).getString("packageVol"));
                                        cje_app.setStatus(appJson.getJSONObject(i).getString("appStatus"));
                                        cje_app.setDownload_url(appJson.getJSONObject(i).getString("apkUrl"));
                                        cje_app.setVersion(appJson.getJSONObject(i).getString("version"));
                                        cje_app.setPackageName(appJson.getJSONObject(i).getString("packageName"));
                                        mListItems.add(cje_app);
                                    }
                                    // getJSONArray throws if a key is absent; rows already
                                    // appended for this page stay in mListItems.
                                    JSONArray vJson= response.getJSONArray("vedio");
                                    if(vJson.length()>0)
                                    {
                                        // All videos of a page share one entity through
                                        // setSpeImageList, with the video id stored in the pageURL
                                        // field.
                                        commend_jh_entity cje_video= new commend_jh_entity();
                                        ArrayList<game_xy_entity_adv> gxed_v = new ArrayList<game_xy_entity_adv>();
                                        for (i=0; i <vJson.length()&&i<2; i++) {
                                            game_xy_entity_adv gxn = new game_xy_entity_adv();
                                            gxn.setPageURL(vJson.getJSONObject(i).getString("id"));
                                            gxn.setLogoURL(vJson.getJSONObject(i).getString("vedioLogoUrl"));
                                            gxn.setTitle(vJson.getJSONObject(i).getString("vedioName"));
                                            gxed_v.add(gxn);
                                        }
                                        cje_video.setSpeImageList(gxed_v);
                                        mListItems.add(cje_video);
                                    }
                                    JSONArray picJson=  response.getJSONArray("pic");
                                    if(picJson.length()>0)
                                    {
                                        // Pictures are grouped the same way but through
                                        // setHotImageList, with picId kept as pageURL.
                                        commend_jh_entity cje_pic= new commend_jh_entity();
                                        ArrayList<game_xy_entity_adv> gxed_pic = new ArrayList<game_xy_entity_adv>();
                                        for (i=0; i <picJson.length()&&i<2; i++) {
                                            game_xy_entity_adv gxn = new game_xy_entity_adv();
                                            gxn.setPageURL(picJson.getJSONObject(i).getString("picId"));
                                            gxn.setLogoURL(picJson.getJSONObject(i).getString("picUrl"));
                                            gxed_pic.add(gxn);
                                        }
                                        cje_pic.setHotImageList(gxed_pic);
                                        mListItems.add(cje_pic);
                                    }
                                    // Starts at 2 to skip the apps already added before the video
                                    // and picture rows; with two or fewer apps it adds nothing.
                                    for (i=2; i <appJson.length(); i++) {
                                        commend_jh_entity cje_app= new commend_jh_entity();
                                        cje_app.setId(appJson.getJSONObject(i).getString("id"));
                                        cje_app.setTitle(appJson.getJSONObject(i).getString("choseName"));
                                        cje_app.setDes(appJson.getJSONObject(i).getString("choseDes"));
                                        cje_app.setImgURL(appJson.getJSONObject(i).getString("iconUrl"));
                                        cje_app.setDownNumber(appJson.getJSONObject(i).getString("downloadNum"));
                                        cje_app.setPackageVol(appJson.getJSONObject(i).getString("packageVol"));
                                        cje_app.setVersion(appJson.getJSONObject(i).getString("version"));
                                        cje_app.setStatus(appJson.getJSONObject(i).getString("appStatus"));
                                        cje_app.setDownload_url(appJson.getJSONObject(i).getString("apkUrl"));
                                        cje_app.setPackageName(appJson.getJSONObject(i).getString("packageName"));
                                        mListItems.add(cje_app);
                                    }

                                    // Later pages reuse the adapter that initList created on the
                                    // first load, if that load had rows.
                                    if (mem_isQueryFirst == 0 && mAdapter != null) {
                                        //如果不是第一次加载，直接更新数据
                                        mAdapter.notifyDataSetChanged();

                                        // FinishRefresh ends the pull-up indicator after an empty
                                        // background step, so onRefreshComplete runs later on the
                                        // main thread rather than inside this callback.
                                        new FinishRefresh()
                                                .execute();
                                    } else {
                                        //如果是第一次加载，显示数据
                                        initList();
                                        new FinishRefresh().execute();
                                    }
                                    jhDialog.dismiss();
                                }
                            }catch(JSONException e)
                            {
                                Log.e("Mytag","searchResult-----"+e.getMessage());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Errors are logged, the dialog and the pull-up end, and a failed
                            // later page is asked for again by the next pull-up.
                            Log.e("TAG", error.getMessage(), error);
                            jhDialog.dismiss();
                            mListView.onRefreshComplete();
                            // Example: a pull-up raised pageCount from 1 to 2 and the request for
                            // offset 20 failed; pageCount drops back to 1, so the next pull-up
                            // asks for offset 20 again.
                            if (mem_isQueryFirst == 0) {
                                pageCount--;
                            }

                        }
                    }
            );

            mQueue.add(jsonObjectRequest);
        }catch(UnsupportedEncodingException ero)
        {
            Log.e("Mytag","searchResult-----"+ero.getMessage());
        }
    }
    //初始化结果显示列表
    private void initList() {
        //如果有数据显示
        if (mListItems != null && mListItems.size() > 0) {
            // mListItems is passed to the adapter, and later pages rely on appending to it and
            // calling notifyDataSetChanged rather than building a new adapter.
            mAdapter = new SearchResultListViewAdapter(mListItems,searchResult.this, mImageLoader,mListView,this );
            mListView.setAdapter(mAdapter);
        }else
        {
            //设置显示没有结果
            allResult.setText("未搜到结果");
        }
        // Mode and listener are set whether or not rows exist, so an empty first result still
        // allows pulling up; if a later page then brings rows, mAdapter is still null and the
        // response calls initList again, which creates the adapter at that point.
        mListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉加载,处理下一页数据
                pullUpToRefresh();

            }
        });
    }
    /**
     * 停止刷新
     */
    private class FinishRefresh extends
            AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mListView.onRefreshComplete();
        }
    }
    @Override
    protected void  onDestroy()
    {
        // mAdapter stays null until a response has produced rows, so cleanup runs only for an
        // adapter that was built.
        if(mAdapter != null) {
            mAdapter.cancelReceiver();
            mAdapter.cancelWatcher();
        }
        super.onDestroy();
    }
    //刷新和查询下一页等于一回事,直接取得下一页数据
    private void pullUpToRefresh(){
        // Example: from pageCount 0, the first pull-up sends begNum "10" (1 * 10) with isfirst 0,
        // so the response only appends and notifies.
        pageCount++;
        initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)),0);

    }
    private void setOnListener(){

        backText.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        // Only the back text is registered in setOnListener; tapping it closes this screen.
        switch(view.getId())
        {
            case R.id.result_title_backbtn:
                finish();
                break;
            default:
                break;
        }
    }


}
