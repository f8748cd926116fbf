/*
 * Shows the user's saved keywords as tappable tags with the apps the server matches to them, and
 * falls back to hot keywords and ranked apps when either list is empty. initData drives the page:
 * one request returns keys, apps and hot keywords, and its response picks one of three layouts and
 * builds a new add-key dialog. initData runs again after each successful add or delete. Tapping a
 * tag asks for confirmation and deletes that key by its server id. Hot keywords and the add dialog
 * submit new keys through addConfirmBox. jhDialog is shown while these calls run and is dismissed
 * by the response that ends them.
 */
package com.zalvoro.hjygame.commend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.socialize.utils.Log;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.adapter.PmListViewAdapter;
import com.zalvoro.hjygame.commend.addKeyDialog.OnCustomDialogListener;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.entity.pm_jingpin_entity;
import com.zalvoro.hjygame.personcenter.PersonCenterDialog;
import com.zalvoro.hjygame.personcenter.PersonCenterDialog.OnClickConfirmListener;
import com.zalvoro.hjygame.personcenter.RadishAnimation;
import com.zalvoro.hjygame.personcenter.utils.CustomerProgressBarDialog;
import com.zalvoro.hjygame.search.searchResult;
import com.zalvoro.hjygame.tool.ImageShower;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ilikeFragment extends Fragment {

	private Activity mActivity;
	private View mView;
	/**
	 * TextViews for up to seven hot keywords, rebuilt on each successful load and handed to the
	 * new addKeyDialog.
	 */
	private ArrayList<TextView> arrayList;
	private RequestQueue mQueue;
	/**
	 * Holds one tag per saved key; initData clears it first, so a reload does not duplicate tags.
	 */
	private NextGridLayout nextGridLayout;
	private NextGridLayout nextGridLayoutHotkey;
	private ScrollView scrollView;
	private ImageView imageview;
	/**
	 * Null until the first successful load creates it, and replaced on every later load; addbtnImg
	 * stays hidden until then because its click calls dialog.show().
	 */
	private addKeyDialog dialog;
	private ImageView addbtnImg;
	private TextView nokeyTagTextView;
	private RelativeLayout relativeLayout;
	/**
	 * Progress dialog shown while an add, delete or reload is in flight.
	 */
	private CustomerProgressBarDialog jhDialog;

	private Button errorbtn;
	private LinearLayout mLinearlayout;
	private LinearLayout errorlayout;
	private LinearLayout hotkeyLayout;

	private PmListViewAdapter mAdapter;
	/**
	 * Apps matched to the user's keys; it is refilled in place from appList and handed to a fresh
	 * adapter by initList.
	 */
	private ArrayList<pm_jingpin_entity> mListItems;
	private PullToRefreshListView mListView;

	 /**
	  * Both intents are created only in initDataHotkey, before any view that fires them gets its
	  * listener.
	  */
	 private Intent detailIntent;
	 private Intent searchIntent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		mView = mActivity.getLayoutInflater().inflate(
				R.layout.commend_ilike, null);
		mQueue = MySingleVolley.getInstance(mActivity).getRequestQueue();
		arrayList = new ArrayList<TextView>();
		nextGridLayout = (NextGridLayout) mView
				.findViewById(R.id.common_groupview);
		nextGridLayout.setBackgroundColor(Color.parseColor("#f0f0f0"));
		scrollView = (ScrollView) mView
				.findViewById(R.id.scrollView_showMessages);
		relativeLayout = (RelativeLayout) mView
				.findViewById(R.id.commend_hotkey_title);
		nokeyTagTextView = (TextView) mView.findViewById(R.id.ilike_nokey_tag);
		
		jhDialog = new CustomerProgressBarDialog(mActivity);
		jhDialog.setCancleDialog(false);
		// This only queues the request; Volley runs its callbacks later on the main thread, after
		// the views found below have been assigned.
		initData();
		addbtnImg = (ImageView) mView.findViewById(R.id.common_ilike_addbtn);
		addbtnImg.setOnClickListener(addBtnListener);
		// Stays hidden until a successful load has built the add-key dialog that this button
		// opens.
		addbtnImg.setVisibility(View.GONE);
		imageview = (ImageView) mView.findViewById(R.id.common_ilike_pic);
		// The animation runs until initData's response, on success or on a network error, ends it
		// and hides the image.
		RadishAnimation.startAnimation(imageview);
		
		mLinearlayout = (LinearLayout)  mView.findViewById(R.id.ll_ilike);
		errorlayout = (LinearLayout) mView.findViewById(R.id.ll_error_page);
		errorbtn = (Button) mView.findViewById(R.id.btn_load_again);
		hotkeyLayout = (LinearLayout) mView.findViewById(R.id.ll_search_hotkey);
		
		mListItems = new ArrayList<pm_jingpin_entity>();
		mListView = (PullToRefreshListView) mView
				.findViewById(R.id.commend_ilike_listview);
		
		return mView;
	}

	/**
	 * Attached to every saved-key tag built in initData.
	 */
	private OnClickListener buttonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView keyTextView = (TextView) v;
			// The tag's view id is the key's server id, set when the tag was built, and the delete
			// request sends it.
			delConfirmBox(keyTextView.getText().toString(),
					keyTextView.getId());
		}
	};

	private OnClickListener hotKeyListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView keyTextView = (TextView) v;
			// A hot keyword tapped in the no-keys layout is added as one of the user's own keys.
			addConfirmBox(keyTextView.getText().toString());

		}
	};

	private OnClickListener addBtnListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.show();

		}
	};

	/**
	 * Reloads the whole page: on create, after each successful add or delete, from the add
	 * dialog's refreshData, and from the retry button.
	 */
	private void initData() {
		nextGridLayout.removeAllViews();
		// The key list is looked up by both user id and device token.
		String server_url = new StringBuilder().append(serverApiURL.serverIP)
				.append(serverApiURL.queryCommendKeyURL).append("?userId=")
				.append(serverSession.personinfo.getUid()).append("&deviceId=")
				.append(serverSession.personinfo.getDeviceTokenid()).toString();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url,
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("flag").equals("succ")) {
								mLinearlayout.setVisibility(View.VISIBLE);
								if (RadishAnimation.isRunnding())
									RadishAnimation.endAnimation(imageview);
								if (errorlayout.getVisibility() == View.VISIBLE)
									errorlayout.setVisibility(View.GONE);
								imageview.setVisibility(View.GONE);
								JSONArray myKeyJson = response
										.getJSONArray("userKey");
								JSONArray appJson = response.getJSONArray("appList");

								// Three layouts follow. Keys with matching apps show the tags and
								// the app list; keys without apps show the hot keyword grid and
								// ranked apps; no keys show the fixed hot keyword slots.
								if (myKeyJson.length() > 0) {
									nextGridLayout.setVisibility(View.VISIBLE);
									nokeyTagTextView.setVisibility(View.GONE);
									scrollView.setVisibility(View.GONE);
									relativeLayout.setVisibility(View.GONE);
									mListView.setVisibility(View.VISIBLE);
									hotkeyLayout.setVisibility(View.GONE);
									for (int i = 0; i < myKeyJson.length(); i++) {
										TextView button = new TextView(mActivity);
										button.setText(myKeyJson
												.getJSONObject(i).getString(
														"keyWord"));
										button.setGravity(Gravity.CENTER_HORIZONTAL);
										button.setOnClickListener(buttonListener);
										button.setBackgroundDrawable(getResources()
												.getDrawable(
														R.drawable.drawable_ilike_key));
										// Storing the key's server id as the view id lets
										// buttonListener delete by id without another lookup; the
										// id string must parse as an int.
										button.setId(Integer
												.parseInt(myKeyJson
														.getJSONObject(i)
														.getString("id")));
										nextGridLayout.addView(button);
									}
									
									if(appJson.length()> 0){
										// The list is reused, so old entries are cleared before it
										// is refilled.
										mListItems.clear();
										for (int i = 0; i < appJson.length(); i++) {
											
											pm_jingpin_entity gxe = new pm_jingpin_entity();
											gxe.setAppName(appJson.getJSONObject(i).getString("choseName"));
											gxe.setAppId(appJson.getJSONObject(i).getString("id"));
											gxe.setDownloadNum(appJson.getJSONObject(i).getString("downloadNum"));
											gxe.setPackageVol(appJson.getJSONObject(i).getString("packageVol"));
											gxe.setAppDetail(appJson.getJSONObject(i).getString("choseDes"));
											gxe.setIconUrl(appJson.getJSONObject(i).getString("iconUrl"));
											gxe.setStatus(appJson.getJSONObject(i).getString("appStatus"));
											gxe.setVersion(appJson.getJSONObject(i).getString("version"));
											gxe.setPackageName(appJson.getJSONObject(i).getString("packageName"));
											gxe.setDownload_url(appJson.getJSONObject(i).getString("apkUrl"));
											mListItems.add(gxe);
										}
										initList();
									}else{

										nokeyTagTextView.setVisibility(View.GONE);
										scrollView.setVisibility(View.GONE);
										relativeLayout.setVisibility(View.GONE);
										mListView.setVisibility(View.GONE);
										hotkeyLayout.setVisibility(View.VISIBLE);
										// Fills the hot keyword grid and the ranked-app slots with
										// two further requests.
										initDataHotkey();
										
									}
								} else {
									// With no saved keys, the scrolling hot keyword panel and its
									// title replace the tag grid and the app list.
									nextGridLayout.setVisibility(View.GONE);
									nokeyTagTextView.setVisibility(View.VISIBLE);
									scrollView.setVisibility(View.VISIBLE);
									relativeLayout.setVisibility(View.VISIBLE);
									mListView.setVisibility(View.GONE);
									hotkeyLayout.setVisibility(View.GONE);
									JSONArray hotKeyJson = response
											.getJSONArray("hotKey");
									// the layout has 18 fixed hot keyword slots
									for (int i = 0; i < hotKeyJson.length()
											&& i < 18; i++) {
										// Index i maps to slot i+1, and the loop bound keeps i
										// within the 18 cases, so keyTextView is set before use.
										// With 10 keywords, slots 1 to 10 are filled and 11 to 18
										// are left untouched.
										TextView keyTextView = null;
										switch (i) {
										case 0:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn1);
											break;
										case 1:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn2);
											break;
										case 2:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn3);
											break;
										case 3:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn4);
											break;
										case 4:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn5);
											break;
										case 5:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn6);
											break;
										case 6:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn7);
											break;
										case 7:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn8);
											break;
										case 8:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn9);
											break;
										case 9:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn10);
											break;
										case 10:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn11);
											break;
										case 11:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn12);
											break;
										case 12:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn13);
											break;
										case 13:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn14);
											break;
										case 14:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn15);
											break;
										case 15:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn16);
											break;
										case 16:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn17);
											break;
										case 17:
											keyTextView = (TextView) mView
													.findViewById(R.id.commend_hotkey_btn18);
											break;
										}

										keyTextView.setText(hotKeyJson
												.getJSONObject(i).getString(
														"keyWord"));
										keyTextView
												.setOnClickListener(hotKeyListener);

									}
								}

								// Runs for every successful response, whatever layout was chosen,
								// so the add dialog gets fresh suggestions on each load.
								JSONArray hotKeyJson = response
										.getJSONArray("hotKey");
								arrayList.clear();
								for (int i = 0; i < hotKeyJson.length()
										&& i < 7; i++) {
									TextView button = new TextView(mActivity);
									button.setText(hotKeyJson.getJSONObject(i)
											.getString("keyWord"));
									button.setGravity(Gravity.CENTER_HORIZONTAL);

									button.setBackgroundColor(Color
											.parseColor("#FD5300"));
									button.setTextColor(Color
											.parseColor("#ffffff"));
									button.setPadding(40, 10, 40, 10);
									button.setTextSize(18);
									arrayList.add(button);

								}
								
								// A new dialog is built on every load. Its callbacks send a chosen
								// key to addConfirmBox, a reload to initData, and progress display
								// to jhDialog.
								dialog = new addKeyDialog(mActivity, arrayList,
										mQueue, new OnCustomDialogListener() {

											@Override
											public void submitKey(String name) {
												addConfirmBox(name);
											}

											@Override
											public void refreshData() {
												initData();
											}

											@Override
											public void openJh() {
												jhDialog.show();
												
											}

											@Override
											public void closeJh() {
												jhDialog.dismiss();
											}
										});

								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								// The add button is revealed only now that dialog exists.
								addbtnImg.setVisibility(View.VISIBLE);

								// Ends the progress shown by addConfirmBox or delConfirmBox once
								// the reload they triggered has succeeded.
								jhDialog.dismiss();

							}
						} catch (JSONException e) {
							Log.e("Mytag","ilikeFragment-----" + e.getMessage());
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						jhDialog.dismiss();
						// Only connection, timeout and server errors switch to the error page;
						// other Volley errors just close the progress dialog.
						if (error instanceof NetworkError
								|| error instanceof NoConnectionError
								|| error instanceof TimeoutError
								|| error instanceof ServerError) {
							mLinearlayout.setVisibility(View.GONE);
							errorlayout.setVisibility(View.VISIBLE);

							if (RadishAnimation.isRunnding())
								RadishAnimation.endAnimation(imageview);

							imageview.setVisibility(View.GONE);
							// The retry listener is set again on each failure; it restarts the
							// animation, hides the error page and repeats the whole load.
							errorbtn.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									imageview.setVisibility(View.VISIBLE);
									RadishAnimation.startAnimation(imageview);
									errorlayout.setVisibility(View.GONE);
									initData();
								}
							});
						}
					}
				});

		// The first attempt times out after 10000 ms. Volley adds timeout × 1.0 on each retry, so
		// the single retry gets 20000 ms.
		jsonObjectRequest
				.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
						1,
						1.0f));
		// The tag lets onDestroy cancel this request through cancelAll(this).
		jsonObjectRequest.setTag(this);

		mQueue.add(jsonObjectRequest);
	}

	private void initList() {
		// A new adapter is made on every load that returns apps, over the same mListItems list.
		mAdapter = new PmListViewAdapter(mListItems, mActivity, null, false,
				mListView, null, this, null, null);

		mListView.setAdapter(mAdapter);
		// Pull-to-refresh is disabled, so neither refresh callback below is expected to fire.
		mListView.setMode(Mode.DISABLED);
		mListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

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

	/**
	 * Sends the keyword with the user id; the outcome is handled in the response callbacks below.
	 */
	private void addMyKey(String theKey) {
		try {

			// The keyword is URL-encoded as UTF-8, so spaces and non-ASCII text survive in the
			// query string; a space, for example, becomes +.
			String server_url = new StringBuilder()
					.append(serverApiURL.serverIP)
					.append(serverApiURL.addCommendKeyURL).append("?keyWord=")
					.append(URLEncoder.encode(theKey, "UTF-8"))
					.append("&userId=")
					.append(serverSession.personinfo.getUid()).toString();
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
					server_url, null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							try {
								// On success the add dialog closes and initData reloads, and its
								// success path dismisses jhDialog. On a refusal or an error only
								// jhDialog is dismissed, so the add dialog stays open.
								if (response.getString("flag").equals("succ")) {
									dialog.dismiss();
									initData();

								} else {
									jhDialog.dismiss();
								}
							} catch (JSONException e) {
								Log.e("Mytag","ilikeFragment-----" + e.getMessage());
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							jhDialog.dismiss();
						}
					});

			mQueue.add(jsonObjectRequest);
		} catch (UnsupportedEncodingException e1) {
			Log.e("Mytag","ilikeFragment-----" + e1.getMessage());
		}
	}

	private void delMyKey(int theKeyId) {
		// Deletes by the key's server id alone; the keyword text is used only in the confirmation
		// title.
		String server_url = new StringBuilder().append(serverApiURL.serverIP)
				.append(serverApiURL.delCommendKeyURL).append("?id=")
				.append(theKeyId).toString();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url,
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// A successful delete rebuilds the page, and initData's success path
							// then dismisses jhDialog.
							if (response.getString("flag").equals("succ")) {
								initData();
							} else {
								jhDialog.dismiss();
							}
						} catch (JSONException e) {
							Log.e("Mytag","ilikeFragment-----" + e.getMessage());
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
	 * Sends the key straight away, with no confirmation step. jhDialog stays up until the success
	 * path in initData, or a failed or refused request, dismisses it.
	 */
	public void addConfirmBox(final String inTheKey) {

		jhDialog.show();
		addMyKey(inTheKey);
	}

	public void delConfirmBox(final String inTheKey, final int inTheKeyId) {

		// The title quotes the keyword, so the user sees which key is about to be removed.
		PersonCenterDialog dialog = new PersonCenterDialog(mActivity);
		dialog.setTitle("确认删除我的关键词\"" + inTheKey + "\"吗？");
		dialog.setType("say");
		dialog.setOnClickConfirmListener(new OnClickConfirmListener() {

			@Override
			public void onClickConfirm(int index) {
				// Only a confirm index of 2 starts the delete; any other index sends nothing.
				if (index == 2) {
					jhDialog.show();
					delMyKey(inTheKeyId);
				}

			}
		});
		dialog.show();
	}
	
	private OnClickListener hisKeyListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView textView = (TextView) v;
			// searchResult receives, under the key ListString, a one-item list holding the tapped
			// keyword.
			ArrayList<String> strings = new ArrayList<String>();
			strings.add(textView.getText().toString());
			searchIntent.putStringArrayListExtra("ListString", strings);
			startActivity(searchIntent);
		}
	};

	private OnClickListener hisKeyListener_guss_title = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ArrayList<String> strings = new ArrayList<String>();
			// The view's tag holds the app id set in initDataHotkey; the list sent is that id
			// followed by the marker searchHot.
			strings.add(v.getTag().toString());
			strings.add("searchHot");
			detailIntent.putStringArrayListExtra("ListString", strings);
			startActivity(detailIntent);
		}
	};

	private void initDataHotkey() {
		
		// The intents are rebuilt on each call and reused by the click listeners for every tap.
		searchIntent = new Intent();
		searchIntent.setClass(mActivity, searchResult.class);
		detailIntent = new Intent();
		detailIntent.setClass(mActivity, DetailMainActivity.class);
		
		nextGridLayoutHotkey = (NextGridLayout) hotkeyLayout.findViewById(R.id.search_hot_groupview);
		// Cleared first, so a repeated load does not duplicate keyword tags.
		nextGridLayoutHotkey.removeAllViews();
		String server_url =  new StringBuilder().append(serverApiURL.serverIP)
				.append(serverApiURL.searchHotKeyURL).toString();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url,null, new Response.Listener<JSONObject>() {
			@SuppressLint("NewApi")
			@Override
			public void onResponse(JSONObject response){
				try {
					if (response.getString("flag").equals("succ")) {
						JSONArray hotKeyJson = response.getJSONArray("hotKey");
						// At most 25 hot keywords are shown.
						for (int i = 0; i < hotKeyJson.length()&& i < 25; i++) {
							TextView button = new TextView(mActivity);
							button.setText(hotKeyJson.getJSONObject(i).getString("keyWord"));
							button.setGravity(Gravity.CENTER_HORIZONTAL);
							button.setBackground(getResources().getDrawable(R.drawable.drawable_ilike_key));
							button.setOnClickListener(hisKeyListener);
							nextGridLayoutHotkey.addView(button);

						}
					}
				}catch (JSONException e) {
					Log.e("Mytag","ilikeFragment-----" + e.getMessage());
				}
			}
		}, new Response.ErrorListener() {

			// Failures are ignored, which leaves the grid empty after the clear above.
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		
		String server_url_guss = new StringBuilder().append(serverApiURL.serverIP)
				.append(serverApiURL.queryRankURL).append("?begNum=0&fetchNum=4&tabNum=2&uid=")
				.append(serverSession.personinfo.getUid()).toString();
		JsonObjectRequest jsonObjectRequest_guss = new JsonObjectRequest(server_url_guss,null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response){
				try {
					if (response.getString("flag").equals("succ")) {
						JSONArray pmJson = response.getJSONArray("data");
						for (int i = 0; i < pmJson.length()&& i < 4; i++) {
							ImageView iconImg = null;
							TextView iconTitle = null;
							// Index i fills icon and title slot i+1; the loop bound keeps i within
							// the four cases.
							switch (i) {
							case 0:
								iconImg =(ImageView) hotkeyLayout.findViewById(R.id.search_hot_img1);
								iconTitle =(TextView) hotkeyLayout.findViewById(R.id.search_hot_title1);
								break;
							case 1:
								iconImg =(ImageView) hotkeyLayout.findViewById(R.id.search_hot_img2);
								iconTitle =(TextView) hotkeyLayout.findViewById(R.id.search_hot_title2);
								break;
							case 2:
								iconImg =(ImageView) hotkeyLayout.findViewById(R.id.search_hot_img3);
								iconTitle =(TextView) hotkeyLayout.findViewById(R.id.search_hot_title3);
								break;
							case 3:
								iconImg =(ImageView) hotkeyLayout.findViewById(R.id.search_hot_img4);
								iconTitle =(TextView) hotkeyLayout.findViewById(R.id.search_hot_title4);
								break;
							}
							String iconTitleStr =pmJson.getJSONObject(i).getString("appName");
							// Names longer than five characters are cut to four plus an ellipsis:
							// a seven-character name becomes its first four characters and …,
							// while a five-character name is kept whole.
							if(iconTitleStr.length() > 5){
								iconTitleStr =iconTitleStr.substring(0,4) + "…";
							}
							iconTitle.setText(iconTitleStr);
							// Title and icon both carry the app id as their tag, and
							// hisKeyListener_guss_title sends it to the detail page.
							iconTitle.setTag(pmJson.getJSONObject(i).getString("appId"));
							iconTitle.setOnClickListener(hisKeyListener_guss_title);
							
							ImageShower.displayImage(mActivity,iconImg,pmJson.getJSONObject(i).getString("iconUrl"),0,0,0);
							iconImg.setTag(pmJson.getJSONObject(i).getString("appId"));
							iconImg.setOnClickListener(hisKeyListener_guss_title);
						}
					}
				}catch (JSONException e) {
					Log.e("Mytag","ilikeFragment-----" + e.getMessage());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}

		});
		// Both requests are tagged so onDestroy can cancel them. They run independently, so the
		// grid and the slots may fill in either order.
		jsonObjectRequest_guss.setTag(this);
		jsonObjectRequest.setTag(this);
		mQueue.add(jsonObjectRequest_guss);
		mQueue.add(jsonObjectRequest);
	}

	@Override
	public void onDestroy() {
		// mAdapter exists only after a load that returned apps. Its watcher and receiver are
		// cancelled before the fragment goes away, and so are the page's pending requests.
		mQueue.cancelAll(this);
		if(mAdapter !=null){
			mAdapter.cancelWatcher();
			mAdapter.cancelReceiver();
		}
		super.onDestroy();
	}
	
}
