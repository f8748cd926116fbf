/*
 * Builds and immediately shows a non-cancelable dialog with three login images, reporting each tap
 * as a type code to an optional listener. The context must be an Activity because the constructor
 * casts it to read the screen size, and every show() sizes the dialog window from that size.
 */
package com.zalvoro.hjygame.personcenter.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zalvoro.hjygame.R;

/**
 *	个人中心登陆CustomDialog
 *
 */
@SuppressWarnings("unused")
public class CustomLoginView {
	
	private Context context;
	/**
	 * currentType is 0, 1 or 2 for the byqq, byweibo and byweixin images in turn.
	 */
	public interface OnSelectTypeListener{
		public void onSelectTypeChange(int currentType);
	}
	
	int width;
	int height;
	private ImageView mImageViewQQ;
	private ImageView mImageViewWeixin;
	private ImageView mImageViewWeibo;
	private Dialog dialog;
	/**
	 * Stays null until setOnSelectTypeListener is called; taps before that do nothing.
	 */
	private OnSelectTypeListener selectTypeListener;
	
	@SuppressLint("InflateParams") public CustomLoginView(Context context){
		this.context = context;
		// The screen size is read once here and reused by every show().
		width = GetWindowParamsUtils.getWindowParams((Activity) context).widthPixels;
		height = GetWindowParamsUtils.getWindowParams((Activity) context).heightPixels;
		dialog = new Dialog(context, R.style.dialog);
		
		View view = LayoutInflater.from(context).inflate(R.layout.person_center_login, null);
		mImageViewQQ = (ImageView)view.findViewById(R.id.person_center_login_byqq);
		mImageViewWeibo = (ImageView)view.findViewById(R.id.person_center_login_byweibo);
		mImageViewWeixin = (ImageView)view.findViewById(R.id.person_center_login_byweixin);
		
		mImageViewQQ.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectTypeListener != null) {
					selectTypeListener.onSelectTypeChange(0);
				}
				
			}
		});
		mImageViewWeibo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectTypeListener != null) {
					selectTypeListener.onSelectTypeChange(1);
				}
				
			}
		});
		mImageViewWeixin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectTypeListener != null) {
					selectTypeListener.onSelectTypeChange(2);
				}
				
			}
		});
		
		// Back presses and outside taps do not close it; the owner must call dismiss().
		dialog.setCancelable(false);
		dialog.setContentView(view);
		// The constructor shows the dialog itself, so creating the object is enough to display it.
		show();
	}
	
	public void setOnSelectTypeListener(OnSelectTypeListener listener){
		this.selectTypeListener = listener;
	}
	
	public void dismiss(){
		dialog.dismiss();
	}
	
	public void show(){
		dialog.show();
		// The size is applied after show(): 75% of screen width and 30% of height, e.g. 1080x1920
		// gives 810x576.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = (int) (width * 0.75);
		params.height = (int) (height * 0.3);
		dialog.getWindow().setAttributes(params);
	}

}
