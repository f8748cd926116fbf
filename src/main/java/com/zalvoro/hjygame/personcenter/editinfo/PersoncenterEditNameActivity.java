/*
 * Lets the user change their nickname. The screen opens with the old name from the "oldname"
 * extra. Tapping the navigation bar's save text builds a GET URL from the uid, the new name, the
 * current sex code and the address in serverSession.personinfo, and sends it through Volley. A
 * "succ" flag in the reply returns the new name to the caller with result code 1, closes the
 * screen and writes the name into the session copy; any other flag shows a failure toast.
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
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zalvoro.hjygame.MainActivity;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.personcenter.utils.GetWindowParamsUtils;
import com.zalvoro.hjygame.personcenter.utils.NavigationView;
import com.zalvoro.hjygame.personcenter.utils.PersoncenterToast;
import com.zalvoro.hjygame.personcenter.utils.SystemBarTintManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心修改昵称界面
 *
 */
public class PersoncenterEditNameActivity extends Activity{

	EditText mEditTextName;
	NavigationView mNviewName;
	LinearLayout layout;
	
	String name;
	/**
	 * Sex code sent with the update, "0" or "1", fixed once in initView; the update URL always
	 * carries name, sex and address, so this screen resends the sex unchanged.
	 */
	String sex;
	private RequestQueue mRequestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personcenter_edit_name);
		// The translucent status bar and its tint are applied only from KitKat on, the level where
		// the flag set below exists.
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
	
	public void initView(){
		// Any stored sex other than exactly "男", including null, becomes "1"; for example "女"
		// gives "1".
		sex = "男".equals(serverSession.personinfo.getUserSex()) ? "0" : "1";
		layout = (LinearLayout) findViewById(R.id.ll_edit_name);
		// Top padding equal to the status bar height keeps the content from sitting under the
		// translucent status bar.
		layout.setPadding(0, GetWindowParamsUtils.getStatusBarHeight(this), 0, 0);
		mEditTextName = (EditText)findViewById(R.id.et_personinfo_edit_name);
		// A missing extra leaves the field empty instead of showing null.
		name = (getIntent().getStringExtra("oldname") == null ? "" : getIntent().getStringExtra("oldname"));
		mEditTextName.setText(name);
		
		mNviewName = (NavigationView)findViewById(R.id.navigation_person_info_name);
		mNviewName.setCompleteInfo("保存", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					sendRequest();
				} catch (UnsupportedEncodingException e) {
					// An encoding failure is only logged and nothing is sent.
					Log.e("Mytag", "PersoncenterEditNameActivity-----"+ e.getMessage());
				}
				
			}
		});
	}
	
	/**
	 * 上传个人信息
	 * @throws UnsupportedEncodingException 
	 */
	public void sendRequest() throws UnsupportedEncodingException {

		// Free-text values are URL-encoded as UTF-8 so spaces and Chinese characters survive the
		// query string, e.g. "a b" becomes "a+b"; a null address is sent as an empty value.
		String personinfo_update_Url = serverApiURL.serverIP
				+ serverApiURL.personinfoUpdate
				+ ("?uid="
						+ serverSession.personinfo.getUid()
						+ "&userName="
						+ URLEncoder.encode(mEditTextName.getText().toString(),
								"UTF-8") + "&userSex=" + sex + "&userAddress="
						+ URLEncoder.encode(
								serverSession.personinfo.getUserAddress() == null ? "" : serverSession.personinfo.getUserAddress(),
								"UTF-8"));

		// A fresh queue is made on each save, so repeated taps send separate requests.
		mRequestQueue = Volley.newRequestQueue(this);
		// With a null body this Volley constructor issues a GET, and its listeners run on the main
		// thread, which lets them touch views and finish the activity.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				personinfo_update_Url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// getString throws JSONException when "flag" is absent, which reaches
							// the catch below and is only logged.
							if (response.getString("flag").equals("succ")) {
								Intent intent = new Intent(
										PersoncenterEditNameActivity.this,
										PersonInfoEditActivity.class);
								intent.putExtra("name", mEditTextName
										.getText().toString());
								// Result code 1 with the "name" extra tells the caller which edit
								// screen returned.
								setResult(1, intent);
								finish();
								// finish() only schedules closing, so the session copy is still
								// updated here, before saveUserInfo is called.
								serverSession.personinfo.setUserName(mEditTextName
										.getText().toString());
								MainActivity.saveUserInfo();
							} else {
								new PersoncenterToast(PersoncenterEditNameActivity.this)
								.showToast("修改失败，请检查设置");
							}
						} catch (JSONException e) {
							Log.e("Mytag", "PersoncenterEditNameActivity-----"+ e.getMessage());
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and server errors are only logged; the user sees no message.
						Log.e("TAG", error.getMessage(), error);

					}
				});
		// 将请求添加到请求队列中
		mRequestQueue.add(jsonObjectRequest);
	}
}
