/*
 * Shows one game category as a row of tabs over a ViewPager, with one list page per subcategory.
 * The "ListString" intent extra carries the data: element 0 is the header, the middle elements are
 * the tabs as "id|name", and the last element is the id of the tab to open first. initViews builds
 * the tabs, the fragments and the pager from that list. The page-change listener keeps the tab
 * colours, the sliding selector bar and the horizontal scroll position in step with the page
 * shown.
 */
package com.zalvoro.hjygame.detail;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.adapter.GameFL2ListViewAdapter;
import com.zalvoro.hjygame.personcenter.utils.GetWindowParamsUtils;
import com.zalvoro.hjygame.personcenter.utils.SystemBarTintManager;

import java.util.ArrayList;

/**
 * 分类第二页-游戏分类列表
 */
public class FlListActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Number of tabs, which is the intent list size minus the header and the trailing preselect
	 * id; a list of 5 gives 3 tabs.
	 */
	private int titleConunt = 0;
	private TextView titleView;
	private TextView backText;
	/**
	 * Most tabs that share the screen width; with more tabs than this, the tab row scrolls.
	 */
	private int titleConuntSreen = 4;
	private ArrayList<TextView> tabView;
	private ViewPager pager;
	private View selector;//滑动的view
	private GameFL2ListViewAdapter adapter;
	/**
	 * Index of the selected tab; the slide animation starts from this value, and
	 * onWindowFocusChanged jumps back to it.
	 */
	private int current = 0;
	private HorizontalScrollView mHorizontalScrollView;
	private LinearLayout layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fl_list);
		layout = (LinearLayout) findViewById(R.id.ll_fl2);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// 设置透明状态栏,这样才能让 ContentView 向上
			this.setTranslucentStatus(true);
			// 创建状态栏的管理实例
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			// 设置一个颜色给系统栏
			tintManager.setStatusBarTintResource(R.color.app_theme_color);
			// The translucent status bar lets the layout draw under the bar, so a top padding of
			// the bar's height keeps the title visible.
			layout.setPadding(0, GetWindowParamsUtils.getStatusBarHeight(this), 0, 0);
		}
		initViews();
	}
	/**
	 * 设置透明状态栏
	 */
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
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
		getMenuInflater().inflate(R.menu.fl_list, menu);
		return true;
	}
	int screenWidth = 0;
	private void initViews(){
		screenWidth = getWindowManager().getDefaultDisplay()
				.getWidth();
		backText = (TextView)findViewById(R.id.fl2_title_backbtn);
		backText.setOnClickListener(this);
		
		titleView = (TextView)findViewById(R.id.fl2_title_msg);
		ArrayList<String> stringList = getIntent().getStringArrayListExtra("ListString");
		// The header element uses the same "id|name" form, and only its name part becomes the
		// title.
		titleView.setText(stringList.get(0).split("\\|")[1]);
		
		titleConunt = stringList.size() - 2;
		tabView = new ArrayList<TextView>();
		ArrayList<String> relPosition = new ArrayList<String>();//存相对id
		for(int i = 1; i < stringList.size() - 1; i++){
			TextView tweTab = new TextView(this);
			tweTab.setGravity(Gravity.CENTER);
			tweTab.setTag(i - 1);
			tweTab.setText(stringList.get(i).split("\\|")[1]);
			tweTab.setTextColor(Color.parseColor("#656565"));
			tweTab.setTextSize(17);
			// Each tab gets an equal share of the screen, capped at four per screen: at 1080 px
			// wide, 3 tabs get 360 px each and 6 tabs get 270 px each.
			tweTab.setWidth(screenWidth/(titleConunt >= titleConuntSreen?titleConuntSreen : titleConunt));
			tweTab.setOnClickListener(this);
			tabView.add(tweTab);
			relPosition.add(stringList.get(i).split("\\|")[0]);
			// Tabs are matched by their id part against the list's last element, and a match makes
			// that tab the initial current index.
			if(stringList.get(i).split("\\|")[0].equals(stringList.get(stringList.size() - 1))){
				current = i - 1;
			}
		}

		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		// One fragment per tab, each given its subcategory id before the pager creates its view,
		// because the fragment's first request reads that id.
		for(int i=0; i<titleConunt; i++)
		{
			fl2Fragment fl2 =new fl2Fragment();
			fl2.setFlclassid(relPosition.get(i));
			fragments.add(fl2);
		}
		
		LinearLayout tabLayout = (LinearLayout)findViewById(R.id.ii_fl2_category);
		tabLayout.removeAllViews();
		for(int i = 0; i < titleConunt; i++)
		{							
			tabLayout.addView(tabView.get(i));
		}
		
		selector = findViewById(R.id.v_fl2_selector);
		mHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.fl2_horizontalScrollView);
		pager = (ViewPager)findViewById(R.id.pager_fl2);
		adapter = new GameFL2ListViewAdapter(getSupportFragmentManager(),titleConunt, relPosition, fragments);
		pager.setAdapter(adapter);
		// Keeps every page alive, so switching tabs does not reload a list.
		pager.setOffscreenPageLimit(titleConunt - 1);
		ViewGroup.LayoutParams params_s = selector.getLayoutParams();
		// Sized like one tab so that the bar can move by whole tab widths.
		params_s.width = screenWidth/(titleConunt > titleConuntSreen? titleConuntSreen : titleConunt);
		selector.setLayoutParams(params_s);
		tabView.get(0).setTextColor(Color.parseColor("#E83917"));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				for(int i=0; i<tabView.size(); i++)
				{
					tabView.get(i).setTextColor(Color.parseColor("#656565"));
				}
				
				tabView.get(position).setTextColor(Color.parseColor("#E83917"));
				
				// Slide start and end are tab index times tab width; at 270 px, moving from tab 1
				// to tab 3 slides from 270 to 810, and fill-after keeps the bar at its end point.
				float current_positionX=current*screenWidth/(titleConunt>titleConuntSreen?titleConuntSreen:titleConunt);
				float new_positionX=position*screenWidth/(titleConunt>titleConuntSreen?titleConuntSreen:titleConunt);
				Animation animation=new TranslateAnimation(current_positionX,new_positionX,0f,0f);
				animation.setDuration(300);
				animation.setFillAfter(true);
				selector.startAnimation(animation);
				current=position;
				
				// 选中的标签超出可见范围时滚动标签栏
				if(titleConunt>titleConuntSreen){
					
					// If the new tab's left edge is left of the scrolled view, scroll so that it
					// sits at the left edge.
					if(screenWidth*position/titleConuntSreen<mHorizontalScrollView.getScrollX()){
						mHorizontalScrollView.smoothScrollTo(screenWidth*position/titleConuntSreen, mHorizontalScrollView.getScrollY());
					}
					
					// If the tab's right edge goes past the screen, scroll so that it becomes the
					// last visible tab: at 270 px with scroll 0, tab 5 ends at 1620 > 1080, so the
					// row scrolls to (5-4+1)*270 = 540.
					if((screenWidth*(position+1)/titleConuntSreen-mHorizontalScrollView.getScrollX())>screenWidth){
						mHorizontalScrollView.smoothScrollTo(((position-titleConuntSreen+1)*screenWidth/titleConuntSreen), mHorizontalScrollView.getScrollY());
					}
					
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fl2_title_backbtn:
			finish();
			break;
		// Tab views have no id set, so they land here, and their tag holds the page index; the
		// page change then runs onPageSelected.
		default:
			TextView iv = (TextView) v;
            pager.setCurrentItem(Integer.parseInt(iv.getTag().toString()));
            break;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Each time the window regains focus, the pager goes to the current index, so the
		// preselected tab is shown once the window first appears.
		if(hasFocus){
			pager.setCurrentItem(current);
		}
	}
}
