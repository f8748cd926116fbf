package com.zalvoro.hjygame.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvoro.hjygame.R;

import java.util.ArrayList;

/***
 * 广告详情: 在WebView里打开广告地址
 */
public class DetailAdvActivity extends Activity {

	private WebView advView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_adv_activity);
		// "ListString" holds the advert URL at index 0.
		ArrayList<String> stringList = getIntent().getStringArrayListExtra("ListString");
		advView = (WebView) findViewById(R.id.adv_webview);
		advView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this WebView, so back can walk through them.
		advView.setWebViewClient(new WebViewClient());
		advView.loadUrl(stringList.get(0));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && advView.canGoBack()) {
			advView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
