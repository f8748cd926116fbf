/*
 * Game screen with four tabs: a swipe or a tap on a tab label changes the pager page. Each
 * selection highlights that label, moves an underline selector one quarter of the screen per tab
 * and reports a page key to the application object. initViews must run after setContentView,
 * because it looks up the labels, the selector and the pager, and it sizes the selector before
 * installing the page listener. setOnListener then sends the tab, menu and search clicks to
 * onClick. The field current links each selection to the one before it.
 */
package com.zalvoro.hjygame;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvoro.hjygame.adapter.GamePagerAdapter;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.search.SSActivity;

import java.util.Date;

public class YXActivity extends FragmentActivity implements View.OnClickListener {

	private GamePagerAdapter adapter;
	private ViewPager pager;
	private TextView xyText, zjText, flText, spText;
	private View selector;
	private ImageView imageView, searchBtn;
	/**
	 * Divides the screen width for both the selector's width and each tab's offset.
	 */
	private int titleConunt = 4;
	/**
	 * Last selected page, starting at 0 to match the initial item.
	 */
	private int current = 0;
	int screenWidth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yx);
		initViews();
		setOnListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.yx, menu);
		return true;
	}

	private void initViews() {
		xyText = (TextView) findViewById(R.id.ii_category_xy);
		zjText = (TextView) findViewById(R.id.ii_category_zj);
		flText = (TextView) findViewById(R.id.ii_category_fl);
		spText = (TextView) findViewById(R.id.ii_category_sp);
		selector = findViewById(R.id.v_category_selector);
		imageView = (ImageView) findViewById(R.id.yx_person_btn);
		searchBtn = (ImageView) findViewById(R.id.commend_title_searchbtn);

		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new GamePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// With four pages and a limit of 3, every page is kept in memory after it is first shown.
		pager.setOffscreenPageLimit(3);

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams params = selector.getLayoutParams();
		// For example, a 720px screen gives a 180px selector; the integer division truncates a
		// width such as 721 to 180.
		params.width = screenWidth / titleConunt;
		selector.setLayoutParams(params);

		// Set directly because the initial page is highlighted before any page-change callback is
		// installed.
		xyText.setTextColor(Color.parseColor("#E83917"));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Clearing all four labels first means an out-of-range position leaves no label
				// highlighted, but the selector still moves.
				xyText.setTextColor(Color.parseColor("#656565"));
				zjText.setTextColor(Color.parseColor("#656565"));
				flText.setTextColor(Color.parseColor("#656565"));
				spText.setTextColor(Color.parseColor("#656565"));
				switch (position) {
				case 0:
					xyText.setTextColor(Color.parseColor("#E83917"));
					sendPageData(0);
					break;
				case 1:
					zjText.setTextColor(Color.parseColor("#E83917"));
					sendPageData(1);
					break;
				case 2:
					flText.setTextColor(Color.parseColor("#E83917"));
					sendPageData(2);
					break;
				case 3:
					spText.setTextColor(Color.parseColor("#E83917"));
					sendPageData(3);
					break;
				}
				// Start and end are current and position times a quarter of the screen width.
				// Going from 0 to 2 on a 720px screen slides from 0 to 360 pixels past the
				// selector's layout position.
				TranslateAnimation animation = new TranslateAnimation(
						(current * screenWidth) / titleConunt,
						(screenWidth * position) / titleConunt, 0, 0);
				animation.setDuration(300);
				// Without fill-after, the selector would jump back to tab 0 once the 300 ms
				// animation ends.
				animation.setFillAfter(true);
				selector.startAnimation(animation);
				// Updated after the animation is built, so this selection's end becomes the next
				// selection's start.
				current = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		pager.setCurrentItem(0);
	}

	// 页面跳转统计
	public void sendPageData(int index) {
		// initData is called on each report; indices other than 0 to 3 upload nothing.
		HjyApplication application = (HjyApplication) getApplication();
		application.initData();
		if (index == 0) {
			application.uploadPageData("game_xy", new Date());
		} else if (index == 1) {
			application.uploadPageData("game_zt", new Date());
		} else if (index == 2) {
			application.uploadPageData("game_fl", new Date());
		} else if (index == 3) {
			application.uploadPageData("game_sp", new Date());
		}
	}

	private void setOnListener() {
		xyText.setOnClickListener(this);
		zjText.setOnClickListener(this);
		flText.setOnClickListener(this);
		spText.setOnClickListener(this);
		imageView.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commend_title_searchbtn:
			// Opens the search screen with a new intent each time.
			Intent intent = new Intent(YXActivity.this, SSActivity.class);
			startActivity(intent);
			break;
		case R.id.yx_person_btn:
			// 显示SlidingMenu
			MainActivity.getSlidingMenu().toggle();
			break;
		case R.id.ii_category_xy:
			pager.setCurrentItem(0);
			break;
		case R.id.ii_category_zj:
			pager.setCurrentItem(1);
			break;
		case R.id.ii_category_fl:
			pager.setCurrentItem(2);
			break;
		case R.id.ii_category_sp:
			pager.setCurrentItem(3);
			break;
		}
	}

}
