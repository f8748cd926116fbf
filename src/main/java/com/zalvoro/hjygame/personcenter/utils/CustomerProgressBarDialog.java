/*
 * Wraps a Dialog in the app's dialog style around an inflated layout with a prompt text view; the
 * constructor builds it, the setters adjust it, and show and dismiss pass straight to the dialog.
 */
package com.zalvoro.hjygame.personcenter.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalvoro.hjygame.R;

/**
 * 加载提示框：转圈加一行提示文字，点外面不会关掉
 */
public class CustomerProgressBarDialog
{
	Dialog dialog;
	TextView mTextViewPrompt;

	public CustomerProgressBarDialog(Context context)
	{
		View v = LayoutInflater.from(context).inflate(R.layout.customer_progressbar_dialog, null);
		// The text view is kept after the view is handed to the dialog, so setLoadingPromptText
		// can change the prompt before or while it is shown.
		mTextViewPrompt = (TextView) v.findViewById(R.id.text_contents);
		dialog = new Dialog(context, R.style.dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(v);
	}
	/**
	 * true lets the back key close the dialog; false keeps it until dismiss().
	 */
	public void setCancleDialog(boolean cancle)
	{
		dialog.setCancelable(cancle);
	}
	public void setLoadingPromptText(String text)
	{
		mTextViewPrompt.setText(text);
	}
	public void show()
	{
		dialog.show();
	}
	public void dismiss()
	{
		dialog.dismiss();
	}
}
