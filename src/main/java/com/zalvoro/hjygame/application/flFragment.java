/*
 * Shows a category screen. onCreateView inflates the layout, starts a loading animation and fires
 * one Volley request for advertisements and game classes. When the response arrives with flag
 * "succ", the handler hides the animation and the error page. It then fills mListItems with one
 * advertisement entry followed by one entry per first-level class, and rebuilds the list adapter.
 * Network, connection, timeout and server errors hide the list, show an error page and arm a retry
 * button that repeats the request.
 */
package com.zalvoro.hjygame.application;

import android.app.Activity;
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
import com.zalvoro.hjygame.adapter.GameFLListViewAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.entity.fgame_fl_entity_secondClass;
import com.zalvoro.hjygame.entity.game_fl_entity;
import com.zalvoro.hjygame.entity.game_xy_entity_adv;
import com.zalvoro.hjygame.personcenter.RadishAnimation;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class flFragment extends Fragment {
	// 上下文对象Activity
	private Activity context;

	// 视图展开view对象
	private View layout;

	// 列表
	private PullToRefreshListView mListView;

	// 解析后的后台传过来的数据
	private ArrayList<game_fl_entity> mListItems;

	// 向后台发送请求的消息队列
	private RequestQueue mQueue;

	// 异步加载图片类ImageLoader
	private ImageLoader mImageLoader;

	// 适配器
	private GameFLListViewAdapter mAdapter;

	/**
	 * Loading image; it is hidden once a response or a handled error arrives and shown again by
	 * the retry button.
	 */
	private ImageView imageView;
	
	// 自定义的错误提示布局
	private LinearLayout errorlayout;
	/**
	 * Its click listener is set only inside the error handler, so the button does nothing until a
	 * handled error has occurred.
	 */
	private Button errorbtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/************************************** 初始化 **********************************************/
		this.context = getActivity();
		this.layout = context.getLayoutInflater().inflate(
				R.layout.game_xy_refresh, null);
		this.mListItems = new ArrayList<game_fl_entity>();
		this.mQueue = MySingleVolley.getInstance(context).getRequestQueue();
		this.mImageLoader = MySingleVolley.getInstance(context)
				.getImageLoader();
		// initData runs before the view fields below are assigned. This works because Volley
		// delivers its callbacks on the main thread only after onCreateView has returned.
		initData();
		imageView = (ImageView) layout.findViewById(R.id.iv_loading_pic);
		mListView = (PullToRefreshListView) layout
				.findViewById(R.id.game_xy_listview);
		RadishAnimation.startAnimation(imageView);
		errorlayout = (LinearLayout) layout.findViewById(R.id.ll_error_page);
		errorbtn = (Button) layout.findViewById(R.id.btn_load_again);
		return layout;
	}

	private void initData() {
		// The response must carry "flag", an "adv" array and a "game_class" array. A missing key
		// throws JSONException, which the catch below only logs.
		String server_url = serverApiURL.serverIP
				+ serverApiURL.queryGameFLURL + "?advType=4&classType=1";
		final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				server_url, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// Any flag other than "succ" leaves the screen untouched, with the
							// loading animation still running.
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
								JSONArray advJson = response
										.getJSONArray("adv");
								ArrayList<game_xy_entity_adv> advList = new ArrayList<game_xy_entity_adv>();
								for (int i = 0; i < advJson.length(); i++) {
									game_xy_entity_adv advEntity = new game_xy_entity_adv();
									advEntity.setTitle(advJson.getJSONObject(i)
											.getString("advName"));
									advEntity.setLogoURL(advJson
											.getJSONObject(i).getString(
													"advLogo"));
									advEntity.setPageURL(advJson
											.getJSONObject(i).getString(
													"advUrl"));
									advList.add(advEntity);
								}
								// All advertisements are wrapped in one entry that is added ahead
								// of this response's class entries.
								game_fl_entity gxe = new game_fl_entity();
								gxe.setAdvImageList(advList);
								mListItems.add(gxe);

								JSONArray gameJson = response
										.getJSONArray("game_class");
								for (int i = 0; i < gameJson.length(); i++) {
									game_fl_entity gfe = new game_fl_entity();
									gfe.setOne(gameJson.getJSONObject(i)
											.getString("id"));
									gfe.setOneName(gameJson.getJSONObject(i)
											.getString("firstClassName"));
									// Each first-level class carries its second-level classes as
									// id and className pairs, collected into one list on that
									// class's entry.
									JSONArray twoJson = gameJson
											.getJSONObject(i).getJSONArray(
													"secondClassList");
									ArrayList<fgame_fl_entity_secondClass> flenarr = new ArrayList<fgame_fl_entity_secondClass>();
									for (int j = 0; j < twoJson.length(); j++) {
										fgame_fl_entity_secondClass ffes = new fgame_fl_entity_secondClass();
										ffes.setId(twoJson.getJSONObject(j)
												.getString("id"));
										ffes.setName(twoJson.getJSONObject(j)
												.getString("className"));
										flenarr.add(ffes);
									}
									gfe.setTwo(flenarr);
									mListItems.add(gfe);
								}
								// Builds a new adapter over the filled list instead of notifying
								// the old one.
								initList();
							}
						} catch (JSONException e) {
							Log.e("Mytag", "flFragment-----" + e.getMessage());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Only these four error types change the screen; any other VolleyError
						// leaves the animation running and sets no retry listener.
						if (error instanceof NetworkError
								|| error instanceof NoConnectionError
								|| error instanceof TimeoutError
								|| error instanceof ServerError) {
							if (mListView.getVisibility() == View.VISIBLE) {
								mListView.setVisibility(View.GONE);
							}
							errorlayout.setVisibility(View.VISIBLE);
							if (RadishAnimation.isRunnding()) {
								RadishAnimation.endAnimation(imageView);
							}
							imageView.setVisibility(View.GONE);

							// The listener is set again on each handled error. A click restarts
							// the animation, hides the error page and sends the same request
							// again.
							errorbtn.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									imageView.setVisibility(View.VISIBLE);
									RadishAnimation.startAnimation(imageView);
									errorlayout.setVisibility(View.GONE);
									initData();
								}
							});
						}
					}
				});
		// Sets a 10 second first timeout and one retry. With a multiplier of 1.0, Volley adds the
		// current timeout once, so the retry waits 20 seconds.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
		mQueue.add(jsonObjectRequest);
		// Attaches an adapter over the still empty list right away, so the list view has an
		// adapter while the request is in flight.
		initList();
	}

	/**
	 * Looks the list view up itself because the first call comes from initData, before
	 * onCreateView has assigned mListView.
	 */
	private void initList() {
		mListView = (PullToRefreshListView) layout
				.findViewById(R.id.game_xy_listview);
		mAdapter = new GameFLListViewAdapter(mListItems, context, null);
		mListView.setAdapter(mAdapter);
		// Pull gestures are disabled, so the empty refresh callbacks below have no effect.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}
				});
	}
}
