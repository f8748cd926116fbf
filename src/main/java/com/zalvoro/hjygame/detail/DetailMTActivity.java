/*
 * Shows one picture from a URL passed in the intent.
 */
package com.zalvoro.hjygame.detail;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.tool.ImageShower;

import java.util.ArrayList;

/***
 * 美图详情: 显示一张图片
 */
public class DetailMTActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_mt_activity);
		// "ListString" holds the picture URL at index 0.
		ArrayList<String> stringList = getIntent().getStringArrayListExtra("ListString");
		ImageView imageView = (ImageView) findViewById(R.id.detail_mt_img);
		// The loading drawable shows until ImageShower replaces it with the picture.
		imageView.setImageResource(R.drawable.img_loading_rotate);
		// The application context is passed, so the loader holds no reference to this activity.
		ImageShower.displayImage(getApplicationContext(), imageView, stringList.get(0), 0, 0, 0);
	}
}
