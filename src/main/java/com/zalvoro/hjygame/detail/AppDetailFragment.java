/*
 * Shows one description string in a text view.
 */
package com.zalvoro.hjygame.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvoro.hjygame.R;

/***
 * 应用详情描述
 */
public class AppDetailFragment extends Fragment {

	/**
	 * A null value shows an empty text view, since TextView displays null as empty.
	 */
	private String desc;

	/**
	 * Call before the page is first created; onCreateView shows the text.
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_detail_main_desc,
				container, false);
		TextView descView = (TextView) view.findViewById(R.id.tv_detail_desc);
		// The text is read only here, so a setDesc after the view exists is not shown until the
		// view is rebuilt.
		descView.setText(desc);
		return view;
	}
}
