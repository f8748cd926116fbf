/*
 * Lists ranked app entries for tabNum=4 in a pull-to-refresh view, loading ten at a time through
 * Volley. The first request is queued in onCreateView, and its listener fills mListItems from the
 * "data" array. A mode flag set by initData tells the listener whether to create the adapter
 * (initList) or only notify it after a pull gesture. Pull-down restarts at offset 0 with an
 * emptied list, pull-up advances pageCount, and the retry button re-requests the current offset as
 * a first load.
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

public class pmAppFragment extends Fragment {
	
	protected static final String tag = null;
	private RequestQueue mQueue;
	
	private PullToRefreshListView mListView;
	private View layout;
	private ArrayList<pm_jingpin_entity> mListItems;
	/**
	 * Sent as fetchNum and also multiplied by pageCount for the begNum offset.
	 */
	private String pageNumber = "10";
	/**
	 * Page index; a value of 3 means begNum "30".
	 */
	private int pageCount = 0;
	/**
	 * 1 means the next successful response calls initList, 0 means it notifies mAdapter and
	 * finishes the pull indicator.
	 */
	private int mem_isQueryFirst = 1;
	
	private Activity context;
	private ImageView imageView;
	private LinearLayout errorlayout;
	private Button errorbtn;

	private PmListViewAdapter mAdapter;

	public pmAppFragment() {
		
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		context = getActivity();
		
		// Stored so that initList can find the list view again.
		layout = context.getLayoutInflater().inflate(R.layout.game_xy_refresh, null);
		mListItems = new ArrayList<pm_jingpin_entity>();
		
		mQueue = MySingleVolley.getInstance(context).getRequestQueue();
		// Requests offset 0 in mode 1.
		initData(Integer.toString(pageCount),1);
		
		imageView = (ImageView) layout.findViewById(R.id.iv_loading_pic);
		mListView = (PullToRefreshListView) layout.findViewById(R.id.game_xy_listview);
		// Stopped by whichever listener handles the outcome.
		RadishAnimation.startAnimation(imageView);
		
		errorlayout = (LinearLayout) layout.findViewById(R.id.ll_error_page);
		errorbtn = (Button) layout.findViewById(R.id.btn_load_again);
		return layout;
	}

	private void initData(String begNum, int isfirst) {
		mem_isQueryFirst = isfirst;
		// For the second pull-up, the query reads begNum=20&fetchNum=10&tabNum=4 and the device
		// token.
		String server_url = 
				serverApiURL.serverIP + serverApiURL.queryRankURL + "?begNum="
						+ begNum+"&fetchNum="+pageNumber 
						+ "&tabNum=4"
						+ "&deviceId=" + serverSession.personinfo.getDeviceTokenid();
		

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url,null,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// A missing "flag" key raises JSONException and is only logged.
						if(response.getString("flag").equals("succ")){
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
							// New entries go after existing ones; only pullDownToRefresh empties
							// the list.
							JSONArray pmJson = response.getJSONArray("data");	
							for(int i= 0;i< pmJson.length();i++){
								pm_jingpin_entity gxe = new pm_jingpin_entity();
								// If any element lacks one of these keys, parsing stops with the
								// earlier entries already added and no adapter update or refresh
								// completion.
								gxe.setAppName(pmJson.getJSONObject(i).getString("appName"));
								gxe.setAppId(pmJson.getJSONObject(i).getString("appId"));
								gxe.setDownloadNum(pmJson.getJSONObject(i).getString("downloadNum"));
								gxe.setPackageVol(pmJson.getJSONObject(i).getString("packageVol"));
								gxe.setAppDetail(pmJson.getJSONObject(i).getString("appDetail"));
								gxe.setIconUrl(pmJson.getJSONObject(i).getString("iconUrl"));
								gxe.setDownload_url(pmJson.getJSONObject(i).getString("apkUrl"));
								gxe.setVersion(pmJson.getJSONObject(i).getString("version"));
								gxe.setStatus(pmJson.getJSONObject(i).getString("appStatus"));
								gxe.setPackageName(pmJson.getJSONObject(i).getString("packageName"));
								mListItems.add(gxe);
							}
							if(mem_isQueryFirst == 0){
								mAdapter.notifyDataSetChanged();
								new FinishRefresh().execute();
							}else{
								// Runs for the first load and for every retry, each time creating
								// a new adapter over the same mListItems.
								initList();
							}
						} else {
							// Any flag other than "succ" is treated like a network failure.
							if(mListView.getVisibility()==View.VISIBLE){
								mListView.setVisibility(View.GONE);
							}
							errorlayout.setVisibility(View.VISIBLE);
							// Stops a pending pull indicator as well.
							mListView.onRefreshComplete();
							if(RadishAnimation.isRunnding()){
								RadishAnimation.endAnimation(imageView);
							}
							imageView.setVisibility(View.GONE);
							// Replaces the previous listener. A retry uses offset pageCount * 10
							// with mode 1.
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
						Log.e("Mytag", "pmAppFragment-----"+e.getMessage());
					}
				}
			},new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					// NetworkError, NoConnectionError, TimeoutError and ServerError show the error
					// page; other errors leave the loading image running.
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
		// Waits 10000 ms, retries once, and keeps the timeout at 10 s because the multiplier is
		// 1.0.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,1,1.0F));
		mQueue.add(jsonObjectRequest);
	}
	private void initList() {
		mListView = (PullToRefreshListView) layout.findViewById(R.id.game_xy_listview);//列表
		mAdapter = new PmListViewAdapter(mListItems, context, null, true, mListView, null,pmAppFragment.this,null, null);
		mListView.setAdapter(mAdapter);
		// Allows both pull directions, which map to the two methods below.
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
	private void pullDownToRefresh() {
		pageCount = 0;
		mListItems.clear();
		// Clears the visible rows before the reload is sent.
		mAdapter.notifyDataSetChanged();
		initData(Integer.toString(pageCount), 0);
	}
	private void pullUpToRefresh() {
		pageCount++;
		// pageCount 1 gives begNum "10".
		initData(Integer.toString((pageCount)*(Integer.parseInt(pageNumber))), 0);
	}
	/**
	 * Empty background step whose onPostExecute ends the pull indicator on the UI thread after the
	 * response callback returns.
	 */
	private class FinishRefresh extends  AsyncTask<Void, Void, Void> {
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
		// Null until a mode-1 response succeeds and initList runs.
		if(mAdapter != null){
			mAdapter.cancelWatcher();
			mAdapter.cancelReceiver();
		}
		super.onDestroy();
	}
}
