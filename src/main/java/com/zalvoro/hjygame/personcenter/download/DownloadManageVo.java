/*
 * Sends per-app status requests to the game server through the shared Volley queue and, when the
 * JSON reply carries flag "succ", either updates the caller's button and layout or tells download
 * watchers about a new state. The constructor gathers the request queue, a confirm dialog, a
 * progress dialog and a private preferences store that later calls share. The methods without the
 * "2" suffix show progress and toast on failure, while the "2" variants run silently. Every
 * request URL reads the device token from serverSession.personinfo, so that must be set before any
 * method is called.
 */
package com.zalvoro.hjygame.personcenter.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.personcenter.PersonCenterDialog;
import com.zalvoro.hjygame.personcenter.utils.CustomerProgressBarDialog;
import com.zalvoro.hjygame.tool.MySingleVolley;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManageVo{
	private PersonCenterDialog dialog;
	private CustomerProgressBarDialog barDialog;
	private Context context;
	private RequestQueue queue;
	/**
	 * Defaults to false, which restores the small download button background after a removal; set
	 * true to use the large button background instead.
	 */
	private boolean isDetail=false;
	private SharedPreferences packageNamePreferences;
	public DownloadManageVo(Context context){
		this.context = context;
		queue = MySingleVolley.getInstance(context).getRequestQueue();
		dialog = new PersonCenterDialog(context);
		barDialog = new CustomerProgressBarDialog(context);
		// Private preferences file that keeps package names across restarts, written only by
		// sendRequest under keys of the form url-appid.
		packageNamePreferences =context.getSharedPreferences("hjygame_packageNames",Context.MODE_PRIVATE);
	}
	public boolean isDetail() {
		return isDetail;
	}
	public void setDetail(boolean isDetail) {
		this.isDetail = isDetail;
	}
	/**
	 * Nothing is sent until the user confirms. The dialog is shown first and its confirm listener
	 * is then replaced on every call, so only the latest appid, layout and button are acted on.
	 */
	public void  delUserAppRef(final String appid,final FrameLayout layout,final Button btn){
		
		dialog.setTitle("您的文件已经被删除了，亲!");
		dialog.setType("downloadManager");
		dialog.show();
		dialog.setOnClickConfirmListener(new PersonCenterDialog.OnClickConfirmListener() {
			
			@Override
			public void onClickConfirm(int status) {
				switch(status){
				   // Only confirm status 3 triggers the server call; any other status leaves the
				   // views and server untouched.
				   case 3:
					   barDialog.setLoadingPromptText("正在更新状态...");
			  		   barDialog.show();
					   // Query carries the device token and the app id, for example aid=12 yields
					   // ...?deviceId=<token>&aid=12.
					   String url = serverApiURL.serverIP
								+ serverApiURL.delUserAppRef
								+ "?deviceId="
								+ serverSession.personinfo.getDeviceTokenid()+"&aid="+appid;
						// The retry policy below gives a 6000 ms timeout with one retry at
						// multiplier 1.0, so a silent server is abandoned after about 12 seconds.
						JsonObjectRequest request = new JsonObjectRequest(url, null,
								new Response.Listener<JSONObject>() {
									public void onResponse(JSONObject response) {

										try {
											// A reply without a "flag" key throws JSONException
											// and lands in the catch, which gives the same
											// dismiss-and-toast result as a non-"succ" flag.
											if (response.getString("flag").equals(
													"succ")) {
												barDialog.dismiss();
												// Hides the caller's progress layout and returns the
												// button to a blank download state, its background
												// picked by isDetail.
												layout.setVisibility(View.GONE);
												btn.setVisibility(View.VISIBLE);
												btn.setText("");
												if(!isDetail){
												   btn.setBackgroundResource(R.drawable.game_xy_downbtn);
												}else{
												   btn.setBackgroundResource(R.drawable.game_xy_big_btn);
												}
											 
											} else {
												barDialog.dismiss();
												Toast.makeText(context , "连接超时，请检查您的设置，亲！",
									    						Toast.LENGTH_SHORT).show();
											}
										} catch (JSONException e) {
											barDialog.dismiss();
											Toast.makeText(context , "连接超时，请检查您的设置，亲！",
								    						Toast.LENGTH_SHORT).show();
										}

									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										barDialog.dismiss();
										Toast.makeText(context , "连接超时，请检查您的设置，亲！",
							    						Toast.LENGTH_SHORT).show();

									}
								});

						// 防止超过访问时间(数值越大,返回越慢)
						request.setRetryPolicy(new DefaultRetryPolicy(6000,1,1.0f));
						
						// 添加到请求队列
						queue.add(request);
					    break;
				
				}
			}
		});
		
	}
	
	/**
	 * Sends the same removal request as delUserAppRef straight away, with no confirm or progress
	 * dialog. A non-"succ" flag changes nothing and shows nothing.
	 */
	public void  delUserAppRef2(final String appid,final FrameLayout layout,final Button btn){
		
				  
					   String url = serverApiURL.serverIP
								+ serverApiURL.delUserAppRef
								+ "?deviceId="
								+ serverSession.personinfo.getDeviceTokenid()+"&aid="+appid;
						JsonObjectRequest request = new JsonObjectRequest(url, null,
								new Response.Listener<JSONObject>() {
									public void onResponse(JSONObject response) {

										try {
											if (response.getString("flag").equals(
													"succ")) {
											   
												layout.setVisibility(View.GONE);
												btn.setVisibility(View.VISIBLE);
												btn.setText("");
												if(!isDetail){
												   btn.setBackgroundResource(R.drawable.game_xy_downbtn);
												}else{
												   btn.setBackgroundResource(R.drawable.game_xy_big_btn);
												}
											 
											}
										} catch (JSONException e) {
											
											Toast.makeText(context , "连接超时，请检查您的设置，亲！",
								    						Toast.LENGTH_SHORT).show();

										}

									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										// Network failures are only logged here; the user sees no
										// toast, unlike the JSON-parse path above.
										Log.i("Mytag", "DownloadManageVo+delUserAppRef2"+error.getMessage());
									}
								});

						// 防止超过访问时间(数值越大,返回越慢)
						request.setRetryPolicy(new DefaultRetryPolicy(6000,1,1.0f));
						
						// 添加到请求队列
						queue.add(request);
					   
				
			
		
		
	}
	
	
	/**
	 * Reports the install to the server and, on "succ", publishes a FileInfo with state 4 to every
	 * registered download watcher rather than touching the passed views itself.
	 */
	public void installApp(final String url,final String packageName,final String appid,final Button btn,final FrameLayout  fl){
			 barDialog.setLoadingPromptText("正在更新状态...");
			   barDialog.show();
			   String person_info_url = serverApiURL.serverIP
					+ serverApiURL.installApp
					+ "?packageName=" + packageName
					+ "&deviceId="
					+ serverSession.personinfo.getDeviceTokenid()+"&aid="+appid;

			JsonObjectRequest request = new JsonObjectRequest(person_info_url, null,
					new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject response) {

							try {
								if (response.getString("flag").equals(
										"succ")) {
									barDialog.dismiss();
									// Watchers receive url, id and package name so they can match
									// this event to their own rows; state 4 is the value they are
									// expected to react to.
									FileInfo  fileInfo =new FileInfo();
								      fileInfo.setUrl(url);
								      fileInfo.setId(appid);
								      fileInfo.setState(4);
								      fileInfo.setPackagename(packageName);
								      DownloadWatchedImpl.getInstance().notifyWatcher(fileInfo);
								} else {
									barDialog.dismiss();
									Toast.makeText(context , "连接超时，请检查您的设置，亲！",
						    						Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								 barDialog.dismiss();
									Toast.makeText(context , "连接超时，请检查您的设置，亲！",
						    						Toast.LENGTH_SHORT).show();
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							 barDialog.dismiss();
								Toast.makeText(context , "连接超时，请检查您的设置，亲！",
					    						Toast.LENGTH_SHORT).show();

						}
					});

			// 防止超过访问时间(数值越大,返回越慢)
			request.setRetryPolicy(new DefaultRetryPolicy(6000,1,1.0f));
			
			// 添加到请求队列
			queue.add(request);
			
		
						
					}	
	
	/**
	 * Silent variant that updates the views directly on "succ": the layout is hidden and the
	 * button becomes an "打开" button.
	 */
	public void installApp2(final String url,final String packageName,final String appid,final Button btn,final FrameLayout  fl){
				
		 
		  String person_info_url = serverApiURL.serverIP
					+ serverApiURL.installApp
					+ "?packageName=" + packageName
					+ "&deviceId="
					+ serverSession.personinfo.getDeviceTokenid()+"&aid="+appid;

		JsonObjectRequest request = new JsonObjectRequest(person_info_url, null,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						
						try {
							if (response.getString("flag").equals(
									"succ")) {
								fl.setVisibility(View.GONE);
								btn.setVisibility(View.VISIBLE);
								btn.setBackgroundResource(R.drawable.btn_open_back);
								btn.setText("打开");
								// Orange text colour matches the open-button background set two
								// lines above.
								btn.setTextColor(Color.parseColor("#fd5f09"));
								
									
								
							}
						} catch (JSONException e) {
							
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					
							Toast.makeText(context , "连接超时，请检查您的设置，亲！",
				    						Toast.LENGTH_SHORT).show();

					}
				});

		// 防止超过访问时间(数值越大,返回越慢)
		request.setRetryPolicy(new DefaultRetryPolicy(6000,1,1.0f));


		// 添加到请求队列
		queue.add(request);
						
					}	
	public interface OnAddDataSuccessListener{
		public void onAddDataSuccess();
	}
	
	
	/**
	 * Registers a finished download for the current user and device, including the version and the
	 * package name that Gvariable resolves from the url and app id.
	 */
	public void sendRequest(final String app_id,String version,final String url){
		String person_info_url = serverApiURL.serverIP
					+ serverApiURL.insertDownloadedOrList
					+ "?uid=" + serverSession.personinfo.getUid()
					+ "&deviceId="
					+ serverSession.personinfo.getDeviceTokenid()+ "&aid=" + app_id + "&version=" + version 
					+"&packageName="+Gvariable.getPackageName(url, context, app_id);

			// Unlike the other methods, no retry policy is set here, so Volley's default timeout
			// and retry count apply.
			JsonObjectRequest request = new JsonObjectRequest(person_info_url, null,
					new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject response) {

							try {
								if (response.getString("flag").equals(
										"succ")) {
									
									
									// The key joins url and app id with a dash, so app id 12 and
									// url U give "U-12". The in-memory map and the preferences
									// file are written with the same key so a restart restores the
									// same mapping. commit writes synchronously on the response
									// thread.
									Gvariable.packnames.put(url+"-"+app_id, Gvariable.getPackageName(url, context,app_id));
									packageNamePreferences.edit().putString(url+"-"+app_id, Gvariable.getPackageName(url, context,app_id)).commit();
									DownloadingAdapter.refresh();
									
									
									 // The downloading entry is removed only if one exists for
									 // this id, then the list is refreshed again so the finished
									 // item leaves the downloading view.
									 if(Gvariable.findDownloadingvoById(app_id)!=null){
								    	   Gvariable.downingvos.remove(Gvariable.findDownloadingvoById(app_id));
								       }
								       DownloadingAdapter.refresh();
								       // State 3 notifies watchers that this url and id are done
								       // downloading. No package name is set on this FileInfo.
								       FileInfo  fileInfoContent =new FileInfo();
								       fileInfoContent.setState(3);
								       fileInfoContent.setUrl(url);
								       fileInfoContent.setId(app_id);
								       DownloadWatchedImpl.getInstance().notifyWatcher(fileInfoContent);
								}
							} catch (JSONException e) {
								// A missing flag is only logged, so the package-name mapping and
								// the watcher update are skipped.
								Log.e("Mytag", "DownloadManagerVo-----"+e.getMessage());
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("TAG", error.getMessage(), error);

						}
					});

			// 添加到请求队列
			queue.add(request);
	
	}


}
