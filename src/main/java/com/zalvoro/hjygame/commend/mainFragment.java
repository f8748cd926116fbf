/*
 * Shows a paged, pull-to-refresh list of recommendation entries loaded from the server.
 * onCreateView starts a loading animation, reports the page view and asks for the first page.
 * initData builds the request from a begin offset and a page size of 22, and its response handler
 * flattens the JSON into mListItems. For offset "0" it adds an ad row, a recommend row and a
 * special row, then the app rows, then a hot row. Later pages append only app rows. The first
 * successful load builds the adapter through initList, and later loads only notify it and end the
 * refresh indicator.
 */
package com.zalvoro.hjygame.commend;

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
import com.zalvoro.hjygame.adapter.CommendJHListViewAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.entity.commend_jh_entity;
import com.zalvoro.hjygame.entity.game_xy_entity_adv;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.personcenter.RadishAnimation;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mainFragment extends Fragment{
	private Activity context;
	private ArrayList<commend_jh_entity> mListItems;
	private PullToRefreshListView mListView;
	private CommendJHListViewAdapter mAdapter;
	private View layout;
	private RequestQueue mQueue;
	private ImageLoader mImageLoader;
	private LinearLayout errorlayout;
	private Button errorbtn;
	private ImageView imageView;
	/**
	 * Page size. It is kept as a string because it goes straight into the URL and is parsed only
	 * to compute offsets.
	 */
	private String pageNumber = "22";
	/**
	 * Number of pages loaded after the first. The offset sent is pageCount*22, so after two
	 * pull-ups begNum is "44".
	 */
	private int pageCount = 0;
	
	/**
	 * Set from each initData call and read in its response: 1 builds the adapter through initList,
	 * 0 reuses it and ends the refresh.
	 */
	private int mem_isQueryFirst = 1;
	private String mem_beginNum = "0";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		context = this.getActivity();
		layout = context.getLayoutInflater().inflate(R.layout.game_xy_refresh, null);
		mListItems = new ArrayList<commend_jh_entity>();
		mQueue = MySingleVolley.getInstance(context).getRequestQueue();
		mImageLoader = MySingleVolley.getInstance(context).getImageLoader();
		imageView = (ImageView)layout.findViewById(R.id.iv_loading_pic);
		errorlayout = (LinearLayout) layout.findViewById(R.id.ll_error_page);
		errorbtn = (Button) layout.findViewById(R.id.btn_load_again);
		mListView = (PullToRefreshListView) layout.findViewById(R.id.game_xy_listview);
		RadishAnimation.startAnimation(imageView);
		sendPageData();
		// Offset "0" with mode 1 makes the response add the section rows and create the adapter.
		initData(Integer.toString(pageCount),1);
		return layout;
	}
	
	/*
	 * 解析网络获取的数据
	 */
	private void initData(String begNum,final int isfirst){
		// These fields carry the arguments into the response callback and always hold the values
		// of the most recent call.
		mem_isQueryFirst = isfirst;
		mem_beginNum = begNum;		
		// The offset and page size go in as begNum and fetchNum, and the device token id comes
		// from serverSession.personinfo.
		String server_url = serverApiURL.serverIP + serverApiURL.queryCommendJXURL+"?begNum="+begNum+"&fetchNum="+pageNumber+"&advType=0"+"&deviceId="+serverSession.personinfo.getDeviceTokenid();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				server_url,
				null, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Any flag other than "succ" changes nothing on screen: the animation
							// and the refresh indicator stay as they are.
							if (response.getString("flag").equals("succ")) {								
								if(RadishAnimation.isRunnding()){
									RadishAnimation.endAnimation(imageView);
								}
								if(errorlayout.getVisibility()==View.VISIBLE){
									errorlayout.setVisibility(View.GONE);
								}
								imageView.setVisibility(View.GONE);
								if(mListView.getVisibility()==View.GONE){
									mListView.setVisibility(View.VISIBLE);
								}
								// Only the first page, offset "0", carries the ad, recommend and
								// special sections, each packed into one row entry ahead of the
								// apps.
								if(mem_beginNum.equals("0")){
									//解析广告
									JSONArray advJson = response.getJSONArray("adv");
									ArrayList<game_xy_entity_adv> advImageList = new ArrayList<game_xy_entity_adv>();							
									for (int i = 0; i < advJson.length(); i++) {
										game_xy_entity_adv gxea = new game_xy_entity_adv();
										gxea.setTitle(advJson.getJSONObject(i).getString("advName"));
										gxea.setLogoURL(advJson.getJSONObject(i).getString("advLogo"));
										gxea.setPageURL(advJson.getJSONObject(i).getString("advUrl"));
										advImageList.add(gxea);
									}
									commend_jh_entity cje = new commend_jh_entity();
									cje.setAdvImageList(advImageList);
									mListItems.add(cje);
									//解析推荐
									JSONArray recomJson = response.getJSONArray("chose_recom");
									ArrayList<commend_jh_entity> recomImageList = new ArrayList<commend_jh_entity>();	
									for (int i = 0; i < recomJson.length(); i++) {
										commend_jh_entity icje = new commend_jh_entity();
										icje.setId(recomJson.getJSONObject(i).getString("id"));
										icje.setTitle(recomJson.getJSONObject(i).getString("choseName"));
										icje.setDes(recomJson.getJSONObject(i).getString("choseDes"));
										icje.setDownNumber(recomJson.getJSONObject(i).getString("downloadNum"));
										icje.setImgURL(recomJson.getJSONObject(i).getString("iconUrl"));
										recomImageList.add(icje);
									}
									commend_jh_entity cje_recom = new commend_jh_entity();
									cje_recom.setCommendImageList(recomImageList);
									mListItems.add(cje_recom);
									//解析特色
									JSONArray speJson = response.getJSONArray("chose_special");
									ArrayList<game_xy_entity_adv> speImageList = new ArrayList<game_xy_entity_adv>();
									for (int i = 0; i < speJson.length(); i++) {
										game_xy_entity_adv gxea = new game_xy_entity_adv();
										gxea.setTitle(speJson.getJSONObject(i).getString("specialName"));
										gxea.setLogoURL(speJson.getJSONObject(i).getString("specialLogoUrl"));
										// The special id is stored in the page URL field.
										gxea.setPageURL(speJson.getJSONObject(i).getString("id"));//特色id
										speImageList.add(gxea);
									}
									commend_jh_entity cje_spe = new commend_jh_entity();
									cje_spe.setSpeImageList(speImageList);
									mListItems.add(cje_spe);
								}
								
								//解析其它app
								JSONArray appJson = response.getJSONArray("chose_app");
								ArrayList<commend_jh_entity> horlist = new ArrayList<commend_jh_entity>();	

								for (int i = 0; i < appJson.length(); i++) {
									commend_jh_entity cje_app = new commend_jh_entity();
									cje_app.setId(appJson.getJSONObject(i).getString("id"));
									cje_app.setTitle(appJson.getJSONObject(i).getString("choseName"));
									cje_app.setDes(appJson.getJSONObject(i).getString("choseDes"));
									cje_app.setImgURL(appJson.getJSONObject(i).getString("iconUrl"));
									cje_app.setDownNumber(appJson.getJSONObject(i).getString("downloadNum"));
									cje_app.setPackageVol(appJson.getJSONObject(i).getString("packageVol"));
									cje_app.setDownload_url(appJson.getJSONObject(i).getString("apkUrl"));
									cje_app.setVersion(appJson.getJSONObject(i).getString("version"));
									cje_app.setStatus(appJson.getJSONObject(i).getString("appStatus"));
									cje_app.setPackageName(appJson.getJSONObject(i).getString("packageName"));
									// On the first page, apps 0 to 4 become single rows, apps 5 to
									// 16 are gathered into one horizontal row added when index 16
									// is reached, and apps from 17 on are single rows again. With
									// 22 apps the first page gives ad, recommend, special, 5 apps,
									// 1 horizontal row, 5 apps and hot, which is 15 entries. If 16
									// or fewer apps come back, the apps gathered from index 5 on
									// are never added. Later pages add every app as a single row.
									if(i<5 || i>16 || !mem_beginNum.equals("0")){
										mListItems.add(cje_app);
									}else{
										horlist.add(cje_app);
										if(i==16){
											commend_jh_entity commend = new commend_jh_entity();
											commend.setHorList(horlist);
											mListItems.add(commend);
										}
									}
									
								}
								
								// The hot row is added after the apps, so rows from later pages
								// are appended below it.
								if(mem_beginNum.equals("0")){
									//解析热搜
									JSONArray hotJson = response.getJSONArray("chose_hot");
									ArrayList<game_xy_entity_adv> hotImageList = new ArrayList<game_xy_entity_adv>();
									for (int i = 0; i < hotJson.length(); i++) {
										game_xy_entity_adv gxea = new game_xy_entity_adv();
										gxea.setId(hotJson.getJSONObject(i).getString("id"));
										gxea.setTitle(hotJson.getJSONObject(i).getString("choseName"));
										gxea.setLogoURL(hotJson.getJSONObject(i).getString("picUrl"));
										gxea.setPageURL(hotJson.getJSONObject(i).getString("id"));//热搜id
										hotImageList.add(gxea);
									}
									commend_jh_entity cje_hot = new commend_jh_entity();
									cje_hot.setHotImageList(hotImageList);
									mListItems.add(cje_hot);
								}
																
								// Mode 0 is used only by the pull handlers, which exist only after
								// initList has created mAdapter.
								if(mem_isQueryFirst==0){
									mAdapter.notifyDataSetChanged();
									// onRefreshComplete runs from onPostExecute after an empty
									// background step, so it happens on a later main-thread pass
									// rather than inside this callback.
									new FinishRefresh().execute();
								}else{
									initList();
								}
								
							}
						} catch (JSONException e) {
							Log.e("Mytag", "mainFragment-----"+e.getMessage());
						}
					}
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Only these four error types switch to the error page; any other Volley
						// error leaves the view as it is.
						if(error instanceof NetworkError || error instanceof NoConnectionError || error instanceof TimeoutError || error instanceof ServerError){
							if(mListView.getVisibility() == View.VISIBLE){
								mListView.setVisibility(View.GONE);
							}				
							errorlayout.setVisibility(View.VISIBLE);
							mListView.onRefreshComplete();
							if(RadishAnimation.isRunnding()){
								RadishAnimation.endAnimation(imageView);
							}
							imageView.setVisibility(View.GONE);
							errorbtn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									imageView.setVisibility(View.VISIBLE);
									RadishAnimation.startAnimation(imageView);
									errorlayout.setVisibility(View.GONE);
									// The retry asks again for the current page offset with mode
									// 1. After a failed pull-up, pageCount is already advanced, so
									// that page is requested again, and a success builds a new
									// adapter over the same mListItems.
									initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)),1);
								}
							});
						}
					}
				});
		// Timeout of 10 000 ms, one retry, and a backoff multiplier of 1.0, so the retry waits
		// just as long.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
		mQueue.add(jsonObjectRequest);
	}
	
	
	public void sendPageData(){
		// The cast needs the host Application to be HjyApplication. The view is reported under the
		// key "comment_jx" with the current time.
		HjyApplication application = (HjyApplication)getActivity().getApplication();
	    application.initData();
	    application.uploadPageData("comment_jx", new Date());
	}
	
	/*
	 * 初始化数据表
	 */
	private void initList(){		
		mAdapter = new CommendJHListViewAdapter(mListItems, context, mImageLoader,mListView,this);
		mListView.setAdapter(mAdapter);
	    
	    // BOTH turns on pulling down, which reloads from the start, and pulling up, which loads
	    // the next page.
	    mListView.setMode(PullToRefreshBase.Mode.BOTH);
	    mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
        /***
         * 下拉刷新调用的函数
         */
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        	pullDownToRefresh();
        }

        /***
         * 上拉刷新调用的函数
         */
        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        	pullUpToRefresh();
        	}
		});
	}
	
	/* 上拉刷新到底部时调用的函数 */
	private void pullUpToRefresh() {
		// pageCount is advanced before the request, so the first pull-up goes from 0 to 1 and asks
		// for begNum "22".
		pageCount = pageCount + 1;
		initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)),0);
	}
	
	/* 下拉刷新到顶部时调用的函数 */
	private void pullDownToRefresh() {
		pageCount = 0;
		// The list is emptied and the adapter told at once. The reset offset "0" makes the
		// response add the section rows again, and mode 0 keeps the same adapter.
		mListItems.clear();
		mAdapter.notifyDataSetChanged();
		initData(Integer.toString(pageCount),0);
	}
	
	@Override
	public void onDestroy() {
		// mAdapter exists only after a first successful load, so the fragment can be destroyed
		// earlier without calling the adapter.
		if(mAdapter!=null){
			mAdapter.cancelReceiver();
		}
	    super.onDestroy();
	}
	
	/**
	 * Exists only to run onRefreshComplete through onPostExecute on the main thread once the empty
	 * background step ends.
	 */
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {

		    @Override
		    protected Void doInBackground(Void... params) {
		        return null;
		    }
		    
		    @Override
		    protected void onPostExecute(Void result) {
		    	mListView.onRefreshComplete();
		    }
	}
}
