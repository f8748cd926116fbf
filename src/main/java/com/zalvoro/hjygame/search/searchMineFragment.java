/*
 * Shows the current user's search history as a vertical list of tappable words, each opening
 * searchResult with that word. On view creation it shows a progress dialog, reports a search_me
 * page view and requests the history. The response rebuilds the list and mirrors the words in
 * mineWordList. onResume puts the word last submitted in SSActivity at the front and redraws,
 * keeping at most ten. The clear button asks for confirmation, sends a delete request and, on
 * success, reloads through initData.
 */
package com.zalvoro.hjygame.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.umeng.socialize.utils.Log;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.personcenter.PersonCenterDialog;
import com.zalvoro.hjygame.personcenter.utils.CustomerProgressBarDialog;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class searchMineFragment extends Fragment {

	private View layout;
	private LinearLayout linear;
	private Activity context;

	private TextView clearBtn;

	/* 用于网络连接部分 */
	private RequestQueue mQueue;
	/**
	 * Words currently shown, in display order; onResume edits it and redraws the list from it.
	 */
	private List<String> mineWordList;

	private CustomerProgressBarDialog jhDialog;
	
	private Intent searchIntent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		layout = context.getLayoutInflater()
				.inflate(R.layout.search_mine, null);

		mQueue = MySingleVolley.getInstance(context).getRequestQueue();
		// The dialog is dismissed by the success branch of the keyword response or by its failure.
		jhDialog = new CustomerProgressBarDialog(context);
		mineWordList = new ArrayList<String>();

		jhDialog.setCancleDialog(true);
		jhDialog.show();
		sendPageData();
		initData();

		initDelMySearch();
		return layout;
	}

	/* onCreateView:侦听我的搜索关键词 */
	private View.OnClickListener hisKeyListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only attached to the history TextViews, so the cast holds.
			TextView keyTextView = (TextView) v;

			ArrayList<String> stringList =new ArrayList<String>();
			stringList .add(keyTextView.getText().toString());
			searchIntent.putStringArrayListExtra("ListString", stringList );
			startActivity(searchIntent);
		}
	};

	@SuppressLint("NewApi")
	private void initData() {
		searchIntent = new Intent();
		searchIntent.setClass(context, searchResult.class);
		
		// 刷新历史搜索热键
		linear = (LinearLayout) layout
				.findViewById(R.id.ll_search_mine_keyword);
		// Clearing before the request means a reload after deletion shows no old words while it
		// waits.
		linear.removeAllViews();
		mineWordList.clear();

		String server_url = serverApiURL.serverIP + serverApiURL.searchMyKeyURL
				+ "?userId=" + serverSession.personinfo.getUid();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				server_url,
				null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("flag").equals("succ")) {
								jhDialog.dismiss();
								JSONArray myKeyJson = response
										.getJSONArray("keyword");

								int smallcount = 0;
								int count = myKeyJson.length();

								// Picks the lowest index shown, so at most the last ten entries
								// are used. 15 entries give indices 14 down to 5, and 3 give 2
								// down to 0. With none, smallcount is 1 and the loop does not run.
								if (count >= 10) {
									smallcount = count - 10;
								} else if (count < 10 && count > 0) {
									smallcount = 0;
								} else {
									smallcount = 1;
								}

								// Cleared again because onResume may have added buttons and
								// words before this response arrived.
								linear.removeAllViews();
								mineWordList.clear();

								// Walks backwards, so the array's last entry is shown first.
								for (int i = count - 1; i >= smallcount; i--) {
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);

									// Adds a 28 px gap above each word.
									lp.setMargins(0, 28, 0, 0);
									//历史热键
									TextView button = new TextView(context);
									
									button.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);//设置字体大小
									button.setTextColor(Color.parseColor("#e83917"));//设置字体颜色
									
									button.setLayoutParams(lp);
									
									
									button.setText(myKeyJson.getJSONObject(i)
											.getString("keyWord"));

									button.setGravity(Gravity.CENTER_HORIZONTAL);
									button.setOnClickListener(hisKeyListener);
									linear.addView(button);

									mineWordList.add(myKeyJson.getJSONObject(i)
											.getString("keyWord"));
								}
							}
						} catch (JSONException e) {
							Log.e("Mytag",
									"searchMineFragment-----" + e.getMessage());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						jhDialog.dismiss();
					}
				});
		mQueue.add(jsonObjectRequest);
	}
	/**
	 * Reads the application through getActivity(), so it needs the fragment attached; onCreateView
	 * calls it while that holds.
	 */
	public void sendPageData(){
		HjyApplication app=(HjyApplication)getActivity().getApplication();
		app.initData();
		app.uploadPageData("search_me", new Date());
	}

	private void initDelMySearch() {

		clearBtn = (TextView) layout.findViewById(R.id.search_clear_mine);
		clearBtn.setOnClickListener(delListener);
	}

	private View.OnClickListener delListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			delConfirmBox();
		}
	};

	/* 删除我搜索记录的提醒框 */
	public void delConfirmBox() {
		PersonCenterDialog personCenterDialog = new PersonCenterDialog(context);
		personCenterDialog.setTitle("确认清除我的搜索记录吗？");
		personCenterDialog.setType("say");
		personCenterDialog
				.setOnClickConfirmListener(new PersonCenterDialog.OnClickConfirmListener() {

					@Override
					public void onClickConfirm(int withType) {
						// Only a confirm value of 2 sends the delete request; any other value does
						// nothing here.
						if (withType == 2) {
							delMyKey();
						}
					}
				});
		personCenterDialog.show();
	}

	/* 清空个人热搜索关键词 */
	private void delMyKey() {
		// Asks the server to delete the current uid's history. The list stays as it is until the
		// answer is succ, then initData fetches it again.
		String server_url = serverApiURL.serverIP
				+ serverApiURL.searchDelKeyURL + "?userId="
				+ serverSession.personinfo.getUid();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				server_url, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("flag").equals("succ")) {
								initData();
							}
						} catch (JSONException e) {
							Log.e("Mytag",
									"searchMineFragment-----" + e.getMessage());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});

		mQueue.add(jsonObjectRequest);
	}

	@Override
	public void onResume() {
		// mineWordList is null until onCreateView has run, and searchWord is set only by a submit
		// in SSActivity.
		if (mineWordList != null && SSActivity.searchWord != null) {

			// Below ten words the new one is just put in front. At ten the last is dropped first,
			// so the count stays ten with the new word at index 0. A word already present is added
			// again, not moved.
			if (mineWordList.size() < 10) {
				mineWordList.add(0, SSActivity.searchWord);
			} else {
				mineWordList.remove(9);
				mineWordList.add(0, SSActivity.searchWord);
			}

			// Rebuilds every row from mineWordList with the same style as the rows made from the
			// server response.
			linear.removeAllViews();

			for (int i = 0; i < mineWordList.size(); i++) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				lp.setMargins(0, 28, 0, 0);

				TextView button = new TextView(context);
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);//设置字体大小
				button.setTextColor(Color.parseColor("#e83917"));//设置字体颜色
				
				button.setLayoutParams(lp);
				button.setText(mineWordList.get(i));

				button.setGravity(Gravity.CENTER_HORIZONTAL);
				button.setOnClickListener(hisKeyListener);
				linear.addView(button);
				
			}
			// Taken once, so a later return does not add the same word again.
			SSActivity.searchWord = null;
		}
		super.onResume();
	}
}
