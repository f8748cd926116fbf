/*
 * Edits the signed-in user's area, name, sex and avatar, starting from the profile cached in
 * serverSession.personinfo. Each row opens a child activity for a result, and onActivityResult
 * copies the returned value into that row. For the avatar, the picked file is decoded and rounded,
 * then sent as a multipart POST on a worker thread. That thread reports back through a main-thread
 * Handler: message 0 updates the image, the cached profile and the static change flag and saves
 * the user info, and any other message shows a timeout toast.
 */
package com.zalvoro.hjygame.personcenter.editinfo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvoro.hjygame.MainActivity;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.personcenter.utils.CustomPersonInfoItemView;
import com.zalvoro.hjygame.personcenter.utils.GetWindowParamsUtils;
import com.zalvoro.hjygame.personcenter.utils.SystemBarTintManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoEditActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult in onClick and matched in onActivityResult;
     * the four values must stay distinct.
     */
    private final int SELECT_PHOTO = 4;
    private final int UPDATE_NAME = 1;
    private final int UPDATE_AREA = 2;
    private final int UPDATE_SEX = 3;
    private CustomPersonInfoItemView mCustomviewArea;
    private CustomPersonInfoItemView mCustomviewName;
    private CustomPersonInfoItemView mCustomviewSex;
    private LinearLayout mLinearLayoutHead;
    private ImageView mImageViewHead;
    /**
     * Written by the upload thread just before it posts message 0, then read by the handler on the
     * main thread.
     */
    private String headUrl;
    private LinearLayout layout;
    /**
     * Holds the rounded avatar picked in onActivityResult; the handler puts it on screen only
     * after the server accepts the upload.
     */
    private Bitmap bitmap;
    //上传头像
    private String send_head_url = serverApiURL.serverIP + serverApiURL.personheadSend;
    //上传成功与否
    public static boolean isHeadChanged = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info_edit);

        layout = (LinearLayout) findViewById(R.id.ll_edit_info);
        // From API 19 the status bar is translucent and tinted, so the layout is padded by the
        // status bar height to keep content from drawing under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.app_theme_color);// 通知栏所需颜色
            //获取statusbar的高度
            layout.setPadding(0, GetWindowParamsUtils.getStatusBarHeight(this),0,0);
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

    private void initView() {
        mCustomviewArea = (CustomPersonInfoItemView) findViewById(R.id.mine_item_person_info_area);
        mCustomviewName = (CustomPersonInfoItemView) findViewById(R.id.mine_item_person_info_name);
        mCustomviewSex = (CustomPersonInfoItemView) findViewById(R.id.mine_item_person_info_sex);
        mLinearLayoutHead = (LinearLayout) findViewById(R.id.ll_personinfo_edit_head);
        mImageViewHead = (ImageView) findViewById(R.id.iv_edit_personinfo_head);
        mCustomviewArea.setOnClickListener(this);
        mCustomviewName.setOnClickListener(this);
        mLinearLayoutHead.setOnClickListener(this);
        mCustomviewSex.setOnClickListener(this);

        // With no cached profile the rows keep their layout defaults and no avatar is set.
        if (serverSession.personinfo != null) {
            //地址
            String address;
            // The address counts as missing when it is null, empty or the literal text "null", and
            // the placeholder is shown instead.
            if (serverSession.personinfo.getUserAddress() != null && !serverSession.personinfo.getUserAddress().equals("") && !serverSession.personinfo.getUserAddress().equals("null")) {
                address = serverSession.personinfo.getUserAddress();
            } else {
                address = "请选择";
            }
            mCustomviewArea.setTextContent(address);
            //性别
            mCustomviewSex.setTextContent((serverSession.personinfo.getUserSex() == null ? "请选择" : serverSession.personinfo.getUserSex()));
            //姓名
            mCustomviewName.setTextContent((serverSession.personinfo.getUserName() == null ? "请填写" : serverSession.personinfo.getUserName()));
            //头像
            if (serverSession.personinfo.getBitmap() != null) {
                bitmap = serverSession.personinfo.getBitmap();
                mImageViewHead.setImageBitmap(bitmap);
            } else {
                mImageViewHead.setImageResource(R.drawable.person_center_default_head);
            }
        }
        // Runs on every creation of this screen, recreation included, so each one reports a page
        // visit.
        sendPageData();
    }

    /**
     * 上报页面访问数据
     */
    public void sendPageData() {
        // initData runs before uploadPageData, which records the page key "person_edit" with the
        // current time.
        HjyApplication application = (HjyApplication) getApplication();
        application.initData();
        application.uploadPageData("person_edit", new Date());
    }

    /**
     * Created on the main thread, so handleMessage runs there even though the upload thread sends
     * the messages. What 0 means success. Every other value (123 is used) shows the
     * connection-timeout toast, including a rejection from the server or an unreadable reply.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mImageViewHead.setImageBitmap(bitmap);
                // The cache is updated before saveUserInfo, so the saved user info includes the
                // new head URL and bitmap.
                serverSession.personinfo.setUserHead(headUrl);
                serverSession.personinfo.setBitmap(bitmap);
                isHeadChanged = true;
                MainActivity.saveUserInfo();
            } else {
                Toast.makeText(PersonInfoEditActivity.this, "连接超时，请检查您的网络设置哦，亲", Toast.LENGTH_LONG).show();
            }
            super.handleMessage(msg);
        }
    };

    /*上传头像*/
    public void sendHead(final File file, final String url) {
        // With no cached profile there is no uid to send, so the upload fails as a lost connection does.
        if (serverSession.personinfo == null) {
            // Posting instead of toasting directly keeps every failure on the one handler path.
            handler.sendEmptyMessage(123);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new client per upload, with both the connect and read timeouts set to 9000
                    // ms.
                    HttpClient httpclient = new DefaultHttpClient();
                    httpclient.getParams().setParameter(
                            CoreConnectionPNames.CONNECTION_TIMEOUT, 9000);
                    httpclient.getParams().setParameter(
                            CoreConnectionPNames.SO_TIMEOUT, 9000);
                    HttpPost httppost = new HttpPost(url);
                    MultipartEntity entity = new MultipartEntity();
                    // A null file still sends the request, with only the uid part.
                    if (file != null) {
                        entity.addPart("file", new FileBody(file));
                    }
                    // The uid is read from the shared profile on the worker thread, after the null
                    // check made before the thread started.
                    entity.addPart("uid", new StringBody(serverSession.personinfo.getUid()));
                    httppost.setEntity(entity);
                    HttpResponse response = httpclient.execute(httppost);

                    // Only a 200 reply is parsed; any other status goes to the failure message.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity sentity = response.getEntity();
                        String content = EntityUtils.toString(sentity);
                        if (content != null) {
                            try {
                                JSONObject obj = new JSONObject(content);
                                // The reply must hold "flag" equal to "succ" and a "picUrl"; a
                                // missing key throws JSONException, which is also reported as
                                // failure.
                                if (obj.getString("flag").equals("succ")) {
                                    // Assigned before the message is sent so the handler sees the
                                    // new URL when it runs.
                                    headUrl = obj.getString("picUrl");
                                    handler.sendEmptyMessage(0);
                                } else {
                                    handler.sendEmptyMessage(123);
                                }
                            } catch (JSONException e) {
                                handler.sendEmptyMessage(123);
                                Log.e("Mytag", "PersoncenterEditActivity-----" + e.getMessage());

                            }
                        }
                    } else {
                        handler.sendEmptyMessage(123);
                    }
                } catch (ClientProtocolException e) {
                    handler.sendEmptyMessage(123);
                    Log.e("Mytag", "PersoncenterEditActivity-----" + e.getMessage());

                } catch (IOException e) {
                    handler.sendEmptyMessage(123);
                    Log.e("Mytag", "PersoncenterEditActivity-----" + e.getMessage());

                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_item_person_info_area:
                Intent intentarea = new Intent(PersonInfoEditActivity.this, PersoncenterEditAreaActivity.class);
                startActivityForResult(intentarea, UPDATE_AREA);
                break;
            case R.id.mine_item_person_info_name:
                Intent intentname = new Intent(PersonInfoEditActivity.this, PersoncenterEditNameActivity.class);
                // Passes the row's current text as "oldname", which may be the placeholder when no
                // name was cached.
                if (mCustomviewName.getTextContent() != null) {
                    intentname.putExtra("oldname", mCustomviewName.getTextContent());
                }
                startActivityForResult(intentname, UPDATE_NAME);
                break;
            case R.id.mine_item_person_info_sex:
                Intent intentsex = new Intent(PersonInfoEditActivity.this, PersoncenterEditSexActivity.class);
                // "man" is sent for null, empty or "男", and "woman" for "女"; any other text, such
                // as the placeholder, sends no "sex" extra at all.
                if (mCustomviewSex.getTextContent() == null || mCustomviewSex.getTextContent() == "" || "男".equals(mCustomviewSex.getTextContent())) {
                    intentsex.putExtra("sex", "man");
                }
                if ("女".equals(mCustomviewSex.getTextContent())) {
                    intentsex.putExtra("sex", "woman");
                }
                startActivityForResult(intentsex, UPDATE_SEX);
                break;
            case R.id.ll_personinfo_edit_head:
                Intent intent = new Intent(PersonInfoEditActivity.this, SelectPhoto.class);
                //是否头像 是 则true；否 则false；
                intent.putExtra("isHead", true);
                // The result comes back in the SELECT_PHOTO branch of onActivityResult as a File
                // under the "output" extra.
                startActivityForResult(intent, SELECT_PHOTO);
                break;
            default:
                break;
        }
    }

    /**
     * Decodes the image file at a local path; it returns null if the file is missing or
     * BitmapFactory cannot decode it.
     */
    public static Bitmap getLocalBitmap(String url) {
        Bitmap bitmap = null;
        try {
            FileInputStream fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis);  //把流转化为Bitmap图片
        } catch (FileNotFoundException e) {
            Log.e("Mytag", "PersoncenterEditActivity-----" + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Reads the whole stream at the URL into memory in chunks of up to 4096 bytes, then decodes
     * it. It returns null on an I/O error or when the bytes are not an image. The network read
     * blocks, so it must run off the main thread.
     */
    public static Bitmap GetLocalOrNetBitmap(String url) {
        Bitmap bitmap = null;
        try {
            InputStream in = new BufferedInputStream(new URL(url).openStream(), 4096);
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(dataStream, 4096);
            //把网络流读入缓冲区
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // Without the flush, up to 4096 bytes could still sit in the buffered stream and be
            // missing from toByteArray.
            out.flush();
            byte[] data = dataStream.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            return bitmap;
        } catch (IOException e) {
            Log.e("Mytag", "PersoncenterEditActivity-----" + e.getMessage());
        }
        return null;
    }

    /**
     * The name, area and sex branches only require a non-null data intent, so child screens can
     * use their own result codes (the area screen uses 2). The photo branch also requires
     * RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case UPDATE_NAME:
                if (data != null) {
                    String name = data.getStringExtra("name");
                    mCustomviewName.setTextContent(name);
                }
                break;
            case UPDATE_AREA:
                if (data != null) {
                    String address = data.getStringExtra("address");
                    mCustomviewArea.setTextContent(address);
                }
                break;
            case UPDATE_SEX:
                if (data != null) {
                    String sex = data.getStringExtra("sex");
                    // Maps the child's "man"/"woman" back to the shown text; any other value
                    // leaves the row unchanged.
                    if ("man".equals(sex)) {
                        mCustomviewSex.setTextContent("男");
                    }
                    if ("woman".equals(sex)) {
                        mCustomviewSex.setTextContent("女");
                    }
                }
                break;
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK && data != null) {
                    File pic = (File) data.getSerializableExtra("output");
                    // Checks that the file decodes as an image; if it does not, only the path is
                    // logged and nothing is uploaded.
                    if (BitmapFactory.decodeFile(pic.getPath()) != null) {
                        //设置圆形头像
                        bitmap = MainActivity.toRound(BitmapFactory.decodeFile(pic.getPath()));
                        sendHead(pic,send_head_url);
                    } else {
                        Log.i("Tag", pic.getPath());
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
