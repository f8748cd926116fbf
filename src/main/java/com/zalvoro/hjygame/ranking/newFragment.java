/*
 * Shows a pull-to-refresh list of ranked app entries, fetched page by page with Volley JSON
 * requests from the ranking endpoint with tabNum=2. onCreateView queues the first request and sets
 * up the loading image and the error page. The response listener parses the "data" array into
 * mListItems, then either builds the adapter through initList (first load or retry) or refreshes
 * the existing one (pull gestures). Pulling down resets to page 0 and clears the list, while
 * pulling up appends the next page.
 */
package com.zalvoro.hjygame.ranking;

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
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.socialize.utils.Log;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.adapter.PmListViewAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.entity.pm_jingpin_entity;
import com.zalvoro.hjygame.personcenter.RadishAnimation;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class newFragment extends Fragment {
	
	protected static final String tag = null;
	private RequestQueue mQueue;
	
	private PullToRefreshListView mListView;
	private View layout;
	private ArrayList<pm_jingpin_entity> mListItems;
	/**
	 * Page size, sent as fetchNum and parsed back to an int to compute each begNum offset.
	 */
	private String pageNumber = "10";
	/**
	 * Zero-based index of the last page requested, so begNum is pageCount * 10; for example,
	 * pageCount 2 gives begNum "20".
	 */
	private int pageCount = 0;
	/**
	 * Mode read by the response listener: 1 builds a fresh adapter through initList, 0 notifies
	 * the existing adapter and ends the pull indicator. Because it is a field, the latest initData
	 * call decides it for any response still pending.
	 */
	private int mem_isQueryFirst = 1;
	
	private Activity context;
	private ImageView imageView;
	private LinearLayout errorlayout;
	private Button errorbtn;

	private PmListViewAdapter mAdapter;

	public newFragment() {
		
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		context = getActivity();
		
		// Kept in a field because initList looks the list view up from it again.
		layout = context.getLayoutInflater().inflate(R.layout.game_xy_refresh, null);
		mListItems = new ArrayList<pm_jingpin_entity>();
		
		//网络请求队列
		mQueue = MySingleVolley.getInstance(context).getRequestQueue();
		// First page, begNum "0", in mode 1 so that a successful response creates the adapter.
		initData(Integer.toString(pageCount),1);
		
		imageView = (ImageView) layout.findViewById(R.id.iv_loading_pic);//加载动画
		mListView = (PullToRefreshListView) layout.findViewById(R.id.game_xy_listview);//列表
		// Keeps spinning until a handled response or error stops it.
		RadishAnimation.startAnimation(imageView);
		
		errorlayout = (LinearLayout) layout.findViewById(R.id.ll_error_page);
		errorbtn = (Button) layout.findViewById(R.id.btn_load_again);		
		return layout;
	}

	private void initData(String begNum, int isfirst) {//获取数据
		mem_isQueryFirst = isfirst;
		// For the first pull-up, the query reads begNum=10&fetchNum=10&tabNum=2 followed by the
		// device token.
		String server_url = 
				serverApiURL.serverIP + serverApiURL.queryRankURL + "?begNum="
						+ begNum+"&fetchNum="+pageNumber 
						+ "&tabNum=2"
						+ "&deviceId=" + serverSession.personinfo.getDeviceTokenid();
		

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url,null,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// A missing "flag" throws JSONException, which the catch below only logs,
						// so the screen stays as it was.
						if(response.getString("flag").equals("succ")){
							//关闭动画
							if(RadishAnimation.isRunnding()){
								RadishAnimation.endAnimation(imageView);
							}
							//隐藏错误页面
							if(errorlayout.getVisibility()==View.VISIBLE){
								errorlayout.setVisibility(View.GONE);
							}
							imageView.setVisibility(View.GONE);
							//加载游戏列表布局
							if(mListView.getVisibility()==View.GONE){
								mListView.setVisibility(View.VISIBLE);
							}
							// Entries are appended, never replaced; mListItems is emptied only in
							// pullDownToRefresh.
							JSONArray pmJson = response.getJSONArray("data");	
							for(int i= 0;i< pmJson.length();i++){
								//生成bean对象
								pm_jingpin_entity gxe = new pm_jingpin_entity();
								//赋值
								gxe.setAppName(pmJson.getJSONObject(i).getString("appName"));
								// Each key read here is required. If one is missing, the exception
								// leaves the entries added so far in mListItems but skips the
								// adapter update below.
								gxe.setAppId(pmJson.getJSONObject(i).getString("appId"));
								gxe.setDownloadNum(pmJson.getJSONObject(i).getString("downloadNum"));
								gxe.setPackageVol(pmJson.getJSONObject(i).getString("packageVol"));
								gxe.setAppDetail(pmJson.getJSONObject(i).getString("appDetail"));
								gxe.setIconUrl(pmJson.getJSONObject(i).getString("iconUrl"));
								gxe.setDownload_url(pmJson.getJSONObject(i).getString("apkUrl"));
								gxe.setVersion(pmJson.getJSONObject(i).getString("version"));
								gxe.setStatus(pmJson.getJSONObject(i).getString("appStatus"));
								gxe.setPackageName(pmJson.getJSONObject(i).getString("packageName"));
								//将bean对象加入泛型list集合
								mListItems.add(gxe);
							}
							if(mem_isQueryFirst == 0){
								mAdapter.notifyDataSetChanged();
								new FinishRefresh().execute();
							}else{
								// Also reached from the retry button, so a new adapter is set on
								// the same list and item list.
								initList();
							}
						} else {
							// A flag other than "succ" gets the same error page as a network
							// failure.
							if(mListView.getVisibility()==View.VISIBLE){
								mListView.setVisibility(View.GONE);
							}
							errorlayout.setVisibility(View.VISIBLE);
							// Ends any pull-gesture indicator so that a failed refresh does not
							// keep spinning.
							mListView.onRefreshComplete();
							if(RadishAnimation.isRunnding()){
								RadishAnimation.endAnimation(imageView);
							}
							imageView.setVisibility(View.GONE);
							// Rebound on every failure. The retry requests offset pageCount * 10
							// in mode 1, so its response goes through initList.
							errorbtn.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									imageView.setVisibility(View.VISIBLE);
									RadishAnimation.startAnimation(imageView);
									errorlayout.setVisibility(View.GONE);
									initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)),1);
								}
							});
						}
					} catch (JSONException e) {
						Log.e("Mytag", "newFragment-----"+e.getMessage());
					}
				}
			},new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					// Only these error types switch to the error page. Any other Volley error leaves
					// the loading animation showing.
					if (error instanceof NetworkError
							|| error instanceof NoConnectionError
							|| error instanceof TimeoutError
							|| error instanceof ServerError) {
						if(mListView.getVisibility()==View.VISIBLE){
							mListView.setVisibility(View.GONE);
						}
						errorlayout.setVisibility(View.VISIBLE);
						mListView.onRefreshComplete();
						if(RadishAnimation.isRunnding()){
							RadishAnimation.endAnimation(imageView);
						}
						imageView.setVisibility(View.GONE);
						errorbtn.setOnClickListener(new View.OnClickListener(){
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
			}
		);
		// 10000 ms timeout, one retry, and a backoff multiplier of 1.0, so the retry also waits 10
		// s.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,1,1.0F));
		//添加到网络队列中后开始传输
		mQueue.add(jsonObjectRequest);
	}
	private void initList() {//列表
		mListView = (PullToRefreshListView) layout.findViewById(R.id.game_xy_listview);//列表
		mAdapter = new PmListViewAdapter(mListItems, context, null, true, mListView, null,newFragment.this,null, null);
		mListView.setAdapter(mAdapter);
		// BOTH enables pull-down (reload from page 0) and pull-up (next page).
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {//下拉
				pullDownToRefresh();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//上拉
				pullUpToRefresh();
			}
		});
	}
	private void pullDownToRefresh() {
		pageCount = 0;
		mListItems.clear();
		// Notifies before the request so the old rows disappear at once instead of staying until
		// page 0 arrives.
		mAdapter.notifyDataSetChanged();
		initData(Integer.toString(pageCount), 0);
	}
	private void pullUpToRefresh() {
		pageCount++;
		// For example, the first pull-up makes pageCount 1 and sends begNum "10".
		initData(Integer.toString((pageCount)*(Integer.parseInt(pageNumber))), 0);
	}
	/**
	 * Does no background work; onPostExecute calls onRefreshComplete on the UI thread in a later
	 * step, after the current response callback has returned.
	 */
	private class FinishRefresh extends  AsyncTask<Void, Void, Void> {//上下拉刷新完成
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
	public void onDestroy() {
		// mAdapter exists only after a successful mode-1 response, so it is null if none arrived.
		if(mAdapter != null){
			mAdapter.cancelWatcher();
			mAdapter.cancelReceiver();
		}
		super.onDestroy();
	}
}
