/*
 * Shows a game download manager screen with two lists: games still downloading and games already
 * downloaded. The downloaded list is fetched from the server by device token, and a successful
 * reply also rebuilds the downloading list from a global list. The downloading adapter calls back
 * into the activity when a download finishes, which re-queries the server, or when an item is
 * deleted, which rebuilds the downloading list. After each refresh both list views are resized to
 * their full content height. A clear button asks the server to delete the device's download
 * records and then empties the local downloaded list.
 */
package com.zalvoro.hjygame.personcenter.download;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.personcenter.RadishAnimation;
import com.zalvoro.hjygame.personcenter.utils.CustomerProgressBarDialog;
import com.zalvoro.hjygame.personcenter.utils.GetWindowParamsUtils;
import com.zalvoro.hjygame.personcenter.utils.SystemBarTintManager;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏管理
 */
public class DownloadManagerActivity extends Activity{

    /**
     * Shared Volley queue from the app-wide singleton, used by both the list query and the clear
     * request.
     */
    RequestQueue queue;
    ImageView image;//等待图片
    ImageLoader imageloader;//图片加载器
    ListView downloaded;//已下载
    ListView downloading;//正在下载
    DownloadingAdapter downloadingAdapter;//正在下载
    DownloadedAdapter adapter;
    DownLoadedVo downloadedvo;
    private RelativeLayout layout;//外层布局
    private LinearLayout errorlayout;//更新错误
    private Button errorbtn;//更新错误
    private TextView clear;//清空
    /**
     * Rebound to Gvariable.downingvos on every refresh, so the reference from initView is
     * replaced, not filled.
     */
    List<DownloadingVo> list_ing;
    /**
     * Never reassigned; it is cleared and refilled in place, and notifyDataSetChanged is called
     * after each change.
     */
    List<DownLoadedVo> list_ed;
    private CustomerProgressBarDialog dialog;//页面加载提示

    /**
     * Static so getHeadLayout can hand the downloaded-section header to other classes without an
     * activity reference.
     */
    static RelativeLayout relativelayout;
    private RelativeLayout downloadingLayout;

    private TextView downloadCount; //已下载游戏个数
    private TextView downloadingCount; //正在下载游戏个数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);

        layout = (RelativeLayout) findViewById(R.id.rl_download);

