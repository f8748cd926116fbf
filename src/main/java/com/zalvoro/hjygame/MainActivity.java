/*
 * Runs the main screen: a tab host of four activities with a sliding person menu attached, and the
 * current user profile held in serverSession.personinfo. On create, a saved "uid" in the private
 * preferences means the saved profile is read and the tabs start at once. Otherwise login asks the
 * server for the device's uid, queryUser fetches that user's profile, and the first success starts
 * the tabs. A signed-in account runs the same login → queryUser chain with its platform as
 * loginType, and only that profile is persisted through saveUserInfo. Every path ends in
 * refreshMenu, which paints the menu header from the session profile.
 */
package com.zalvoro.hjygame;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.utils.Log;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.personcenter.PersonCenterDialog;
import com.zalvoro.hjygame.personcenter.PersonCenterUpdateActivity;
import com.zalvoro.hjygame.personcenter.PersonCnterIdeaActivity;
import com.zalvoro.hjygame.personcenter.download.DownloadManagerActivity;
import com.zalvoro.hjygame.personcenter.editinfo.PersonInfoEditActivity;
import com.zalvoro.hjygame.personcenter.editinfo.PersonInformationVo;
import com.zalvoro.hjygame.personcenter.utils.CustomLoginView;
import com.zalvoro.hjygame.tool.ImageShower;
import com.zalvoro.hjygame.tool.MySingleVolley;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import signin.SignInService;

