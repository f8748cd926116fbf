/*
 * Shows the advert page in the layout's WebView.
 */
package com.zalvoro.hjygame.detail;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.zalvoro.hjygame.R;

import java.util.ArrayList;

/***
 * 广告详情: 在WebView里打开广告地址
 */
public class DetailAdvActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry a "ListString" list with at least one element, or the next lines
		// fail.
		setContentView(R.layout.detail_adv_activity);
		// "ListString" holds the advert URL at index 0.
		ArrayList<String> stringList = getIntent().getStringArrayListExtra("ListString");
		((WebView) findViewById(R.id.adv_webview)).loadUrl(stringList.get(0));
	}
}
