/*
 * Application subclass that, on start, records the start time in milliseconds, rebuilds the
 * in-memory download registries from saved download records and sets up image loading. It also
 * reports usage to the server. initData must run first, because it creates the preferences, editor
 * and request queue that sendinfo and uploadPageData use. sendinfo posts device and login data
 * only when a saved lasttime exists, then writes the current values back to preferences. Server
 * replies are only logged.
 */
package com.zalvoro.hjygame.myapplication;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.db.Dao;
import com.zalvoro.hjygame.personcenter.download.DownLoader;
import com.zalvoro.hjygame.personcenter.download.DownloadingVo;
import com.zalvoro.hjygame.personcenter.download.FileInfo;
import com.zalvoro.hjygame.personcenter.download.Gvariable;
import com.zalvoro.hjygame.tool.ImageShower;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HjyApplication extends Application
{
	TelephonyManager manager;
	SharedPreferences preferences;
	RequestQueue queue;
	SharedPreferences.Editor editor;
	String wayName;
    private Dao dao;
	/**
	 * Milliseconds set in onCreate; the starttime inside sendinfo is a separate local day string
	 * read from preferences.
	 */
	public long starttime;

	@Override
	public void onCreate()
	{
		super.onCreate();
		starttime = System.currentTimeMillis();
		initDatabaseData();
		ImageShower.initLoaderPic(HjyApplication.this);
	}
    /**
     * Restores unfinished downloads only when the hjy_app table exists. Each saved FileInfo yields
     * a registry entry, a DownLoader with state 1 and a DownloadingVo. Keys are url + "-" + id, so
     * url "u" with id "7" gives "u-7". Two records with the same key overwrite each other in the
     * maps, but both are added to downingvos.
     */
    public void initDatabaseData(){
    	dao = Dao.getDaoInstance(getApplicationContext());
    	if(dao.tabIsExist("hjy_app")){
    		List<FileInfo> infos = dao.getInfos();
    		if(infos!=null&&infos.size()>0){
    			for(int i=0;i<infos.size();i++){
    				FileInfo info=infos.get(i);
    				Gvariable.downings.put(info.getUrl()+"-"+info.getId(), info);
    				DownLoader downloader=new DownLoader();
    				downloader.setAppid(info.getId());
					downloader.setContext(getApplicationContext());
					downloader.setUrl(info.getUrl());
					downloader.setState(1);
					downloader.setVersion(info.getVersion());
					// An update download keeps its file in the update folder.
					if(new File(Gvariable.checkUpdateFilePath(info.getUrl(), info.getId())).exists()){
						downloader.setType("update");
					}
					downloader.setFilePath();
    				Gvariable.downloads.put(info.getUrl()+"-"+info.getId(), downloader);
    				DownloadingVo downloadingvo=new DownloadingVo();
    				downloadingvo.setDownloadUrl(info.getUrl());
					downloadingvo.setHeadUrl(info.getHeadUrl());
					downloadingvo.setId(info.getId());
					downloadingvo.setName(info.getName());
					Gvariable.downingvos.add(downloadingvo);
    			}
    		}
    	}
    }

	/**
	 * Call before sendinfo or uploadPageData: preferences, editor and queue are assigned only
	 * here.
	 */
	public void initData()
	{
		manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		preferences = getSharedPreferences("hjygame_phoneinfo_save",
				Context.MODE_PRIVATE);
		editor = preferences.edit();
		queue = MySingleVolley.getInstance(getApplicationContext())
				.getRequestQueue();
		wayName = "wandoujia";
	}

	public void sendinfo()
	{
		// Stored values win. The live device id, today's day and phone type are only defaults when
		// a key is absent; lasttime has no such fallback and is never written in this class.
		String lasttime = preferences.getString("lasttime", "");
		String phoneid = preferences.getString("phone_id", getPhoneId());
		String starttime = preferences.getString("starttime",
				getLoginTime(new Date()));
		String phonetype = preferences.getString("phone_type", getPhoneType());
		// Only a lasttime other than "" or "0" lets the post go out; otherwise nothing is sent or
		// saved.
		if (lasttime != null && phoneid != null && starttime != null
				&& phonetype != null && !"".equals(lasttime)
				&& !"0".equals(lasttime))
		{
			String json = "{\"u_id\":\"" + phoneid + "\",\"login_time\":\""
					+ starttime + "\",\"ph_type\":\"" + phonetype
					+ "\",\"start_time_dif\":\"" + lasttime
					+ "\",\"appType\":\"3\",\"way_name\":\"" + wayName + "\"}";
			String url = serverApiURL.uploadDataIp + "?monitorJson=" + json;
			JsonObjectRequest request = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>()
					{
						@Override
						public void onResponse(JSONObject response)
						{
							try
							{
								if (response.getString("flag").equals("succ"))
								{
									Log.i("Tag", "succ");
								}
							}
							catch (JSONException e)
							{
								Log.e("Mytag", "HjyApplication-----"
										+ e.getMessage());
							}
						}
					}, new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							Log.i("Tag", "error");
						}
					});
			queue.add(request);
			// Preferences are updated as soon as the request is queued, whether or not the server
			// later answers succ.
			saveinfo();
		}
	}

	/**
	 * Reports one page view with the device id, the given date cut to yyyy-MM-dd, the page code
	 * and appType 3; the outcome is only logged.
	 */
	public void uploadPageData(String pageCode, Date date)
	{
		String url = serverApiURL.uploadPageData + "?u_id=" + getPhoneId()
				+ "&login_time=" + getLoginTime(date) + "&page_code="
				+ pageCode + "&appType=" + "3";
		JsonObjectRequest request = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>()
				{

					@Override
					public void onResponse(JSONObject response)
					{
						try
						{
							if (response.getString("flag").equals("succ"))
							{
								Log.i("Tag", "pagesucc");
							}
						}
						catch (JSONException e)
						{
							Log.e("Mytag",
									"HjyApplication" + "-----" + e.getMessage());
						}
					}
				}, new Response.ErrorListener()
				{

					@Override
					public void onErrorResponse(VolleyError error)
					{
						Log.i("Tag", "pageerror");
					}
				});
		queue.add(request);
	}

	/**
	 * Fetches the TelephonyManager itself when initData has not run.
	 */
	public String getPhoneId()
	{
		if (manager == null)
		{
			manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		return manager.getDeviceId();
	}

	public String getLoginStartTime()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(new Date());
	}

	/**
	 * Board and model are joined with a dash and all spaces removed, e.g. board "B" and model "X
	 * 1" give "B-X1".
	 */
	private String getPhoneType()
	{
		String str = Build.BOARD + "-" + Build.MODEL;
		if (str.contains(" "))
		{
			str = str.replace(" ", "");
		}
		return str;
	}

	private void saveinfo()
	{
		editor.putString("phone_id", getPhoneId());
		editor.putString("phone_type", getPhoneType());
		editor.putString("starttime", getLoginStartTime());
		editor.commit();
	}

	/**
	 * The time of day is dropped, so every call on the same day returns the same string.
	 */
	public String getLoginTime(Date date)
	{
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return sDateFormat.format(date);
	}

}
