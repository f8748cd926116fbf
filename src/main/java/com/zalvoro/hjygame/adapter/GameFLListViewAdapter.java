/*
 * Feeds a ListView whose first row is an ad carousel and whose other rows each show one category
 * with an icon and up to six subcategory labels. getView picks the row type by position, reuses or
 * inflates a layout and hands the cached holder to initHeadView or initUsualView. initHeadView
 * fills a ChildViewPager with looping ad pages and dots, and MyPageChangeListener keeps the dots,
 * currentPage and selectedPage in step and opens DetailAdvActivity on a tap. Taps on category rows
 * pass a list of strings through the shared detailIntent to FlListActivity.
 */
package com.zalvoro.hjygame.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.detail.DetailAdvActivity;
import com.zalvoro.hjygame.detail.FlListActivity;
import com.zalvoro.hjygame.entity.game_fl_entity;
import com.zalvoro.hjygame.entity.game_xy_entity_adv;
import com.zalvoro.hjygame.tool.ChildViewPager;
import com.zalvoro.hjygame.tool.ImageShower;
import com.zalvoro.hjygame.tool.ViewPagerScroller;

import java.util.ArrayList;
import java.util.List;

public class GameFLListViewAdapter extends BaseAdapter {
	private ArrayList<game_fl_entity> mListItems;
	LayoutInflater inflater;
	private Activity context;
	/**
	 * Both intents are built once and reused; each tap overwrites their "ListString" extra before
	 * starting the activity.
	 */
	private Intent detailIntent, advIntent;

	private ArrayList<ImageView> mImageViews;
	private List<View> dotViewsList;
	/**
	 * Ad index, from 0 to the ad count minus one, that was last selected; initHeadView restores it
	 * when the header is bound again.
	 */
	public int currentPage = 0;
	private ChildViewPager viewPager;
	public int selectedPage;
	private ImageLoader mImageLoader;

	/**
	 * Row types as returned by getItemViewType; both lie below the count of 3 from
	 * getViewTypeCount, as ListView requires.
	 */
	private static final int TYPE1 = 1;
	private static final int TYPE2 = 2;

	/**
	 * Reassigned on every getView call, so each holds only the holder of the row bound last.
	 */
	private ViewHolder4Head headHolder;
	private ViewHolder4Usual usualHolder;

