/*
 * Runs the search screen: a text box with a submit button, a back button, and a two-page ViewPager
 * picked through two tab labels with a sliding underline. Submitting a non-empty word puts it in
 * the static searchWord, clears the box and starts searchResult with the word as a one-element
 * string list. searchMineFragment later reads searchWord. Each page change recolors the labels,
 * slides the underline and reports a page view to the application object.
 */
package com.zalvoro.hjygame.search;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.adapter.SearchPagerAdapter;
import com.zalvoro.hjygame.myapplication.HjyApplication;
import com.zalvoro.hjygame.personcenter.utils.GetWindowParamsUtils;
import com.zalvoro.hjygame.personcenter.utils.SystemBarTintManager;

import java.util.ArrayList;
import java.util.Date;

public class SSActivity extends FragmentActivity implements View.OnClickListener{

	private TextView myText,hotText;
	private View selector;
	private TextView backText;
	private EditText editView;
	private TextView submitText;
	private Intent searchIntent;
	private LinearLayout layout;
	
	private ViewPager pager;
	private SearchPagerAdapter adapter;
	
	/**
	 * Set when a search is submitted, taken once by searchMineFragment.onResume to put the word at
	 * the top of the history, and reset to null in onDestroy.
	 */
	public static String searchWord = null;	//模糊搜索text
	/**
	 * Number of tabs; the divisor for the underline width and its slide offsets, so it matches the
	 * two tab labels.
	 */
	private int titleConunt = 2;
	/**
	 * Page the underline currently sits under; the start point of the next slide.
	 */
	private int current = 0;
	
	int screenWidth = 0;           //屏幕宽度
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initViews();
		setOnListener();
		// The translucent-status flag exists from KitKat on; the top padding of one status bar
		// height keeps the layout from being drawn under the now-translucent bar.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
			setTranslucentStatus(true);	
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.app_theme_color);
			layout.setPadding(0, GetWindowParamsUtils.getStatusBarHeight(this),0, 0);
		}
		
	}

	/**
	 * Sets or clears only the translucent-status bit and leaves the other window flags unchanged.
	 */
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final  int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) { 
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		} 
		win.setAttributes(winParams); 
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.yx, menu);
		return true;
	}

	private void initViews() {
		
		layout = (LinearLayout) findViewById(R.id.ll_search);
		myText = (TextView) findViewById(R.id.search_category_mine);
		hotText = (TextView) findViewById(R.id.search_category_hot);
		selector = findViewById(R.id.search_category_selector);
		backText = (TextView) findViewById(R.id.commend_title_backbtn);
		
		// One Intent serves every submit; each submit overwrites its ListString extra before
		// starting searchResult.
		searchIntent = new Intent();
		searchIntent.setClass(this, searchResult.class);
		submitText = (TextView) findViewById(R.id.search_edit_submit);
		
		editView = (EditText) findViewById(R.id.search_edit);
		
		
		pager = (ViewPager) findViewById(R.id.search_pager);
		adapter = new SearchPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.setOffscreenPageLimit(1);
		
		//获取分辨率
		screenWidth=getWindowManager().getDefaultDisplay().getWidth();
		
		//设置下划线宽度
		ViewGroup.LayoutParams params = selector.getLayoutParams();
		// Each tab gets an equal share of the width, e.g. 1080 px / 2 = 540 px for the underline.
		params.width = screenWidth/titleConunt;
		selector.setLayoutParams(params);
		
		myText.setTextColor(Color.parseColor("#E83917"));
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				// Both labels go back to the unselected color first, so only the chosen one keeps
				// the highlight.
				myText.setTextColor(Color.parseColor("#656565"));
				hotText.setTextColor(Color.parseColor("#656565"));
				
				switch (position) {
				case 0:
					myText.setTextColor(Color.parseColor("#E83917"));
					sendPageData(0);
					break;
				case 1:
					hotText.setTextColor(Color.parseColor("#E83917"));
					sendPageData(1);
					break;
				default:
					break;
				}		
				
				//画出动画
				Animation animation = new TranslateAnimation(
						current*screenWidth/titleConunt,//左边开始的位置  
						screenWidth*position/titleConunt, 0, 0);
				// Slides from the old page's offset to the new one, e.g. page 0 to 1 on a 1080 px
				// screen moves from 0 to 540 px. Fill-after holds it there, and current is updated
				// so the next slide starts from here.
				animation.setDuration(300);
				animation.setFillAfter(true);//True:图片停在动画结束位置
				selector.startAnimation(animation);
				current = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		pager.setCurrentItem(0);
	}
	
	/**
	 * Calls the application's initData, then reports a page view with the current time, tagged
	 * search_me for 0 and search_hot for any other value.
	 */
	public void sendPageData(int pageFlag){
		HjyApplication app=(HjyApplication)getApplication();
		app.initData();
		if(pageFlag==0){
			app.uploadPageData("search_me", new Date());
		}
		else{
			app.uploadPageData("search_hot", new Date());
		}
		
	}

	private void setOnListener() {
		myText.setOnClickListener(this);
		hotText.setOnClickListener(this);
		backText.setOnClickListener(this);
		submitText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
		case R.id.commend_title_backbtn:
			this.finish();
			break;
		case R.id.search_edit_submit:
			// Empty input does nothing. Otherwise the text goes into the intent and into
			// searchWord for the history tab.
			if(!editView.getText().toString().equals("")){
				ArrayList<String> stringList =new ArrayList<String>();
				stringList.add(editView.getText().toString());
				searchWord = editView.getText().toString();
				editView.setText("");
				searchIntent.putStringArrayListExtra("ListString",stringList);
				startActivity(searchIntent);
			}
			break;
			
			// 切换类别键
		case R.id.search_category_mine:
			// A tap only changes the page; recoloring and the underline follow from
			// onPageSelected.
			pager.setCurrentItem(0);
			break;
		case R.id.search_category_hot:
			pager.setCurrentItem(1);
			break;
			
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Resetting the static keeps a word from this visit out of the history list of a later
		// one.
		searchWord=null;
		super.onDestroy();
	}
}
