/*
 * Four-tab pager screen: tapping a title tab or swiping changes the page. Each selection recolors
 * the tabs, slides an underline selector by quarter-screen steps and reports a page key to the
 * application object. onCreate inflates the layout, and initViews then builds the pager, sizes the
 * selector and installs the page listener. After that, setOnListener routes all six clickable
 * views to onClick. The field current keeps the last selected position, so that each slide starts
 * where the previous one ended.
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

import com.zalvoro.hjygame.adapter.PmPagerAdapter;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.search.SSActivity;

import java.util.Date;

public class PMActivity extends FragmentActivity implements View.OnClickListener {
	private PmPagerAdapter adapter;
	private ViewPager pager;
	private TextView jingpin, pmnew, pmgame, pmapp;
	private View selector;
	ImageView imageView, searchBtn;
	/**
	 * Number of tabs, used both to size the selector and to space its slide offsets.
	 */
	private int titleConunt = 4;
	/**
	 * Index of the previously selected page. It is read as the animation's start and updated only
	 * after the animation has been started.
	 */
	private int current = 0;
	int screenWidth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pm);
		initViews();
		setOnListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.yx, menu);
		return true;
	}

	private void initViews() {
		jingpin = (TextView) findViewById(R.id.ii_category_pm_jingpin);
		pmnew = (TextView) findViewById(R.id.ii_category_pm_new);
		pmgame = (TextView) findViewById(R.id.ii_category_pm_game);
		pmapp = (TextView) findViewById(R.id.ii_category_pm_app);
		selector = findViewById(R.id.v_category_pm_selector);
		imageView = (ImageView) findViewById(R.id.pm_person_btn);
		searchBtn = (ImageView) findViewById(R.id.commend_title_searchbtn);

		pager = (ViewPager) findViewById(R.id.pmpager);
		adapter = new PmPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// A limit of 3 pages on each side means that, with four pages, none is destroyed once
		// created.
		pager.setOffscreenPageLimit(3);

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams params = selector.getLayoutParams();
		// On a 1080px screen the selector is 270px wide, matching one tab; integer division drops
		// any remainder.
		params.width = screenWidth / titleConunt;
		selector.setLayoutParams(params);

		// The first tab is colored here because the listener that recolors tabs is only installed
		// on the next line.
		jingpin.setTextColor(Color.parseColor("#E83917"));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Every tab is reset to the normal color first, so for positions 0 to 3 exactly
				// one ends up highlighted.
				jingpin.setTextColor(Color.parseColor("#656565"));
				pmnew.setTextColor(Color.parseColor("#656565"));
				pmgame.setTextColor(Color.parseColor("#656565"));
				pmapp.setTextColor(Color.parseColor("#656565"));
				switch (position) {
				case 0:
					jingpin.setTextColor(Color.parseColor("#E83917"));
					sendPageData(0);
					break;
				case 1:
					pmnew.setTextColor(Color.parseColor("#E83917"));
					sendPageData(1);
					break;
				case 2:
					pmgame.setTextColor(Color.parseColor("#E83917"));
					sendPageData(2);
					break;
				case 3:
					pmapp.setTextColor(Color.parseColor("#E83917"));
					sendPageData(3);
					break;
				}
				// Both offsets are integer pixels relative to the selector's laid-out position.
				// Moving from page 1 to page 3 on a 1080px screen slides it from 270 to 810.
				TranslateAnimation animation = new TranslateAnimation(
						(current * screenWidth) / titleConunt,
						(screenWidth * position) / titleConunt, 0, 0);
				animation.setDuration(300);
				// The selector stays at the end offset, which is why the next animation starts
				// from current instead of zero.
				animation.setFillAfter(true);
				selector.startAnimation(animation);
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
		// initData runs before every upload; an index outside 0 to 3 still calls it but sends
		// nothing.
		HjyApplication application = (HjyApplication) getApplication();
		application.initData();
		if (index == 0) {
			application.uploadPageData("rank_totle", new Date());
		} else if (index == 1) {
			application.uploadPageData("rank_new", new Date());
		} else if (index == 2) {
			application.uploadPageData("rank_game", new Date());
		} else if (index == 3) {
			application.uploadPageData("rank_app", new Date());
		}
	}

	private void setOnListener() {
		jingpin.setOnClickListener(this);
		pmnew.setOnClickListener(this);
		pmgame.setOnClickListener(this);
		pmapp.setOnClickListener(this);
		imageView.setOnClickListener(this);
		searchBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commend_title_searchbtn:
			// A new search intent is created on every tap.
			Intent intent = new Intent(PMActivity.this, SSActivity.class);
			startActivity(intent);
			break;
		case R.id.pm_person_btn:
			// 显示SlidingMenu
			MainActivity.getSlidingMenu().toggle();
			break;
		case R.id.ii_category_pm_jingpin:
			pager.setCurrentItem(0);
			break;
		case R.id.ii_category_pm_new:
			pager.setCurrentItem(1);
			break;
		case R.id.ii_category_pm_game:
			pager.setCurrentItem(2);
			break;
		case R.id.ii_category_pm_app:
			pager.setCurrentItem(3);
			break;
		}
	}

}