	public GameFLListViewAdapter(ArrayList<game_fl_entity> in_mListItems,
			Activity in_context, ImageLoader in_mImageLoader) {
		// Empties the memory cache of the shared ImageLoader instance each time an adapter is
		// created.
		ImageLoader.getInstance().clearMemoryCache();
		mListItems = in_mListItems;
		context = in_context;
		mImageLoader = in_mImageLoader;

		detailIntent = new Intent();
		detailIntent.setClass(context, FlListActivity.class);

		advIntent = new Intent();
		advIntent.setClass(context, DetailAdvActivity.class);

		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null or empty list gives zero rows instead of throwing.
		return (mListItems == null || mListItems.size() <= 0 ? 0 : mListItems
				.size());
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
	public int getViewTypeCount() {
		// 这是类别
		return 3;
	}

	/**
	 * The header reads its ads from the item at index 0, so that item must carry the ad list;
	 * every other position is a category row.
	 */
	@Override
	public int getItemViewType(int position) {
		// 里面的第0个为头一个列表样式
		if (position == 0) {
			return TYPE1;
		}
		return TYPE2;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {

		int type = getItemViewType(index);
		// 下面这个判断是 循环重复利用List的View
		if (convertView == null) {

			if (type == TYPE1) {
				convertView = inflater.inflate(R.layout.head_viewpager, null);
				headHolder = new ViewHolder4Head();
				headHolder.ll_dot = (LinearLayout) convertView
						.findViewById(R.id.dotLayout);
				headHolder.pager = (ChildViewPager) convertView
						.findViewById(R.id.headviewpager);
				// The holder stored as the tag spares the findViewById lookups when this view is
				// recycled.
				convertView.setTag(headHolder);

			} else {
				convertView = inflater.inflate(R.layout.game_fl_cell, null);
				usualHolder = new ViewHolder4Usual();
				usualHolder.iv_left = (ImageView) convertView
						.findViewById(R.id.game_fl_img);
				usualHolder.tv1 = (TextView) convertView
						.findViewById(R.id.game_fl_two1);
				usualHolder.tv2 = (TextView) convertView
						.findViewById(R.id.game_fl_two2);
				usualHolder.tv3 = (TextView) convertView
						.findViewById(R.id.game_fl_two3);
				usualHolder.tv4 = (TextView) convertView
						.findViewById(R.id.game_fl_two4);
				usualHolder.tv5 = (TextView) convertView
						.findViewById(R.id.game_fl_two5);
				usualHolder.tv6 = (TextView) convertView
						.findViewById(R.id.game_fl_two6);
				convertView.setTag(usualHolder);
			}
		} else {
			// ListView hands back only a recycled view of the same type, so the tag is the holder
			// class created for that type.
			if (type == TYPE1) {
				headHolder = (ViewHolder4Head) convertView.getTag();
			} else {
				usualHolder = (ViewHolder4Usual) convertView.getTag();
			}

		}

		if (type == TYPE1) {

			initHeadView(index, headHolder);

		} else {
			initUsualView(index, usualHolder);
		}

		return convertView;

	}

	static class ViewHolder4Usual {
		public ImageView iv_left;
		public TextView tv1, tv2, tv3, tv4, tv5, tv6;
	}

	static class ViewHolder4Head {
		public TextView tv_dot;
		public LinearLayout ll_dot;
		public FrameLayout fl;
		public ChildViewPager pager;
	}

	/**
	 * Worked example: category "1" named A with subcategories (3,B) and (4,C) builds
	 * ["1|A","3|B","4|C"]; label tv1 is tagged with that list plus "3", tv2 with it plus "4", and
	 * the icon with it plus "-1", so FlListActivity receives the whole category and which entry
	 * was tapped.
	 */
	private void initUsualView(int index, ViewHolder4Usual holder) {
		ArrayList<String> inStringList = new ArrayList<String>();
		ArrayList<String> outStringList = new ArrayList<String>();
		game_fl_entity ginfo = mListItems.get(index);
		String one_level = ginfo.getOne();
		ImageView imgView = holder.iv_left;
		// Picks the icon by the category id; the comparisons are on strings, so the id must match
		// exactly, e.g. "1" but not "01".
		if (one_level.equals("1")) {
			imgView.setBackgroundResource(R.drawable.game_fl_maoxian);
		} else if (one_level.equals("8")) {
			imgView.setBackgroundResource(R.drawable.game_fl_3);
		} else if (one_level.equals("15")) {
			imgView.setBackgroundResource(R.drawable.game_fl_1);
		} else if (one_level.equals("125")) {
			imgView.setBackgroundResource(R.drawable.game_fl_yizhi);
		} else if (one_level.equals("143")) {
			imgView.setBackgroundResource(R.drawable.game_fl_wlyx);
		} else if (one_level.equals("153")) {
			imgView.setBackgroundResource(R.drawable.game_fl_sheji);
		} else if (one_level.equals("167")) {
			imgView.setBackgroundResource(R.drawable.game_fl_celvo);
		} else if (one_level.equals("181")) {
			imgView.setBackgroundResource(R.drawable.game_fl_banyan);
		} else if (one_level.equals("195")) {
			imgView.setBackgroundResource(R.drawable.game_fl_fuzhu);
		} else if (one_level.equals("201")) {
			imgView.setBackgroundResource(R.drawable.game_fl_anquan);
		} else if (one_level.equals("217")) {
			imgView.setBackgroundResource(R.drawable.game_fl_shejiao);
		} else if (one_level.equals("231")) {
			imgView.setBackgroundResource(R.drawable.game_fl_shiting);
		} else if (one_level.equals("245")) {
			imgView.setBackgroundResource(R.drawable.game_fl_yuedu);
		} else if (one_level.equals("261")) {
			imgView.setBackgroundResource(R.drawable.game_fl_shenghuo);
		} else if (one_level.equals("283")) {
			imgView.setBackgroundResource(R.drawable.game_fl_daohang);
		} else if (one_level.equals("295")) {
			imgView.setBackgroundResource(R.drawable.game_fl_jiudian);
		} else if (one_level.equals("303")) {
			imgView.setBackgroundResource(R.drawable.game_fl_shexiang);
		} else if (one_level.equals("317")) {
			imgView.setBackgroundResource(R.drawable.game_fl_youhui);
		} else if (one_level.equals("329")) {
			imgView.setBackgroundResource(R.drawable.game_fl_jiankang);
		} else if (one_level.equals("343")) {
			imgView.setBackgroundResource(R.drawable.game_fl_xuexi);
		} else if (one_level.equals("357")) {
			imgView.setBackgroundResource(R.drawable.game_fl_bizhi);
		} else if (one_level.equals("369")) {
			imgView.setBackgroundResource(R.drawable.game_fl_licai);
		} else if (one_level.equals("383")) {
			imgView.setBackgroundResource(R.drawable.game_fl_shangwu);
		} else if (one_level.equals("397")) {
			imgView.setBackgroundResource(R.drawable.game_fl_gongju);
		} else if (one_level.equals("413")) {
			imgView.setBackgroundResource(R.drawable.game_fl_qinzi);
		}

		// The category itself comes first, as "id|name", followed by one such entry per
		// subcategory.
		inStringList.add(one_level + "|" + ginfo.getOneName());

		for (int i = 0; i < ginfo.getTwo().size(); i++) {
			inStringList.add(ginfo.getTwo().get(i).getId() + "|"
					+ ginfo.getTwo().get(i).getName());
		}
		// Only the first six subcategories get a label; labels past the subcategory count are
		// cleared below, as a recycled row may still show another category's.
		for (int i = 0; i < ginfo.getTwo().size(); i++) {
			if (i > 5)
				break;

			TextView tv = null;
			switch (i) {
			case 0:
				tv = holder.tv1;
				break;
			case 1:
				tv = holder.tv2;
				break;
			case 2:
				tv = holder.tv3;
				break;
			case 3:
				tv = holder.tv4;
				break;
			case 4:
				tv = holder.tv5;
				break;
			case 5:
				tv = holder.tv6;
				break;
			default:
				break;
			}

			String sname = ginfo.getTwo().get(i).getName();
			// A null name shows as an empty label; other names are trimmed.
			if (sname == null) {
				sname = "";
			} else {
				sname = mListItems.get(index).getTwo().get(i).getName().trim();
			}
			tv.setText(sname);
			// Each label gets its own copy, so appending its id alters neither inStringList nor
			// another label's tag.
			outStringList = new ArrayList<String>();
			for (int j = 0; j < inStringList.size(); j++) {
				outStringList.add(inStringList.get(j));
			}
			String sId = ginfo.getTwo().get(i).getId();
			// A null id is sent as an empty string.
			if (sId == null) {
				sId = "";
			} else {
				sId = mListItems.get(index).getTwo().get(i).getId();
			}
			outStringList.add(sId);
			tv.setTag(outStringList);
			tv.setOnClickListener(buttonListener);
		}
		TextView[] labels = { holder.tv1, holder.tv2, holder.tv3, holder.tv4, holder.tv5, holder.tv6 };
		// With six or more subcategories this loop does not run.
		for (int i = ginfo.getTwo().size(); i < labels.length; i++) {
			labels[i].setText("");
			labels[i].setOnClickListener(null);
		}

		// 图片的监听按钮
		outStringList = new ArrayList<String>();
		for (int j = 0; j < inStringList.size(); j++) {
			outStringList.add(inStringList.get(j));
		}
		// This distinguishes the icon's tag from the labels' tags, which end in a subcategory id.
		outStringList.add("-1");
		imgView.setTag(outStringList);
		imgView.setOnClickListener(buttonListener);

	}

	/**
	 * Shared by the icon and all labels; the clicked view's tag must be the ArrayList<String>
	 * built in initUsualView, which becomes the "ListString" extra for FlListActivity.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View buttonView) {
			ArrayList<String> inStringList = new ArrayList<String>();
			inStringList = (ArrayList<String>) buttonView.getTag();

			detailIntent.putStringArrayListExtra("ListString", inStringList);
			context.startActivity(detailIntent);

		}
	};

	/**
	 * 循环滚动时的数据展示,原理是重新计算ViewPagert当前的位置，根据当前的currentPage来显示图片
	 * */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Required by the interface; only page selection is handled.
		 */
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Dots are styled and the tap handler installed only here, so a page must be selected once
		 * before the header reacts. The handler reads selectedPage when tapped, not when set. With three
		 * ads, page 3 gives 3 % 3 = 0.
		 */
		@Override
		public void onPageSelected(final int pos) {

			/**
			 * 设置当前页面，取余数来对应厂告数组的真实位置，来修改是否选中的状态
			 */
			selectedPage = pos % dotViewsList.size();
			// Keeps the real ad index, not the pager position, so a rebuilt header returns to the
			// same ad.
			currentPage = selectedPage;
			for (int i = 0; i < dotViewsList.size(); i++) {
				// Each pass replaces the previous listener, leaving one that sends the tapped ad's
				// page URL as the only "ListString" entry to DetailAdvActivity. mImageViews at
				// selectedPage holds that ad, since image i shows ad i % n and selectedPage is
				// below n.
				viewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
					@Override
					public void onSingleTouch(float x) {
						ArrayList<String> inStringList = new ArrayList<String>();
						inStringList.add(mImageViews.get(selectedPage).getTag()
								.toString());

						advIntent
								.putStringArrayListExtra("ListString", inStringList);
						context.startActivity(advIntent);
					}
				});

				// Exactly one dot, the one at selectedPage, gets the focused drawable; all others
				// get the unfocused one.
				if (i == selectedPage) {
					dotViewsList.get(selectedPage)
							.setBackgroundResource(R.drawable.icon_circle_focus_on);
				} else {
					dotViewsList.get(i)
							.setBackgroundResource(R.drawable.icon_circle_focus_off);
				}
			}

		}

	}

	/**
	 * Builds n + 2 pages for n ads, page i showing ad i % n, so with three ads the pages show ads
	 * 0,1,2,0,1; only the first n pages get a dot. At least one ad is needed, as both this modulus
	 * and the one in onPageSelected divide by the ad count.
	 */
	private void initHeadView(int index, ViewHolder4Head holder) {
		ArrayList<game_xy_entity_adv> mListItems_adv = new ArrayList<game_xy_entity_adv>();
		mListItems_adv = mListItems.get(index).getAdvImageList();

		LinearLayout ll_dot = holder.ll_dot;
		// Clears the dots from an earlier bind, so rebinding the header does not add a second set.
		ll_dot.removeAllViews();
		// New lists replace the ones MyPageChangeListener reads, so its indexes refer to this
		// bind's pages.
		mImageViews = new ArrayList<ImageView>();
		dotViewsList = new ArrayList<View>();

		for (int i = 0; i < mListItems_adv.size() + 2; i++) {
			ImageView iv_pic_in = new ImageView(context);
			iv_pic_in
					.setBackgroundResource(R.drawable.img_loading_lay);
			ImageShower.displayImage(context, iv_pic_in,
					mListItems_adv.get(i % mListItems_adv.size()).getLogoURL(),
					0, 0, 0);
			iv_pic_in.setScaleType(ImageView.ScaleType.FIT_XY);

			// The page URL kept in the tag is what the touch handler sends to DetailAdvActivity.
			iv_pic_in.setTag(mListItems_adv.get(i % mListItems_adv.size())
					.getPageURL());
			mImageViews.add(iv_pic_in);

			// One 15 by 15 px dot per ad.
			if (i < mListItems_adv.size()) {
				ImageView iv = new ImageView(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						15, 15);
				// Seven px on each side spaces neighbouring dots 14 px apart.
				params.leftMargin = 7;
				params.rightMargin = 7;
				ll_dot.addView(iv, params);
				dotViewsList.add(iv);
			}

		}

		viewPager = holder.pager;
		viewPager.setFocusable(true);
		// The listener is set after the adapter and before setCurrentItem, so the selections below
		// reach it.
		viewPager.setAdapter(new ViewPageAdapter(mImageViews));
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

		if (currentPage == 0) { // 当设定为第一页的时候，第一次进来，不会触发pageChange事件，所以要手工改变它
			// Moving to page 1 and back makes onPageSelected run for position 0, which styles the
			// dots and installs the tap handler.
			viewPager.setCurrentItem(1);
			viewPager.setCurrentItem(0);
		} else {
			// currentPage is already an ad index, so this lands on the first page showing that ad.
			viewPager.setCurrentItem(currentPage);
		}
		ViewPagerScroller mViewPagerScroller = new ViewPagerScroller(context);
		mViewPagerScroller.initViewPagerScroll(viewPager);

	}
}