        // On KitKat and later the status bar is made translucent and tinted with the theme color.
        // The root layout is then padded by the status bar height so its content does not slide
        // under the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.app_theme_color);
            layout.setPadding(0, GetWindowParamsUtils.getStatusBarHeight(this), 0, 0);

        }

        initView();
    }

    /**
     * Order matters: the adapters must exist before their listeners are registered, and the error
     * views must be looked up before the request whose callbacks use them.
     */
    public void initView() {
        dialog = new CustomerProgressBarDialog(DownloadManagerActivity.this);
        // The dialog cannot be cancelled by the user. It is dismissed on any reply or error.
        dialog.setCancleDialog(false);

        queue = MySingleVolley.getInstance(DownloadManagerActivity.this)
                .getRequestQueue();
        imageloader = MySingleVolley.getInstance(DownloadManagerActivity.this)
                .getImageLoader();
        image = (ImageView) findViewById(R.id.iv_loading_pic);
        downloaded = (ListView) findViewById(R.id.lv_person_ceneter_downloaded);
        downloading = (ListView) findViewById(R.id.lv_person_ceneter_downloading);

        relativelayout = (RelativeLayout) findViewById(R.id.rl_downloaded_layout);

        downloadingLayout = (RelativeLayout) findViewById(R.id.rl_downloading_layout);

        downloadCount = (TextView) findViewById(R.id.tv_downloaded_count);
        downloadingCount = (TextView) findViewById(R.id.tv_downloading_count);

        clear = (TextView) findViewById(R.id.tv_downloaded_clear);
        list_ed = new ArrayList<DownLoadedVo>();
        list_ing = new ArrayList<DownloadingVo>();
        // The downloading adapter gets its own ListView and the activity as well as the list,
        // unlike the downloaded adapter, which gets its ListView later through setListview.
        downloadingAdapter = new DownloadingAdapter(list_ing,DownloadManagerActivity.this, imageloader, downloading,DownloadManagerActivity.this);
        downloading.setAdapter(downloadingAdapter);
        adapter = new DownloadedAdapter(list_ed, DownloadManagerActivity.this, imageloader);
        adapter.setListview(downloaded);
        downloaded.setAdapter(adapter);

        // Both callbacks go to downloadingAdapter, so it must be constructed first.
        setOnDownloadCompleteListener();

        setOnDeleteRefreshListener();
        //初始化动画
        RadishAnimation.startAnimation(image);

        // Looked up inside the root layout; both are used only by the network callbacks.
        errorlayout = (LinearLayout) layout.findViewById(R.id.ll_error_page);
        errorbtn = (Button) layout.findViewById(R.id.btn_load_again);
        //清空操作按钮
        clear.setOnClickListener(listener);

        sendPageData();

        // Starts the first server query; every later refresh goes through the same method.
        sendRequestForDownloaded();
    }

    /**
     * 给后台发送统计数据
     */
    public void sendPageData() {
        HjyApplication application = (HjyApplication) getApplication();
        // initData is called before the page-visit upload, which is tagged "person_down" and
        // stamped with the current time.
        application.initData();
        // 执行计数方法
        application.uploadPageData("person_down", new Date());
    }

    /**
     * A finished download re-runs the whole server query, so the game moves from the downloading
     * list to the downloaded list only once the server lists it.
     */
    private void setOnDownloadCompleteListener() {
        downloadingAdapter.setOnDownloadCompleteListener(new DownloadingAdapter.OnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete() {
                sendRequestForDownloaded();
            }
        });
    }

    /**
     * A deletion only rebuilds the downloading list from the global list. The downloaded list is
     * not re-fetched.
     */
    private void setOnDeleteRefreshListener() {
        downloadingAdapter.setOnDeleteRefreshListListener(new DownloadingAdapter.OnDeleteRefreshListener() {
            @Override
            public void OnDeleteRefreshList() {
                initDownloadingList();
            }
        });
    }


    /**
     * Sets the translucent-status flag with OR, or clears it by ANDing with its complement. The
     * other window flags are left unchanged.
     */
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        android.view.WindowManager.LayoutParams winParams = win
                .getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Gives a ListView a fixed height equal to all rows plus the dividers between them, so the
     * list shows every row instead of scrolling inside its parent.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目, read each time: getView may drop a row
            // Passing null as convertView makes the adapter build a fresh row for each position.
            // measure(0, 0) uses UNSPECIFIED specs, so each row reports its natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three rows of 80 px with a 2 px divider give 240 + 2 × (3 − 1) = 244 px.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }



    /**
     * 设置正在下载的列表
     */
    private void initDownloadingList(){
        // Takes the current global downloading list; a null or empty list hides the downloading
        // section, and a non-empty one shows it with its count, e.g. "正在下载(2)".
        list_ing = Gvariable.downingvos;
        if (list_ing != null && list_ing.size() > 0) {
            downloadingLayout.setVisibility(View.VISIBLE);
            downloadingCount.setText("正在下载(" + list_ing.size() + ")");
        } else {
            downloadingLayout.setVisibility(View.GONE);
        }
        // setList is needed because list_ing now points to a different list than the one given to
        // the adapter in initView.
        downloadingAdapter.setList(list_ing);
        downloadingAdapter.notifyDataSetChanged();
        // Resized after notifyDataSetChanged so the measurement counts the new rows.
        setListViewHeightBasedOnChildren(downloading);
    }


    /**
     * 获取后台下载列表数据
     */
    private void sendRequestForDownloaded() {

        // Clearing first stops a re-query, for example after a download completes, from appending
        // the same games a second time.
        if (list_ed != null
                && list_ed.size() > 0) {
            list_ed.clear();
            adapter.notifyDataSetChanged();
        }
        // The query is keyed by the device token from the session's person info, with showType
        // fixed at 0.
        String person_info_url = serverApiURL.serverIP + serverApiURL.queryDownloadedOrUpdateList
                +"?deviceId="
                + serverSession.personinfo.getDeviceTokenid()
                + "&showType=" + 0;

        JsonObjectRequest person_info_request = new JsonObjectRequest(
                person_info_url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only a "succ" flag changes the screen. Any other flag leaves the
                            // animation and views as they were.
                            if(response.getString("flag").equals("succ")){
                                if (RadishAnimation.isRunnding())
                                    RadishAnimation.endAnimation(image);
                                if (errorlayout.getVisibility() == View.VISIBLE) {
                                    errorlayout.setVisibility(View.GONE);
                                }
                                image.setVisibility(View.GONE);
                                if (downloaded.getVisibility() == View.GONE) {
                                    downloaded.setVisibility(View.VISIBLE);
                                }

                                // The downloading list is rebuilt here, after the loading views
                                // are hidden, so both sections appear together.
                                initDownloadingList();
                                JSONArray obj = response.getJSONArray("appList");
                                // Each appList entry becomes one DownLoadedVo. A missing key
                                // throws JSONException, which ends the loop and goes to the log
                                // below.
                                for (int i = 0; i < obj.length(); i++) {
                                    downloadedvo = new DownLoadedVo();
                                    downloadedvo.setId(obj.getJSONObject(i).getString("id"));
                                    downloadedvo.setName(obj.getJSONObject(i).getString("choseName"));
                                    downloadedvo.setVersion(obj.getJSONObject(i).getString("version"));
                                    downloadedvo.setDetail(obj.getJSONObject(i).getString("choseDes"));
                                    downloadedvo.setDownload_url(obj.getJSONObject(i).getString("apkUrl"));
                                    downloadedvo.setHead_url(obj.getJSONObject(i).getString("iconUrl"));
                                    downloadedvo.setTotal_size(obj.getJSONObject(i).getString("packageVol"));
                                    downloadedvo.setState(obj.getJSONObject(i).getString("appStatus"));
                                    downloadedvo.setPackageName(obj.getJSONObject(i).getString("packageName"));
                                    list_ed.add(downloadedvo);
                                }
                                // A non-empty result shows the header with its count, e.g.
                                // "下载完成(3)", and resizes the list. An empty result shows the
                                // empty-history toast only when nothing is downloading either.
                                if (list_ed != null
                                        && list_ed.size() > 0) {
                                    relativelayout.setVisibility(View.VISIBLE);
                                    downloadCount.setText("下载完成(" + list_ed.size() + ")");
                                    adapter.notifyDataSetChanged();
                                    setListViewHeightBasedOnChildren(downloaded);
                                } else {
                                    if (list_ing == null || list_ing.size() == 0)
                                        Toast.makeText(
                                                DownloadManagerActivity.this,
                                                "您的下载记录是空，亲!",
                                                Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (JSONException e) {
                            Log.e("Mytag", "DownloadManagerActivity-----"
                                    + e.getMessage());
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Only network, no-connection, timeout and server errors switch to the
                        // error page. Other VolleyError types change nothing on screen.
                        if (error instanceof NetworkError
                                || error instanceof NoConnectionError
                                || error instanceof TimeoutError
                                || error instanceof ServerError) {
                            if (downloaded.getVisibility() == View.VISIBLE) {
                                downloaded.setVisibility(View.GONE);
                            }
                            errorlayout.setVisibility(View.VISIBLE);

                            if (RadishAnimation.isRunnding()) {
                                RadishAnimation.endAnimation(image);
                            }
                            image.setVisibility(View.GONE);
                            // The retry button restarts the animation, hides the error page and
                            // re-sends the same query. The listener is set again on each such
                            // error.
                            errorbtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    image.setVisibility(View.VISIBLE);
                                    RadishAnimation.startAnimation(image);
                                    errorlayout.setVisibility(View.GONE);
                                    sendRequestForDownloaded();
                                }
                            });
                        }
                    }
                });
        // Volley's DefaultRetryPolicy: a 6000 ms first timeout, at most one retry, and backoff
        // multiplier 1, so the retry waits 6000 + 6000 × 1 = 12000 ms.
        person_info_request.setRetryPolicy(new DefaultRetryPolicy(
                6000, 1, 1.f));
        queue.add(person_info_request);


    }

    /**
     * 控制已下载的布局
     */
    public static View getHeadLayout(){
        // Returns null until initView has run for the first time.
        return relativelayout;
    }

    /**
     * 清空数据
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the progress dialog and then asks the server to delete all download records
            // for this device.
            dialog.setLoadingPromptText("正在清空...");
            dialog.show();

            String person_info_url = serverApiURL.serverIP+serverApiURL.delUserDownload+"?deviceId="
                    + serverSession.personinfo.getDeviceTokenid();

            JsonObjectRequest person_info_request = new JsonObjectRequest(
                    person_info_url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Any flag other than "succ" leaves the list untouched.
                                if(response.getString("flag").equals("succ")){
                                    dialog.dismiss();
                                    // The local list is emptied only after the server reports
                                    // success, so the screen is not changed for a failed delete.
                                    list_ed.clear();
                                    adapter.notifyDataSetChanged();
                                    // Right after clear() the list is empty, so the header of the
                                    // downloaded section is hidden.
                                    if (list_ed != null && list_ed.size() > 0) {
                                        TextView textView = (TextView) relativelayout.findViewById(R.id.tv_downloaded_count);
                                        textView.setText("下载完成(" + list_ed.size() + ")");
                                    } else {
                                        relativelayout.setVisibility(View.GONE);
                                    }

                                } else {
                                    dialog.dismiss();
                                    Toast.makeText(DownloadManagerActivity.this, "连接超时，请检查设置哦亲！",
                                            Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                dialog.dismiss();
                                Log.e("Mytag",
                                        "DownloadManagerActivity-----"
                                                + e.getMessage());
                            }
                        }

                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    dialog.dismiss();
                    // The dialog is dismissed for every error type, but the toast appears only for
                    // the four network-related types.
                    if (error instanceof NetworkError
                            || error instanceof NoConnectionError
                            || error instanceof TimeoutError
                            || error instanceof ServerError) {
                        Toast.makeText(DownloadManagerActivity.this, "连接超时，请检查设置哦亲！",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Same retry scheme as the list query but with a 10000 ms first timeout, so the single
            // retry waits 20000 ms.
            person_info_request.setRetryPolicy(new DefaultRetryPolicy(
                    10000, 1, 1.f));
            queue.add(person_info_request);
        }
    };

    @Override
    protected void onDestroy() {
        // Both adapters are told to cancel their receiver or watcher before the activity is
        // destroyed, and the null checks cover adapters that initView never created.
        if (adapter != null) {
            adapter.cancelReceiver();
        }
        if (downloadingAdapter != null) {
            downloadingAdapter.cancelWatcher();
        }

        super.onDestroy();

    }




}
