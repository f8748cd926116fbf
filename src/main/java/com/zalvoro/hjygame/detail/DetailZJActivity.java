/*
 * Shows one album's detail page: a header with logo, name, description and date, a list of apps,
 * and a comment list with a box for posting new comments. onCreate finds the views, shows the
 * progress dialog and calls init for the first load. Each init sends one Volley GET and rebuilds
 * both lists in its response callback. A posted comment calls init again without refreshing the
 * header, and the "more" footer calls init to show every comment. init, initList and getFooterView
 * share the lists and the two footer flags.
 */
package com.zalvoro.hjygame.detail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.umeng.socialize.utils.Log;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.adapter.PmListViewAdapter;
import com.zalvoro.hjygame.adapter.SayListViewAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.entity.pm_jingpin_entity;
import com.zalvoro.hjygame.personcenter.utils.CustomerProgressBarDialog;
import com.zalvoro.hjygame.personcenter.utils.PersoncenterToast;
import com.zalvoro.hjygame.personcenter.utils.SystemBarTintManager;
import com.zalvoro.hjygame.tool.ChildListView;
import com.zalvoro.hjygame.tool.ImageShower;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both lists hold pm_jingpin_entity objects; comment rows reuse the app fields for user name,
 * time, text and avatar.
 */
public class DetailZJActivity extends Activity implements OnClickListener {
	private ChildListView mListView;
	private PmListViewAdapter mAdapter;
	private LinearLayout mLinearLayout, noContentLayout, saylayout;
	/** 更多评论标识 **/
	private boolean isHasFootview = false;
	/** 评论数是否等于5 **/
	private boolean isEqualFive = false;
	private ArrayList<pm_jingpin_entity> mListItems;

	/** volley队列 **/
	private RequestQueue mQueue;
	/** 提交评论 **/
	private TextView saySubmitView;
	/** 评论edit **/
	private EditText editView;
	private Button errorbtn;

