/*
 * Fills a ListView of titled entries with a picture and a short description, one game_xy_entity
 * per row, caching the child views in a ViewHolder on each row view. getView trims and shortens
 * the text, loads the picture through ImageShower and tags the row's layout with the entry's ID.
 * Tapping the row sends that ID as the only "ListString" entry to DetailZJActivity using one
 * reused detailIntent.
 */
package com.zalvoro.hjygame.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.detail.DetailZJActivity;
import com.zalvoro.hjygame.entity.game_xy_entity;
import com.zalvoro.hjygame.tool.ImageShower;

import java.util.ArrayList;

/**
 * 游戏专精/软件专精ListView用的adapter
 * 
 */
public class GameZJListViewAdapter extends BaseAdapter {
	private ArrayList<game_xy_entity> mListItems;
	private Activity context;
	private Intent detailIntent;

	public GameZJListViewAdapter(ArrayList<game_xy_entity> in_mListItems,
			Activity in_context, ImageLoader in_mImageLoader) {
		ImageLoader.getInstance().clearMemoryCache();
		mListItems = in_mListItems;
		context = in_context;

		detailIntent = new Intent();
		detailIntent.setClass(context, DetailZJActivity.class);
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

	@Override
	public View getView(int index, View convertView, ViewGroup arg2) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.game_zj_cell, null);
			holder = new ViewHolder();
			holder.ll = (LinearLayout) convertView.findViewById(R.id.game_zj_pad);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.game_zj_title);
			holder.iv = (ImageView) convertView.findViewById(R.id.game_zj_img);
			holder.tv_summary = (TextView) convertView
					.findViewById(R.id.game_zj_des);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled view gets the loading background back before its new picture is
			// requested.
			holder.iv.setBackgroundResource(R.drawable.img_loading_lay);
		}
		String stitle = mListItems.get(index).getTitle().trim();
		// Titles over 38 characters keep 37 and gain an ellipsis, ending at 38 characters.
		if (stitle.length() > 38) {
			stitle = stitle.substring(0, 37) + "…";
		}
		holder.tv_title.setText(stitle);
		String sdes = mListItems.get(index).getDes().trim();
		// Descriptions over 25 characters keep all 25 and gain an ellipsis, so they end at 26;
		// titles and descriptions are trimmed first.
		if (sdes.length() > 25) {
			sdes = sdes.substring(0, 25) + "…";
		}
		holder.tv_summary.setText(sdes);
		holder.iv.setScaleType(ImageView.ScaleType.FIT_XY);
		holder.iv.setImageResource(R.drawable.img_loading_lay);
		ImageShower.displayImage(context, holder.iv, mListItems.get(index)
				.getImgURL(), R.drawable.img_loading_rotate, 480, 190);
		// The row layout carries the ID that buttonListener reads.
		holder.ll.setTag(mListItems.get(index).getID());
		holder.ll.setOnClickListener(buttonListener);
		return convertView;
	}

	static class ViewHolder {
		public LinearLayout ll;
		public TextView tv_title;
		public ImageView iv;
		public TextView tv_summary;
	}

	/**
	 * Reassigned on each getView call; it only holds the holder of the row bound last.
	 */
	private ViewHolder holder;

	// 点击条目打开详情页
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View buttonView) {
			ArrayList<String> inStringList = new ArrayList<String>();
			inStringList.add(buttonView.getTag().toString());
			detailIntent.putStringArrayListExtra("ListString", inStringList);
			context.startActivity(detailIntent);

		}
	};

}
