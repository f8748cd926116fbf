/*
 * Shows the tabNum 1 ranking from the server in a pull-to-refresh list of ten entries per page,
 * and reports a page view to the application before its first request. initData queues a query for
 * an offset; the listener parses the data array into the shared mListItems, then either builds the
 * adapter through initList (first load) or notifies it and ends the refresh through FinishRefresh
 * (pull). Handled failures hide the list and show an error page whose button repeats the request
 * for the current offset.
 */
package com.zalvoro.hjygame.ranking;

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
import com.zalvoro.hjygame.adapter.PmListViewAdapter;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.entity.pm_jingpin_entity;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.personcenter.RadishAnimation;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jingpinFragment extends Fragment {
    private Activity context;
    private View layout;
    private PullToRefreshListView mListView;
    private PmListViewAdapter mAdapter;
    private ArrayList<pm_jingpin_entity> mListItems;
    private ImageView imageView;
    private LinearLayout errorlayout;
    private Button errorbtn;
    private RequestQueue mQueue;
    protected static final String tag = null;
    /**
     * Used both as the fetchNum parameter and, parsed, as the offset step: page 2 starts at 2 * 10
     * = 20.
     */
    private String pageNumber = "10";
    /**
     * Index of the last page asked for; reset by pull-down, advanced by pull-up.
     */
    private int pageCount = 0;
    /**
     * Read by the listener when the response arrives: 1 builds the adapter, 0 only notifies it.
     */
    private int mem_isQueryFirst = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,     Bundle savedInstanceState) {
        context = getActivity();
        layout = context.getLayoutInflater().inflate(R.layout.game_xy_refresh, null);
        mListItems = new ArrayList<pm_jingpin_entity>();
        mQueue = MySingleVolley.getInstance(context).getRequestQueue();
        // Sends the page-view report each time the view is created, before the first request.
        sendPageData();
		// The listeners use imageView, mListView, errorlayout and errorbtn, which are assigned
		// below, so they must be in place before a response is handled.
		initData(Integer.toString(pageCount), 1);
        imageView = (ImageView) layout.findViewById(R.id.iv_loading_pic);
        mListView = (PullToRefreshListView) layout.findViewById(R.id.game_xy_listview);
        RadishAnimation.startAnimation(imageView);
        errorlayout = (LinearLayout) layout.findViewById(R.id.ll_error_page);
        errorbtn = (Button) layout.findViewById(R.id.btn_load_again);
        return layout;
    }
    private void initData(String begNum, int isFirst) {
    	mem_isQueryFirst = isFirst;
    	// An offset of "0" gives begNum=0&fetchNum=10&tabNum=1 with the session's device token.
    	String server_url=serverApiURL.serverIP+serverApiURL.queryRankURL+"?begNum="+begNum+"&fetchNum="+pageNumber+"&tabNum="+
    	"1"+"&deviceId="+serverSession.personinfo.getDeviceTokenid();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(server_url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
					// Any other flag shows the error page, as a failed request does.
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

						// Entries are added after the existing items, so each pulled-up page
						// extends the list; a missing key throws JSONException, leaving the
						// entries parsed so far in the list.
						JSONArray pmJson = response.getJSONArray("data");
						for (int i = 0; i < pmJson.length(); i++) {
							pm_jingpin_entity gxe = new pm_jingpin_entity();
							gxe.setAppName(pmJson.getJSONObject(i).getString("appName"));
							gxe.setAppId(pmJson.getJSONObject(i).getString("appId"));
							gxe.setDownloadNum(pmJson.getJSONObject(i).getString("downloadNum"));
							gxe.setPackageVol(pmJson.getJSONObject(i).getString("packageVol"));
							gxe.setAppDetail(pmJson.getJSONObject(i).getString("appDetail"));
							gxe.setIconUrl(pmJson.getJSONObject(i).getString("iconUrl"));
							gxe.setDownload_url(pmJson.getJSONObject(i).getString("apkUrl"));
							gxe.setVersion(pmJson.getJSONObject(i).getString("version"));
							gxe.setStatus(pmJson.getJSONObject(i).getString("appStatus"));
							gxe.setPackageName(pmJson.getJSONObject(i).getString("packageName"));
							mListItems.add(gxe);
						}

						// A pull: the adapter shares mListItems, so notifying it shows the new
						// entries.
						if (mem_isQueryFirst == 0) {
							mAdapter.notifyDataSetChanged();
							new FinishRefresh().execute();
						}
						else {
							// A first load or retry: a new adapter is built over the same list.
							initList();
						}
					} else {
						if (mListView.getVisibility() == View.VISIBLE) {
							mListView.setVisibility(View.GONE);
						}
						errorlayout.setVisibility(View.VISIBLE);
						// Stops the pull spinner if the failed request came from a pull gesture.
						mListView.onRefreshComplete();
						if (RadishAnimation.isRunnding()) {
							RadishAnimation.endAnimation(imageView);
						}
						imageView.setVisibility(View.GONE);
						errorbtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								imageView.setVisibility(View.VISIBLE);
								RadishAnimation.startAnimation(imageView);
								errorlayout.setVisibility(View.GONE);
								// Repeats the offset that failed, as a first load, so the list is
								// rebuilt with initList.
								initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)),1);
							}
						});
					}
				} catch (JSONException e) {
					// Only logged; the view state is left as it was.
					Log.e("Mytag", "jingpinFragment-----"+e.getMessage());
				}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Other error types, such as a ParseError, leave the screen unchanged.
                if (error instanceof NetworkError || error instanceof NoConnectionError || error instanceof TimeoutError || error instanceof ServerError) {
                	if (mListView.getVisibility() == View.VISIBLE) {
	            		mListView.setVisibility(View.GONE);
					}
                    errorlayout.setVisibility(View.VISIBLE);
                    mListView.onRefreshComplete();
                    if (RadishAnimation.isRunnding()) {
                        RadishAnimation.endAnimation(imageView);
                    }
                    imageView.setVisibility(View.GONE);
                    errorbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            imageView.setVisibility(View.VISIBLE);
                            RadishAnimation.startAnimation(imageView);
                            errorlayout.setVisibility(View.GONE);
                            initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)),1);
                        }
                    });
                }
            }
        });

        // 10 s timeout and one retry at 20 s, so up to about 30 s before the error
        // listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
        mQueue.add(jsonObjectRequest);
    }

    public void sendPageData(){
	// The cast assumes the app's Application class is HjyApplication; initData is called before
	// the upload.
	HjyApplication application = (HjyApplication) getActivity().getApplication();
	application.initData();
	application
			.uploadPageData("rank_totle", new Date());// 统计单个fragent
}
    private void initList() {
        mListView = (PullToRefreshListView) layout.findViewById(R.id.game_xy_listview);
        mAdapter = new PmListViewAdapter(mListItems, context, null, true, mListView, null, this, null,null);
        mListView.setAdapter(mAdapter);
        // Both ends can be pulled: down reloads offset 0, up fetches the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				pullDownToRefresh();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				pullUpToRefresh();
			}
		});
    }

    private void pullDownToRefresh() {
		// Clearing the items and notifying before the request makes the new first page replace the
		// old list instead of being appended to it.
		pageCount = 0;
		mListItems.clear();
		mAdapter.notifyDataSetChanged();
		initData(Integer.toString(pageCount), 0);
	}

    private void pullUpToRefresh() {
		// Advanced before the request, e.g. 1 to 2 gives begNum 20; it stays advanced if the
		// request fails, so the retry asks for the same offset.
		pageCount += 1;
		initData(Integer.toString(pageCount * Integer.parseInt(pageNumber)),0);
	}

    @Override
    public void onDestroy() {
        // Null until a first load has succeeded and initList has run.
        if (mAdapter != null) {
            mAdapter.cancelWatcher();
            mAdapter.cancelReceiver();
        }
        super.onDestroy();
    }

    /**
     * onPostExecute runs on the UI thread after the empty background step, so the refresh ends
     * after the response callback has returned.
     */
    private class FinishRefresh extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mListView.onRefreshComplete();
		}
	}
}
