/*
 * Shows pictures in pages of pageNumber, grouped five to a row in a pull-to-refresh list, with a
 * loading animation and an error page with retry. initData builds the offset query and turns the
 * "pic" array into row entities appended to mListItems. The first answer builds the adapter
 * through initList; later answers only notify it and end the refresh. mem_isQueryFirst carries
 * which of these paths the pending answer takes.
 */
package com.zalvoro.hjygame.application;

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
import com.zalvoro.hjygame.adapter.AppMTListViewAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.entity.game_xy_entity;
import com.zalvoro.hjygame.entity.game_xy_entity_adv;
import com.zalvoro.hjygame.personcenter.RadishAnimation;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 美图: pages of pictures, five to a row; pull down reloads from offset 0, pull up appends the
 * next page. A tap on a picture opens DetailMTActivity (the adapter does it).
 */
public class mtFragment extends Fragment {

	private View layout;
	private RequestQueue mQueue;
	private PullToRefreshListView mListView;
	private ArrayList<game_xy_entity> mListItems;
	private AppMTListViewAdapter mAdapter;
	private Activity context;
	private ImageView imageView;
	private LinearLayout errorlayout; // 连接错误页面
	private Button errorbtn;
	/**
	 * Page size, kept as a string for the query and parsed for offset arithmetic.
	 */
	private String pageNumber = "10";
	/**
	 * Number of pages beyond the first that have been requested; offset = pageCount × pageNumber.
	 */
	private int pageCount = 0;
	private int mem_isQueryFirst = 1; // 1 初次查询 // 0 不是首次查询

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();
		layout = context.getLayoutInflater().inflate(R.layout.game_xy_refresh,
				null);
		mListItems = new ArrayList<game_xy_entity>();
		mQueue = MySingleVolley.getInstance(context).getRequestQueue();
		// The request is queued before the views are looked up. Volley delivers the answer on the
		// main thread after this method returns, so the view fields are set by then.
		initData(Integer.toString(pageCount), 1);

		imageView = (ImageView) layout.findViewById(R.id.iv_loading_pic);
		mListView = (PullToRefreshListView) layout
				.findViewById(R.id.game_xy_listview);
		RadishAnimation.startAnimation(imageView);
		errorlayout = (LinearLayout) layout.findViewById(R.id.ll_error_page);
		errorbtn = (Button) layout.findViewById(R.id.btn_load_again);

		return layout;
	}

	private void initData(String begNum, final int isfirst) {

		mem_isQueryFirst = isfirst;

		// For example, with pageCount 2 the query is begNum=20&fetchNum=10.
		String server_url = serverApiURL.serverIP
				+ serverApiURL.queryAppMTURL + "?begNum=" + begNum + "&fetchNum=" + pageNumber;

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url,
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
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

								JSONArray picJson = response.getJSONArray("pic");
								// Five pictures to a row: 12 pictures give rows (0-4), (5-9),
								// (10,11).
								for (int i = 0; i < picJson.length(); i = i + 5) {
									game_xy_entity gxe = new game_xy_entity();
									ArrayList<game_xy_entity_adv> picList = new ArrayList<game_xy_entity_adv>();
									for (int j = i; j < i + 5 && j < picJson.length(); j++) {
										game_xy_entity_adv gxn = new game_xy_entity_adv();
										gxn.setPageURL(picJson.getJSONObject(j).getString("picId"));
										gxn.setLogoURL(picJson.getJSONObject(j).getString("picUrl"));
										picList.add(gxn);
									}
									gxe.setAdvImageList(picList);
									mListItems.add(gxe);
								}
								// The adapter exists only after the first answer. Later pulls
								// notify it, and a first-load answer (isfirst 1) builds a new
								// adapter over the same mListItems.
								if (mem_isQueryFirst == 0) {
									mAdapter.notifyDataSetChanged();
									new FinishRefresh().execute();
								} else {
									initList();
								}
							}
						} catch (JSONException e) {
							Log.e("Mytag", "mtFragment-----" + e.getMessage());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// Only network, no-connection, timeout and server errors switch to the
						// error page. Any other error leaves the loading image as it is.
						if (error instanceof NetworkError
								|| error instanceof NoConnectionError
								|| error instanceof TimeoutError
								|| error instanceof ServerError) {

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
									RadishAnimation.startAnimation(imageView);
									errorlayout.setVisibility(View.GONE);
									// The retry asks again at the current page's offset as a first
									// load, so initList runs once more.
									initData(Integer.toString(pageCount * Integer.parseInt(pageNumber)), 1);
								}
							});
						}
					}
				});

		// Each request waits 10000 ms, is retried once, and keeps the same timeout (backoff
		// multiplier 1.0).
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
		mQueue.add(jsonObjectRequest);
	}

	private void initList() {
		mAdapter = new AppMTListViewAdapter(mListItems, context, null);
		mListView.setAdapter(mAdapter);
		// BOTH enables pull-down (reload) and pull-up (next page).
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				pullDownToRefresh();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				pullUpToRefresh();
			}
		});
	}

	/**
	 * The list is emptied and redrawn before the request, so old rows vanish at once; the reload
	 * starts at offset 0.
	 */
	private void pullDownToRefresh() {
		pageCount = 0;
		mListItems.clear();
		mAdapter.notifyDataSetChanged();
		initData(Integer.toString(pageCount), 0);
	}

	private void pullUpToRefresh() {
		// The page is advanced before asking; from pageCount 0 the next pull asks for begNum=10.
		pageCount++;
		initData(Integer.toString(pageCount * Integer.parseInt(pageNumber)), 0);
	}

	/**
	 * The background step does nothing. onPostExecute runs later on the main thread, so
	 * onRefreshComplete is called after the current response callback has finished.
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
