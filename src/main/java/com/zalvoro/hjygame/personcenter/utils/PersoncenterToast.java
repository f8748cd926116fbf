/*
 * Holds a context so callers can show a short toast with one call per message.
 */
package com.zalvoro.hjygame.personcenter.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 个人中心的短提示
 */
public class PersoncenterToast
{
	Context context;

	public PersoncenterToast(Context context)
	{
		this.context = context;
	}
	public void showToast(String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
