/*
 * Shows a paged list of videos in rows of two, with pull-down to reload from the start and pull-up
 * to fetch the next page. Each request asks for pageNumber entries starting at pageCount times
 * pageNumber. The response handler reads mem_isQueryFirst to choose between building the adapter
 * with initList and notifying the existing adapter, then ending the pull through FinishRefresh. A
 * failure flag or a network, connection, timeout or server error shows the error page, whose
 * button repeats the current page as a first load.
 */
package com.zalvoro.hjygame.game;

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
import com.zalvoro.hjygame.adapter.GameSPListViewAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.entity.fgame_sp_entity;
import com.zalvoro.hjygame.personcenter.RadishAnimation;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class spFragment extends Fragment {

	private View layout;
	private RequestQueue mQueue;
	private PullToRefreshListView mListView;
	private ArrayList<fgame_sp_entity> mListItems;
	private GameSPListViewAdapter mAdapter;
	private Activity context;
	private ImageView imageView;
	private LinearLayout errorlayout; // 连接错误页面
	private Button errorbtn;
	/**
	 * Page size, kept as a String for the URL and parsed back to int when computing offsets;
	 * pageCount is the zero-based page index.
	 */
	private String pageNumber="10";
	private int pageCount = 0;
	/**
	 * Set on every initData call and read when its response arrives.
	 */
	private int mem_isQueryFirst = 1; // 1 初次查询 // 0 不是首次查询

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();
		layout = context.getLayoutInflater().inflate(R.layout.game_xy_refresh,
				null);
		mListItems = new ArrayList<fgame_sp_entity>();
		mQueue = MySingleVolley.getInstance(context).getRequestQueue();
		// The first load starts at offset 0 with isfirst 1; the views it uses are looked up below
		// before Volley can deliver the response on the main thread.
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

		String server_url = serverApiURL.serverIP
				+ serverApiURL.queryGameSPURL+"?begNum="+begNum+"&fetchNum="+pageNumber;
		Log.i("gameVideo",server_url);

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

								JSONArray gameJson = response
										.getJSONArray("vedio");
								// Two entries per row: for 5 entries i runs 0, 2, 4, giving 3
								// rows. At i=4 the length is odd and i is the last index, so the
								// second half of that row stays null.
								for (int i = 0; i < gameJson.length(); i = i + 2) {

									fgame_sp_entity gxe = new fgame_sp_entity();

									gxe.setId1(gameJson.getJSONObject(i)
											.getString("id"));

									gxe.setName1(gameJson.getJSONObject(i)
											.getString("vedioName"));

									gxe.setImg1(gameJson.getJSONObject(i)
											.getString("vedioLogoUrl"));

									if (gameJson.length() % 2 == 1&&i==(gameJson.length()-1)) {

									} else {
										gxe.setId2(gameJson.getJSONObject(i+1)
												.getString("id"));							
										gxe.setName2(gameJson.getJSONObject(i+1)
												.getString("vedioName"));
										gxe.setImg2(gameJson.getJSONObject(i+1)
												.getString("vedioLogoUrl"));
									}
									
									mListItems.add(gxe);

								}
								// mAdapter is already set here, since a 0 comes only from the pull
								// handlers that initList registers; FinishRefresh then stops the
								// pull indicator.
								if (mem_isQueryFirst == 0) {
									mAdapter.notifyDataSetChanged();
									new FinishRefresh().execute();
								}else{
									// A first load, including a retry from the error page, builds
									// a new adapter over mListItems.
									initList();
								}
								

							} else {
								// A flag other than "succ" is handled like a network failure: the
								// list is hidden and the error page shown.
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
										// Retries the current page as a first load. After a failed
										// pull-up, pageCount is already incremented, so with
										// pageCount 2 it asks for begNum 20 again.
										initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)),1);
									}
								});
							}
						} catch (JSONException e) {
							// A missing key or a non-object entry throws. Rows added before the
							// throw stay in mListItems, and neither the adapter nor the pull
							// indicator is updated.
							Log.e("Mytag", "spFragment-----" + e.getMessage());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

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
									initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)),1);

								}
							});

						}

					}
				});

		// 10000 ms timeout, one retry and multiplier 1.0, so the retry waits 20000 ms before
		// onErrorResponse.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

		mQueue.add(jsonObjectRequest);

	}

	private void initList() {

		mListView = (PullToRefreshListView) layout
				.findViewById(R.id.game_xy_listview);

		mAdapter = new GameSPListViewAdapter(mListItems, context, null);
		mListView.setAdapter(mAdapter);

		// BOTH enables pull-down and pull-up, which go to the two handlers below.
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

	private void pullDownToRefresh() {

		// Back to page 0, so the next pull-up asks for begNum 10.
		pageCount = 0;
		// The list is cleared and the adapter notified before the request.
		mListItems.clear();
		mAdapter.notifyDataSetChanged();
		initData(Integer.toString(pageCount), 0);

	}

	private void pullUpToRefresh() {

		// Incremented before the request: from pageCount 1 this asks for begNum 20, fetchNum 10.
		pageCount++;
		initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)), 0);

	}

	/**
	 * Its background step is empty, so onRefreshComplete runs in onPostExecute on the main thread
	 * after the current callback has finished, not inside it.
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