/**
 * 主界面: the four tabs and the person menu. The user is known before the tabs start: the saved
 * profile, else the device's own user from the server.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity implements View.OnClickListener {

	/**
	 * Set in onCreate; the static saveUserInfo reaches preferences, files and the menu through it,
	 * so it works only after this activity has been created.
	 */
	private static MainActivity instance;
	/**
	 * Replaced by each onCreate; other screens reach the menu through getSlidingMenu.
	 */
	private static SlidingMenu slidingMenu;
	private HjyApplication application;
	private SharedPreferences preferences;
	private RequestQueue queue;
	private ImageView mImageViewHead;
	private TextView mTextViewName, mTextViewUpdateCount;
	private CustomLoginView loginView;
	/**
	 * Guards initTabs so the four tabs are added once. It is set either from the saved-profile
	 * path or from the first successful queryUser, whichever runs.
	 */
	private boolean started;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;
		application = (HjyApplication) getApplication();
		application.initData();
		application.sendinfo();
		// Holds the profile keys written by saveUserInfo plus "loginType". The presence of "uid"
		// is what picks the start path below.
		preferences = getSharedPreferences("hjygame_userinfo", Context.MODE_PRIVATE);
		queue = MySingleVolley.getInstance(this).getRequestQueue();
		// The menu views are looked up here, before any profile exists, so refreshMenu can run at
		// any time after this line.
		initSlidingMenu();
		if (preferences.contains("uid")) {
			serverSession.personinfo = readUserInfo();
			started = true;
			initTabs();
			refreshMenu();
		} else {
			// No saved profile, so no tab is added until the device's uid and profile come back
			// from the server.
			login(application.getPhoneId(), "0");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate; it returns at once while personinfo is still null
		// because the first server answer has not arrived.
		refreshMenu();
	}

	@Override
	protected void onDestroy() {
		// 记录本次使用时长, 下次启动时由 sendinfo 上报
		getSharedPreferences("hjygame_phoneinfo_save", Context.MODE_PRIVATE).edit()
				.putString("lasttime", String.valueOf(System.currentTimeMillis() - application.starttime)).commit();
		super.onDestroy();
	}

	public static SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	private void initSlidingMenu() {
		// The menu layout is attached to this activity's window, and every clickable id below is
		// routed to onClick.
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMenu(R.layout.slidingmenu_page_layout);
		slidingMenu.attachToActivity(this);
		View menu = slidingMenu.getMenu();
		mImageViewHead = (ImageView) menu.findViewById(R.id.iv_person_head);
		mTextViewName = (TextView) menu.findViewById(R.id.tv_person_name);
		mTextViewUpdateCount = (TextView) menu.findViewById(R.id.btn_person_center_update_count);
		int[] ids = { R.id.iv_person_head, R.id.tv_person_name, R.id.iv_person_information_editor,
				R.id.rl_person_information_download, R.id.rl_person_information_update,
				R.id.rl_person_information_clear, R.id.rl_person_information_idea, R.id.tv_sign_off };
		for (int id : ids) {
			menu.findViewById(id).setOnClickListener(this);
		}
	}

	private void initTabs() {
		TabHost tabHost = getTabHost();
		// Parallel arrays: index i gives the tab's label (also its tag), icon and activity. The
		// loop is bounded by names, so all three must have the same length.
		String[] names = { "精选", "游戏", "应用", "排名" };
		int[] icons = { R.drawable.drawable_jingxuan, R.drawable.drawable_youxi, R.drawable.drawable_yingyong,
				R.drawable.drawable_paiming };
		Class<?>[] activities = { JHActivity.class, YXActivity.class, YYActivity.class, PMActivity.class };
		for (int i = 0; i < names.length; i++) {
			TextView indicator = new TextView(this);
			indicator.setText(names[i]);
			indicator.setGravity(Gravity.CENTER);
			indicator.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
			indicator.setBackgroundResource(R.drawable.homepage_tabhost_back);
			// Each tab's content is a separate activity started from its Intent, as TabActivity
			// does.
			tabHost.addTab(tabHost.newTabSpec(names[i]).setIndicator(indicator)
					.setContent(new Intent(this, activities[i])));
		}
	}

	/**
	 * Asks the server for the uid of the device (loginType "0") or of a signed-in account, then
	 * completes the profile. The tabs start once the first user is there.
	 */
	private void login(final String otherId, final String loginType) {
		// otherId and loginType are concatenated into the query string unencoded.
		String url = serverApiURL.serverIP + serverApiURL.queryUidByOhtherId + "?otherId=" + otherId
				+ "&loginType=" + loginType;
		queue.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// A flag other than "succ" is ignored with no message; only a network error
					// shows the toast.
					if (response.getString("flag").equals("succ")) {
						queryUser(response.getString("uid"), loginType);
					}
				} catch (JSONException e) {
					Log.e("Mytag", "MainActivity-----" + e.getMessage());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(MainActivity.this, "连接超时，请检查您的网络设置哦，亲", Toast.LENGTH_LONG).show();
			}
		}));
	}

	/**
	 * Builds a fresh profile from the server's "user" object and makes it the session profile. An
	 * empty field becomes null through orNull. userSex "0" maps to 男, "1" to 女, and anything else
	 * to null. The new profile has no bitmap, so refreshMenu shows the head from headUrl or the
	 * default image. A missing key throws JSONException before personinfo is replaced, so the old
	 * profile stays.
	 */
	private void queryUser(final String uid, final String loginType) {
		String url = serverApiURL.serverIP + serverApiURL.personinfoURL + "?uid=" + uid;
		queue.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.getString("flag").equals("succ")) {
						JSONObject user = response.getJSONObject("user");
						PersonInformationVo info = new PersonInformationVo();
						info.setDeviceTokenid(application.getPhoneId());
						info.setUid(uid);
						info.setUserName(orNull(user.getString("userName")));
						String sex = user.getString("userSex");
						info.setUserSex("0".equals(sex) ? "男" : "1".equals(sex) ? "女" : null);
						info.setUserAddress(orNull(user.getString("userAddress")));
						info.setUserHead(orNull(user.getString("headUrl")));
						// The device's updates stay when the profile is replaced.
						if (serverSession.personinfo != null) {
							info.setAppUpdateCount(serverSession.personinfo.getAppUpdateCount());
						}
						serverSession.personinfo = info;
						if (!started) {
							started = true;
							initTabs();
						}
						// A device login ("0") is never saved, so the next start with no "uid"
						// repeats it. A platform login stores loginType, which also stops onClick
						// from offering the login dialog again.
						if (!"0".equals(loginType)) {
							preferences.edit().putString("loginType", loginType).commit();
							saveUserInfo();
						}
						refreshMenu();
					}
				} catch (JSONException e) {
					Log.e("Mytag", "MainActivity-----" + e.getMessage());
				}
			}
		}, null));
	}

	/**
	 * Empty strings become null so refreshMenu treats the field as absent; for example, an empty
	 * userName shows the 点击登录 prompt.
	 */
	private static String orNull(String value) {
		return value.length() == 0 ? null : value;
	}

	/**
	 * Reads back the keys saveUserInfo writes. Absent keys give null, or 0 for appUpdateCount.
	 * BitmapFactory.decodeFile returns null when head.png is not in the internal files directory,
	 * so the bitmap is then null.
	 */
	private PersonInformationVo readUserInfo() {
		PersonInformationVo info = new PersonInformationVo();
		info.setUid(preferences.getString("uid", null));
		info.setDeviceTokenid(preferences.getString("deviceTokenid", null));
		info.setUserName(preferences.getString("userName", null));
		info.setUserSex(preferences.getString("userSex", null));
		info.setUserAddress(preferences.getString("userAddress", null));
		info.setUserHead(preferences.getString("userHead", null));
		info.setAppUpdateCount(preferences.getInt("appUpdateCount", 0));
		info.setBitmap(BitmapFactory.decodeFile(new File(getFilesDir(), "head.png").getPath()));
		return info;
	}

	/**
	 * Stores serverSession.personinfo, so that the next start begins with it, and shows it in the
	 * menu.
	 */
	public static void saveUserInfo() {
		// Needs a non-null session profile and a created MainActivity, because both are
		// dereferenced with no check.
		PersonInformationVo info = serverSession.personinfo;
		instance.preferences.edit().putString("uid", info.getUid())
				.putString("deviceTokenid", info.getDeviceTokenid())
				.putString("userName", info.getUserName()).putString("userSex", info.getUserSex())
				.putString("userAddress", info.getUserAddress()).putString("userHead", info.getUserHead())
				.putInt("appUpdateCount", info.getAppUpdateCount()).commit();
		if (info.getBitmap() != null) {
			try {
				FileOutputStream out = new FileOutputStream(new File(instance.getFilesDir(), "head.png"));
				// PNG is lossless, so the quality argument 100 does not change the output.
				info.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (IOException e) {
				Log.e("Mytag", "MainActivity-----" + e.getMessage());
			}
		}
		instance.refreshMenu();
	}

	/**
	 * The head image is chosen in order: the profile's bitmap, then its headUrl loaded through
	 * ImageShower, then the default drawable. The update badge is hidden when the count is 0.
	 */
	private void refreshMenu() {
		PersonInformationVo info = serverSession.personinfo;
		if (info == null) {
			return;
		}
		mTextViewName.setText(info.getUserName() == null ? "点击登录" : info.getUserName());
		if (info.getBitmap() != null) {
			mImageViewHead.setImageBitmap(info.getBitmap());
		} else if (info.getUserHead() != null) {
			ImageShower.displayImage(this, mImageViewHead, info.getUserHead(), 0, 0, 0);
		} else {
			mImageViewHead.setImageResource(R.drawable.person_center_default_head);
		}
		mTextViewUpdateCount.setText(String.valueOf(info.getAppUpdateCount()));
		mTextViewUpdateCount.setVisibility(info.getAppUpdateCount() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 圆形头像: the largest centred circle of the bitmap.
	 */
	public static Bitmap toRound(Bitmap bitmap) {
		// Side of the square output is the shorter edge. For a 200×120 bitmap, size is 120 and it
		// is drawn at x = (120−200)/2 = −40, y = 0, so the centres line up. SRC_IN then keeps the
		// bitmap's pixels only inside the circle drawn first.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return output;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_person_head:
		case R.id.tv_person_name:
			// A tap on the head or the name opens the login dialog only while no platform login
			// has been saved.
			if (!preferences.contains("loginType")) {
				showLogin();
			}
			break;
		case R.id.iv_person_information_editor:
			startActivity(new Intent(this, PersonInfoEditActivity.class));
			break;
		case R.id.rl_person_information_download:
			startActivity(new Intent(this, DownloadManagerActivity.class));
			break;
		case R.id.rl_person_information_update:
			startActivity(new Intent(this, PersonCenterUpdateActivity.class));
			break;
		case R.id.rl_person_information_idea:
			startActivity(new Intent(this, PersonCnterIdeaActivity.class));
			break;
		case R.id.rl_person_information_clear:
			confirm("clear", "确定清除缓存吗？");
			break;
		case R.id.tv_sign_off:
			confirm("signoff", "确定注销当前账号吗？");
			break;
		}
	}

	/**
	 * The chosen login type goes to SignInService together with the device id. On success, login
	 * repeats the uid lookup with the platform as loginType, so the resulting profile is saved and
	 * shown.
	 */
	private void showLogin() {
		loginView = new CustomLoginView(this);
		loginView.setOnSelectTypeListener(new CustomLoginView.OnSelectTypeListener() {
			@Override
			public void onSelectTypeChange(int currentType) {
				loginView.dismiss();
				SignInService.signIn(currentType, application.getPhoneId(), new SignInService.Callback() {
					@Override
					public void onSignedIn(String platform, String account) {
						login(account, platform);
					}
				});
			}
		});
	}

	private void confirm(String type, String title) {
		PersonCenterDialog dialog = new PersonCenterDialog(this);
		dialog.setType(type);
		dialog.setTitle(title);
		dialog.setOnClickConfirmListener(new PersonCenterDialog.OnClickConfirmListener() {
			@Override
			public void onClickConfirm(int choice) {
				// Choice 0 clears the image loader's memory and disk caches and the Volley cache.
				// Choice 1 wipes every saved profile key and head.png, then logs in as the device
				// again. That device profile replaces the session one and keeps its update count,
				// but it is not persisted.
				if (choice == 0) {
					ImageLoader.getInstance().clearMemoryCache();
					ImageLoader.getInstance().clearDiskCache();
					queue.getCache().clear();
					Toast.makeText(MainActivity.this, "缓存已清除", Toast.LENGTH_SHORT).show();
				} else if (choice == 1) {
					preferences.edit().clear().commit();
					new File(getFilesDir(), "head.png").delete();
					login(application.getPhoneId(), "0");
				}
			}
		});
		dialog.show();
	}
}
