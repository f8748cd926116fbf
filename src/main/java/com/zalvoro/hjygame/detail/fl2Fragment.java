/*
 * Loads one subcategory's app list from the server ten items at a time and shows it in a
 * pull-to-refresh list. onCreateView starts the first request. Volley then returns the JSON to a
 * listener that fills mListItems, which the adapter shares, and moves between the loading
 * animation, the list and the retry page. mem_isQueryFirst tells the listener either to build the
 * adapter or only to refresh it and end the pull gesture. setFlclassid must run before the view is
 * created, because the first request reads the category id.
 */
package com.zalvoro.hjygame.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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

@SuppressLint("ValidFragment")
public class fl2Fragment extends Fragment {

	protected static final String tag = null;
	private PullToRefreshListView mListView;
	private PmListViewAdapter mAdapter;
	private ArrayList<pm_jingpin_entity> mListItems;// 列表数据源
	private View layout;
	private Activity context;
	private RequestQueue mQueue;
	/**
	 * Page size as a string; the offset is worked out by parsing it, as pageCount * 10.
	 */
	private String pageNumber = "10";// 每页取10条数据
	/**
	 * Zero-based page index; a pull-down resets it and a pull-up increments it.
	 */
	private int pageCount = 0;
	/**
	 * Set to 1 when the response should build the list through initList, and to 0 when it should
	 * only notify the existing adapter and end the refresh.
	 */
	private int mem_isQueryFirst = 1;
	private String flClassId;// 分类id
	private ImageView imageView;// 加载动画图片
	private LinearLayout errorlayout;// 加载失败页面
	private Button errorbtn;// 重新加载按钮

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		layout = context.getLayoutInflater().inflate(R.layout.game_xy_refresh,
				null);
		mListItems = new ArrayList<pm_jingpin_entity>();
		mQueue = MySingleVolley.getInstance(context).getRequestQueue();
		// Runs before the views below are looked up; the response comes back on the main thread
		// after this method has returned, so the fields are set by then.
		initData(Integer.toString(pageCount), 1);
		imageView = (ImageView) layout.findViewById(R.id.iv_loading_pic);
		mListView = (PullToRefreshListView) layout
				.findViewById(R.id.game_xy_listview);
		RadishAnimation.startAnimation(imageView);
		errorlayout = (LinearLayout) layout.findViewById(R.id.ll_error_page);
		errorbtn = (Button) layout.findViewById(R.id.btn_load_again);
		return layout;
	}

	// 请求网络获取数据
	private void initData(String begNum, int isfirst) {
		mem_isQueryFirst = isfirst;
		// begNum is the item offset and fetchNum the page size; cid selects the subcategory and
		// deviceId comes from the session's person info.
		String server_url = serverApiURL.serverIP
				+ serverApiURL.queryAppByCid + "?begNum="
				+ begNum + "&fetchNum=" + pageNumber
				+ "&cid=" + flClassId + "&deviceId="
				+ serverSession.personinfo.getDeviceTokenid();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Only "succ" counts as success; any other flag shows the retry page.
							if (response.getString("flag").equals("succ")) {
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
								// Items are appended, so a pull-up adds to the list while a
								// pull-down has already cleared it.
								JSONArray pmJson = response.getJSONArray("app");
								for (int i = 0; i < pmJson.length(); i++) {
									pm_jingpin_entity gxe = new pm_jingpin_entity();
									gxe.setAppName(pmJson.getJSONObject(i)
											.getString("choseName"));
									gxe.setAppId(pmJson.getJSONObject(i)
											.getString("id"));
									gxe.setDownloadNum(pmJson.getJSONObject(i)
											.getString("downloadNum"));
									gxe.setPackageVol(pmJson.getJSONObject(i)
											.getString("packageVol"));
									gxe.setAppDetail(pmJson.getJSONObject(i)
											.getString("choseDes"));
									gxe.setIconUrl(pmJson.getJSONObject(i)
											.getString("iconUrl"));
									gxe.setStatus(pmJson.getJSONObject(i)
											.getString("appStatus"));
									gxe.setVersion(pmJson.getJSONObject(i)
											.getString("version"));
									gxe.setDownload_url(pmJson.getJSONObject(i)
											.getString("apkUrl"));
									gxe.setPackageName(pmJson.getJSONObject(i)
											.getString("packageName"));
									mListItems.add(gxe);
								}
								// A pull refresh already has an adapter, so it only needs a
								// notify; the first load must create it.
								if (mem_isQueryFirst == 0) {
									mAdapter.notifyDataSetChanged();
									new FinishRefresh().execute();
								} else {
									initList();
								}
							} else {
								// A refused load shows the retry page, as a failed one does.
								mListView.setVisibility(View.GONE);
								errorlayout.setVisibility(View.VISIBLE);
								mListView.onRefreshComplete();
								if (RadishAnimation.isRunnding()) {
									RadishAnimation.endAnimation(imageView);
								}
								imageView.setVisibility(View.GONE);
								errorbtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										imageView.setVisibility(View.VISIBLE);
										RadishAnimation.startAnimation(imageView);
										errorlayout.setVisibility(View.GONE);
										// Retries use the current page's offset with the
										// first-load flag, so success builds a new adapter over
										// the same item list.
										initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)),1);
									}
								});
							}
						} catch (JSONException e) {
							// A missing field aborts parsing with only a log entry, and the
							// loading or error state stays as it was.
							Log.e("Mytag", "fl2Fragment-----"+e.getMessage());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Only these four error types show the retry page; any other Volley error
						// leaves the screen unchanged.
						if (error instanceof NetworkError || error instanceof NoConnectionError
								|| error instanceof TimeoutError || error instanceof ServerError) {
							if (mListView.getVisibility() == View.VISIBLE) {
								mListView.setVisibility(View.GONE);
							}
							errorlayout.setVisibility(View.VISIBLE);
							mListView.onRefreshComplete();
							if (RadishAnimation.isRunnding()) {
								RadishAnimation.endAnimation(imageView);
							}
							imageView.setVisibility(View.GONE);
							errorbtn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											imageView.setVisibility(View.VISIBLE);
											RadishAnimation
													.startAnimation(imageView);
											errorlayout
													.setVisibility(View.GONE);
											initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)),1);
										}
									});
						}
					}
				});
		// A 10-second timeout per attempt, with Volley's default retry count and backoff
		// multiplier.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mQueue.add(jsonObjectRequest);
	}

	public void setFlclassid(String classid) {
		flClassId = classid;
	}

	public String getFlclassid() {
		Log.i("Tag", flClassId);
		return flClassId;
	}

	// 初始化列表
	private void initList() {
		mListView = (PullToRefreshListView) layout
				.findViewById(R.id.game_xy_listview);
		// The adapter is given mListItems itself, so the appends in onResponse reach it once
		// notified.
		mAdapter = new PmListViewAdapter(mListItems, context, null,
				false, mListView, null, null, null, this);
		mListView.setAdapter(mAdapter);
		// BOTH enables pull-down to reload and pull-up to fetch the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Set a listener to be invoked when the list should be refreshed.
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> pullToRefreshBase) {
						pullDownToRefresh();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> pullToRefreshBase) {
						pullUpToRefresh();
					}
				});
	}

	// 刷新数据
	private void pullDownToRefresh() {
		// A reload starts again at offset 0 with an empty list, which the adapter is told about
		// before the request goes out.
		pageCount = 0;
		mListItems.clear();
		mAdapter.notifyDataSetChanged();
		initData(Integer.toString(pageCount), 0);
	}

	// 更多加载
	private void pullUpToRefresh() {
		// Moves to the next offset: from page 0, the pull-up sets pageCount to 1 and requests
		// begNum 10.
		pageCount += 1;
		initData(Integer.toString(pageCount * Integer.parseInt(pageNumber)), 0);
	}

	// 结束刷新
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

	 @Override
	 public void onDestroy() {
		 // The adapter exists only once a first load has succeeded, so its receiver and watcher
		 // are released only then.
		 if(mAdapter!=null){
		 Log.i("Tag", "11111111");
		 mAdapter.cancelReceiver();
		 mAdapter.cancelWatcher();
		 }
		 super.onDestroy();
	 }
}
