/*
 * A title bar view that inflates its layout and sets the left and right images and the title from
 * the NavigationTitle XML attributes. By default the left image finishes the hosting activity.
 * Callers can swap the back action, replace the right image with a text button through
 * setCompleteInfo, hide that button, or change the title.
 */
package com.zalvoro.hjygame.personcenter.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvoro.hjygame.R;

/**
 * 个人中心标题自定义View
 *
 */
public class NavigationView extends LinearLayout {
    private int imageViewLeft;
    private int imageViewRight;
    private ImageView imageLeft;
	private ImageView imageRight;
	private String text;
	private TextView textView;
	@SuppressWarnings("unused")
	private int screenHeight;
	private Context context;
	private TextView completeTextView;

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
        // The context is cast to Activity here, before the instanceof check below, so this
        // constructor needs an activity context.
        screenHeight = GetWindowParamsUtils.getWindowParams((Activity) context).heightPixels;  
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.personcenter_view_title_definition, this);
		
		imageLeft = (ImageView) findViewById(R.id.iv_view_title_left);
		imageRight = (ImageView) findViewById(R.id.iv_view_title_right);
		textView = (TextView) findViewById(R.id.tv_view_title);
		completeTextView = (TextView) findViewById(R.id.select_style_complete);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NavigationTitle);
		// A missing image gives id 0 and shows nothing.
		imageViewLeft = typedArray.getResourceId(R.styleable.NavigationTitle_imageLeft, 0);
		imageViewRight = typedArray.getResourceId(R.styleable.NavigationTitle_imageRight, 0);
		text = typedArray.getString(R.styleable.NavigationTitle_textContent);
		typedArray.recycle();
		
		imageLeft.setImageResource(imageViewLeft);
		imageRight.setImageResource(imageViewRight);
		textView.setText(text);
		// The default back action closes the host activity; calling setClickBack with a listener
		// replaces it.
		if(context instanceof Activity){
			this.setClickBack((Activity) context);
		}
	}

	/**
	 * Inflates nothing, so the view fields stay null; the setters below need the two-argument
	 * constructor.
	 */
	public NavigationView(Context context) {
		super(context);
	}

	public void setClickBack(final Activity activity) {
		imageLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * Replaces the default finish-on-tap back action.
	 */
	public void setClickBack(OnClickListener l) {
		imageLeft.setOnClickListener(l);
	}
	
	public void setClickOther(final Class<?> activity,final String mark) {
		// 右侧按钮点击暂无操作
		imageRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	/**
	 * Hides the right image and shows the text button in its place with the given label and
	 * listener; the edit screens use it for their save action.
	 */
	public void setCompleteInfo(String text, OnClickListener listener) {
		imageRight.setVisibility(View.GONE);
		completeTextView.setVisibility(View.VISIBLE);
		completeTextView.setText(text);
		completeTextView.setOnClickListener(listener);
	}
	
	/**
	 * Hides only the text button; if setCompleteInfo ran, the right image stays hidden too.
	 */
	public void setCompleteInfoDismiss() {
		completeTextView.setVisibility(View.GONE);
	}
	
	/**
	 * Overrides the title read from XML.
	 */
	public void setNavigationText(String content) {
		textView.setText(content);
	}
}