	/** 评论listview **/
	private ChildListView sayListView;
	/** 评论adapter **/
	private SayListViewAdapter sayAdapter;
	/** 评论数组 **/
	private ArrayList<pm_jingpin_entity> sayListItems;
	/** 我想说 **/
	private ImageView imageViewWanttoSay;
	private RelativeLayout layout;
	/** 专辑名称 **/
	private TextView titleTextView;
	/** 专辑时间 **/
	private TextView timeTextView;
	/** 专辑描述 **/
	private TextView desTextView;
	/** 专辑logo **/
	private ImageView ZJImgView;
	/** 返回按钮 **/
	private TextView backText;
	private LinearLayout errorlayout;
	private ScrollView scrollview;
	private CustomerProgressBarDialog dialog;
	private LinearLayout mlinearLayoutSay;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_spe_activity_main);
		layout = (RelativeLayout) findViewById(R.id.rl_detail_main);
		layout = (RelativeLayout) findViewById(R.id.rl_detail_zhuanji);
		// The tint and translucent flag need API 19, which setTranslucentStatus is annotated for,
		// so older devices skip both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.app_theme_color);// 通知栏所需颜色
		}
		mListItems = new ArrayList<pm_jingpin_entity>();
		mQueue = MySingleVolley.getInstance(DetailZJActivity.this)
				.getRequestQueue();
		sayListItems = new ArrayList<pm_jingpin_entity>();

		sayListView = (ChildListView) findViewById(R.id.detail_zj_pl_listview);
		sayAdapter = new SayListViewAdapter(sayListItems, this, null);
		sayListView.setAdapter(sayAdapter);
		backText = (TextView) findViewById(R.id.detail_spe_title_backbtn);

		ZJImgView = (ImageView) findViewById(R.id.detail_zj_img);
		titleTextView = (TextView) findViewById(R.id.detail_zj_title);
		desTextView = (TextView) findViewById(R.id.detail_zj_des);
		timeTextView = (TextView) findViewById(R.id.detail_zj_time);

		noContentLayout = (LinearLayout) findViewById(R.id.detail_no_content);
		saySubmitView = (TextView) findViewById(R.id.say_edit_submit);
		editView = (EditText) findViewById(R.id.say_edit);

		imageViewWanttoSay = (ImageView) findViewById(R.id.iv_detail_i_wantto_say);
		mlinearLayoutSay = (LinearLayout) findViewById(R.id.ll_detail_i_wantto_say);
		
		scrollview = (ScrollView) findViewById(R.id.sv_detail_zhuanji);
		mLinearLayout = (LinearLayout) findViewById(R.id.ll_detail_zhuanji);
		dialog = new CustomerProgressBarDialog(this);
		dialog.setCancleDialog(true);
		// The dialog is shown before the first request and dismissed by init's callbacks once the
		// page or the retry screen is ready.
		dialog.show();
		saylayout = (LinearLayout) layout.findViewById(R.id.ll_say);
		errorlayout = (LinearLayout) layout.findViewById(R.id.ll_error_page);
		errorbtn = (Button) layout.findViewById(R.id.btn_load_again);
		// The first load passes isFirst=true, so the header views are filled from "specialDetail"
		// as well as the lists.
		init(false, false, true);
		setOnListener();
	}

	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		// Only the translucent-status bit is changed; the other window flags survive because the
		// attribute set is read, masked and written back.
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail_main, menu);
		return true;
	}

	/**
	 * Filled from the intent's "ListString" extra; element 0 is the album id, sent as sid on load
	 * and as did on comment submit, so the extra must hold at least one entry.
	 */
	ArrayList<String> stringList;

	/**
	 * 初始化ListView
	 * 
	 * @param isAfterSay
	 *            是否是发评论
	 * @param isFirst
	 *            判断是否更新控件
	 * @param isMoreSay
	 *            是否点击更多评论
	 */
	private void init(final boolean isAfterSay, final boolean isMoreSay,
			final boolean isFirst) {
		// Moves focus onto the logo image and clears the comment box before each load.
		ZJImgView.setFocusable(true);
		ZJImgView.setFocusableInTouchMode(true);
		ZJImgView.requestFocus();
		editView.setText("");
		stringList = getIntent().getStringArrayListExtra("ListString");
		// The query carries the album id, a fixed dtype of 1, and the session user's uid and
		// device token.
		String server_url = serverApiURL.serverIP
				+ serverApiURL.querySpecialDetailURL + "?sid="
				+ stringList.get(0) + "&dtype=" + 1 + "&uid="
				+ serverSession.personinfo.getUid() + "&deviceId="
				+ serverSession.personinfo.getDeviceTokenid();

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url,
				null, new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("flag").equals("succ")) {
								pm_jingpin_entity gxe;
								// The app list is rebuilt from scratch on every load, so clearing
								// it first avoids duplicate rows; a failed reload keeps it.
								mListItems.clear();
								// Later reloads (after posting, or from "more") leave the header
								// as it is and only rebuild the two lists.
								if (isFirst) {
									dialog.dismiss();
									mLinearLayout.setVisibility(View.VISIBLE);
									if (errorlayout.getVisibility() == View.VISIBLE) {
										errorlayout.setVisibility(View.GONE);
									}
									JSONObject pmJson = response
											.getJSONObject("specialDetail");
									ZJImgView
											.setScaleType(ScaleType.FIT_XY);
									ZJImgView
											.setBackgroundResource(R.drawable.img_loading_lay);
									ImageShower.displayImage(
											getApplicationContext(),
											ZJImgView,
											pmJson.getString("specialLogoUrl"),
											0, 0, 0);
									titleTextView.setText(pmJson
											.getString("specialName"));
									desTextView.setText(pmJson.getString(
											"specialDetail").replace("<br>",
											"\n"));
									timeTextView.setText("时间："
											+ pmJson.getString("specialDate"));
								}

								JSONArray appJson = response
										.getJSONArray("app");

								for (int i = 0; i < appJson.length(); i++) {
									gxe = new pm_jingpin_entity();
									gxe.setAppName(appJson.getJSONObject(i)
											.getString("choseName"));
									gxe.setAppId(appJson.getJSONObject(i)
											.getString("id"));
									gxe.setDownloadNum(appJson.getJSONObject(i)
											.getString("downloadNum"));
									gxe.setPackageVol(appJson.getJSONObject(i)
											.getString("packageVol"));
									gxe.setAppDetail(appJson.getJSONObject(i)
											.getString("choseDes"));
									gxe.setIconUrl(appJson.getJSONObject(i)
											.getString("iconUrl"));
									gxe.setDownload_url(appJson
											.getJSONObject(i).getString(
													"apkUrl"));
									gxe.setVersion(appJson.getJSONObject(i)
											.getString("version"));
									gxe.setStatus(appJson.getJSONObject(i)
											.getString("appStatus"));
									gxe.setPackageName(appJson.getJSONObject(i).getString("packageName"));
									mListItems.add(gxe);
								}
								// At most five comments are kept unless "more" was clicked. For
								// example, 8 comments on a normal load give maxlength 5 with
								// isEqualFive false, so a footer appears. 8 after "more" reach the
								// else branch and show all 8. Exactly 5 sets isEqualFive so no
								// footer is added.
								JSONArray sayJson = response
										.getJSONArray("sayList");
								ArrayList<pm_jingpin_entity> list = new ArrayList<pm_jingpin_entity>();

								int maxlength;
								if (sayJson.length() > 5 && !isMoreSay) {
									isEqualFive = false;
									maxlength = 5;
								} else if (sayJson.length() == 5) {
									isEqualFive = true;
									maxlength = 5;
								} else {
									isEqualFive = false;
									maxlength = sayJson.length();
								}

								for (int i = 0; i < maxlength; i++) {
									gxe = new pm_jingpin_entity();
									gxe.setAppName(sayJson.getJSONObject(i)
											.getString("userName"));
									gxe.setPackageVol(sayJson.getJSONObject(i)
											.getString("createTime"));
									gxe.setAppDetail(sayJson.getJSONObject(i)
											.getString("sayDes"));
									gxe.setIconUrl(sayJson.getJSONObject(i)
											.getString("headUrl"));
									list.add(gxe);
								}

								// The list reference is replaced; initList then passes the new
								// list to sayAdapter.
								sayListItems = list;

								// The empty-comments view depends on the full server count, not on
								// the truncated list.
								if (sayJson.length() == 0) {
									noContentLayout.setVisibility(View.VISIBLE);
								} else {
									noContentLayout.setVisibility(View.GONE);
								}
								initList(isMoreSay);
								// After a new comment, the scroll target is estimated from the app
								// count so the comment area comes into view. At density 1 with 4
								// apps: 250 + 2·95 + 3·12 = 476 px. With 1 or 2 apps it is 250,
								// and with none it stays 0.
								if (isAfterSay) {
									int itemHeight = DetailZJActivity.this
											.dip2px(getApplicationContext(), 95);
									int topViewY = DetailZJActivity.this
											.dip2px(getApplicationContext(), 250);
									int spaceY = DetailZJActivity.this
											.dip2px(getApplicationContext(), 12);
									int scrolly = 0;
									if (mListItems.size() > 2) {
										scrolly = topViewY
												+ (mListItems.size() - 2)
												* itemHeight
												+ (mListItems.size() - 1)
												* spaceY;
									} else if (mListItems.size() > 0
											&& mListItems.size() <= 2) {
										scrolly = topViewY;
									}
									scrollview.smoothScrollTo(
											scrollview.getScrollX(), scrolly);
								}
							} else if (isFirst) {
								// A refused first load shows the retry page, as a failed one does.
								dialog.dismiss();
								errorlayout.setVisibility(View.VISIBLE);
								errorbtn.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View arg0) {
										dialog.show();
										errorlayout.setVisibility(View.GONE);
										init(false, false, true);
									}
								});
							}

						} catch (JSONException e) {
							Log.e("Mytag", "DetailZJActivity-----"
									+ e.getMessage());
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Only network, no-connection, timeout and server errors show the retry
						// page; other Volley error types are ignored here.
						if (error instanceof NetworkError
								|| error instanceof NoConnectionError
								|| error instanceof TimeoutError
								|| error instanceof ServerError) {
							dialog.dismiss();
							errorlayout.setVisibility(View.VISIBLE);
							// The retry button is re-armed on each failure and reloads as a first
							// load, header included.
							errorbtn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									dialog.show();
									errorlayout.setVisibility(View.GONE);
									init(false, false, true);
								}

							});
						}
					}
				});

		// With a backoff multiplier of 1.0, the single retry waits 20 s after a 10 s first
		// attempt.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,// 超过10秒，则超时
				1,// 尝试重连几次
				1.0f));

		mQueue.add(jsonObjectRequest);

	}

	/**
	 * Rounds to the nearest pixel for positive values. At density 1.5, 95 dp gives (int)(142.5 +
	 * 0.5) = 143.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	private void initList(boolean isMoreSay) {
		mListView = (ChildListView) findViewById(R.id.detail_zj_listview);
		// A reload replaces the adapter, so the old one's receiver and watcher go first.
		if (mAdapter != null) {
			mAdapter.cancelReceiver();
			mAdapter.cancelWatcher();
		}
		// A fresh adapter is built over mListItems on every load rather than notifying the old
		// one.
		mAdapter = new PmListViewAdapter(mListItems, this, null, false, null,
				mListView, null, this, null);

		mListView.setAdapter(mAdapter);
		mListView.setVerticalScrollBarEnabled(false);
		sayAdapter.setList(sayListItems);
		sayAdapter.notifyDataSetChanged();
		// The footer is added only on a normal load that cut the comments down to five and has no
		// footer attached. A "more" load or an exact five adds none.
		if (sayListItems.size() >= 5 && !isMoreSay && !isHasFootview
				&& !isEqualFive) {
			sayListView.addFooterView(getFooterView());
			isHasFootview = true;
		}

		sayListView.setVerticalScrollBarEnabled(false);

	}

	/**
	 * Called only from initList, where the same size and isEqualFive test has already passed, so
	 * the inflated view comes out visible.
	 */
	public View getFooterView() {

		final View view = LayoutInflater.from(DetailZJActivity.this).inflate(
				R.layout.more_say_layout, null);
		if (sayListItems.size() >= 5 && !isEqualFive) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removing the footer and clearing the flag before reloading lets a later normal
				// load, such as one after posting, attach a new footer.
				sayListView.removeFooterView(view);
				isHasFootview = false;
				// isMoreSay=true makes init keep every comment, and isFirst=false leaves the
				// header untouched.
				init(false, true, false);
			}
		});
		return view;
	}

	private void setOnListener() {
		backText.setOnClickListener(this);
		saySubmitView.setOnClickListener(this);
		mlinearLayoutSay.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// The adapter's receiver and watcher are released before the activity goes away; mAdapter
		// is null if no load ever succeeded.
		if (mAdapter != null) {
			mAdapter.cancelReceiver();
			mAdapter.cancelWatcher();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_spe_title_backbtn:
			finish();
			break;
		case R.id.ll_detail_i_wantto_say:
			// Opens the hidden input row, focuses the edit box and toggles the soft keyboard so
			// the user can type at once.
			saylayout.setVisibility(View.VISIBLE);
			editView.setFocusable(true);
			editView.setFocusableInTouchMode(true);
			editView.requestFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.say_edit_submit:
			// Empty text shows a toast and sends nothing; any other text goes to say_submit.
			if (editView.getText().toString() == null
					|| "".equals(editView.getText().toString())) {
				new PersoncenterToast(DetailZJActivity.this).showToast("评论内容不能为空，亲");
			} else {
				say_submit();
			}
			break;
		default:
			break;
		}
	}

	/*** 评论提交 **/
	private void say_submit() {
		// 提示
		dialog.setLoadingPromptText("正在添加评论...");
		dialog.show();
		try {
			// The comment text is URL-encoded as UTF-8 because it travels in the query string, so
			// spaces, "&" and non-ASCII characters survive.
			String server_url = serverApiURL.serverIP + serverApiURL.submitSayURL
					+ "?uid=" + serverSession.personinfo.getUid() + "&sayDes="
					+ URLEncoder.encode(editView.getText().toString(), "UTF-8")
					+ "&dtype=" + 1 + "&did=" + stringList.get(0);
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
					server_url, null, new Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							try {
								if (response.getString("flag").equals("succ")) {
									// 停止动画
									dialog.dismiss();
									new PersoncenterToast(DetailZJActivity.this)
											.showToast("评论成功");
									saylayout.setVisibility(View.GONE);
									// A successful post reloads both lists without the header
									// (isFirst=false), with isAfterSay=true so the page scrolls to
									// the comments.
									init(true, false, false);
								} else {
									// Failure, a bad response and a network error all end the same
									// way: dismiss the dialog, show the toast and hide the input
									// row.
									dialog.dismiss();
									new PersoncenterToast(DetailZJActivity.this)
											.showToast("评论失败");
									saylayout.setVisibility(View.GONE);
								}
							} catch (JSONException e) {
								// 停止动画
								dialog.dismiss();
								new PersoncenterToast(DetailZJActivity.this)
										.showToast("评论失败");
								saylayout.setVisibility(View.GONE);
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// 停止动画
							dialog.dismiss();
							new PersoncenterToast(DetailZJActivity.this)
									.showToast("评论失败");
							saylayout.setVisibility(View.GONE);
						}
					});
			// Shorter than the page load: 6 s, then one retry at 12 s.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(6 * 1000,// 超过6秒，则超时
					1,// 尝试重连几次
					1.0f));

			mQueue.add(jsonObjectRequest);// 加入队列
		} catch (UnsupportedEncodingException e) {
			Log.e("Mytag", "DetailZJActivity-----" + e.getMessage());
		}

	}
}
