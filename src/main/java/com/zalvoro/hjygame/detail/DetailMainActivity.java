/*
 * Builds the app detail screen from one server request: the header, a two-page pager (description
 * and comments) and the download controls. Download state lives in Gvariable's shared maps keyed
 * by "url-id". This screen reads them to choose the button, writes new downloaders into them, and
 * receives progress through toNotify as a registered DownloadWatcher. A package-added receiver
 * switches the button once the app installs. Static view fields and the listener are shared with
 * other screens and are replaced by each onCreate.
 */
package com.zalvoro.hjygame.detail;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.adapter.DetailFragmentAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.entity.pm_jingpin_entity;
import com.zalvoro.hjygame.personcenter.download.DownLoader;
import com.zalvoro.hjygame.personcenter.download.DownloadManageVo;
import com.zalvoro.hjygame.personcenter.download.DownloadingVo;
import com.zalvoro.hjygame.personcenter.download.FileInfo;
import com.zalvoro.hjygame.personcenter.download.Gvariable;
import com.zalvoro.hjygame.personcenter.utils.CustomerProgressBarDialog;
import com.zalvoro.hjygame.personcenter.utils.PersoncenterToast;
import com.zalvoro.hjygame.personcenter.utils.SystemBarTintManager;
import com.zalvoro.hjygame.tool.ImageShower;
import com.zalvoro.hjygame.tool.MySingleVolley;
import com.zalvoro.hjygame.watcher.DetailTask;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;
import com.zalvoro.hjygame.watcher.DownloadWatcher;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 应用详情: 头部信息、详情/评论两页、底部下载按钮和评论框
 */
public class DetailMainActivity extends FragmentActivity implements OnClickListener, DownloadWatcher {

	/** 底部下载栏，DetailSayFragment点我想说时隐藏 **/
	public static RelativeLayout bottomLayout;
	/** 底部评论框 **/
	public static LinearLayout sayLinear;
	/** 评论edit **/
	private static EditText editView;
	/** 评论标签 **/
	private static TextView sayTab;
	/**
	 * Called after a comment is submitted successfully; only one listener is held at a time.
	 */
	private static OnSubmitSayListener onSubmitSayListener;

	private RequestQueue mQueue;
	private CustomerProgressBarDialog dialog;
	private DownloadManageVo downloadManageVo;
	private Receiver receiver;
	// 参数list
	ArrayList<String> stringList;

	private LinearLayout mLinearLayout;
	private LinearLayout errorlayout;
	private Button errorbtn;
	private ImageView iconView;
	private TextView titleTextView;
	private TextView downTextView;
	private TextView timeTextView;
	private TextView detailTab;
	private View selector;
	private ViewPager pager;
	/**
	 * Index of the selected page, where the selector animation starts.
	 */
	private int current = 0;
	private int screenWidth = 0;

	/** 下载按钮、进度区域 **/
	private Button downBtn;
	private FrameLayout progressFl;
	private ProgressBar progressBar;
	private TextView progressTextView;
	/** 当前应用 **/
	private pm_jingpin_entity info;

	public interface OnSubmitSayListener {
		void submitSay();
	}

	/**
	 * These static helpers use views set in onCreate, so they work only once this activity has
	 * been created.
	 */
	public static void setOnSubmitSayListener(OnSubmitSayListener listener) {
		onSubmitSayListener = listener;
	}

	public static void setEditviewFocus() {
		editView.setFocusable(true);
		editView.setFocusableInTouchMode(true);
		editView.requestFocus();
	}

