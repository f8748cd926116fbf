/*
 * Shows a paged app list fed by Volley requests. onCreateView reports a page visit, requests the
 * first 18 apps and starts a loading animation. loadAppData and setGroupData turn each response
 * into list entries; the first page also gets a carousel entry and a block of twelve apps. A first
 * query builds a new adapter that can be pulled both ways. Pull-down clears the list and reloads
 * the first page into the same adapter, while pull-up appends the next 10 apps. Handled errors
 * show an error page whose retry button starts over from the first page.
 */
package com.zalvoro.hjygame.application;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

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
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.socialize.utils.Log;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.adapter.AppListViewAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.entity.game_xy_entity;
import com.zalvoro.hjygame.entity.game_xy_entity_adv;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.personcenter.RadishAnimation;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fxFragment extends Fragment
{
	// 上下文对象Activity
	private Activity context;

	// 视图展开view对象
	private View layout;

	// 列表
	private PullToRefreshListView mListView;

	// 解析后的后台传过来的数据
	private ArrayList<game_xy_entity> mListItems;

	// 一页显示的数据集
	private String pageNumber = "18";

	/**
	 * Page size for pull-up loads, used both as fetchNum and as the step between begin offsets.
	 */
	private String pullUpPageNumber = "10";

	// 上拉刷新的加载页数
	private int pageCount = 0;

	// 向后台发送请求的消息队列
	private RequestQueue mQueue;

	// 适配器
	private AppListViewAdapter mAdapter;

	// 列表启示位置
	private String mem_begNum = "0";

	// 第一次查询标识 0代表否
	private int mem_isQueryFirst = 1;

	private ImageView imageView;

	// 自定义的错误提示布局
	private LinearLayout errorlayout;

	private Button errorbtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		/************************************** 初始化 **********************************************/
		this.context = getActivity();
		this.layout = context.getLayoutInflater().inflate(
				R.layout.game_xy_refresh, null);
		this.mListItems = new ArrayList<game_xy_entity>();
		this.mQueue = MySingleVolley.getInstance(context).getRequestQueue();
		// The first request asks for offset 0 with the first-page size of 18 and is marked as a
		// first query, so its response builds the adapter.
		sendPageData();
		initData(Integer.toString(pageCount), pageNumber, 1);

		imageView = (ImageView) layout.findViewById(R.id.iv_loading_pic);
		mListView = (PullToRefreshListView) layout
				.findViewById(R.id.game_xy_listview);
		RadishAnimation.startAnimation(imageView);
		errorlayout = (LinearLayout) layout.findViewById(R.id.ll_error_page);
		errorbtn = (Button) layout.findViewById(R.id.btn_load_again);
		return layout;
	}

	private void initData(final String begNum, String number, int isfirst)
	{
		// The response callback reads these fields, not the parameters, so it always sees the
		// values stored by the latest initData call.
		mem_begNum = begNum;
		mem_isQueryFirst = isfirst;
		// The URL carries the begin offset, the fetch count and the device token from
		// serverSession.personinfo.
		String server_url = serverApiURL.serverIP
				+ serverApiURL.queryAppFXURL + "?begNum=" + begNum + "&fetchNum="
				+ number + "&deviceId=" + serverSession.personinfo.getDeviceTokenid();
		final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				server_url, null, new Response.Listener<JSONObject>()
				{

					@Override
					public void onResponse(JSONObject response)
					{
						try
						{
							if (response.getString("flag").equals("succ"))
							{
								if (RadishAnimation.isRunnding())
								{
									RadishAnimation.endAnimation(imageView);
								}
								if (errorlayout.getVisibility() == View.VISIBLE)
								{
									errorlayout.setVisibility(View.GONE);
								}
								imageView.setVisibility(View.GONE);
								if (mListView.getVisibility() == View.GONE)
								{
									mListView.setVisibility(View.VISIBLE);
								}
								// Offset "0" marks the first page. Only then does the "sepcial"
								// array become a carousel entry ahead of the app entries, with
								// each item's id stored as its page URL.
								if (mem_begNum.equals("0"))
								{// 轮播图
									JSONArray advJson = response
											.getJSONArray("sepcial");
									ArrayList<game_xy_entity_adv> advList = new ArrayList<game_xy_entity_adv>();
									for (int i = 0; i < advJson.length(); i++)
									{
										game_xy_entity_adv advEntity = new game_xy_entity_adv();
										advEntity.setTitle(advJson
												.getJSONObject(i).getString(
														"specialName"));
										advEntity.setLogoURL(advJson
												.getJSONObject(i).getString(
														"specialLogoUrl"));
										advEntity.setPageURL(advJson
												.getJSONObject(i).getString(
														"id"));
										advList.add(advEntity);
									}
									game_xy_entity gxe = new game_xy_entity();
									gxe.setAdvImageList(advList);
									mListItems.add(gxe);
								}

								// app翻译
								JSONArray gameJson = response
										.getJSONArray("app");
								// Picks the loadAppData ranges from the page and the array size.
								// The first page uses (16, 16, 18) and needs at least 18 apps. On
								// later pages, 10 or more apps give apps 0–3, the group entry,
								// then apps 4–9, so a 12-app page adds only 10. With 5 to 9 apps,
								// the rest follow the group; 1 to 4 apps all come before the
								// group; with none, only the group is added.
								if (mem_begNum.equals("0"))
								{
									loadAppData(gameJson, response,16,16,18);
								} else
								{
									if(gameJson.length()>=10)
									{
										loadAppData(gameJson, response,4,4,10);
									}else if(gameJson.length()>=5)
									{
										loadAppData(gameJson, response,4,4,gameJson.length());
									}else if(gameJson.length()>0)
									{
										loadAppData(gameJson, response,gameJson.length(),0,0);
									}else
									{
										loadAppData(gameJson, response,0, 0, 0);
									}
								}

								// A first query builds the adapter. A refresh query notifies the
								// existing adapter and then ends the pull indicator.
								if (mem_isQueryFirst == 0)
								{
									// 数据改变通知适配器更新
									mAdapter.notifyDataSetChanged();
									// 完成刷新
									new FinishRefresh().execute();
								} else
								{
									initList();
								}
							}
						} catch (JSONException e)
						{
							Log.e("Mytag", "fxFragment-----" + e.getMessage());
						}
					}
				}, new Response.ErrorListener()
				{

					@Override
					public void onErrorResponse(VolleyError error)
					{
						if (error instanceof NetworkError
								|| error instanceof NoConnectionError
								|| error instanceof TimeoutError
								|| error instanceof ServerError)
						{
							if (mListView.getVisibility() == View.VISIBLE)
							{
								mListView.setVisibility(View.GONE);
							}
							errorlayout.setVisibility(View.VISIBLE);
							// Ends a pull that may be in progress so its indicator is released
							// along with the error page.
							mListView.onRefreshComplete();
							if (RadishAnimation.isRunnding())
							{
								RadishAnimation.endAnimation(imageView);
							}
							imageView.setVisibility(View.GONE);

							errorbtn.setOnClickListener(new View.OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									imageView.setVisibility(View.VISIBLE);
									RadishAnimation.startAnimation(imageView);
									errorlayout.setVisibility(View.GONE);
									// The retry restarts from the first page as a first query,
									// which builds a new adapter over an emptied list.
									pageCount = 0;
									mListItems.clear();
									initData(Integer.toString(pageCount),
											pageNumber, 1);
								}
							});
						}
					}
				});
		// Sets a 10 second first timeout and one retry, which Volley gives 20 seconds because a
		// multiplier of 1.0 adds the current timeout once.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
		mQueue.add(jsonObjectRequest);
	}

	//页面统计
	public void sendPageData(){
		// Calls the application's initData before uploadPageData with the tag "app_fx" and the
		// current time. It needs getActivity() to be non-null, so it must run while the fragment
		// is attached.
		HjyApplication myApplication = (HjyApplication)getActivity().getApplication();
		myApplication.initData();	
		myApplication.uploadPageData("app_fx", new Date());
	}
	
	//list app翻译
	private void loadAppData(JSONArray gameJson,JSONObject response,int firstLength,int startLength,int endlength) throws JSONException
	{
		// Reads apps 0 to firstLength−1, adds the group entry through setGroupData, then reads
		// apps startLength to endlength−1. An index past the array end throws JSONException, which
		// reaches onResponse and stops the whole update.
		ArrayList<game_xy_entity> horList = new ArrayList<game_xy_entity>();
		for (int i = 0; i < firstLength; i++)
		{
			game_xy_entity gxe = new game_xy_entity();
			gxe.setID(gameJson
					.getJSONObject(i).getString("appId"));
			gxe.setTitle(gameJson
					.getJSONObject(i).getString(
							"appName"));
			gxe.setDownNumber(gameJson
					.getJSONObject(i).getString(
							"downloadNum"));
			gxe.setPackageVol(gameJson
					.getJSONObject(i).getString(
							"packageVol"));
			gxe.setDes(gameJson.getJSONObject(i)
					.getString("appDetail"));
			gxe.setImgURL(gameJson
					.getJSONObject(i).getString(
							"iconUrl"));
			gxe.setDownload_url(gameJson
					.getJSONObject(i).getString(
							"apkUrl"));
			gxe.setVersion(gameJson.getJSONObject(i)
					.getString("version"));
			gxe.setStatus(gameJson.getJSONObject(i)
					.getString("appStatus"));
			gxe.setPackageName(gameJson.getJSONObject(i).getString("packageName"));
			// On the first page, apps 0 to 11 go into horList, which is added as one hot-list
			// entry at index 11; apps 12 to 15 become single entries. With (16, 16, 18) the order
			// is hot block, four singles, group, then apps 16 and 17.
			if (i >= 0 && i <= 11
					&& mem_begNum.equals("0"))
			{
				horList.add(gxe);
				if (i == 11)
				{
					game_xy_entity gxy = new game_xy_entity();
					gxy.setHotList(horList);
					mListItems.add(gxy);
				}
			} else
			{
				mListItems.add(gxe);
			}
		}
		setGroupData(response);
		for (int i = startLength; i < endlength; i++)
		{
			game_xy_entity gxe = new game_xy_entity();
			gxe.setID(gameJson
					.getJSONObject(i).getString("appId"));
			gxe.setTitle(gameJson
					.getJSONObject(i).getString(
							"appName"));
			gxe.setDownNumber(gameJson
					.getJSONObject(i).getString(
							"downloadNum"));
			gxe.setPackageVol(gameJson
					.getJSONObject(i).getString(
							"packageVol"));
			gxe.setDes(gameJson.getJSONObject(i)
					.getString("appDetail"));
			gxe.setImgURL(gameJson
					.getJSONObject(i).getString(
							"iconUrl"));
			gxe.setDownload_url(gameJson
					.getJSONObject(i).getString(
							"apkUrl"));
			gxe.setVersion(gameJson.getJSONObject(i)
					.getString("version"));
			gxe.setStatus(gameJson.getJSONObject(i)
					.getString("appStatus"));
			gxe.setPackageName(gameJson.getJSONObject(i)
					.getString("packageName"));
			
			mListItems.add(gxe);
		}
	}
	
	private void setGroupData(JSONObject response)
	{
		try{
		// get throws when "sapp" is absent, and the empty catch then skips the group entry; an
		// empty string or the text "null" also skips it.
		if(response.get("sapp")==null||"".equals(response.get("sapp"))||"null".equals(response.get("sapp")))return;
		JSONObject groupJson = response.getJSONObject("sapp");
		game_xy_entity gxea = new game_xy_entity();
		GroupPicVo vo=new GroupPicVo();
		vo.setGroupName(groupJson.getString("specialName"));
		// appList must hold at least two objects: the first fills sid and spic, the second vid and
		// vpic. With fewer, the exception drops the whole group entry. An empty or "null" appList
		// still adds the entry, but without a GroupPicVo.
		if(groupJson.get("appList")!=null&&!"".equals(groupJson.get("appList"))&&!"null".equals(groupJson.get("appList"))){
			JSONArray array=groupJson.getJSONArray("appList");
			if(array!=null){
				vo.setSid(array.getJSONObject(0).getString("id"));
				vo.setSpic(array.getJSONObject(0).getString("picUrl"));
				vo.setVid(array.getJSONObject(1).getString("id"));
				vo.setVpic(array.getJSONObject(1).getString("picUrl"));
				gxea.setGroupPicVo(vo);
			}
		}
		mListItems.add(gxea);
		}catch(JSONException e){}
	}
	
	// 列表界面的初步布置
	private void initList()
	{
		// A new adapter, given the list view and this fragment, is built on each first query,
		// including retries.
		mAdapter = new AppListViewAdapter(mListItems, context, null,
				mListView, this);
		mListView.setAdapter(mAdapter);
		// BOTH enables pull-down and pull-up, which route to the two methods below.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
				{

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView)
					{
						pullDownToRefresh();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView)
					{
						pullUpToRefresh();
					}
				});
	}

	// 下拉刷新时清空list数据
	private void pullDownToRefresh()
	{
		// Restarts at offset 0 as a refresh query (isfirst 0). The cleared list is refilled,
		// carousel and hot block included, into the existing adapter.
		pageCount = 0;
		mListItems.clear();
		mAdapter.notifyDataSetChanged();
		initData(Integer.toString(pageCount), pageNumber, 0);
	}

	// 上拉刷新时不清空list数据
	private void pullUpToRefresh()
	{
		// 向后台请求数据
		++pageCount;
		// Offset = 18 + (pageCount − 1) × 10: the first pull-up asks for offset 18, the second for
		// 28, each fetching 10 apps.
		initData(
				Integer.toString(Integer.parseInt(pageNumber)
						+ (pageCount - 1) * Integer.parseInt(pullUpPageNumber)),
				pullUpPageNumber, 0);
	}

	/**
	 * 完成刷新
	 */
	private class FinishRefresh extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params)
		{
			// The background step does nothing; the task only defers onRefreshComplete to
			// onPostExecute, on the main thread after the current callback has returned.
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			mListView.onRefreshComplete();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The adapter exists only once a first query has succeeded, so the cancel calls are
		// skipped when none was built.
		if (mAdapter != null)
		{
			mAdapter.cancelReceiver();
			mAdapter.cancelWatcher();
		}
		super.onDestroy();
	}
}
