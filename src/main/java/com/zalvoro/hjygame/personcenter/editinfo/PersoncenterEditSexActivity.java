/*
 * Lets the user pick male or female. The current choice arrives as "man" or "woman" in the "sex"
 * extra; tapping either row moves the check image and updates the sex field, and the navigation
 * bar's save text sends the choice to the server. The request resends the session's name and
 * address with the new code, "0" for man and "1" otherwise. On a "succ" flag the choice goes back
 * to the caller with result code 3, and the session copy stores it as "男" or "女".
 */
package com.zalvoro.hjygame.personcenter.editinfo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zalvoro.hjygame.MainActivity;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.personcenter.utils.NavigationView;
import com.zalvoro.hjygame.personcenter.utils.PersoncenterToast;
import com.zalvoro.hjygame.personcenter.utils.SystemBarTintManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心修改性别界面
 *
 */
public class PersoncenterEditSexActivity extends Activity implements View.OnClickListener{
	
	ImageView mImageViewMan;
	ImageView mImageViewWoman;
	NavigationView mNviewSex;
	RelativeLayout mRelativeLayoutMan;
	RelativeLayout mRelativeLayoutWoman;
	private RequestQueue mRequestQueue;
	LinearLayout layout;
	/**
	 * Holds "man" or "woman"; initView seeds it, onClick changes it, and both the save handler and
	 * the success listener read it.
	 */
	String sex;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personcenter_edit_sex);
		layout = (LinearLayout) findViewById(R.id.ll_edit_sex);
		// Status bar tinting is applied only from KitKat on, where the translucent flag exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.app_theme_color);
		}
		
		initView();
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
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
	
	private void initView(){
		// An absent extra counts as "man".
		sex = (getIntent().getStringExtra("sex") == null ? "man" :  getIntent().getStringExtra("sex")); 
		mNviewSex = (NavigationView)findViewById(R.id.navigation_personinfo_edit_sex);
		mRelativeLayoutMan = (RelativeLayout)findViewById(R.id.rl_personinfo_edit_man);
		mRelativeLayoutWoman = (RelativeLayout)findViewById(R.id.rl_personinfo_edit_woman);
		mImageViewMan = (ImageView)findViewById(R.id.iv_person_info_edit_man);
		mImageViewWoman = (ImageView)findViewById(R.id.iv_person_info_edit_woman);
		
		// A value other than "man" or "woman" matches neither branch, so both check images stay as
		// the layout declares them, yet saving still sends "1" because the value is not "man".
		if ("man".equals(sex)) {
			mImageViewMan.setVisibility(View.VISIBLE);
			mImageViewWoman.setVisibility(View.GONE);
		}
		if ("woman".equals(sex)) {
			mImageViewWoman.setVisibility(View.VISIBLE);
			mImageViewMan.setVisibility(View.GONE);
		}
		
		mNviewSex.setCompleteInfo("保存", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String send_sex;
				// Read at tap time, so the last row tapped wins; e.g. tapping the woman row and
				// then save sends "1".
				if (sex.equals("man")) {
					send_sex = "0";
				} else {
					send_sex = "1";
				}
				try {
					sendRequest(send_sex);
				} catch (UnsupportedEncodingException e) {
					Log.e("Mytag", "PersoncenterEditSexActivity-----"+ e.getMessage());
				}
				
			}
		});
		
		// Both rows share the activity's onClick, which tells them apart by view id.
		mRelativeLayoutMan.setOnClickListener(this);
		mRelativeLayoutWoman.setOnClickListener(this);
	}
	
	/**
	 * 上传个人信息
	 * @throws UnsupportedEncodingException 
	 */
	public void sendRequest(String send_sex) throws UnsupportedEncodingException {

		// The update call takes all three fields, so the current name and address are resent from
		// the session, with null values sent as empty strings, and only the sex changes.
		String personinfo_update_Url = serverApiURL.serverIP
				+ serverApiURL.personinfoUpdate
				+ ("?uid="
						+ serverSession.personinfo.getUid()
						+ "&userName="
						+ URLEncoder.encode(
								serverSession.personinfo.getUserName() == null ? "" : serverSession.personinfo.getUserName(),
								"UTF-8") + "&userSex="
						+ send_sex
						+ "&userAddress="
						+ URLEncoder.encode(
								serverSession.personinfo.getUserAddress() == null ? "" : serverSession.personinfo.getUserAddress(),
								"UTF-8"));

		// A new queue is created on each save.
		mRequestQueue = Volley.newRequestQueue(this);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				personinfo_update_Url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// A missing "flag" throws JSONException, which is only logged below.
							if (response.getString("flag").equals("succ")) {
								Intent intent = new Intent(PersoncenterEditSexActivity.this, PersonInfoEditActivity.class);
								// The extra carries "man" or "woman" rather than the numeric code,
								// while the session stores the Chinese label that the name
								// screen's initView compares with "男".
								intent.putExtra("sex", sex);
								// Result code 3 marks this screen's result for the caller.
								setResult(3, intent);
								finish();
								serverSession.personinfo.setUserSex( sex.equals("man") ? "男" : "女");	
								MainActivity.saveUserInfo();
							} else {
								new PersoncenterToast(PersoncenterEditSexActivity.this)
								.showToast("修改失败，请检查设置");
							}
						} catch (JSONException e) {
							Log.e("Mytag", "PersoncenterEditSexActivity-----"+ e.getMessage());
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures are only logged; no toast is shown.
						Log.e("TAG", error.getMessage(), error);

					}
				});
		// 将请求添加到请求队列中
		mRequestQueue.add(jsonObjectRequest);
	}

	@Override
	public void onClick(View v) {
		// Tapping a row only changes the local choice and the check marks; nothing is sent until
		// save.
		switch (v.getId()) {
		case R.id.rl_personinfo_edit_man:
			sex = "man";
			mImageViewMan.setVisibility(View.VISIBLE);
			mImageViewWoman.setVisibility(View.GONE);
			break;
		case R.id.rl_personinfo_edit_woman:
			sex = "woman";
			mImageViewMan.setVisibility(View.GONE);
			mImageViewWoman.setVisibility(View.VISIBLE);
			break;

		// Clicks from any other view are ignored.
		default:
			break;
		}
		
	}

}
