/*
 * Lists videos two per row, with each row drawn from one fgame_sp_entity that holds a first and an
 * optional second video. getView fills the holder for the row, hides the right half when getId2 is
 * null and tags each half with its video id. A tap on either half sends that id as the only
 * "ListString" entry to DetailVedioActivity through the one reused detailIntent.
 */
package com.zalvoro.hjygame.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.detail.DetailVedioActivity;
import com.zalvoro.hjygame.entity.fgame_sp_entity;
import com.zalvoro.hjygame.tool.ImageShower;

import java.util.ArrayList;

public class GameSPListViewAdapter extends BaseAdapter {
	private ArrayList<fgame_sp_entity> mListItems;
	private Activity context;
	private Intent detailIntent;

	public GameSPListViewAdapter(ArrayList<fgame_sp_entity> in_mListItems,
			Activity in_context, ImageLoader in_mImageLoader) {
		ImageLoader.getInstance().clearMemoryCache();
		mListItems = in_mListItems;
		context = in_context;
		ImageShower.initLoaderPic(context, R.drawable.img_loading_lay);

		detailIntent = new Intent();
		detailIntent.setClass(context, DetailVedioActivity.class);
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
					R.layout.game_sp_cell, null);
			holder = new ViewHolder();
			holder.rl1 = (RelativeLayout) convertView
					.findViewById(R.id.game_sp_layout1);
			holder.tv_title1 = (TextView) convertView
					.findViewById(R.id.game_sp_title1);
			holder.iv1 = (ImageView) convertView.findViewById(R.id.game_sp_img1);
			holder.rl2 = (RelativeLayout) convertView
					.findViewById(R.id.game_sp_layout2);
			holder.tv_title2 = (TextView) convertView
					.findViewById(R.id.game_sp_title2);
			holder.iv2 = (ImageView) convertView.findViewById(R.id.game_sp_img2);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		fgame_sp_entity ginfo = mListItems.get(index);

		String sname1 = ginfo.getName1().trim();
		// Names longer than 10 characters keep 9 and gain an ellipsis, so a 12 character name is
		// shown as 10 characters.
		if (sname1.length() > 10) {
			sname1 = sname1.substring(0, 9) + "…";
		}
		holder.tv_title1.setText(sname1);

		// The second half shows only when getId2 is non-null; when hidden, INVISIBLE still keeps
		// its space in the layout.
		if (ginfo.getId2() != null) {
			holder.rl2.setVisibility(View.VISIBLE);
			String sname2 = mListItems.get(index).getName2().trim();
			if (sname2.length() > 10) {
				sname2 = sname2.substring(0, 9) + "…";
			}
			holder.tv_title2.setText(sname2);
			holder.iv2.setScaleType(ImageView.ScaleType.FIT_XY);
			// Each bind resets the picture to the loading drawable before asking ImageShower for
			// the new URL, so a reused view starts from the placeholder.
			holder.iv2.setImageResource(R.drawable.img_loading_lay);
			ImageShower.displayImage(context, holder.iv2, ginfo.getImg2(),
					R.drawable.img_loading_lay, 240, 100);
			// The id in the tag is what buttonListener turns into the extra.
			holder.rl2.setTag(ginfo.getId2());
			holder.rl2.setOnClickListener(buttonListener);
		} else if (ginfo.getId2() == null) {
			holder.rl2.setVisibility(View.INVISIBLE);
		}
		holder.iv1.setScaleType(ImageView.ScaleType.FIT_XY);
		holder.iv1.setImageResource(R.drawable.img_loading_lay);
		ImageShower.displayImage(context, holder.iv1, ginfo.getImg1(),
				R.drawable.img_loading_lay, 240, 100);
		holder.rl1.setTag(ginfo.getId1());
		holder.rl1.setOnClickListener(buttonListener);

		return convertView;
	}

	class ViewHolder {
		public RelativeLayout rl1, rl2;
		public TextView tv_title1, tv_title2;
		public ImageView iv1, iv2;
	}

	/**
	 * Reassigned on each getView call; it only holds the holder of the row bound last.
	 */
	private ViewHolder holder;

	// 点击视频打开详情页
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View buttonView) {
			ArrayList<String> inStringList = new ArrayList<String>();
			// Serves both halves, since each carries its own id as its tag.
			inStringList.add(buttonView.getTag().toString());
			detailIntent.putStringArrayListExtra("ListString", inStringList);
			context.startActivity(detailIntent);

		}
	};

}
