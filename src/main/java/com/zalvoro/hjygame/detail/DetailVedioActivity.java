package com.zalvoro.hjygame.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.umeng.socialize.utils.Log;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.adapter.SayListViewAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.entity.pm_jingpin_entity;
import com.zalvoro.hjygame.personcenter.utils.CustomerProgressBarDialog;
import com.zalvoro.hjygame.personcenter.utils.PersoncenterToast;
import com.zalvoro.hjygame.personcenter.utils.SystemBarTintManager;
import com.zalvoro.hjygame.tool.ChildListView;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailVedioActivity extends Activity implements OnClickListener {

	private RequestQueue mQueue;
	private ImageLoader mImageLoader;
	private TextView backText;
	private ChildListView sayListView;
	private SayListViewAdapter sayAdapter;
	private ArrayList<pm_jingpin_entity> sayListItems;
	private WebView vedioView;
	private TextView titleTextView;
	private TextView desTextView;
	private TextView timeTextView;
	private CustomerProgressBarDialog dialog;
	private LinearLayout noContentLayout;// 无评论显示

	/**
	 * True while the "more comments" footer is attached to the list, so initList never adds a
	 * second one; the footer's own click clears it when the footer removes itself.
	 */
	private boolean isHasFootview = false;
	/**
	 * Set when the server returned exactly five comments: those five are all there is, so no
	 * "more" footer is offered.
	 */
	private boolean isEqualFive = false;
	// 参数list
	ArrayList<String> stringList;
	private LinearLayout saylayout;
	private Button errorbtn;
	private RelativeLayout layout;
	private LinearLayout errorlayout;
	private TextView saySubmitView;
	private EditText editView;

	private LinearLayout mlinearLayoutSay;
	private ScrollView scrollview;

	
	private LinearLayout mLinearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_vedio_activity_main);
		layout = (RelativeLayout) findViewById(R.id.rl_detail_shipin);
		// The translucent status bar and its tint are applied only from API 19 (KitKat), where the
		// flag exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.app_theme_color);// 通知栏所需颜色
		}
		mQueue = MySingleVolley.getInstance(this).getRequestQueue();
		mImageLoader = MySingleVolley.getInstance(this).getImageLoader();
		sayListItems = new ArrayList<pm_jingpin_entity>();
		sayListView = (ChildListView) findViewById(R.id.detail_zj_pl_listview);
		// The adapter starts over an empty list; initList later swaps in each fetched list through
		// setList.
		sayAdapter = new SayListViewAdapter(sayListItems, this,null);
		sayListView.setAdapter(sayAdapter);
		backText = (TextView) findViewById(R.id.detail_vedio_title_backbtn);

		vedioView = (WebView) findViewById(R.id.detail_vedio_vdo);
		titleTextView = (TextView) findViewById(R.id.detail_vedio_title);
		desTextView = (TextView) findViewById(R.id.detail_vedio_des);
		timeTextView = (TextView) findViewById(R.id.detail_vedio_time);
		noContentLayout = (LinearLayout) findViewById(R.id.detail_no_content);

		saySubmitView = (TextView) findViewById(R.id.say_edit_submit);
		editView = (EditText) findViewById(R.id.say_edit);
		
		mlinearLayoutSay = (LinearLayout) findViewById(R.id.ll_detail_i_wantto_say);
		scrollview = (ScrollView) findViewById(R.id.sv_detail_video);
		
	    mLinearLayout = (LinearLayout) findViewById(R.id.ll_detail_shipin);
	    
		// The dialog is shown before the first request and is dismissed by init's callbacks on
		// success, on a refused flag, or on a network-type error.
		dialog = new CustomerProgressBarDialog(DetailVedioActivity.this);
		dialog.setCancleDialog(true);
		dialog.show();
		saylayout = (LinearLayout) layout.findViewById(R.id.ll_say);
		errorlayout = (LinearLayout) layout.findViewById(R.id.ll_error_page);
		errorbtn = (Button) layout.findViewById(R.id.btn_load_again);
		// init(false, true) is the first load: the details are drawn and the list is capped at
		// five comments.
		init(false, true);
		setOnListener();
	}

	/**
	 * Sets or clears only the translucent-status bit in the window flags, leaves the other flags
	 * as they are, and writes the attributes back.
	 */
	private void setTranslucentStatus(boolean on) {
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
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.detail_main, menu);
		return true;
	}

	// 加载视频详情和评论
	private void init(boolean isMoreSay, final boolean isFirst) {
		// isMoreSay asks for every comment instead of the first five; isFirst also redraws the
		// video detail and handles the dialog and error page, which later loads skip. Focus moves
		// to the WebView so the comment box does not keep it across a reload.
		vedioView.setFocusable(true);
		vedioView.setFocusableInTouchMode(true);
		vedioView.requestFocus();
		// Clears the comment box, so when a posted comment triggers a reload the input starts
		// empty.
		editView.setText("");
		// The launching intent must carry this list with at least one entry; element 0 is the
		// video id, sent here as vid and in say_submit as did.
		stringList = getIntent().getStringArrayListExtra("ListString");// 得到列表中所有值
		String server_url = serverApiURL.serverIP
				+ serverApiURL.queryVedioDetailURL + "?vid="
				+ stringList.get(0) + "&dtype=2";

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url,
				null, new Response.Listener<JSONObject>() {
					@SuppressLint("SetJavaScriptEnabled")
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Any flag other than "succ" counts as a refusal; on a load that is
							// not the first, a refusal changes nothing on screen.
							if (response.getString("flag").equals("succ")) {
								// 视频详情
								if (isFirst) {
									dialog.dismiss();
									mLinearLayout.setVisibility(View.VISIBLE);
									// The error page left from an earlier failure is hidden.
									if (errorlayout.getVisibility() == View.VISIBLE) {
										errorlayout.setVisibility(View.GONE);
									}
									JSONObject pmJson = response
											.getJSONObject("vedioDetail");

									titleTextView.setText(pmJson
											.getString("vedioName"));
									// The server text marks line breaks with <br>, which a
									// TextView would show literally, so each one becomes a
									// newline.
									desTextView.setText(pmJson.getString(
											"vedioDetail").replace("<br>", "\n"));
									timeTextView.setText("时间："
											+ pmJson.getString("vedioDate"));

									// JavaScript and a WebChromeClient are set before loadUrl so
									// the video page's player can run; the window-opening setting
									// is applied after the load starts.
									vedioView.getSettings().setJavaScriptEnabled(
											true);
									vedioView.setWebChromeClient(new WebChromeClient());
									vedioView.loadUrl(pmJson
											.getString("vedioUrl"));
									vedioView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
								}
								// 相关评论
								JSONArray sayJson = response
										.getJSONArray("sayList");

								int maxlength = 0;
								ArrayList<pm_jingpin_entity> list = new ArrayList<pm_jingpin_entity>();
								// Worked cases: 8 comments on a normal load show 5 with
								// isEqualFive false, so a footer appears; 8 with isMoreSay fall to
								// the last branch and show all 8; exactly 5 show 5 and set
								// isEqualFive, so no footer; 3 show 3.
								if (sayJson.length() > 5 && !isMoreSay) {
									maxlength = 5;
									isEqualFive = false;
								} else if (sayJson.length() == 5) {
									maxlength = 5;
									isEqualFive = true;
								} else {
									maxlength = sayJson.length();
									isEqualFive = false;
								}
								for (int i = 0; i < maxlength; i++) {
									pm_jingpin_entity sayItem = new pm_jingpin_entity();
									sayItem.setAppName(sayJson.getJSONObject(i)
											.getString("userName"));
									sayItem.setPackageVol(sayJson
											.getJSONObject(i).getString(
													"createTime"));
									sayItem.setAppDetail(sayJson.getJSONObject(
											i).getString("sayDes"));
									sayItem.setIconUrl(sayJson.getJSONObject(i)
											.getString("headUrl"));
									list.add(sayItem);
								}
								// The field is replaced, not appended to, so each load shows only
								// its own list; initList passes it to the adapter.
								sayListItems = list;

								// The no-comments notice depends on the server's count, not on how
								// many rows were kept.
								if (sayJson.length() == 0) {
									noContentLayout.setVisibility(View.VISIBLE);
								} else {
									noContentLayout.setVisibility(View.GONE);
								}
								initList(isMoreSay);

							} else if (isFirst) {
								// A refused first load shows the retry page, as a failed one does.
								dialog.dismiss();
								errorlayout.setVisibility(View.VISIBLE);
								// The listener is set again on each failure; the retry repeats the
								// full first load with the dialog shown.
								errorbtn.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.show();
										errorlayout.setVisibility(View.GONE);
										init(false, true);
									}
								});
							}
						} catch (JSONException e) {
							Log.e("Mytag", "DetailVedioActivity-----"
									+ e.getMessage());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Only these four error types show the error page; other Volley errors
						// leave the dialog and layout as they are. This branch also runs when
						// isFirst is false, so a failed comment reload or "more" load shows the
						// error page too.
						if (error instanceof NetworkError
								|| error instanceof NoConnectionError
								|| error instanceof TimeoutError
								|| error instanceof ServerError) {
							dialog.dismiss();
							errorlayout.setVisibility(View.VISIBLE);
							errorbtn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.show();
									errorlayout.setVisibility(View.GONE);
									init(false, true);
								}
							});
						}
					}
				});
		// The timeout is 10000 ms with one retry and a backoff multiplier of 1.0, so the retry
		// waits 20 s, up to about 30 s in all.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
		mQueue.add(jsonObjectRequest);
	}

	private void initList(boolean isMoreSay) {
		sayAdapter.setList(sayListItems);
		sayAdapter.notifyDataSetChanged();
		// The footer is added only after a capped load that cut the list down, and only once. For
		// example, a first load of 8 adds it, and the reload after posting a comment finds
		// isHasFootview true and skips it.
		if (sayListItems.size() >= 5 && !isMoreSay && !isHasFootview
				&& !isEqualFive) {
			sayListView.addFooterView(getFooterView());
			isHasFootview = true;
		}
		sayListView.setVerticalScrollBarEnabled(false);
	}

	public View getFooterView() {
		final View view = LayoutInflater.from(this).inflate(
				R.layout.more_say_layout, null);
		// This is the same test initList applies before calling here, so a footer built from there
		// is always visible.
		if (sayListItems.size() >= 5 && !isEqualFive) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing the footer and clearing the flag before loading lets a later capped
				// load, such as the one after posting, add a fresh footer. init(true, false) does
				// not show the dialog and keeps the details already drawn.
				sayListView.removeFooterView(view);
				isHasFootview = false;
				init(true, false);
			}
		});
		return view;
	}

	// 设置监听事件
	private void setOnListener() {
		backText.setOnClickListener(this);
		saySubmitView.setOnClickListener(this);
		mlinearLayoutSay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_vedio_title_backbtn:
			finish();
			break;
		// 点击我要说
		case R.id.ll_detail_i_wantto_say:
		    saylayout.setVisibility(View.VISIBLE);
		    // Focus is given back to the edit box here because the submit branch makes it
		    // non-focusable; the soft keyboard is then toggled open.
		    editView.setFocusable(true);  
		    editView.setFocusableInTouchMode(true);  
		    editView.requestFocus();  
		    InputMethodManager inputManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.say_edit_submit:
			editView.setFocusable(false);  
			editView.setFocusableInTouchMode(false);
			// Only empty text is refused: text of spaces alone passes and is sent.
			if (editView.getText().toString() == null
					|| "".equals(editView.getText().toString())) {
				new PersoncenterToast(this).showToast("评论内容不能为空，亲");
				break;
			} else {
				say_submit();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// 暂停WebView中的视频或者音频
		vedioView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes the WebView that onPause paused.
		vedioView.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// Replacing the page before finishing stops the video page's playback; the title back
			// button calls finish without this step.
			vedioView.loadData("", "text/html; charset=UTF-8", null);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 点击发表评论
	private void say_submit() {
		// The dialog shows a posting prompt; each callback below dismisses it and hides the input
		// box.
		dialog.setLoadingPromptText("正在添加评论...");
		dialog.show();

		try {
			// The user id comes from serverSession.personinfo, which must already be set. The
			// comment text is URL-encoded as UTF-8 so that spaces, '&' and non-ASCII characters
			// survive the query string.
			String server_url = serverApiURL.serverIP
					+ serverApiURL.submitSayURL + "?uid="
					+ serverSession.personinfo.getUid() + "&sayDes="
					+ URLEncoder.encode(editView.getText().toString(), "UTF-8")
					+ "&dtype=2&did=" + stringList.get(0);

			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
					server_url, null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								if (response.getString("flag").equals("succ")) {
									dialog.dismiss();
									new PersoncenterToast(DetailVedioActivity.this)
											.showToast("评论成功");
									saylayout.setVisibility(View.GONE);
									// On success the comments are reloaded with isFirst false, so
									// the video keeps playing and only the list is rebuilt under
									// the five-comment cap.
									init(false, false);
								} else {
									dialog.dismiss();
									new PersoncenterToast(DetailVedioActivity.this)
											.showToast("评论失败");
									saylayout.setVisibility(View.GONE);
								}
							} catch (JSONException e) {
								dialog.dismiss();
								new PersoncenterToast(DetailVedioActivity.this)
										.showToast("评论失败");
								saylayout.setVisibility(View.GONE);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							dialog.dismiss();
							new PersoncenterToast(DetailVedioActivity.this).showToast("评论失败");
							saylayout.setVisibility(View.GONE);
						}
					});
			// 6000 ms timeout with one retry at twice that, up to about 18 s.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1,
					1.0f));
			mQueue.add(jsonObjectRequest);
		} catch (UnsupportedEncodingException e) {
			Log.e("Mytag", "DetailVedioActivity-----" + e.getMessage());
		}
	}
}
