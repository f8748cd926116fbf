/*
 * Shows one row per pending app update and binds each row's button, progress bar and label to a
 * download held in Gvariable's shared static maps under the key "url-aid". getView fills the row
 * and tags its widgets with that key plus a suffix, so click listeners and the watcher can find
 * sibling views later through listview.findViewWithTag. The update button creates and starts a
 * DownLoader, and the progress bar pauses, resumes or installs depending on its label. Progress
 * reaches the adapter through toNotify as a registered DownloadWatcher, and a package-install
 * broadcast removes the matching row. The constructor registers both the receiver and the watcher,
 * so owners must call cancelReceiver and cancelWatcher when done.
 */
package com.zalvoro.hjygame.personcenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.zalvoro.hjygame.MainActivity;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.personcenter.download.DownLoader;
import com.zalvoro.hjygame.personcenter.download.DownloadManageVo;
import com.zalvoro.hjygame.personcenter.download.DownloadingVo;
import com.zalvoro.hjygame.personcenter.download.FileInfo;
import com.zalvoro.hjygame.personcenter.download.Gvariable;
import com.zalvoro.hjygame.tool.MySingleVolley;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;
import com.zalvoro.hjygame.watcher.DownloadWatcher;
import com.zalvoro.hjygame.watcher.UpdateTask;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonCenterUpdateAdapter extends BaseAdapter implements
		DownloadWatcher {
	/**
	 * Reassigned on every update click, so it holds only the most recent entry; the one that lasts
	 * is the copy added to Gvariable.downingvos.
	 */
	DownloadingVo downloadingvo;

	/**
	 * Likewise replaced on each click; the downloaders that stay reachable are the ones stored in
	 * Gvariable.downloads.
	 */
	private DownLoader downloader;

	private ListView listview;

	private Context context;

	private List<PersonCenterUpdateVo> list;

	private ImageLoader imageloader;

	private DownloadManageVo downloadManagerVo;

	private Activity activity;

	private Receiver receiver;

	/**
	 * Maps an aid to the position it was last drawn at; getView fills it and toNotify reads it to
	 * mark a finished download.
	 */
	private Map<String, Integer> indexRelation;

	/**
	 * Maps an aid to its row object so the install receiver can remove that exact object from
	 * list.
	 */
	private Map<String, PersonCenterUpdateVo> map;

	private RequestQueue queue;

	private SharedPreferences preferences;

	public PersonCenterUpdateAdapter(Context context,
			List<PersonCenterUpdateVo> list, ImageLoader imageloader,
			ListView listview, Activity activity) {
		this.context = context;
		this.list = list;
		this.imageloader = imageloader;
		this.listview = listview;
		this.activity = activity;
		receiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		intentFilter.addDataScheme("package");
		// Hears every package install so an updated app's row can be dropped. Must be undone with
		// cancelReceiver() on the same context.
		context.registerReceiver(receiver, intentFilter);
		// The watcher is keyed by the activity's class name, the same key cancelWatcher removes.
		if (activity != null) {
			DownloadWatchedImpl.getInstance().add(activity.getClass().getName(),
					this);
		}
		map = new HashMap<String, PersonCenterUpdateVo>();
		queue = MySingleVolley.getInstance(context).getRequestQueue();
		indexRelation = new HashMap<String, Integer>();
		downloadManagerVo = new DownloadManageVo(context);
		preferences = context.getSharedPreferences("hjygame_packageNames",
				Context.MODE_PRIVATE);
	}

	public void setList(List<PersonCenterUpdateVo> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null or empty list yields zero rows.
		return list != null && list.size() > 0 ? list.size() : 0;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.item_personcenter_update_layout, null);
			holder.pic = (ImageView) view
					.findViewById(R.id.iv_person_center_update_pic);
			holder.updatestatepic = (ImageView) view
					.findViewById(R.id.iv_person_center_update_state);
			holder.name = (TextView) view
					.findViewById(R.id.tv_person_update_name);
			holder.version = (TextView) view
					.findViewById(R.id.tv_person_update_version);
			holder.size = (TextView) view
					.findViewById(R.id.tv_person_update_size);
			holder.update = (Button) view
					.findViewById(R.id.btn_person_update_install);
			holder.detail = (TextView) view
					.findViewById(R.id.tv_person_center_update_detail);
			holder.layout_detail = (LinearLayout) view
					.findViewById(R.id.ll_person_update_info_detail);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final PersonCenterUpdateVo vo = list.get(position);
		String name;
		// Names over 10 characters are cut, e.g. a 12-character name becomes its first 10
		// characters plus "...".
		if (vo.getAppName().length() > 10) {
			name = vo.getAppName().substring(0, 10) + "...";
		} else {
			name = vo.getAppName();
		}
		holder.name.setText(name);
		holder.version
				.setText(vo.getVersion() != null && !"".equals(vo.getVersion()) ? "版本"
						+ vo.getVersion() : "版本 未知");
		holder.size.setText(vo.getSize() + "M");
		holder.detail.setText(vo.getDetail());
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.pic,
				R.drawable.img_loading_rotate, R.drawable.img_loading_rotate);
		imageloader.get(vo.getHead(), listener);
		// Recorded on each bind, so the value follows the latest position this aid was drawn at.
		indexRelation.put(vo.getAid(), position);
		final ProgressBar bar = (ProgressBar) view
				.findViewById(R.id.pb_game_xy_progress);
		// With url "u" and aid "7" the tags are "u-7_bar", "u-7_tv", "u-7_fl" and "u-7_btn"; the
		// bar listener passes its tag to Gvariable.getUrlAndId and appends "_tv" and "_fl" to the
		// result, so these suffixes must stay in step.
		bar.setTag(vo.getDownload_url() + "-" + vo.getAid() + "_bar");
		final TextView tv = (TextView) view
				.findViewById(R.id.tv_game_xy_progress);
		tv.setTag(vo.getDownload_url() + "-" + vo.getAid() + "_tv");
		final FrameLayout fl = (FrameLayout) view.findViewById(R.id.fl_game_xy_pro);
		fl.setTag(vo.getDownload_url() + "-" + vo.getAid() + "_fl");
		final Button btn = (Button) view
				.findViewById(R.id.btn_person_update_install);
		btn.setTag(vo.getDownload_url() + "-" + vo.getAid() + "_btn");

		// A missing, empty or literal "null" URL hides both the update button and the progress
		// frame, and the status branches below are skipped.
		if (vo.getDownload_url() == null ||"".equals(vo.getDownload_url()) || "null".equals(vo.getDownload_url())) {
			btn.setVisibility(View.GONE);
			fl.setVisibility(View.GONE);
		}
		
		else if ("0".equals(vo.getStatus())) {
			if (new File(
					Gvariable.checkFilePath(vo.getDownload_url(), vo.getAid()))
					.exists()) {
				fl.setVisibility(View.VISIBLE);
				btn.setVisibility(View.GONE);
				tv.setText("安装");
				bar.setProgress(0);
			} else {
				vo.setStatus(null);
				downloadManagerVo.delUserAppRef2(vo.getAid(), fl, btn);
			}
		} else {
			// A downloader registered under this key means a download was started here, so refresh
			// restores its progress; otherwise the row shows the plain update button.
			if (Gvariable.downloads.get(vo.getDownload_url() + "-"
					+ vo.getAid()) != null) {
				refresh(vo.getDownload_url(), vo.getAid(), bar, tv, fl, btn);
			} else {
				fl.setVisibility(View.GONE);
				btn.setVisibility(View.VISIBLE);
				tv.setText("更新");
			}
		}
		map.put(vo.getAid(), vo);
		holder.update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The row switches to a 0% progress frame before the download starts, so the user
				// sees it at once.
				fl.setVisibility(View.VISIBLE);
				btn.setVisibility(View.GONE);
				tv.setText("0%");
				bar.setProgress(0);
				
				downloader = new DownLoader();
				// Once the key is in Gvariable.downloads, later binds of this row go through
				// refresh instead of showing the button.
				Gvariable.downloads.put(vo.getDownload_url() + "-" + vo.getAid(),
						downloader);
				downloader.setContext(context);
				downloader.setUrl(vo.getDownload_url());
				downloader.setAppid(vo.getAid());
				downloader.setVersion(vo.getVersion());
				downloader.setHeadurl(vo.getHead());
				downloader.setName(vo.getAppName());
				downloader.setType("update");
				downloader.setFilePath();
				Gvariable.downloads.put(vo.getDownload_url() + "-" + vo.getAid(),
						downloader);
				downloader.startDownload();
				
				downloadingvo = new DownloadingVo();
				downloadingvo.setDownloadUrl(vo.getDownload_url());
				downloadingvo.setHeadUrl(vo.getHead());
				downloadingvo.setId(vo.getAid());
				downloadingvo.setName(vo.getAppName());
				Gvariable.downingvos.add(downloadingvo);
			}
		});
		bar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The clicked bar's tag yields the "url-aid" key used both for the downloads map
				// and for finding the row's label and frame.
				String tag = Gvariable.getUrlAndId(arg0.getTag().toString());
				TextView tv = (TextView) listview.findViewWithTag(tag + "_tv");
				FrameLayout layout = (FrameLayout) listview.findViewWithTag(tag+"_fl");
				// The label text picks the action: "继续" means paused, so state 2 is set and the
				// download restarts; "安装" installs if the file exists; any other label is treated
				// as running and pauses it with state 1.
				if ("继续".equals(tv.getText().toString())) {
					Gvariable.downloads.get(tag).setState(2);
					Gvariable.downloads.get(tag).startDownload();
				} else if ("安装".equals(tv.getText().toString())) {
					if (new File(Gvariable.checkFilePath(
							Gvariable.getUrl(arg0.getTag().toString()),
							Gvariable.getId(arg0.getTag().toString())))
							.exists()) {
						// 启动安装
						String packagename = Gvariable.getPackageName(
								Gvariable.getUrl(arg0.getTag().toString()),
								context,
								Gvariable.getId(arg0.getTag().toString()));
						Gvariable.installApk(
								Gvariable.getUrl(arg0.getTag().toString()),
								context,
								Gvariable.getId(arg0.getTag().toString()),
								packagename);
					} else {
						// Uses the position captured when this row was bound.
						list.get(position).setStatus(null);
						downloadManagerVo.delUserAppRef(Gvariable
								.getId(arg0.getTag().toString()), layout, btn);
					}
				} else {
					Gvariable.downloads.get(tag).setState(1);
					tv.setText("继续");
				}
			}
		});
		setOnClickListener(holder);
		return view;
	}

	/**
	 * State 2 (running) shows the current rate, or 0% when no progress entry exists yet; at a rate
	 * of 100 or more the bar and text are left unchanged. State 1 (paused) shows the rate with the
	 * "继续" label only while below 100. Any other state changes nothing.
	 */
	private void refresh(String url, String id, ProgressBar bar, TextView tv, FrameLayout fl, Button btn) {
		if (Gvariable.downloads.get(url + "-" + id) != null) {
			if (Gvariable.downloads.get(url + "-" + id).getState() == 2) {
				btn.setVisibility(View.GONE);
				fl.setVisibility(View.VISIBLE);
				if (Gvariable.downings.get(url + "-" + id) != null
						&& Gvariable.downings.get(url + "-" + id).getRate() < 100) {
					bar.setProgress(Gvariable.downings.get(url + "-" + id)
							.getRate());
					tv.setText(Gvariable.downings.get(url + "-" + id).getRate()
							+ "%");
				} else if (Gvariable.downings.get(url + "-" + id) == null) {
					bar.setProgress(0);
					tv.setText("0%");
				}
			} else if (Gvariable.downloads.get(url + "-" + id).getState() == 1) {
				btn.setVisibility(View.GONE);
				fl.setVisibility(View.VISIBLE);
				if (Gvariable.downings.get(url + "-" + id) != null
						&& Gvariable.downings.get(url + "-" + id).getRate() < 100) {
					bar.setProgress(Gvariable.downings.get(url + "-" + id)
							.getRate());
					tv.setText("继续");
				}
			}
		}
	}

	/**
	 * Must use the same context the constructor registered with.
	 */
	public void cancelReceiver() {
		context.unregisterReceiver(receiver);
	}

	public void cancelWatcher() {
		DownloadWatchedImpl.getInstance().remove(activity.getClass().getName());
	}

	@Override
	public void toNotify(FileInfo content) {
		new UpdateTask(content, listview).execute();
		if(content.getState() == 3){
			// The size check guards against a stored position that is past the end after rows were
			// removed.
			if(indexRelation.containsKey(content.getId()) && list.size() > indexRelation.get(content.getId())){
				list.get(indexRelation.get(content.getId())).setStatus("0");
			}
		}
	}

	/**
	 * Toggles the detail text and swaps the arrow icon between open and closed on each tap of the
	 * detail strip.
	 */
	private void setOnClickListener(ViewHolder holder) {
		holder.layout_detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (holder.detail.getVisibility() == View.GONE) {
					holder.detail.setVisibility(View.VISIBLE);
					holder.updatestatepic
							.setImageResource(R.drawable.person_center_update_open);
				} else {
					holder.detail.setVisibility(View.GONE);
					holder.updatestatepic
							.setImageResource(R.drawable.person_center_update_close);
				}
			}
		});
	}

	/**
	 * Caches the views looked up once per inflated row so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView pic;
		TextView name;
		TextView version;
		TextView size;
		Button update;
		TextView detail;
		ImageView updatestatepic;
		LinearLayout layout_detail;
	}

	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
				// strip the "package:" prefix of the data string
				String packageName = intent.getDataString().substring(8);
				if (packageName != null) {
					// Only packages that Gvariable.urlAndIds has an entry for are handled; the
					// stored value is split into url and id.
					if (Gvariable.urlAndIds.containsKey(packageName)) {
						String url = Gvariable.getUrl(Gvariable.urlAndIds
								.get(packageName));
						String id = Gvariable.getId(Gvariable.urlAndIds
								.get(packageName));
						// Removing the row also updates the stored app-update count to the new
						// list size and saves user info.
						if (map.get(id) != null) {
							list.remove(map.get(id));
							notifyDataSetChanged();
							serverSession.personinfo.setAppUpdateCount(list.size());
							MainActivity.saveUserInfo();
						}
						// Runs whether or not a visible row matched, so the install is recorded
						// either way.
						downloadManagerVo.installApp(url, packageName, id,
								null, null);
					}
				}
			}
		}
	}
}
