/*
 * Binds a list of DownloadingVo rows to a ListView, showing each row's name, icon, progress and
 * its pause/resume and delete controls. Every row is keyed by the string "downloadUrl-id". That
 * key also indexes Gvariable's static downloads and downings maps, so live progress and state are
 * read from there rather than from the row object. The constructor registers the adapter as a
 * DownloadWatcher under the activity's class name, and each notification is handed to a
 * DownLoaderManagerTask along with the ListView. The completion and delete listeners are static,
 * so the last one set is shared by every instance and by refresh().
 */
package com.zalvoro.hjygame.personcenter.download;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.db.Dao;
import com.zalvoro.hjygame.watcher.DownLoaderManagerTask;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;
import com.zalvoro.hjygame.watcher.DownloadWatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadingAdapter extends BaseAdapter implements DownloadWatcher {
	private List<DownloadingVo> list;//下载项数据列表
	private Context context;
	private ImageLoader loader;
	static OnDownloadCompleteListener listener;//listview更新接口
	private ListView listview;
	private Activity activity;
	/**
	 * Static like listener: setting it from anywhere replaces it for every adapter instance.
	 */
	static OnDeleteDowningFileListener deletelistener;
	private static Map<String, DownloadingVo> map;//根据url-id来获取对象，方便进行删除操作
	private Dao dao;//数据库操作
	private OnDeleteRefreshListener refreshListener;
	
	public DownloadingAdapter(List<DownloadingVo> list, Context context, ImageLoader loader, ListView listview, Activity activity) {
		super();
		this.list = list;
		this.context = context;
		this.loader = loader;
		this.listview = listview;
		this.activity = activity;
		// map is static, so building a second adapter drops the entries the first one filled;
		// entries come back only as getView binds each row.
		map = new HashMap<String, DownloadingVo>();
		if(activity != null){
			// Registered under the activity's class name; cancelWatcher removes the registration
			// by that same key.
			DownloadWatchedImpl.getInstance().add(activity.getClass().getName(), this);
		}
		dao = Dao.getDaoInstance(context);
	}



	public void setList(List<DownloadingVo> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows instead of failing.
		int count = 0;
		if(list != null && list.size() > 0){
			count = list.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Rows are read from list by position inside getView, not through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	//下载完成回调接口
	public interface OnDownloadCompleteListener
	{
		public void onDownloadComplete();
	}
	
	//删除下载项回调接口
	public interface OnDeleteDowningFileListener
	{
		public void onDeleteFile(String id);
	}
	
	//删除项刷新列表回调接口
	public interface OnDeleteRefreshListener
	{
		public void OnDeleteRefreshList();
	}
	
	//设置下载完成回调接口
	public void setOnDownloadCompleteListener(OnDownloadCompleteListener downlistener)
	{
		listener = downlistener;
	}
	
	//设置删除下载文件回调接口
	public static void setOnDeleteDowningFileListener(OnDeleteDowningFileListener dellistener){
		deletelistener = dellistener;
	}
	
	//设置删除刷新列表回调接口
	public void setOnDeleteRefreshListListener(OnDeleteRefreshListener refreshListener){
		this.refreshListener = refreshListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused, so the tags and
		// listeners set below always belong to this position.
		convertView = LayoutInflater.from(context).inflate(R.layout.item_downloading_layout, null);
		TextView name = (TextView) convertView.findViewById(R.id.downloading_name);
		final TextView rate = (TextView) convertView.findViewById(R.id.downloading_progress);
		rate.setTag(list.get(position).getDownloadUrl()+"-"+list.get(position).getId()+"_ratetv");
		final TextView state = (TextView) convertView.findViewById(R.id.tv_downloading_pause);
		state.setTag(list.get(position).getDownloadUrl()+"-"+list.get(position).getId()+"_statetv");
		final ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.pb_downloading_progressbar);
		bar.setTag(list.get(position).getDownloadUrl()+"-"+list.get(position).getId()+"_bar");
		final TextView delete = (TextView) convertView.findViewById(R.id.tv_downloading_delete);
		// The delete tag has no suffix, so it is the bare key used directly with map and
		// Gvariable.
		delete.setTag(list.get(position).getDownloadUrl()+"-"+list.get(position).getId());
		DownloadingVo downloadingvo = list.get(position);
		// Recording the row here lets the delete handler find its DownloadingVo from the tag; a
		// row that was never bound has no entry.
		map.put(downloadingvo.getDownloadUrl()+"-"+downloadingvo.getId(), downloadingvo);
		ImageLoader.ImageListener listener = ImageLoader.getImageListener((ImageView) convertView.findViewById(R.id.iv_downloading_head), R.drawable.img_loading_rotate, R.drawable.img_loading_rotate);
		// Without a head URL no request is made, and the image view keeps what the layout gives
		// it.
		if(downloadingvo.getHeadUrl() != null){
			loader.get(downloadingvo.getHeadUrl(), listener);
		}
		String sname;
		// Names longer than 10 characters are cut: a 14-character name shows its first 10 plus
		// "...". getName must not return null here.
		if (downloadingvo.getName().length()>10) {
			sname=downloadingvo.getName().substring(0, 10)+"...";
		}else {
			sname=downloadingvo.getName();
		}
		name.setText(sname);
		// Progress comes from the shared downings map, not the row; with no entry, the bar and
		// text keep their inflated values.
		FileInfo fileinfo = Gvariable.downings.get(downloadingvo.getDownloadUrl()+"-"+downloadingvo.getId());
		if(fileinfo != null){
			rate.setText(fileinfo.getRate() + "%");
			bar.setProgress(fileinfo.getRate());
			
		}
		if(Gvariable.downloads.get(downloadingvo.getDownloadUrl()+"-"+downloadingvo.getId()) != null){
			// State 1 shows the "继续" label and state 2 shows "暂停"; any other state, or no
			// DownLoader, leaves the layout's text.
			if(Gvariable.downloads.get(downloadingvo.getDownloadUrl()+"-"+downloadingvo.getId()).getState() == 1){
				state.setText("继续");
			}else if(Gvariable.downloads.get(downloadingvo.getDownloadUrl()+"-"+downloadingvo.getId()).getState() == 2){
				state.setText("暂停");
			}
		}
		
		state.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The state tag ends in "_statetv", so getUrlAndId yields the key. The label on
				// screen decides the action, so it has to stay in step with the DownLoader's
				// state.
				String tag = Gvariable.getUrlAndId(v.getTag().toString());
				if("暂停".equals(((TextView)v).getText().toString())){
					Gvariable.downloads.get(tag).setState(1);
					((TextView)v).setText("继续");
				}else if("继续".equals(((TextView)v).getText().toString())){
					// Pausing only sets state 1; resuming sets state 2 and also calls
					// startDownload on the same DownLoader.
					Gvariable.downloads.get(tag).setState(2);
					Gvariable.downloads.get(tag).startDownload();
					((TextView)v).setText("暂停");
				}
			}
		});
		
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String tag= v.getTag().toString();
				if(tag != null){
					// Nothing is torn down unless getView has recorded this key in map.
					if(map.get(tag) != null){
						if(Gvariable.downloads.get(tag) != null){
							// The DownLoader gets state 1, the same value the pause button sets,
							// before it is dropped from the shared map.
							Gvariable.downloads.get(tag).setState(1);
							Gvariable.downloads.remove(tag);
						}
						if(Gvariable.downings.containsKey(tag)){
							Gvariable.downings.remove(tag);
						}
						Gvariable.downingvos.remove(map.get(tag));
						dao.delete(Gvariable.getId(tag+"_"));
						// A running download whose entry is gone: every list watching resets its row.
						FileInfo gone = new FileInfo();
						gone.setUrl(map.get(tag).getDownloadUrl());
						gone.setId(map.get(tag).getId());
						gone.setState(2);
						DownloadWatchedImpl.getInstance().notifyWatcher(gone);
					}
				}
				// The delete listener fires only when the row shows "继续" or "0%". The refresh
				// listener below fires on every click.
				if(deletelistener != null && ("继续".equals(state.getText().toString()) || "0%".equals(rate.getText().toString())) ){
					deletelistener.onDeleteFile(tag);
				}
				if(refreshListener != null){
					refreshListener.OnDeleteRefreshList();
				}
			}
		});
		return convertView;
	}
	
	//下载完成后回调更新listview需要
	public static void refresh(){
		if(listener != null){
			listener.onDownloadComplete();
		}
	}
	
	//取消下载观察者
	public void cancelWatcher(){
		// Needs the activity given to the constructor, because it removes the registration by that
		// activity's class name.
		DownloadWatchedImpl.getInstance().remove(activity.getClass().getName());
	}

	@Override
	public void toNotify(FileInfo content) {
		// Each notification starts its own DownLoaderManagerTask with this ListView.
		new DownLoaderManagerTask(content, listview).execute();
	}
}