	public static void setSayCount(int count) {
		sayTab.setText("评论(" + count + ")");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_activity_main);
		// From API 19 the status bar is made translucent and tinted with the theme colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.app_theme_color);// 通知栏所需颜色
		}
		mQueue = MySingleVolley.getInstance(this).getRequestQueue();
		downloadManageVo = new DownloadManageVo(this);
		downloadManageVo.setDetail(true);

		mLinearLayout = (LinearLayout) findViewById(R.id.ll_detail_main);
		errorlayout = (LinearLayout) findViewById(R.id.ll_error_page);
		errorbtn = (Button) findViewById(R.id.btn_load_again);
		iconView = (ImageView) findViewById(R.id.detail_icon);
		titleTextView = (TextView) findViewById(R.id.detail_title);
		downTextView = (TextView) findViewById(R.id.detail_download);
		timeTextView = (TextView) findViewById(R.id.detail_time);
		detailTab = (TextView) findViewById(R.id.tv_detail_main_detail);
		sayTab = (TextView) findViewById(R.id.tv_detail_main_say);
		selector = findViewById(R.id.v_detail_main_selector);
		pager = (ViewPager) findViewById(R.id.vp_detail_main);
		bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom_view);
		sayLinear = (LinearLayout) findViewById(R.id.ll_say);
		editView = (EditText) findViewById(R.id.say_edit);
		downBtn = (Button) findViewById(R.id.detail_game_xy_btn);
		progressFl = (FrameLayout) findViewById(R.id.fl_game_xy_pro);
		progressBar = (ProgressBar) findViewById(R.id.pb_game_xy_progress);
		progressTextView = (TextView) findViewById(R.id.tv_game_xy_progress);

		// 两个标签平分屏幕宽度
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams params_s = selector.getLayoutParams();
		// The selector is half the screen wide, one width per tab.
		params_s.width = screenWidth / 2;
		selector.setLayoutParams(params_s);

		findViewById(R.id.detail_title_backbtn).setOnClickListener(this);
		findViewById(R.id.say_edit_submit).setOnClickListener(this);
		detailTab.setOnClickListener(this);
		sayTab.setOnClickListener(this);
		downBtn.setOnClickListener(this);
		progressBar.setOnClickListener(this);

		// Registered under the class name; onDestroy removes it with the same key.
		DownloadWatchedImpl.getInstance().add(getClass().getName(), this);
		// 监听应用安装
		receiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter();
		// PACKAGE_ADDED broadcasts carry a package: data URI, so the filter must declare the
		// "package" scheme to match them.
		intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		intentFilter.addDataScheme("package");
		registerReceiver(receiver, intentFilter);

		// The cancellable dialog stays up until the first successful answer or a network-type
		// error.
		dialog = new CustomerProgressBarDialog(this);
		dialog.setCancleDialog(true);
		dialog.show();
		init();
	}

	@TargetApi(19)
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

	// 加载应用详情和评论
	private void init() {
		stringList = getIntent().getStringArrayListExtra("ListString");
		// Needs serverSession.personinfo to be non-null, i.e. the main screen's login has
		// completed.
		String server_url = serverApiURL.serverIP + serverApiURL.queryDetailURL
				+ "?id=" + stringList.get(0) + "&dtype=0"
				+ "&uid=" + serverSession.personinfo.getUid()
				+ "&deviceId=" + serverSession.personinfo.getDeviceTokenid();

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url,
				null, new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// A flag other than "succ" leaves the dialog showing and the content
							// hidden.
							if (response.getString("flag").equals("succ")) {
								dialog.dismiss();
								mLinearLayout.setVisibility(View.VISIBLE);
								bottomLayout.setVisibility(View.VISIBLE);
								if (errorlayout.getVisibility() == View.VISIBLE) {
									errorlayout.setVisibility(View.GONE);
								}
								JSONObject appJson = response.getJSONObject("appDetail");
								info = new pm_jingpin_entity();
								info.setAppId(appJson.getString("id"));
								info.setAppName(appJson.getString("choseName"));
								info.setAppDetail(appJson.getString("choseDes"));
								info.setIconUrl(appJson.getString("iconUrl"));
								info.setDownloadNum(appJson.getString("downloadNum"));
								info.setPackageVol(appJson.getString("packageVol"));
								info.setDownload_url(appJson.getString("apkUrl"));
								info.setVersion(appJson.getString("version"));
								info.setStatus(appJson.getString("appStatus"));
								info.setPackageName(appJson.getString("packageName"));

								iconView.setImageResource(R.drawable.img_loading_rotate);
								ImageShower.displayImage(getApplicationContext(),
										iconView, info.getIconUrl(), 0, 0, 0);
								titleTextView.setText(info.getAppName());
								// Shows, for example, "1200次下载   35M" from downloadNum 1200 and
								// packageVol 35.
								downTextView.setText(info.getDownloadNum() + "次下载   "
										+ info.getPackageVol() + "M");
								timeTextView.setText("版本：" + info.getVersion());
								initDownBtn();

								JSONArray sayJson = response.getJSONArray("sayList");
								ArrayList<pm_jingpin_entity> list = new ArrayList<pm_jingpin_entity>();
								boolean isEqualFive;
								int maxlength;
								// 首次只显示5条评论，多于5条时评论页加"更多"
								if (sayJson.length() > 5) {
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
									pm_jingpin_entity sayItem = new pm_jingpin_entity();
									sayItem.setAppName(sayJson.getJSONObject(i)
											.getString("userName"));
									sayItem.setPackageVol(sayJson.getJSONObject(i)
											.getString("createTime"));
									sayItem.setAppDetail(sayJson.getJSONObject(i)
											.getString("sayDes"));
									sayItem.setIconUrl(sayJson.getJSONObject(i)
											.getString("headUrl"));
									list.add(sayItem);
								}
								setSayCount(list.size());
								// "<br>" tags in the description become line breaks.
								initPager(info.getAppDetail().replace("<br>", "\n"), list, isEqualFive);
							}
						} catch (JSONException e) {
							Log.e("Mytag", "DetailMainActivity-----" + e.getMessage());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Only these error kinds show the error page; the retry button hides it
						// and runs init again.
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
									init();
								}
							});
						}
					}
				});
		// 10000 ms timeout, one retry, no backoff growth.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
		mQueue.add(jsonObjectRequest);
	}

	// 详情、评论两页
	private void initPager(String desc, ArrayList<pm_jingpin_entity> list, boolean isEqualFive) {
		DetailFragmentAdapter adapter = new DetailFragmentAdapter(
				getSupportFragmentManager(), desc, list);
		// The app id is set before setAdapter, so the pages can use it when they are created.
		adapter.setId(info.getAppId());
		adapter.isEqualFive(isEqualFive);
		pager.setAdapter(adapter);
		detailTab.setTextColor(Color.parseColor("#E83917"));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				detailTab.setTextColor(Color.parseColor(position == 0 ? "#E83917" : "#656565"));
				sayTab.setTextColor(Color.parseColor(position == 1 ? "#E83917" : "#656565"));
				// 选中条滑到所选标签下
				Animation animation = new TranslateAnimation(current * screenWidth / 2,
						position * screenWidth / 2, 0f, 0f);
				animation.setDuration(300);
				animation.setFillAfter(true);
				selector.startAnimation(animation);
				current = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * 按应用状态显示下载按钮: 同列表里的下载按钮，只是用大按钮
	 */
	private void initDownBtn() {
		String url = info.getDownload_url();
		String id = info.getAppId();
		progressBar.setTag(url + "-" + id + "_" + "bar");
		// A URL that is missing, the string "null", or not ending in ".apk" hides both the button
		// and the progress area.
		if (url == null || "null".equals(url) || !url.endsWith(".apk")) {
			downBtn.setVisibility(View.GONE);
			progressFl.setVisibility(View.GONE);
			return;
		}
		// Status "0": an installed package with no update file moves to "1" through installApp2.
		// An existing downloaded file shows 安装 with an empty bar. Otherwise the status is cleared
		// and delUserAppRef2 runs.
		if ("0".equals(info.getStatus())) {
			if (Gvariable.judgeAppExistByPackageName(info.getPackageName(), this)
					&& !(new File(Gvariable.checkUpdateFilePath(url, id)).exists())) {
				info.setStatus("1");
				downloadManageVo.installApp2(url, info.getPackageName(), id, downBtn, progressFl);
			} else if (new File(Gvariable.checkFilePath(url, id)).exists()) {
				progressFl.setVisibility(View.VISIBLE);
				downBtn.setVisibility(View.GONE);
				progressTextView.setText("安装");
				progressBar.setProgress(0);
			} else {
				info.setStatus(null);
				downloadManageVo.delUserAppRef2(id, progressFl, downBtn);
			}
		} else if ("1".equals(info.getStatus()) && !Gvariable.downloads.containsKey(url + "-" + id)) {
			if (Gvariable.judgeAppExistByPackageName(info.getPackageName(), this)) {
				showOpen();
			} else {
				info.setStatus(null);
				downloadManageVo.delUserAppRef2(id, progressFl, downBtn);
			}
		} else if (Gvariable.downloads.get(url + "-" + id) != null) {
			// 正在下载或已暂停
			downBtn.setVisibility(View.GONE);
			progressFl.setVisibility(View.VISIBLE);
			FileInfo fileInfo = Gvariable.downings.get(url + "-" + id);
			int rate = fileInfo == null ? 0 : fileInfo.getRate();
			if (rate == 100) {
				info.setStatus("0");
				downloadManageVo.sendRequest(id, info.getVersion(), url);
			} else {
				progressBar.setProgress(rate);
				progressTextView.setText(Gvariable.downloads.get(url + "-" + id).getState() == 1
						? "继续" : rate + "%");
			}
		}
	}

	/**
	 * The button text 打开 is read back by onClickDownBtn, so the text acts as state.
	 */
	private void showOpen() {
		progressFl.setVisibility(View.GONE);
		downBtn.setVisibility(View.VISIBLE);
		downBtn.setBackgroundResource(R.drawable.btn_open_back);
		downBtn.setText("打开");
		downBtn.setTextColor(Color.parseColor("#fd5f09"));
	}

	// 点击下载按钮
	private void onClickDownBtn() {
		String url = info.getDownload_url();
		String id = info.getAppId();
		// Any text other than 打开 starts a new download and shows 0%.
		if (!"打开".equals(downBtn.getText().toString())) {
			progressFl.setVisibility(View.VISIBLE);
			downBtn.setVisibility(View.GONE);
			progressBar.setProgress(0);
			progressTextView.setText("0%");
			DownLoader downloader = new DownLoader();
			downloader.setContext(this);
			downloader.setUrl(url);
			downloader.setAppid(id);
			downloader.setHeadurl(info.getIconUrl());
			downloader.setName(info.getAppName());
			downloader.setVersion(info.getVersion());
			downloader.setFilePath();
			// The downloader is stored under "url-id" before starting, so initDownBtn and
			// onClickProgress can find it.
			Gvariable.downloads.put(url + "-" + id, downloader);
			downloader.startDownload();

			//用户下载记录
			DownloadingVo downloadingvo = new DownloadingVo();
			downloadingvo.setDownloadUrl(url);
			downloadingvo.setHeadUrl(info.getIconUrl());
			downloadingvo.setId(id);
			downloadingvo.setName(info.getAppName());
			Gvariable.downingvos.add(downloadingvo);
		} else if (Gvariable.packnames.containsKey(url + "-" + id)
				&& Gvariable.judgeAppExistByPackageName(Gvariable.packnames.get(url + "-" + id), this)) {
			Gvariable.openApkByName(Gvariable.packnames.get(url + "-" + id), this);
		} else if (info.getPackageName() != null && !"".equals(info.getPackageName())
				&& !"null".equals(info.getPackageName())
				&& Gvariable.judgeAppExistByPackageName(info.getPackageName(), this)) {
			Gvariable.openApkByName(info.getPackageName(), this);
		} else if (Gvariable.judgeAppExist(url, this, id)) {
			Gvariable.openApk(url, this, id);
		} else {
			info.setStatus(null);
			downloadManageVo.delUserAppRef(id, progressFl, downBtn);
		}
	}

	// 点击进度条: 继续、安装或暂停
	private void onClickProgress() {
		String url = info.getDownload_url();
		String id = info.getAppId();
		String tag = url + "-" + id;
		// The progress text decides the action: 继续 resumes, 安装 installs when the file exists, and
		// any other text pauses.
		if ("继续".equals(progressTextView.getText().toString())) {
			if (Gvariable.downloads.get(tag) != null) {
				//2: 下载中
				Gvariable.downloads.get(tag).setState(2);
				Gvariable.downloads.get(tag).startDownload();
			}
		} else if ("安装".equals(progressTextView.getText().toString())) {
			if (new File(Gvariable.checkFilePath(url, id)).exists()) {
				Gvariable.installApk(url, this, id, Gvariable.getPackageName(url, this, id));
			} else {
				info.setStatus(null);
				downloadManageVo.delUserAppRef(id, progressFl, downBtn);
			}
		} else if (Gvariable.downloads.get(tag) != null) {
			//1: 暂停
			Gvariable.downloads.get(tag).setState(1);
			progressTextView.setText("继续");
		}
	}

	@Override
	public void toNotify(FileInfo content) {
		// DetailTask receives every notification. The status changes only for this app's id: state
		// 3 sets "0" and state 4 sets "1", matching how initDownBtn reads them.
		new DetailTask(content, downBtn, progressBar, progressTextView, progressFl).execute();
		if (info != null && info.getAppId().equals(content.getId())) {
			if (content.getState() == 3) {
				info.setStatus("0");
			} else if (content.getState() == 4) {
				info.setStatus("1");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_title_backbtn:
			finish();
			break;
		case R.id.tv_detail_main_detail:
			pager.setCurrentItem(0);
			break;
		case R.id.tv_detail_main_say:
			pager.setCurrentItem(1);
			break;
		case R.id.detail_game_xy_btn:
			onClickDownBtn();
			break;
		case R.id.pb_game_xy_progress:
			onClickProgress();
			break;
		case R.id.say_edit_submit:
			// Only an empty string is rejected; getText().toString() itself is never null.
			if (editView.getText().toString() == null
					|| "".equals(editView.getText().toString())) {
				new PersoncenterToast(this).showToast("评论内容不能为空，亲");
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
		dialog.setLoadingPromptText("正在添加评论...");
		dialog.show();
		try {
			// The comment text is URL-encoded as UTF-8. did is the app id from the intent, and uid
			// comes from the session profile.
			String server_url = serverApiURL.serverIP + serverApiURL.submitSayURL
					+ "?uid=" + serverSession.personinfo.getUid() + "&sayDes="
					+ URLEncoder.encode(editView.getText().toString(), "UTF-8")
					+ "&dtype=0&did=" + stringList.get(0);
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
					server_url, null, new Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							try {
								// On success the box is hidden and cleared, and any registered
								// listener is told.
								if (response.getString("flag").equals("succ")) {
									dialog.dismiss();
									new PersoncenterToast(DetailMainActivity.this).showToast("评论成功");
									hideSay();
									editView.setText("");
									if (onSubmitSayListener != null) {
										onSubmitSayListener.submitSay();
									}
								}
							} catch (JSONException e) {
								dialog.dismiss();
								new PersoncenterToast(DetailMainActivity.this).showToast("评论失败");
								hideSay();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							dialog.dismiss();
							new PersoncenterToast(DetailMainActivity.this).showToast("评论失败");
							hideSay();
						}
					});
			// 6000 ms timeout, one retry.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(6 * 1000, 1, 1.0f));
			mQueue.add(jsonObjectRequest);
		} catch (UnsupportedEncodingException e) {
			Log.e("Mytag", "DetailMainActivity-----" + e.getMessage());
		}
	}

	// 评论框换回下载栏
	private void hideSay() {
		sayLinear.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in onCreate.
		unregisterReceiver(receiver);
		DownloadWatchedImpl.getInstance().remove(getClass().getName());
		super.onDestroy();
	}

	/**
	 * 圆角图片: pixels is the corner radius in px.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		// Output has the same size as the input. SRC_IN keeps the bitmap only inside the rounded
		// rectangle, so corners of radius pixels become transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	// 安装完成后更新按钮
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The data string has the form "package:<name>", and substring(8) drops the "package:"
			// prefix.
			String packagname = intent.getDataString().substring(8);
			// Acts only when urlAndIds maps the new package to this app's "url-id" key; installApp
			// then updates the button and progress area.
			if (info != null && Gvariable.urlAndIds.containsKey(packagname)
					&& (info.getDownload_url() + "-" + info.getAppId()).equals(
							Gvariable.getUrlAndId(Gvariable.urlAndIds.get(packagname)))) {
				downloadManageVo.installApp(info.getDownload_url(), packagname,
						info.getAppId(), downBtn, progressFl);
			}
		}
	}
}
