/*
 * Backs a swipeable list of finished downloads: each row shows an app's name, size, version and
 * icon, a button that installs or opens it, and a swipe menu that deletes the record on the
 * server. Row binding runs through fillValues into judgeBtnState, which sets the button from the
 * record's state string, whether the package is installed and whether the apk file exists, and may
 * drop the row at once. Every server call goes through one Volley queue; a successful removal
 * edits the shared list, notifies, resizes the ListView and updates or hides the static count
 * header in DownloadManagerActivity. The constructor registers a package-added receiver that
 * cancelReceiver must release, and setListview must be called before any removal reply arrives.
 */
package com.zalvoro.hjygame.personcenter.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import com.android.volley.toolbox.Volley;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.detail.DetailMainActivity;
import com.zalvoro.hjygame.personcenter.PersonCenterDialog;
import com.zalvoro.hjygame.personcenter.utils.CustomerProgressBarDialog;
import com.zalvoro.hjygame.swipe.BaseSwipeAdapter;
import com.zalvoro.hjygame.swipe.SwipeLayout;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadedAdapter extends BaseSwipeAdapter{
	/**
	 * Shared row data; removals here by position or by object drive what getCount and the header
	 * count show.
	 */
	private List<DownLoadedVo> list;
	private Context context;
	private ImageLoader imageloader;
	/**
	 * One progress dialog shared by sendDeleteRequest and handleError; it is built non-cancelable,
	 * so only the request callbacks close it.
	 */
	private CustomerProgressBarDialog dialog;
	private RequestQueue queue;
	/**
	 * Registered at construction; it stays registered until cancelReceiver is called.
	 */
	private Receiver receiver;
	private ListView listview;
	private PersonCenterDialog promptDialog;
	private SharedPreferences preferences;
	
	public DownloadedAdapter(List<DownLoadedVo> list,
			Context context, ImageLoader imageloader) {
		super();
		this.list = list;
		this.context = context;
		this.imageloader = imageloader;
		
		dialog = new CustomerProgressBarDialog(context);
		dialog.setCancleDialog(false);
		dialog.setLoadingPromptText("删除中...");
		
		queue = Volley.newRequestQueue(context);
		receiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addDataScheme("package");
		context.registerReceiver(receiver, intentFilter);
		
		preferences = context.getSharedPreferences("hjygame_packageNames", Context.MODE_PRIVATE);
	}

	public void setListview(ListView listview) {
		this.listview = listview;
	}
	
	@Override
	public int getCount() {
		// A null or empty list both report zero rows.
		return list!=null && list.size()>0?list.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the DownLoadedVo; code that needs the record reads
		// list.get.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void sendDeleteRequest(String appid,final int position){
		// The dialog is dismissed on any reply or error.
		dialog.show();
		String person_info_url = null;
		// A GET URL made of the server address, the delete endpoint, the device token and the app
		// id as query parameters.
		person_info_url = serverApiURL.serverIP + serverApiURL.delUserDownload+"?deviceId="+serverSession.personinfo.getDeviceTokenid()+"&aid="+appid;
		JsonObjectRequest request = new JsonObjectRequest(person_info_url,null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("flag").equals("succ")) {
								dialog.dismiss();
								Toast.makeText(context, "删除成功了亲", Toast.LENGTH_SHORT).show();
								// Removal is by the row's index at the tap. handleError and
								// refreshState remove by object instead.
								list.remove(position);
								notifyDataSetChanged();
								setListViewHeightBasedOnChildren(listview);
								// When the last row goes, the whole header layout is hidden
								// instead of showing a count of zero.
								if (list!=null && list.size()>0) {
									TextView textView = (TextView) DownloadManagerActivity.relativelayout.findViewById(R.id.tv_downloaded_count);
									textView.setText("下载完成("+list.size()+")");
								}else {
									DownloadManagerActivity.relativelayout.setVisibility(View.GONE);
								}
							} else {
								dialog.dismiss();
								// A reply whose flag is anything other than "succ" also shows this
								// timeout message, and the row stays.
								Toast.makeText(context, "连接超时，请检查设置哦亲！", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							dialog.dismiss();
							Log.e("Mytag", "DownloadedAdapter-----"+e.getMessage());
						}
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						// Other VolleyError kinds close the dialog without any toast.
						if (error instanceof NetworkError || error instanceof NoConnectionError
								|| error instanceof TimeoutError || error instanceof ServerError) {
							Toast.makeText(context, "连接超时，请检查设置哦亲！", Toast.LENGTH_SHORT).show();
						} 
					}
				});
		//设置超时时间（10s）
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
		queue.add(request);
		
	}
	
	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe;
	}

	@Override
	public View generateView(final int position, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.person_center_downloaded, parent, false);
		final SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
		// The listener is attached once per inflated view, while fillValues may later bind this
		// view to other positions, so the captured position would go stale.
		view.findViewById(R.id.ll_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row's current position, set by fillValues each time the view is bound.
				int current = (Integer) v.getTag();
				DownLoadedVo downloadedVo = list.get(current);
				// The swipe is closed at once, before the server replies; the row only goes away
				// when the reply succeeds.
				sendDeleteRequest(downloadedVo.getId(),current);
				
				swipeLayout.close();
			}
		});
		return view;
	}

	@Override
	public void fillValues(final int position, View convertView) {
		TextView tv_detail = (TextView) convertView.findViewById(R.id.tv_person_downloaded_detail);
		TextView tv_name = (TextView) convertView.findViewById(R.id.tv_person_downloaded_name);
		TextView tv_size = (TextView) convertView.findViewById(R.id.tv_person_downloaded_size);
		TextView tv_version = (TextView) convertView.findViewById(R.id.tv_person_downloaded_version);
	    ImageView iv = (ImageView) convertView.findViewById(R.id.iv_person_center_downloaded_pic);
	    Button btn_install = (Button) convertView.findViewById(R.id.btn_person_downloaded_install);
		
		// Refreshed on every bind so the delete menu's listener in generateView reads this row's
		// current index.
		convertView.findViewById(R.id.ll_menu).setTag(position);
		DownLoadedVo downloadedVo = list.get(position);
		// Tag format is download URL, "-", id, then "_btn"; the package receiver looks the button
		// up by this same string, and the open branch passes it to Gvariable.getUrlAndId.
		btn_install.setTag(downloadedVo.getDownload_url()+"-"+downloadedVo.getId()+"_btn");
		tv_size.setText(downloadedVo.getTotal_size()+"M");
		// A version of null, empty or the literal text "null" all show the unknown-version label.
		tv_version.setText(downloadedVo.getVersion()!=null&&!"".equals(downloadedVo.getVersion())&&!"null".equals(downloadedVo.getVersion())?"版本"+downloadedVo.getVersion():"版本 未知");
		
		// Holds the record id that the detail click passes to DetailMainActivity.
		tv_detail.setTag(downloadedVo.getId());

		// This call may remove the record from list while the row is still being bound.
		judgeBtnState(downloadedVo, btn_install,downloadedVo.getDownload_url(),downloadedVo.getId());
		
		// A bitmap already held by the record is used directly; otherwise Volley loads the head
		// URL, showing the rotating loading image both while waiting and on failure.
		if (downloadedVo.getBitmap()!=null) {
			iv.setImageBitmap(downloadedVo.getBitmap());
		} else {
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv,
                    R.drawable.img_loading_rotate, R.drawable.img_loading_rotate);
	        imageloader.get(downloadedVo.getHead_url(), listener);
		}
		
		// 名称过长时截断显示
		String name ="";
		// A 12-character name becomes its first 10 characters plus "..."; a name of 10 or fewer
		// characters is shown as is.
		if (downloadedVo.getName().length()>10) {
			name = downloadedVo.getName().substring(0, 10)+"...";
		}else {
			name = downloadedVo.getName();
		}
		tv_name.setText(name);
		
		tv_detail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> listString = new ArrayList<String>();
				// The detail screen receives a single-element list holding the id under the
				// "ListString" key.
				listString.add((String) v.getTag());
				
				Intent intent = new Intent();
				intent.setClass(context, DetailMainActivity.class);
				intent.putStringArrayListExtra("ListString", listString);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * 根据下载状态设置按钮的显示和点击行为
	 * @param downloadedVo
	 * @param btn
	 * @param downurl
	 * @param id
	 */
	private void judgeBtnState(final DownLoadedVo downloadedVo, final Button btn, final String downurl, final String id){
		
		//当下载状态是0的时候
		if ("0".equals(downloadedVo.getState())) {
			
			//如果手机里面存在此app（通过包名），并且不存在更新包，就上报安装并修改为打开
			if (Gvariable.judgeAppExistByPackageName(downloadedVo.getPackageName(), context) && !(new File(Gvariable.checkUpdateFilePath(downurl,id)).exists())) {
				//安装完成后，修改打开状态
				installApp(downloadedVo.getPackageName(),id,btn);
			}else if((new File(Gvariable.checkFilePath(downurl,id))).exists()){
				// Reached when the apk file exists and either the app is not installed or an
				// update file exists, so installing is offered.
				btn.setText("安装");
				btn.setTextColor(Color.parseColor("#ffffff"));
				btn.setBackgroundResource(R.drawable.person_center_down_btn_back);
			}else {
				//应用和apk文件都不存在时，删除该条记录
				refreshState(downloadedVo);
			}
			
		}
		//当下载状态为1的时候
		else if("1".equals(downloadedVo.getState()) && !Gvariable.downloads.containsKey(downloadedVo.getDownload_url()+"-"+downloadedVo.getId())){
			// State "1" whose url-id key is absent from Gvariable.downloads, so the download is
			// not active.
			if(Gvariable.judgeAppExistByPackageName(downloadedVo.getPackageName(), context)){
				btn.setText("打开");
				btn.setBackgroundResource(R.drawable.btn_open_back);
				btn.setTextColor(Color.parseColor("#fd5f09"));
				
			}else {
				// Neither installed nor downloading, so the record is deleted on the server and
				// then locally.
				refreshState(downloadedVo);
			}
		}
		
		//正在下载中的条目从完成列表移除
		else if("1".equals(downloadedVo.getState()) && Gvariable.downloads.containsKey(downloadedVo.getDownload_url()+"-"+downloadedVo.getId())){
			//删除完成列表item
			list.remove(downloadedVo);
			notifyDataSetChanged();
			//更新删除完成个数
			if (list!=null && list.size()>0) {
				TextView textView = (TextView) DownloadManagerActivity.relativelayout.findViewById(R.id.tv_downloaded_count);
				textView.setText("下载完成("+list.size()+")");
			}else {
				DownloadManagerActivity.relativelayout.setVisibility(View.GONE);
			}
		}
		
		// The action is chosen by the button's current text, which judgeBtnState, installApp or
		// the receiver may have changed; any other text makes a tap do nothing.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//安装
				if(btn.getText().toString().equals("安装")){
					//文件存在就安装
					if ((new File(Gvariable.checkFilePath(downurl,id))).exists()) {
						// The package name is read from the apk before installing it.
						String packageName = Gvariable.getPackageName(downurl, context,id);
						Gvariable.installApk(downurl,context,id,packageName);
					}else{
						handleError(downloadedVo);
					}}
				//打开
				else if(btn.getText().toString().equals("打开")){
					
					//下载文件存在并且应用已安装时去调起应用
					if((new File(Gvariable.checkFilePath(downloadedVo.getDownload_url(),downloadedVo.getId()))).exists() && Gvariable.judgeAppExist(downurl,context,id)){
						// First choice: the apk file is present and the app installed for this URL
						// and id is launched.
						Gvariable.openApk(downloadedVo.getDownload_url(),context,downloadedVo.getId());
						
					}
					//存在包名的时候可以直接调起应用
					else if (downloadedVo.getPackageName()!=null && !"".equals(downloadedVo.getPackageName())&&!"null".equals(downloadedVo.getPackageName()) 
								&& Gvariable.judgeAppExistByPackageName(downloadedVo.getPackageName(), context)) {
						// Second choice: the record's own package name, when it is non-null,
						// non-empty, not "null", and installed.
						Gvariable.openApkByName(downloadedVo.getPackageName(), context);
						
					}
					//包名不可用时，从静态缓存的包名中查找
					else if (Gvariable.packnames.containsKey(Gvariable.getUrlAndId(v.getTag().toString()))
								 && Gvariable.judgeAppExistByPackageName(Gvariable.packnames.get(Gvariable.getUrlAndId(v.getTag().toString())),context)) {
						// Third choice: the package name kept in Gvariable.packnames under the key
						// derived from the button's tag.
						Gvariable.openApkByName(Gvariable.packnames.get(Gvariable.getUrlAndId(v.getTag().toString())),context);
					}
					else {
						// No way to launch found, so the user is offered removal of the record.
						handleError(downloadedVo);
				}
				}
			}
		});
	}
	
	/**
	 * 当手机没有该应用下载apk也没有时,刷新item,删除itme数据
	 * @param vo
	 */
	private void handleError(final DownLoadedVo vo){
		// A new dialog is built on each call, replacing the field's previous one.
		promptDialog = new PersonCenterDialog(context);
		promptDialog.setTitle("您的文件已经被删除了，亲...");
		promptDialog.setType("downloadManager");
		promptDialog.setOnClickConfirmListener(new PersonCenterDialog.OnClickConfirmListener() {
			@Override
			public void onClickConfirm(int position) {
				// Only a confirm callback with position 3 starts the removal; other values just
				// close the prompt without a request.
				if (position==3) {
					dialog.show();
					String person_info_url = null;
					// Uses the delUserAppRef endpoint, the same one refreshState uses, not the
					// delUserDownload endpoint of the swipe delete.
					person_info_url = serverApiURL.serverIP + serverApiURL.delUserAppRef+"?deviceId="+serverSession.personinfo.getDeviceTokenid()+"&aid="+vo.getId();		
					JsonObjectRequest request = new JsonObjectRequest(person_info_url,null, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									try {
										if (response.getString("flag").equals("succ")) {
											dialog.dismiss();
											// Removes by object, so the right record goes even if
											// rows shifted while the prompt was open.
											list.remove(vo);
											notifyDataSetChanged();
											setListViewHeightBasedOnChildren(listview);
											if (list!=null && list.size()>0) {
												TextView textView = (TextView) DownloadManagerActivity.relativelayout.findViewById(R.id.tv_downloaded_count);
												textView.setText("下载完成("+list.size()+")");
											}else {
												DownloadManagerActivity.relativelayout.setVisibility(View.GONE);
											}
										} else {
											dialog.dismiss();
											Toast.makeText(context, "连接超时，请检查您的设置，亲！", Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										dialog.dismiss();
										Log.e("Mytag", "DownloadAdapter-----"+e.getMessage());
									}
									
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									dialog.dismiss();
									// Unlike sendDeleteRequest, every error kind shows the toast
									// here.
									Toast.makeText(context, "连接超时，请检查您的设置，亲！", Toast.LENGTH_SHORT).show();
								}
							});
					//设置超时时间（6s）
					request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0F));
					queue.add(request);
				}
			}
		});
		promptDialog.show();
	}

	/**
	 * Runs during row binding without a progress dialog or toast, so a failure leaves the row in
	 * place silently; it sends again each time the row is rebound before a reply arrives.
	 */
	public void refreshState(final DownLoadedVo downloadedVo){
		
		String url = serverApiURL.serverIP + serverApiURL.delUserAppRef+"?deviceId="+serverSession.personinfo.getDeviceTokenid()+"&aid="+downloadedVo.getId();		
		JsonObjectRequest request = new JsonObjectRequest(url,null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("flag").equals("succ")) {
								list.remove(downloadedVo);
								notifyDataSetChanged();
								setListViewHeightBasedOnChildren(listview);
								//更新删除完成个数
								if (list!=null && list.size()>0) {
									TextView textView = (TextView) DownloadManagerActivity.relativelayout.findViewById(R.id.tv_downloaded_count);
									textView.setText("下载完成("+list.size()+")");
								}else {
									DownloadManagerActivity.relativelayout.setVisibility(View.GONE);
								}
							}
						} catch (JSONException e) {
							Log.e("Mytag", "DownloadedAdapter-----"+e.getMessage());
						}
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("Tag", "VolleyError");
					}
				});
			// No retry policy is set, so Volley's default applies.
			queue.add(request);
	}
	
	/**
	 * 安装成功调用接口
	 * @param packageName
	 * @param id
	 * @param btn
	 */
	public void installApp(String packageName,final String id,final Button btn){
		String person_info_url = null;
		// Reports that the package is installed, keyed by package name, device token and app id.
		person_info_url = serverApiURL.serverIP + serverApiURL.installApp+"?packageName="+ packageName+"&deviceId="+serverSession.personinfo.getDeviceTokenid()+"&aid="+id;
		JsonObjectRequest request = new JsonObjectRequest(person_info_url,null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("flag").equals("succ")) {
								//修改当前按钮的状态，打开
								if (btn!=null) {
									btn.setBackgroundResource(R.drawable.btn_open_back);
									btn.setText("打开");
									btn.setTextColor(Color.parseColor("#fd5f09"));
								}
							}
						} catch (JSONException e) {
							
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		queue.add(request);
	}
	
	/**
	 * ListView 正常展示高度
	 * @param listView
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// Rows are rebuilt through the adapter itself, so the height reflects the current list.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目, read each time: getView may drop a row
			// Passing null as the convertView makes getView build a fresh row to measure.
			View listItem = listAdapter.getView(i, null, listView);
			// Both arguments are MeasureSpec.UNSPECIFIED with size 0, letting each row report its
			// natural height.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: 3 rows of 80 px with 1 px dividers give 240 + 1 × 2 = 242 px; with no rows the
		// height is minus one divider height.
		params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}
	
	/**
	 * Handles new installs made outside this list, such as through the system installer.
	 */
	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// The data string has the form "package:<name>", and the 8-character "package:"
				// prefix is dropped, so "package:com.example.app" yields "com.example.app".
				String packageName = intent.getDataString().substring(8);
				if (packageName != null) {
					// Only packages present in Gvariable.urlAndIds are handled; that map yields
					// the combined URL and id, which getUrl and getId then split.
					if (Gvariable.urlAndIds.containsKey(packageName)) {
						final String downurl = Gvariable.getUrl(Gvariable.urlAndIds.get(packageName));
						final String id = Gvariable.getId(Gvariable.urlAndIds.get(packageName));
						String url = null;
						url = serverApiURL.serverIP + serverApiURL.installApp+"?packageName="+ packageName+"&deviceId="+serverSession.personinfo.getDeviceTokenid()+"&aid="+id;
						JsonObjectRequest request = new JsonObjectRequest(url,null, new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										try {
											if (response.getString("flag").equals("succ")) {
												//修改当前按钮的状态，打开
												Button btn = (Button) listview.findViewWithTag(downurl+"-"+id+"_btn");
												if (btn!=null) {
													btn.setText("打开");
													btn.setBackgroundResource(R.drawable.btn_open_back);
													btn.setTextColor(Color.parseColor("#fd5f09"));
												}
												//通知观察者该应用已安装
												FileInfo fileInfo = new FileInfo();
												fileInfo.setUrl(downurl);
												fileInfo.setId(id);
												// State 4 goes to the watchers along with the URL
												// and id.
												fileInfo.setState(4);
												DownloadWatchedImpl.getInstance().notifyWatcher(fileInfo);
											}
										} catch (JSONException e) {
											Log.e("Mytag", "DownloadedAdapter-----"+e.getMessage());
										}
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										Log.e("TAG", error.getMessage(), error);
									}
								});
							request.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0F));
							queue.add(request);					
					}
				}
			}
		}
	}
	
	public void cancelReceiver(){
		// Must be called once to pair the constructor's registration; unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		context.unregisterReceiver(receiver);
	}

}
