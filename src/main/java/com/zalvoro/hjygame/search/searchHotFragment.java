/*
 * Builds the hot tab of the search screen from two JSON GET requests sent through the Volley queue
 * when the view is created. One response fills a NextGridLayout with up to 25 tappable keywords,
 * each opening searchResult with that word. The other fills four fixed icon-and-title slots with
 * ranked apps, each opening DetailMainActivity with the app id. Responses are used only when flag
 * is succ, and failed requests leave the views as inflated.
 */
package com.zalvoro.hjygame.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.umeng.socialize.utils.Log;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.commend.NextGridLayout;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class searchHotFragment extends Fragment {

	private View layout;
	private Activity context;
	/**
	 * This intent and detailIntent are built in initData and reused on every tap, each tap
	 * overwriting the ListString extra.
	 */
	private Intent searchIntent;

	/* 用于网络连接部分 */
	private ImageLoader mImageLoader;
	private RequestQueue mQueue;

	/* 用于热门关键词 */
	private NextGridLayout nextGridLayout;
	
	private Intent detailIntent;


	/* onCreateView:侦听热门关键词 */
	private View.OnClickListener hisKeyListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The cast holds because this listener is only attached to the TextViews made for hot
			// keywords.
			TextView keyTextView = (TextView) v;

			ArrayList<String> stringList = new ArrayList<String>();
			stringList.add(keyTextView.getText().toString());
			searchIntent.putStringArrayListExtra("ListString", stringList);
			startActivity(searchIntent);
		}
	};

	/* onCreateView:侦听童鞋也搜 */
	private View.OnClickListener hisKeyListener_guss_title = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			
			ArrayList<String> stringList = new ArrayList<String>();
			// The tag is the appId stored on both the icon and the title of a slot. The second
			// entry marks that the detail screen was opened from this tab.
			stringList.add(v.getTag().toString());
			stringList.add("searchHot"); 
			detailIntent.putStringArrayListExtra("ListString", stringList);
			startActivity(detailIntent);  
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		layout = context.getLayoutInflater().inflate(R.layout.search_hotkey,
				null);

		mQueue = MySingleVolley.getInstance(context).getRequestQueue();
		mImageLoader = MySingleVolley.getInstance(context).getImageLoader();

		initData();
		return layout;
	}
	
	private void initData() {
		searchIntent = new Intent();
		searchIntent.setClass(context, searchResult.class);
		
		detailIntent=new Intent();
		detailIntent.setClass(context, DetailMainActivity.class);

		nextGridLayout = (NextGridLayout) layout
				.findViewById(R.id.search_hot_groupview);
		// Starts the grid empty so only keywords from the response appear.
		nextGridLayout.removeAllViews();

		/* 扫描热门关键词 */
		String server_url = serverApiURL.serverIP
				+ serverApiURL.searchHotKeyURL;
		// A null request body makes Volley send this as a GET.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				server_url,
				null,
				new Response.Listener<JSONObject>() {
					@SuppressLint("NewApi")
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("flag").equals("succ")) {
								JSONArray hotKeyJson = response
										.getJSONArray("hotKey");
								// Stops at 25 keywords even if the server returns more; an empty
								// array adds nothing.
								for (int i = 0; (i < hotKeyJson.length())
										&& (i < 25); i++) {
									TextView button = new TextView(context);
									button.setText(hotKeyJson.getJSONObject(i)
											.getString("keyWord"));

									button.setGravity(Gravity.CENTER_HORIZONTAL);

									button.setBackgroundResource(R.drawable.drawable_ilike_key);
									button.setOnClickListener(hisKeyListener);
									nextGridLayout.addView(button);
								}

							}
						} catch (JSONException e) {
							// A missing field ends the loop at that entry; keywords already added
							// stay in the grid.
							Log.e("Mytag",
									"searchHotFragment-----" + e.getMessage());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});

		/* 扫描童鞋也搜 */
		String server_url_guss = serverApiURL.serverIP
				+ serverApiURL.queryRankURL + "?begNum=0&" + "fetchNum=4&"
				+ "tabNum=2&" + "uid=" + serverSession.personinfo.getUid();
		// The query asks for begNum=0, fetchNum=4 and tabNum=2 for the current user's uid, read
		// when initData runs; four matches the slots filled below.
		JsonObjectRequest jsonObjectRequest_guss = new JsonObjectRequest(
				server_url_guss, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							if ((response.getString("flag").equals("succ"))) {
								JSONArray pmJson = response
										.getJSONArray("data");

								/* 轮询添加子view */
								for (int i = 0; i < pmJson.length() && i < 4; i++) {
									ImageView iconImg = null;
									TextView iconTitle = null;
									switch (i) {
									case 0:
										iconImg = (ImageView) layout
												.findViewById(R.id.search_hot_img1);
										iconTitle = (TextView) layout
												.findViewById(R.id.search_hot_title1);
										break;
									case 1:
										iconImg = (ImageView) layout
												.findViewById(R.id.search_hot_img2);
										iconTitle = (TextView) layout
												.findViewById(R.id.search_hot_title2);
										break;
									case 2:
										iconImg = (ImageView) layout
												.findViewById(R.id.search_hot_img3);
										iconTitle = (TextView) layout
												.findViewById(R.id.search_hot_title3);
										break;
									case 3:
										iconImg = (ImageView) layout
												.findViewById(R.id.search_hot_img4);
										iconTitle = (TextView) layout
												.findViewById(R.id.search_hot_title4);
										break;
									default:
										break;
									}
									// 游戏名
									String iconTitleStr=pmJson.getJSONObject(i).getString("appName");
									// Names longer than five characters are cut to four plus an
									// ellipsis, e.g. a seven-character name keeps its first four
									// characters and gains "…". A five-character name stays whole.
									if(iconTitleStr.length()>5){
										iconTitleStr=iconTitleStr.substring(0, 4)+"…";
									}
									
									iconTitle.setText(iconTitleStr);
									iconTitle.setTag(pmJson.getJSONObject(i)
											.getString("appId"));
									iconTitle
											.setOnClickListener(hisKeyListener_guss_title);
									
									// 图标
									ImageLoader.ImageListener listener = ImageLoader
											.getImageListener(
													iconImg,
													R.drawable.img_loading_rotate,
													R.drawable.img_loading_rotate);
									// The listener shows the loading drawable while the icon
									// downloads, and the same drawable if the download fails.
									mImageLoader
											.get(pmJson.getJSONObject(i)
													.getString("iconUrl"),
													listener);
									iconImg.setTag(pmJson.getJSONObject(i)
											.getString("appId"));
									iconImg
											.setOnClickListener(hisKeyListener_guss_title);
								}

							}
						} catch (JSONException e) {
							// Slots filled before a missing field keep their data; later slots
							// stay as inflated.
							Log.e("Mytag",
									"searchHotFragment-----" + e.getMessage());
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
		// Both requests are only queued here; their listeners run later, after onCreateView has
		// returned the layout.
		mQueue.add(jsonObjectRequest_guss);
		mQueue.add(jsonObjectRequest);
	}

}
