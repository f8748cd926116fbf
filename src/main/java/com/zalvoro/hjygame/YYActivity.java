/*
 * App screen with four tabs, built the same way as the other category screens. The pager and the
 * tab labels stay in sync through onClick, which sets the current item, and through the page
 * listener, which recolors the labels, slides the selector and reports a page key to the
 * application object. onCreate must inflate the layout before initViews looks up the views and
 * wires the pager, and before setOnListener attaches the clicks. Slide distances depend on both
 * screenWidth and current: screenWidth is measured once in initViews, and current is rewritten on
 * every selection.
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

import com.zalvoro.hjygame.adapter.ApplicationPagerAdapter;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.search.SSActivity;

import java.util.Date;

public class YYActivity extends FragmentActivity implements View.OnClickListener {
	private ApplicationPagerAdapter adapter;
	private ViewPager pager;
	private TextView fxText, zjText, flText, mtText;
	private View selector;
	ImageView imageView, searchBtn;
	/**
	 * Tab count used as the divisor for the selector's width and its offsets.
	 */
	private int titleConunt = 4;
	/**
	 * Page the selector last moved to; each animation starts from it.
	 */
	private int current = 0;
	int screenWidth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yy);
		initViews();
		setOnListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.yy, menu);
		return true;
	}

	private void initViews() {
		fxText = (TextView) findViewById(R.id.ii_category_app_fx);
		zjText = (TextView) findViewById(R.id.ii_category_app_zj);
		flText = (TextView) findViewById(R.id.ii_category_app_fl);
		mtText = (TextView) findViewById(R.id.ii_category_app_mt);
		selector = findViewById(R.id.v_category_app_selector);
		imageView = (ImageView) findViewById(R.id.yy_person_btn);
		searchBtn = (ImageView) findViewById(R.id.commend_title_searchbtn);

		pager = (ViewPager) findViewById(R.id.pager_app);
		adapter = new ApplicationPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// Keeps up to three pages on each side alive, which covers all four pages.
		pager.setOffscreenPageLimit(3);

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams params = selector.getLayoutParams();
		// One quarter of the display width, e.g. 1440px gives 360px, so the selector spans one tab
		// label.
		params.width = screenWidth / titleConunt;
		selector.setLayoutParams(params);

		// Highlights the first label up front, since the listener below handles only later
		// selections.
		fxText.setTextColor(Color.parseColor("#E83917"));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Resetting every label before highlighting one guarantees that only the selected
				// label keeps the highlight color.
				fxText.setTextColor(Color.parseColor("#656565"));
				zjText.setTextColor(Color.parseColor("#656565"));
				flText.setTextColor(Color.parseColor("#656565"));
				mtText.setTextColor(Color.parseColor("#656565"));
				switch (position) {
				case 0:
					fxText.setTextColor(Color.parseColor("#E83917"));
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
					mtText.setTextColor(Color.parseColor("#E83917"));
					sendPageData(3);
					break;
				}
				// Integer pixel offsets from the selector's layout position. From page 3 back to
				// page 0 on a 1440px screen, the selector slides from 1080 to 0.
				TranslateAnimation animation = new TranslateAnimation(
						(current * screenWidth) / titleConunt,
						(screenWidth * position) / titleConunt, 0, 0);
				animation.setDuration(300);
				// Keeps the selector drawn at its end offset after the 300 ms animation.
				animation.setFillAfter(true);
				selector.startAnimation(animation);
				// Must come after the animation is created, otherwise the start offset would equal
				// the end and the selector would not move.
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

	public void sendPageData(int index) {
		// initData is called before each upload; an index outside 0 to 3 reports nothing.
		HjyApplication application = (HjyApplication) getApplication();
		application.initData();
		if (index == 0) {
			application.uploadPageData("app_fx", new Date());
		} else if (index == 1) {
			application.uploadPageData("app_zt", new Date());
		} else if (index == 2) {
			application.uploadPageData("app_fl", new Date());
		} else if (index == 3) {
			application.uploadPageData("app_mt", new Date());
		}
	}

	private void setOnListener() {
		fxText.setOnClickListener(this);
		zjText.setOnClickListener(this);
		flText.setOnClickListener(this);
		mtText.setOnClickListener(this);
		imageView.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commend_title_searchbtn:
			// Starts the search screen with a freshly built intent.
			Intent intent = new Intent(YYActivity.this, SSActivity.class);
			startActivity(intent);
			break;
		case R.id.yy_person_btn:
			// 显示SlidingMenu
			MainActivity.getSlidingMenu().toggle();
			break;
		case R.id.ii_category_app_fx:
			pager.setCurrentItem(0);
			break;
		case R.id.ii_category_app_zj:
			pager.setCurrentItem(1);
			break;
		case R.id.ii_category_app_fl:
			pager.setCurrentItem(2);
			break;
		case R.id.ii_category_app_mt:
			pager.setCurrentItem(3);
			break;
		}
	}

}
