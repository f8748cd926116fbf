package com.zalvoro.hjygame.detail;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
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
import com.zalvoro.hjygame.tool.ChildListView;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 评论
 */
public class DetailSayFragment extends Fragment implements OnClickListener {

	private SayListViewAdapter sayAdapter;
	private ArrayList<pm_jingpin_entity> list;

	private ChildListView listview;
	private ImageView iWanttoSay;
	private LinearLayout wanttosayLayout;
	private LinearLayout noContentLayout;
	private ImageLoader loader;
	private RequestQueue queue;
	private String id;
	private CustomerProgressBarDialog proDialog;

	/**
	 * Static, so each onCreateView overwrites it and the reference outlives the view it came from.
	 */
	private static LinearLayout sayLayout;

	/**
	 * Guards against adding the footer a second time when the list refreshes.
	 */
	private boolean footviewIsExist = false; //标记是否添加了footview
	/**
	 * True when the server sent exactly five comments, meaning there is nothing more to load, so
	 * no footer is added.
	 */
	private boolean isEqualFive = false; //评论数刚好为5，没有更多评论了

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initView runs before the super call; it needs the views from onCreateView and the list
		// from setSayListAndId.
		initView();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_detail_main_say,
				container, false);
		iWanttoSay = (ImageView) view
				.findViewById(R.id.iv_detail_i_wantto_say);
		listview = (ChildListView) view
				.findViewById(R.id.lv_detail_zj_pl_listview);
		sayLayout = (LinearLayout) view.findViewById(R.id.ll_say);
		noContentLayout = (LinearLayout) view.findViewById(R.id.detail_no_content);

		wanttosayLayout = (LinearLayout) view.findViewById(R.id.ll_detail_i_wantto_say);
		return view;
	}


	public View getFooterView(){
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.more_say_layout,null);
		// Example: five shown with isEqualFive true gives GONE, and eight trimmed to five with
		// isEqualFive false gives VISIBLE.
		if (list.size()>=5 && !isEqualFive){
			view.setVisibility(View.VISIBLE);
		}else{
			view.setVisibility(View.GONE);
		}
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The footer removes itself, then requests the full list with isMoreSay true, so
				// the refresh does not add it back.
				listview.removeFooterView(view);
				footviewIsExist = false;
				refreshSayList(true);
			}
		});

		return view;
	}

	/**
	 * Must be called before onActivityCreated, because initView reads list and id.
	 */
	public void setSayListAndId(ArrayList<pm_jingpin_entity> list, String id,boolean isEqualFive) {
		this.list = list;
		this.id = id;
		this.isEqualFive = isEqualFive;
	}

	private void initView() {
		proDialog = new CustomerProgressBarDialog(getActivity());
		proDialog.setCancleDialog(false);
		queue = MySingleVolley.getInstance(getActivity()).getRequestQueue();
		loader = MySingleVolley.getInstance(getActivity()).getImageLoader();

		// list may be null here; the null checks below then show the empty layout instead.
		sayAdapter = new SayListViewAdapter(list, getActivity(), null);
		listview.setAdapter(sayAdapter);

		if (list != null && (list.size()>=5 && !isEqualFive)){
			listview.addFooterView(getFooterView());
			footviewIsExist = true;
		}
		if (list != null && list.size() > 0) {
			listview.setVisibility(View.VISIBLE);
			noContentLayout.setVisibility(View.GONE);
		} else {
			noContentLayout.setVisibility(View.VISIBLE);
		}
		wanttosayLayout.setOnClickListener(this);
		setRefreshList();
	}

	/***
	 * 获取评论的数据
	 */
	public void refreshSayList(final boolean isMoreSay) {
		// Requires serverSession.personinfo to be non-null, or this line throws.
		String server_url = serverApiURL.serverIP + serverApiURL.queryDetailURL
				+ "?id=" + id + "&dtype=0"
				+"&uid="+ serverSession.personinfo.getUid()
				+"&deviceId="+ serverSession.personinfo.getDeviceTokenid();

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url,
				null, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A reply whose flag is not "succ" is ignored, and the current list
							// stays on screen.
							if (response.getString("flag").equals("succ")) {

								ArrayList<pm_jingpin_entity> sayListItems = new ArrayList<pm_jingpin_entity>();
								JSONArray sayJson = response.getJSONArray("sayList");
								int  maxlength;
								// Traced cases: a first load of 8 takes 5 and clears isEqualFive,
								// so the footer appears; exactly 5 sets isEqualFive and adds no
								// footer; a more-load of 8 falls to the last branch and shows all
								// 8; 3 shows all 3.
								if (sayJson.length()>5 && !isMoreSay){
									isEqualFive = false;
									maxlength = 5;
								}else if(sayJson.length()==5){
									isEqualFive = true;
									maxlength = 5;
								}else{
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
									sayListItems.add(sayItem);
								}
								// The fetched list replaces the old one, and setList below passes
								// it to the adapter.
								list = sayListItems;

								// On a first load this reports the capped count, for example 5
								// when the server sent 8.
								DetailMainActivity.setSayCount(list.size());
								if (list != null && list.size() > 0) {
									listview.setVisibility(View.VISIBLE);
									sayAdapter.setList(list);
									sayAdapter.notifyDataSetChanged();
									// The footer is added only after a first load that was capped,
									// and only once.
									if (list.size()>=5 && !isMoreSay && !footviewIsExist && !isEqualFive){
										listview.addFooterView(getFooterView());
										footviewIsExist = true;
									}

									noContentLayout.setVisibility(View.GONE);
								} else {
									noContentLayout.setVisibility(View.VISIBLE);
								}
							}
						} catch (JSONException e) {
							//记录出错信息
							Log.e("Mytag", "DetailSayFragment-----"+e.getMessage());
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// 连接超时，请检查您的网路设置哦，亲
						if (error instanceof NetworkError
							|| error instanceof NoConnectionError
							|| error instanceof TimeoutError
							|| error instanceof ServerError) {
							// Other VolleyError types, such as parse errors, fail silently.
							new PersoncenterToast(getActivity()).showToast("连接超时，请检查您的网路设置哦，亲");
						}
					}
				});
		// Timeout 6000 ms with one retry and backoff multiplier 1, so the retry waits 12000
		// ms, about 18 s in all.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1));
		// Volley delivers both listeners on the main thread, so they can touch the views directly.
		queue.add(jsonObjectRequest);
	}

	private void setRefreshList() {
		// A submitted comment reloads in first-load mode, so the list is capped at five again.
		DetailMainActivity
				.setOnSubmitSayListener(new DetailMainActivity.OnSubmitSayListener() {

					@Override
					public void submitSay() {
						refreshSayList(false);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_detail_i_wantto_say:
			// Hides the activity's bottom bar, shows its comment input row and focuses the edit
			// field through DetailMainActivity's static members.
			DetailMainActivity.bottomLayout.setVisibility(View.GONE);
			DetailMainActivity.sayLinear.setVisibility(View.VISIBLE);
			DetailMainActivity.setEditviewFocus();
			
			//获取InputMethodManager，并显示软件盘
	    	InputMethodManager imm= (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    	// toggleSoftInput flips the keyboard's state, so when it is hidden this shows it.
	    	imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
			break;
		}
	}
}
