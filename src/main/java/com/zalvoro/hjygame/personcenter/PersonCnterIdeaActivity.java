/*
 * Lets the user type feedback, attach up to three cropped images and post them to the feedback
 * endpoint. Tapping either upload icon opens the gallery, and the picked image goes to a system
 * crop activity that writes a timestamped PNG. onActivityResult then loads that PNG, shows a
 * rounded thumbnail and adds the file to fileList. outputFileName is shared between cropImage and
 * the crop result, so it must be set before the crop returns. The send button URL-encodes the text
 * and posts it with fileList on a worker thread, and the handler turns codes 0 and 123 into
 * toasts.
 */
package com.zalvoro.hjygame.personcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.personcenter.utils.DataConstant;
import com.zalvoro.hjygame.personcenter.utils.GetWindowParamsUtils;
import com.zalvoro.hjygame.personcenter.utils.NavigationView;
import com.zalvoro.hjygame.personcenter.utils.SystemBarTintManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户意见反馈的界面
 * 
 */
public class PersonCnterIdeaActivity extends Activity implements
		OnClickListener {
	// 用户反馈意见的输入框
	private EditText mEditTextIdea;

	// 上传图片的两个图标
	private ImageView imageViewCamera;
	private ImageView imageViewGallery;
	// 用户发送的反馈内容
	private String content;

	/**
	 * Last cropped image file, set in the crop result and also stored as the tag of its thumbnail
	 * view.
	 */
	private File picFile;
	private Bitmap bitmap;
	// 剪切输出的图片文件名
	private String outputFileName = null;
	/** 相机拍照的缓存图片名称 */
	private final String cameraCache = "carema_cache";
	// 上传图片的布局
	private LinearLayout picLayout;
	private NavigationView nView;

	/**
	 * Files sent as multipart parts; the crop result keeps it at three or fewer, and delete
	 * dialogs remove entries by the view's tag.
	 */
	private List<File> fileList;
	private PersonCenterDialog dialog;
	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_cnter_idea);
		layout = (LinearLayout) findViewById(R.id.ll_person_idea);
		// On KitKat and later the status bar is made translucent and tinted, so the root layout is
		// padded down by the status bar height to keep content below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.app_theme_color);
			layout.setPadding(0, GetWindowParamsUtils.getStatusBarHeight(this),
					0, 0);
		}

		initView();
	}

	/**
	 * 设置沉浸式状态栏
	 * 
	 * @param on 是否开启
	 */
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		// Sets or clears only the translucent-status bit and leaves the other window flags as they
		// were.
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	private void initView() {
		mEditTextIdea = (EditText) findViewById(R.id.et_person_center_idea);
		nView = (NavigationView) findViewById(R.id.navigation_person_center_idea);
		imageViewCamera = (ImageView) findViewById(R.id.iv_upload_pic_camera);
		imageViewGallery = (ImageView) findViewById(R.id.iv_upload_pic_gallery);

		picLayout = (LinearLayout) findViewById(R.id.ll_person_center_idea_pic);

		imageViewCamera.setOnClickListener(this);
		imageViewGallery.setOnClickListener(this);

		fileList = new ArrayList<File>();

		// Encodes the text as UTF-8 for the query string, e.g. "a b" becomes "a+b"; empty input
		// encodes to "" and sends nothing.
		nView.setCompleteInfo("发送", new OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					content = URLEncoder.encode(mEditTextIdea.getText()
							.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (content != null && !"".equals(content)) {
					sendRequestByHttpclient();
				}
			}
		});

		// Reports this page view as "person_feed" with the current time.
		sendPageData();
	}

	public void sendPageData() {
		HjyApplication app = (HjyApplication) this.getApplication();
		app.initData();
		app.uploadPageData("person_feed", new Date());
	}

	/** 通过Httpclient发送请求 **/
	private void sendRequestByHttpclient() {
		// The uid and the encoded text travel in the query string; the request body carries only
		// the image files.
		String url = serverApiURL.serverIP + serverApiURL.suggestion_feedback
				+ "?uid=" + serverSession.personinfo.getUid() + "&appraise="
				+ content;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Both the connect and read timeouts are 10000 ms, which is 10 seconds.
					HttpClient httpclient = new DefaultHttpClient();
					// 设置连接超时和 Socket 超时
					httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
					httpclient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 10000);
					HttpPost httppost = new HttpPost(url);
					// 创建要传入的参数
					MultipartEntity entity = new MultipartEntity();
					// 当集合中有值的时候添加
					if (fileList != null && fileList.size() > 0) {
						for (int i = 0; i < fileList.size(); i++) {
							// 将File对象添加到entity对象中去
							entity.addPart("file",
									new FileBody(fileList.get(i)));
						}
					}

					httppost.setEntity(entity);
					// 获取响应实体
					HttpResponse response = httpclient
							.execute(httppost);
					// 测试一下状态码是否为200
					// 注意：访问不到服务器或出现服务器异常都有可能导致状态码不为200
					if (response.getStatusLine().getStatusCode() == 200) {
						// 将返回内容转换为字符串形式
						HttpEntity sentity = response.getEntity();
						// This local string is the response body and is separate from the content
						// field.
						String content = EntityUtils.toString(sentity);
						if (content != null) {
							try {
								JSONObject jobject = new JSONObject(content);
								// A body without "flag" makes getString throw, which the catch
								// turns into code 123.
								String flag = jobject.getString("flag");
								if (flag.equals("succ")) {
									handler.sendEmptyMessage(0);
								} else {
									handler.sendEmptyMessage(123);
								}
							} catch (JSONException e) {
								handler.sendEmptyMessage(123);
								e.printStackTrace();
							}

						}
					} else {
						handler.sendEmptyMessage(123);
					}
				} catch (ClientProtocolException e) {
					handler.sendEmptyMessage(123);
					e.printStackTrace();
				} catch (IOException e) {
					handler.sendEmptyMessage(123);
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Created on the main thread, so messages from the worker thread are handled there and the
	 * toast and finish run on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 0 means success and closes the screen; every other code shows the network
			// message and leaves the text in place.
			if (msg.what == 0) {
				Toast.makeText(PersonCnterIdeaActivity.this, "您的反馈已经提交成功了，亲",
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(PersonCnterIdeaActivity.this,
						"连接超时，请检查您的网络设置哦，亲", Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		};
	};

	// 打开相册
	private void openGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// Request code 1 sends the picked image to case 1 of onActivityResult.
		startActivityForResult(intent, 1);
	}

	/* 剪切图片 */
	private void cropImage(Uri src) {
		// 新建一个输出文件
		outputFileName = System.currentTimeMillis() + "idea.png";
		try {
			File outputFile = new File(DataConstant.getRootFile(),
					outputFileName);
			// Creates the empty target file before the crop activity is asked to write to it.
			if (!outputFile.exists())
				outputFile.createNewFile();

			cropImage(src, Uri.fromFile(outputFile));
		} catch (Exception e) {
			// On failure the error is only logged and no crop is started.
			Log.e("", e != null ? e.getMessage() : "has a error but e is null");
		}
	}

	/*** 剪切图片的方法 ***/
	private void cropImage(Uri src, Uri dest) {
		// Asks for a square 1:1 crop scaled to 256x256 PNG, written to dest rather than returned
		// as data, with its result under request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(src, "image/*");
		intent.putExtra("crop", "true");
		// 设置剪裁图片的宽高比
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 设置剪辑的图片的宽高度
		intent.putExtra("outputX", 256);
		intent.putExtra("outputY", 256);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra(MediaStore.EXTRA_OUTPUT, dest);
		intent.putExtra("return-data", false); // 是否返回bitmap
		startActivityForResult(intent, 3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled results are ignored, including the super call.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 1:
				if (data != null) {
					Uri uri = data.getData();
					cropImage(uri);
				}
				break;
			// Crops the camera cache file from the data root directory.
			case 2:
				if (resultCode == RESULT_OK) {
					// 相机拍照的缓存文件
					File tempFile = new File(DataConstant.getRootFile(),
							cameraCache);
					cropImage(Uri.fromFile(tempFile));
				}
				break;
			case 3:
				if (resultCode == RESULT_OK) {
					try {
						// The limit is checked before adding: with two files the third is
						// accepted, and with three a toast refuses the new one.
						if (fileList != null && fileList.size() < 3) {
							picFile = new File(DataConstant.getRootFile(),
									outputFileName);
							Bitmap bitmap = BitmapFactory.decodeFile(picFile
									.getPath());
							// 对获取的bitmap对象做圆角处理
							Bitmap pic = DetailMainActivity.toRoundCorner(
									bitmap, 20);
							fileList.add(picFile);
							// The first image reuses the visible camera icon itself, replacing its
							// click handler with a delete dialog.
							if (fileList.size() == 1
									&& imageViewCamera.getVisibility() == View.VISIBLE) {

								imageViewCamera.setImageBitmap(pic);
								imageViewCamera.setTag(picFile);
								imageViewGallery.setVisibility(View.VISIBLE);

								imageViewCamera
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(final View v) {
												dialog = new PersonCenterDialog(
														PersonCnterIdeaActivity.this);
												dialog.setTitle("确定要删除吗？亲");
												dialog.setOnClickConfirmListener(new PersonCenterDialog.OnClickConfirmListener() {
													@Override
													public void onClickConfirm(
															int flag) {
														// Only flag 4 hides the icon and drops its file,
														// which is found through the view's tag.
														if (flag == 4) {
															imageViewCamera
																	.setVisibility(View.GONE);
															fileList.remove(v
																	.getTag());
															imageViewGallery
																	.setVisibility(View.VISIBLE);
														}
													}
												});
												dialog.show();
											}
										});
							} else {
								// Later images get a new 55dp square view with a 12dp right
								// margin, added to picLayout.
								ImageView imageview = new ImageView(this);
								LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
										dip2px(this, 55), dip2px(this, 55));
								// 设置图片的间距
								param.setMargins(0, 0, dip2px(this, 12), 0);
								imageview.setLayoutParams(param);
								imageview.setImageBitmap(pic);
								// 将file对象存放在每个imageview中
								imageview.setTag(picFile);
								imageview
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(final View v) {
												dialog = new PersonCenterDialog(
														PersonCnterIdeaActivity.this);
												dialog.setTitle("确定要删除吗？亲");
												dialog.setOnClickConfirmListener(new PersonCenterDialog.OnClickConfirmListener() {
													@Override
													public void onClickConfirm(
															int flag) {
														if (flag == 4) {
															picLayout
																	.removeView(v);
															fileList.remove(v
																	.getTag());
															imageViewGallery
																	.setVisibility(View.VISIBLE);
														}
													}
												});
												dialog.show();
											}
										});
								picLayout.addView(imageview);
								// At three files the gallery icon is hidden so no more can be
								// picked.
								if (fileList.size() == 3) {
									imageViewGallery.setVisibility(View.GONE);
								} else {
									imageViewGallery
											.setVisibility(View.VISIBLE);
								}
							}
						} else {
							Toast.makeText(this, "您传的图片超过限度了哦，亲",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					}
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Rounds to the nearest pixel: 55dp at density 1.5 gives 82.5 + 0.5 = 83.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);

	}

	@Override
	public void onClick(View view) {
		// Both upload icons open the gallery picker.
		switch (view.getId()) {
		case R.id.iv_upload_pic_camera:
			openGallery();
			break;
		case R.id.iv_upload_pic_gallery:
			openGallery();
			break;

		default:
			break;
		}
	}
}
