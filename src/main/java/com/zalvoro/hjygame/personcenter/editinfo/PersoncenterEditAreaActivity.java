/*
 * Province picker that saves the choice to the server at once. It lists 34 fixed names with the
 * adapter's icon style. A tap builds a GET request to the profile update endpoint carrying the
 * uid, the cached name, a sex code and the province, and sends it on the shared Volley queue. On
 * "succ" it returns the province under "address" with result code 2, closes, and updates and saves
 * the cached profile; any other flag shows a failure toast.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvoro.hjygame.MainActivity;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.personcenter.utils.PersoncenterToast;
import com.zalvoro.hjygame.personcenter.utils.SystemBarTintManager;
import com.zalvoro.hjygame.tool.MySingleVolley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersoncenterEditAreaActivity extends Activity {
    private List<String> country_list;
    private ListView mListViewCountry;
    private AreaAdapter adapter;
    private RequestQueue mRequestQueue;
    private String province;
    /**
     * Sex code sent as userSex: "0" for 男, "1" otherwise.
     */
    String sex;
    LinearLayout layout;
    int country_position;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personcenter_edit_area);
        layout = (LinearLayout) findViewById(R.id.ll_edit_area);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.app_theme_color);// 通知栏所需颜色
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
        // serverSession.personinfo must be non-null here. Any sex other than "男", null included,
        // becomes "1", and the code is fixed for the life of this screen.
        sex = "男".equals(serverSession.personinfo.getUserSex())? "0" : "1";
        mListViewCountry = (ListView) findViewById(R.id.lv_personinf_country_list);
        country_list = new ArrayList<String>();
        country_list.add("北京");
        country_list.add("天津");
        country_list.add("上海");
        country_list.add("重庆");
        country_list.add("河北");
        country_list.add("山西");
        country_list.add("陕西");
        country_list.add("辽宁");
        country_list.add("吉林");
        country_list.add("黑龙江");
        country_list.add("江苏");
        country_list.add("浙江");
        country_list.add("安徽");
        country_list.add("福建");
        country_list.add("江西");
        country_list.add("山东");
        country_list.add("河南");
        country_list.add("湖北");
        country_list.add("湖南");
        country_list.add("广东");
        country_list.add("海南");
        country_list.add("四川");
        country_list.add("贵州");
        country_list.add("云南");
        country_list.add("甘肃");
        country_list.add("青海");
        country_list.add("台湾");
        country_list.add("内蒙古自治区");
        country_list.add("西藏自治区");
        country_list.add("广西壮族自治区");
        country_list.add("宁夏回族自治区");
        country_list.add("新疆维吾尔族自治区");
        country_list.add("香港");
        country_list.add("澳门");
        // True keeps the arrow icon and the light grey row background.
        adapter = new AreaAdapter(PersoncenterEditAreaActivity.this, country_list,true);
        mListViewCountry.setAdapter(adapter);
        mListViewCountry.setOnItemClickListener(itemclicklistener);
    }

    AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The province is stored in a field before the request because the response callback
            // reads it later.
            country_position = position;
            province = country_list.get(country_position);
            try {
                sendRequest();
            } catch (UnsupportedEncodingException e) {
                Log.e("Mytag", "PersoncenterEditAreaActivity-----" + e.getMessage());
            }
        }
    };


    /**
     * Every profile field goes in one update, so the cached name and the sex code are sent again
     * with the new address, and a null name is sent as empty. For example, tapping row 0 sends
     * userAddress=%E5%8C%97%E4%BA%AC, the encoded form of 北京.
     */
    public void sendRequest() throws UnsupportedEncodingException {
        String personinfo_update_Url =  serverApiURL.serverIP
                + serverApiURL.personinfoUpdate;
        String url =  personinfo_update_Url+"?uid="
                + serverSession.personinfo.getUid() +"&userName=" + URLEncoder.encode(serverSession.personinfo.getUserName() == null ? "" : serverSession.personinfo.getUserName(),"UTF-8") + "&userSex=" + sex + "&userAddress="+ URLEncoder.encode(province,"UTF-8");
        // Uses the app-wide request queue from MySingleVolley rather than creating one per tap.
        mRequestQueue = MySingleVolley.getInstance(this).getRequestQueue();
        // A null request body makes Volley send this as a GET, so all data travels in the query
        // string.
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("flag").equals("succ")){
                        Intent intent = new Intent(PersoncenterEditAreaActivity.this, PersonInfoEditActivity.class);
                        intent.putExtra("address", province);

                        // The caller reads "address" after checking only that data is non-null, so
                        // result code 2 is enough.
                        setResult(2, intent);
                        // finish only schedules the close, so the cache update and save below
                        // still run.
                        finish();
                        serverSession.personinfo.setUserAddress(province);
                        MainActivity.saveUserInfo();
                    }else{
                        // Reached when the server answers without "succ"; the user stays on the
                        // list and can tap again.
                        new PersoncenterToast(PersoncenterEditAreaActivity.this).showToast("修改失败，请检查设置");
                    }
                } catch (JSONException e) {
                    // A reply with no "flag" key ends here, with only a log line.
                    Log.e("Mytag", "PersoncenterEditAreaActivity-----" + e.getMessage());

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged; the screen stays open with no message to the
                // user.
                Log.e("TAG", error.getMessage(), error);
            }
        });
        mRequestQueue.add(request);
    }


    /**
     * Adds nothing beyond the base class; this screen starts no child activities.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
