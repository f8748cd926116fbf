/*
 * Shows a two-page pager under a title strip, and sends the clicks on its tabs, search button and
 * menu button to this activity. onCreate inflates the layout first, because initViews looks up
 * those views to build the adapter and page listener. setOnListener runs last and attaches clicks
 * to the views that initViews stored. Each page selection slides the title text and reports a page
 * key to the application object with the current time.
 */
package com.zalvoro.hjygame;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvoro.hjygame.adapter.JXPagerAdapter;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.search.SSActivity;

import java.util.Date;

public class JHActivity extends FragmentActivity implements View.OnClickListener {

	private JXPagerAdapter adapter;
	private ViewPager pager;
	private ImageView mImageViewSetting;
	private TextView jhText, likeText, searchText, btnText;
	/**
	 * Built once in initViews and reused for every tap on the search button.
	 */
	private Intent searchIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jh);
		initViews();
		setOnListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.jh, menu);
		return true;
	}

	private void initViews() {
		mImageViewSetting = (ImageView) findViewById(R.id.commend_person_btn);
		btnText = (TextView) findViewById(R.id.commend_title_msg);
		jhText = (TextView) findViewById(R.id.commend_btn_jx);
		likeText = (TextView) findViewById(R.id.commend_btn_like);

		searchIntent = new Intent();
		searchIntent.setClass(this, SSActivity.class);
		searchText = (TextView) findViewById(R.id.commend_title_searchbtn);

		pager = (ViewPager) findViewById(R.id.pager_jh);
		adapter = new JXPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// Only onPageSelected does anything; both scroll callbacks are left empty.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onPageSelected(int position) {
				// Both values stay zero for any position other than 0 or 1, which gives an
				// animation that does not move.
				float current = (float) 0.00;
				float after = (float) 0.00;
				switch (position) {
				case 0:
					// Page 0 slides the title back from the title's scaleX plus 95% of the first
					// tab's width to scaleX alone. With scaleX 1 and a 200px tab, that is from 191
					// to 1.
					current = (float) (btnText.getScaleX() + jhText.getWidth() * 0.95);
					after = btnText.getScaleX();
					sendPageData(0);
					break;
				case 1:
					current = btnText.getScaleX();
					// Page 1 is the mirror of page 0: it slides from scaleX to scaleX plus 95% of
					// the tab width.
					after = (float) (btnText.getScaleX() + jhText.getWidth() * 0.95);
					sendPageData(1);
					break;
				}
				TranslateAnimation animation = new TranslateAnimation(current,
						after, 0, 0);
				animation.setDuration(300);
				// Keeps the title at the end offset after the 300 ms animation instead of snapping
				// back.
				animation.setFillAfter(true);
				btnText.startAnimation(animation);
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

	public void sendPageData(int index) {
		HjyApplication application = (HjyApplication) getApplication();
		// initData is called on the application before every upload, not only the first one.
		application.initData();
		if (index == 0) {
			application.uploadPageData("comment_jx", new Date());
		} else {
			application.uploadPageData("comment_ilike", new Date());
		}
	}

	private void setOnListener() {
		jhText.setOnClickListener(this);
		likeText.setOnClickListener(this);
		searchText.setOnClickListener(this);
		mImageViewSetting.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the four views registered in setOnListener are handled; any other id falls through
		// and does nothing.
		switch (v.getId()) {
		case R.id.commend_person_btn:
			// 显示SlidingMenu
			MainActivity.getSlidingMenu().toggle();
			break;
		case R.id.commend_btn_jx:
			pager.setCurrentItem(0);
			break;
		case R.id.commend_btn_like:
			pager.setCurrentItem(1);
			break;
		case R.id.commend_title_searchbtn:
			startActivity(searchIntent);
			break;
		}
	}

}
