/*
 * Shows a non-paged list of game classes fetched from the server. onCreateView starts the loading
 * animation and calls initData, which queues a Volley JSON request and at once calls initList so
 * the list view has an adapter. On a "succ" response it adds a leading item holding the adv list,
 * then one item per game_class entry with its second-level classes, and rebuilds the adapter. On a
 * network, connection, timeout or server error it shows the error page, whose button reruns
 * initData.
 */
package com.zalvoro.hjygame.game;

import android.app.Activity;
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
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.socialize.utils.Log;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.adapter.GameFLListViewAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.entity.fgame_fl_entity_secondClass;
import com.zalvoro.hjygame.entity.game_fl_entity;
import com.zalvoro.hjygame.entity.game_xy_entity_adv;
import com.zalvoro.hjygame.personcenter.RadishAnimation;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class flFragment extends Fragment {
	private View layout;

	private RequestQueue mQueue;

	private PullToRefreshListView mListView;

	private ArrayList<game_fl_entity> mListItems;
	private GameFLListViewAdapter mAdapter;
	private Activity context;
	private ImageLoader mImageLoader;
	private ImageView imageView;
	private LinearLayout errorlayout;//连接错误页面
	private Button errorbtn;
	/**
	 * initData runs before imageView, mListView and errorlayout are looked up. The callbacks that
	 * use them are delivered by Volley on the main thread, which cannot happen until this method
	 * has returned and those fields are set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();

		layout = context.getLayoutInflater().inflate(R.layout.game_xy_refresh,
				null);
		mListItems = new ArrayList<game_fl_entity>();

		mQueue = MySingleVolley.getInstance(context).getRequestQueue();
		mImageLoader = MySingleVolley.getInstance(context).getImageLoader();

		initData();

		imageView = (ImageView) layout.findViewById(R.id.iv_loading_pic);
		mListView = (PullToRefreshListView) layout
				.findViewById(R.id.game_xy_listview);
		RadishAnimation.startAnimation(imageView);
		errorlayout=(LinearLayout) layout.findViewById(R.id.ll_error_page);
		errorbtn=(Button) layout.findViewById(R.id.btn_load_again);

		return layout;
	}

	private void initData() {

		String server_url = serverApiURL.serverIP+ serverApiURL.queryGameFLURL +"?advType=3&classType=0";
		
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url,
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// Only a flag of "succ" is handled; any other value changes no view,
							// and a missing flag key throws JSONException, which is caught and
							// logged below.
							if (response.getString("flag").equals("succ")) {

								if (RadishAnimation.isRunnding()) {

									RadishAnimation.endAnimation(imageView);
								}
								if (errorlayout.getVisibility() == View.VISIBLE) {
									errorlayout.setVisibility(View.GONE);
								}
								imageView.setVisibility(View.GONE);
								if (mListView.getVisibility() == View.GONE) {
									mListView.setVisibility(View.VISIBLE);
								}
								
								
								// Every adv entry must have advName, advLogo and advUrl, or
								// getString throws and the response is dropped after logging.
								// Items added to mListItems before the throw stay there, and
								// initList is not reached.
								JSONArray advJson = response
										.getJSONArray("adv");
								ArrayList<game_xy_entity_adv> advList = new ArrayList<game_xy_entity_adv>();
								for (int i = 0; i < advJson.length(); i++) {
									game_xy_entity_adv advEntity = new game_xy_entity_adv();
									advEntity.setTitle(advJson.getJSONObject(i)
											.getString("advName"));
									advEntity.setLogoURL(advJson
											.getJSONObject(i).getString(
													"advLogo"));
									advEntity.setPageURL(advJson
											.getJSONObject(i).getString(
													"advUrl"));
									advList.add(advEntity);
								}
								// The first list item carries only the adv list; its id, name and
								// second-level list keep their defaults, so the adapter gets a
								// leading item of a different shape.
								game_fl_entity gxe = new game_fl_entity();
								gxe.setAdvImageList(advList);
								mListItems.add(gxe);
								
								
								
								JSONArray gameJson = response
										.getJSONArray("game_class");
								for (int i = 0; i < gameJson.length(); i++) {

									
									game_fl_entity gfe = new game_fl_entity();
									gfe.setOne(gameJson.getJSONObject(i).getString(
											"id"));
									gfe.setOneName(gameJson.getJSONObject(i).getString(
											"firstClassName"));
									
									JSONArray twoJson = gameJson.getJSONObject(i).getJSONArray("secondClassList");
									ArrayList<fgame_fl_entity_secondClass> flenarr=new ArrayList<fgame_fl_entity_secondClass>();
									for(int j=0;j<twoJson.length();j++)
									{
										fgame_fl_entity_secondClass ffes=new fgame_fl_entity_secondClass();
										ffes.setId(twoJson.getJSONObject(j).getString("id"));
										ffes.setName(twoJson.getJSONObject(j).getString("className"));
										flenarr.add(ffes);
									
									}
									gfe.setTwo(flenarr);
									mListItems.add(gfe);

								}
								initList();

							}
						} catch (JSONException e) {
							Log.e("Mytag","flFragment-----"+e.getMessage());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						 // Other VolleyError types, such as a parse or auth failure, fall through
						 // and leave the loading animation and views as they are.
						 if (error instanceof NetworkError
								 || error instanceof NoConnectionError
								 || error instanceof TimeoutError
								 || error instanceof ServerError) {
						    	
						    	if (mListView.getVisibility() == View.VISIBLE) {
						    		mListView.setVisibility(View.GONE);
								}
						    	errorlayout.setVisibility(View.VISIBLE);
								if (RadishAnimation.isRunnding()) {

									RadishAnimation.endAnimation(imageView);
								}
								imageView.setVisibility(View.GONE);
									// A new click listener replaces the previous one each time an
									// error arrives. Clicking restarts the animation, hides the
									// error page and calls initData again without clearing
									// mListItems.
									errorbtn
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											imageView
													.setVisibility(View.VISIBLE);

											RadishAnimation
													.startAnimation(imageView);
											errorlayout
													.setVisibility(View.GONE);
											initData();

										}
									});
						    	
						    }

					}
				});

		// 10000 ms initial timeout, one retry, backoff multiplier 1.0. Volley grows the timeout by
		// itself times the multiplier, so the retry waits 20000 ms before the failure reaches
		// onErrorResponse.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
		
		mQueue.add(jsonObjectRequest);
		// Runs right after queuing, before any response, so the list view gets an adapter over the
		// empty mListItems; a successful response calls initList again with the filled list.
		initList();
	}

	private void initList() {

		mListView = (PullToRefreshListView) layout
				.findViewById(R.id.game_xy_listview);

		mAdapter = new GameFLListViewAdapter(mListItems, context, null);
		mListView.setAdapter(mAdapter);

		// Pull gestures are disabled, so the user never triggers the empty refresh callbacks
		// below.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				

			}
		});

	}
}
