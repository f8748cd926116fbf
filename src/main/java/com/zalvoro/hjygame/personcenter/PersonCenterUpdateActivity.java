/*
 * Shows the apps that have updates for this device. onCreate sets up the status bar and calls
 * initView. initView builds the list with a header, starts the loading animation, reports the page
 * view and requests the list from the server. A successful reply fills the list, stores the update
 * count in the session and refreshes the adapter. A network, timeout or server error swaps the
 * list for an error page whose button restarts the animation and repeats the request.
 */
package com.zalvoro.hjygame.personcenter;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.zalvoro.hjygame.MainActivity;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.personcenter.utils.GetWindowParamsUtils;
import com.zalvoro.hjygame.personcenter.utils.SystemBarTintManager;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonCenterUpdateActivity extends Activity
{
	/**
	 * Static, so every instance shares it; initView replaces it with a new empty list each time
	 * the activity is created.
	 */
	private static List<PersonCenterUpdateVo> app_list;
	ImageLoader loader;
	private PersonCenterUpdateVo packageinfo;
	private ListView mListViewUpdate;
	private PersonCenterUpdateAdapter adapter;
	private ImageView image;
	private RequestQueue queue;
	private Button errorbtn;
	private LinearLayout errorlayout;
	private PersonCenterUpdateVo update;
	RelativeLayout layout;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_center_update);
		layout=(RelativeLayout) findViewById(R.id.rl_person_update);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.app_theme_color);
			// Top padding equal to the status bar height keeps content below the translucent bar,
			// which is otherwise drawn over the layout.
			layout.setPadding(0, GetWindowParamsUtils.getStatusBarHeight(this), 0, 0);
		}
		initView();
	}
	public void initView()
	{
		queue = MySingleVolley.getInstance(this).getRequestQueue();
		loader = MySingleVolley.getInstance(this).getImageLoader();
		image = (ImageView) findViewById(R.id.iv_loading_pic);
		mListViewUpdate = (ListView) findViewById(R.id.lv_person_center_update);
		app_list = new ArrayList<PersonCenterUpdateVo>();
		// The header goes in before setAdapter; on older Android releases ListView throws if a
		// header is added after an adapter is set.
		mListViewUpdate.addHeaderView(getHeadViewForList());
		RadishAnimation.startAnimation(image);
		adapter = new PersonCenterUpdateAdapter(this, app_list, loader, mListViewUpdate, this);
		mListViewUpdate.setAdapter(adapter);
		errorlayout = (LinearLayout) layout.findViewById(R.id.ll_error_page);
		errorbtn = (Button) layout.findViewById(R.id.btn_load_again);
		sendPageData();
		sendRequest();
	}

	/**
	 * initData runs first because uploadPageData uses the request queue that it creates.
	 */
	public void sendPageData(){
		HjyApplication application = (HjyApplication) getApplication();
		application.initData();
		application.uploadPageData("person_update", new Date());
	}
	
	/**
	 * Sets or clears only the translucent-status bit and leaves the other window flags as they
	 * were.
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
	
	private void sendRequest()
	{
		// serverSession.personinfo must already be set; its device token id is the only query
		// parameter.
		String person_info_url = serverApiURL.serverIP + serverApiURL.queryDownloadedOrUpdateList + "?deviceId="
				+ serverSession.personinfo.getDeviceTokenid();
		JsonObjectRequest request = new JsonObjectRequest(person_info_url, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					// A reply whose flag is not succ changes nothing, so the loading animation
					// keeps running.
					if (response.getString("flag").equals("succ"))
					{
						if (RadishAnimation.isRunnding())
						{
							RadishAnimation.endAnimation(image);
						}
						if (errorlayout.getVisibility() == View.VISIBLE)
						{
							errorlayout.setVisibility(View.GONE);
						}
						image.setVisibility(View.GONE);
						if (mListViewUpdate.getVisibility() == View.GONE)
						{
							mListViewUpdate.setVisibility(View.VISIBLE);
						}
						JSONArray obj = response.getJSONArray("appList");
						// Clearing first makes a reply replace the old entries. Each entry needs
						// all nine keys: a missing one throws JSONException, which ends the loop
						// with the entries parsed so far and skips the count update and refresh
						// below.
						app_list.clear();
						for (int i = 0; i < obj.length(); i++)
						{
							packageinfo = new PersonCenterUpdateVo();
							packageinfo.setAppName(obj.getJSONObject(i).getString("choseName"));
							packageinfo.setVersion(obj.getJSONObject(i).getString("version"));
							packageinfo.setHead(obj.getJSONObject(i).getString("iconUrl"));
							packageinfo.setSize(obj.getJSONObject(i).getString("packageVol"));
							packageinfo.setDetail(obj.getJSONObject(i).getString("choseDes"));
							packageinfo.setDownload_url(obj.getJSONObject(i).getString("apkUrl"));
							packageinfo.setAid(obj.getJSONObject(i).getString("id"));
							packageinfo.setStatus(obj.getJSONObject(i).getString("appStatus"));
							packageinfo.setPackageName(obj.getJSONObject(i).getString("packageName"));
							app_list.add(packageinfo);
						}
						// With entries, the stored count is the list size, e.g. three apps store
						// 3. With none, it stores 0 and shows a toast instead; in both cases
						// saveUserInfo persists the count.
						if (app_list != null && app_list.size() > 0)
						{
							serverSession.personinfo.setAppUpdateCount(app_list.size());
							MainActivity.saveUserInfo();
							adapter.setList(app_list);
							adapter.notifyDataSetChanged();
						}
						else
						{
							serverSession.personinfo.setAppUpdateCount(0);
							MainActivity.saveUserInfo();
							Toast.makeText(PersonCenterUpdateActivity.this, "您还没有需要更新的软件哦亲!", Toast.LENGTH_SHORT).show();
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Only these four error types switch to the error page; any other VolleyError
				// leaves the loading animation showing.
				if (error instanceof NetworkError || error instanceof NoConnectionError
						|| error instanceof TimeoutError || error instanceof ServerError)
				{
					if (mListViewUpdate.getVisibility() == View.VISIBLE)
					{
						mListViewUpdate.setVisibility(View.GONE);
					}
					errorlayout.setVisibility(View.VISIBLE);
					if (RadishAnimation.isRunnding())
					{
						RadishAnimation.endAnimation(image);
					}
					image.setVisibility(View.GONE);
					// Each failure installs a fresh listener on the retry button. A tap restores
					// the loading state and sends the request again, which can fail back into this
					// same path.
					errorbtn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							image.setVisibility(View.VISIBLE);
							RadishAnimation.startAnimation(image);
							errorlayout.setVisibility(View.GONE);
							sendRequest();
						}
					});
				}
			}
		});
		// 20-second initial timeout with Volley's default retry count and backoff multiplier.
		request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(request);
	}

	private View getHeadViewForList()
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		// The padding of 20 is in pixels, while the text size is in scaled pixels.
		layout.setPadding(0, 20, 0, 20);
		TextView textview = new TextView(this);
		textview.setText("需要升级");
		textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		layout.addView(textview);
		return layout;
	}
	@Override
	protected void onDestroy()
	{
		// Has the adapter cancel its receiver and watcher so they stop along with this activity.
		if (adapter != null)
		{
			adapter.cancelReceiver();
			adapter.cancelWatcher();
		}
		super.onDestroy();
	}
}
