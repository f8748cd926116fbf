/*
 * Binds a list of pm_jingpin_entity records to comment-style rows in a ListView, each showing an
 * avatar, name, time and text. setList swaps in a new list and refreshes the view. getView reuses
 * row views through a ViewHolder kept in each row's tag.
 */
package com.zalvoro.hjygame.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.entity.pm_jingpin_entity;
import com.zalvoro.hjygame.tool.ImageShower;
import com.zalvoro.hjygame.tool.widget.CircleImageView;

import java.util.ArrayList;

public class SayListViewAdapter extends BaseAdapter {
	// 解析后的后台传过来的数据
	private ArrayList<pm_jingpin_entity> mListItems;
	// Activity
	private Activity context;
	private ViewHolder holder;

	public SayListViewAdapter(ArrayList<pm_jingpin_entity> in_mListItems,
			Activity in_context, ImageLoader in_mImageLoader) {
		mListItems = in_mListItems;
		context = in_context;
		// Clears the shared Universal Image Loader memory cache each time an adapter is created;
		// the passed loader argument is not kept.
		ImageLoader.getInstance().clearMemoryCache();
	}

	public void setList(ArrayList<pm_jingpin_entity> in_mListItems) {
		this.mListItems = in_mListItems;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public Object getItem(int index) {
		return mListItems.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	/**
	 * Reports type 1 for the first row and type 0 for every later row.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position > 0) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public View getView(final int index, View view, ViewGroup arg2) {

		// Child views are inflated and looked up only for a new row; a recycled row brings its
		// ViewHolder back through getTag.
		if (view == null)
		{
			view = LayoutInflater.from(context).inflate(
					R.layout.detail_say_cell, null);
			holder = new ViewHolder();

			holder.iv_head = (CircleImageView) view
					.findViewById(R.id.detail_say_img);
			holder.tv_name = (TextView) view.findViewById(R.id.detail_say_name);
			holder.tv_time = (TextView) view.findViewById(R.id.detail_say_time);
			holder.tv_content = (TextView) view.findViewById(R.id.detail_say_content);

			view.setTag(holder);

		} else
		{
			holder = (ViewHolder) view.getTag();
		}

		pm_jingpin_entity info = mListItems.get(index);

		holder.tv_name.setText(info.getAppName().trim());
		holder.tv_content.setText(info.getAppDetail().trim());
		// Keeps the first 16 characters of packageVol and turns every space in them into a line
		// break. A value shorter than 16 characters makes substring throw
		// StringIndexOutOfBoundsException.
		String time = info.getPackageVol().substring(0, 16);
		time = time.replace(" ", "\n");
		holder.tv_time.setText(time);
		// 加载头像
		ImageShower.displayImage(context, holder.iv_head, info.getIconUrl(),
				R.drawable.img_loading_rotate, 45, 45);
		return view;
	}

	static class ViewHolder {
		public CircleImageView iv_head;
		public TextView tv_name;
		public TextView tv_time;
		public TextView tv_content;
	}
}
