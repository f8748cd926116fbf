/*
 * Fetches one tab (tabNum 3) of a server-side app ranking as JSON and shows it in a
 * pull-to-refresh list, ten entries per page. onCreateView queues the first request and starts the
 * loading animation. initData's response listener appends parsed entries to the shared mListItems.
 * On the first successful load it calls initList to attach the adapter and pull listeners; on
 * later loads it notifies the adapter and ends the refresh through FinishRefresh. A handled
 * failure swaps the list for an error page whose button re-requests the current page as a first
 * load.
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
import com.zalvoro.hjygame.personcenter.RadishAnimation;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gameFragment extends Fragment {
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
     * Page size is kept as a string because it goes straight into the fetchNum parameter; it is
     * parsed back to an int to compute offsets, e.g. 3 * 10 = 30.
     */
    private String pageNumber = "10";
    /**
     * Zero-based index of the last page asked for; the request offset is pageCount * pageNumber.
     */
    private int pageCount = 0;
    /**
     * 1 makes a successful response build the adapter through initList, 0 makes it only notify the
     * existing adapter; it is a field because the listener reads it when the response arrives,
     * after the value passed in has been stored.
     */
    private int mem_isQueryFirst = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        layout = context.getLayoutInflater().inflate(R.layout.game_xy_refresh, null);
        mListItems = new ArrayList<pm_jingpin_entity>();
        mQueue = MySingleVolley.getInstance(context).getRequestQueue();
		// The first request is queued before the views below are looked up; its listeners use
		// imageView, mListView, errorlayout and errorbtn, so those fields must be set before any
		// response is handled.
		initData(Integer.toString(pageCount), 1);
        imageView = (ImageView) layout.findViewById(R.id.iv_loading_pic);
        mListView = (PullToRefreshListView) layout.findViewById(R.id.game_xy_listview);
        RadishAnimation.startAnimation(imageView);
        errorlayout = (LinearLayout) layout.findViewById(R.id.ll_error_page);
        errorbtn = (Button) layout.findViewById(R.id.btn_load_again);
        return layout;
    }
    private void initData(String begnum, int isfirst) {
    	mem_isQueryFirst = isfirst;
    	// For begnum "20" this gives begNum=20&fetchNum=10&tabNum=3 plus the device token from the
    	// session.
    	String server_url=serverApiURL.serverIP+serverApiURL.queryRankURL+"?begNum="+begnum+"&fetchNum="+pageNumber+"&tabNum="+
    	"3"+"&deviceId="+serverSession.personinfo.getDeviceTokenid();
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
                        
                        if (mListView.getVisibility() == View.GONE) {
                        	mListView.setVisibility(View.VISIBLE);
						}
                        imageView.setVisibility(View.GONE);
                        // Each entry of data becomes one entity appended after the items already
                        // held, so pulled-up pages pile up; a missing key throws JSONException and
                        // leaves the entries added so far in the list.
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
                        // A refresh: the adapter already exists and reads mListItems directly, so
                        // notifying is enough.
                        if (mem_isQueryFirst == 0) {
                        	mAdapter.notifyDataSetChanged();
    						new FinishRefresh().execute();
    					}
    					else {
    						// A first load, or a retry from the error page: a new adapter is built
    						// over the same mListItems.
    						initList();
    					}
                    } else {
                        if (mListView.getVisibility() == View.VISIBLE) {
                            mListView.setVisibility(View.GONE);
                        }
                        errorlayout.setVisibility(View.VISIBLE);
                        // Ends the pull spinner if this request came from a pull gesture.
                        mListView.onRefreshComplete();
                        if (RadishAnimation.isRunnding()) {
                            RadishAnimation.endAnimation(imageView);
                        }
                        imageView.setVisibility(View.GONE);
                        // The listener is replaced on each failure, so only one is ever attached
                        // to the button.
                        errorbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                imageView.setVisibility(View.VISIBLE);
                                RadishAnimation.startAnimation(imageView);
                                errorlayout.setVisibility(View.GONE);
                                // Re-requests the offset that failed, e.g. begNum 20 after a
                                // failed second pull-up, and passes 1 so the list is rebuilt by
                                // initList.
                                initData(Integer.toString(pageCount*Integer.parseInt(pageNumber)),1);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Only logged: the views keep their current state, so the loading image may
                    // stay on screen.
                    Log.e("Mytag", "gameFragment-----" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only these four error types show the error page; any other, such as a
                // ParseError, leaves the screen unchanged.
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
        // 10 s timeout, one retry, multiplier 1.0 so the retry waits 20 s: up to about 30 s
        // before the error listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
        mQueue.add(jsonObjectRequest);
    }

    private void initList() {
        mListView = (PullToRefreshListView) layout.findViewById(R.id.game_xy_listview);
        mAdapter = new PmListViewAdapter(mListItems, context, null, true, mListView, null, this, null, null);
        mListView.setAdapter(mAdapter);
        // BOTH enables pull-down, which reloads from offset 0, and pull-up, which fetches the next
        // page.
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
		// Back to the first page; clearing and notifying first makes the reloaded page replace the
		// old items rather than append to them, and the list shows empty while waiting.
		pageCount = 0;
		mListItems.clear();
		mAdapter.notifyDataSetChanged();
		initData(Integer.toString(pageCount), 0);
	}
    
    private void pullUpToRefresh() {
		// The page index moves forward before the request, e.g. from 0 to 1 gives begNum 10, and
		// stays forward if the request fails, which the retry button relies on.
		pageCount += 1;
		initData(Integer.toString(pageCount * Integer.parseInt(pageNumber)),0);
	}
    @Override
    public void onDestroy() {
        // mAdapter is only created by initList after a successful first load, so it is null if
        // that never happened.
        if (mAdapter != null) {
            mAdapter.cancelWatcher();
            mAdapter.cancelReceiver();
        }
        super.onDestroy();
    }
    /**
     * The empty background step makes onPostExecute, which runs on the UI thread, call
     * onRefreshComplete only after the current response callback has finished.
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
