/*
 * Wraps a Dialog built from an inflated layout with a confirm area and a cancel area. Confirm
 * passes the registered listener a code chosen from the type given to setType, then dismisses;
 * cancel, or a touch outside, only dismisses. The context must be an Activity, because it is cast
 * to read the screen size.
 */
package com.zalvoro.hjygame.personcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.personcenter.utils.GetWindowParamsUtils;

public class PersonCenterDialog
{
	Context context;
	Dialog dialog;
	OnClickConfirmListener listener;
	LinearLayout mLinearLayoutCall, mLinearLayoutCancel, mLinearLayoutTitle;
	String type;
	TextView mTextViewPhone;
	int width;
	int height;
	public PersonCenterDialog(Context context)
	{
		this.context = context;
		width = GetWindowParamsUtils.getWindowParams((Activity) context).widthPixels;
		height = GetWindowParamsUtils.getWindowParams((Activity) context).heightPixels;
		View v = LayoutInflater.from(context).inflate(R.layout.personcenter_view_dialog, null);
		 mTextViewPhone=(TextView) v.findViewById(R.id.tv_view_phone);
		mLinearLayoutCall=(LinearLayout) v.findViewById(R.id.ll_view_call);
		mLinearLayoutCancel=(LinearLayout) v.findViewById(R.id.ll_view_cancel);
		mLinearLayoutTitle=(LinearLayout) v.findViewById(R.id.ll_view_title);
		dialog = new Dialog(context, R.style.dialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(v);
		mLinearLayoutCall.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The type maps to a code: "clear" 0, "signoff" 1, "say" 2, "downloadManager" 3,
				// null 4. Any other string fires no callback, and the dialog closes even when no
				// listener is set.
				if (listener != null)
				{
					if("clear".equals(type)){
						listener.onClickConfirm(0);
					}
					if("signoff".equals(type)){
						listener.onClickConfirm(1);
					}
					if("say".equals(type)){
						listener.onClickConfirm(2);
					}
					if("downloadManager".equals(type)){
						listener.onClickConfirm(3);
					}
					if(type==null){
						listener.onClickConfirm(4);
					}
				}
				dismiss();
			}
		});
		mLinearLayoutCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}
	public void setTitle(String text)
	{
		mTextViewPhone.setText(text);
	}
	public void setOnClickConfirmListener(OnClickConfirmListener onlistener)
	{
		listener = onlistener;
	}
	public void setType(String othertype){
		type=othertype;
	}
	public void show()
	{
		dialog.show();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// The size is applied after show(): 80% of screen width by 20% of height, so a 1080 by
		// 1920 screen gives 864 by 384 pixels.
		params.width = (int) (width * 0.8);
		params.height = (int) (height * 0.2);
		dialog.getWindow().setAttributes(params);
	}
	public void dismiss()
	{
		dialog.dismiss();
	}
	/**
	 * Hides the cancel area, leaving confirm or a touch outside as the ways to close.
	 */
	public void onlyConfirm(){
		mLinearLayoutCancel.setVisibility(View.GONE);
	}
	public interface OnClickConfirmListener
	{
		void onClickConfirm(int choice);
	}
}
