/*
 * A person-center row view. It inflates its own item layout and fills the left label, a small
 * right text and a right image from the XML MineItem attributes. It also offers helpers that start
 * another activity from the row. After creation only the small right text can be changed or read;
 * the left label keeps its XML value.
 */
package com.zalvoro.hjygame.personcenter.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvoro.hjygame.R;

/**
 * 个人中心TableView 自定义View
 *
 */
public class CustomPersonInfoItemView extends LinearLayout{
	private TextView textView;
	private ImageView rightImage;
	private TextView littleRightTextView;
	/**
	 * 0 when the attribute is absent.
	 */
	public int rightimageid;
	private String text;
	private String littleRightText;
	private boolean hasRightImage;

	public CustomPersonInfoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.personcenter_view_mine_item, this);

		textView = (TextView) findViewById(R.id.tv_view_mine_item_text);
		rightImage = (ImageView) findViewById(R.id.iv_view_mine_item_right);
		littleRightTextView = (TextView) findViewById(R.id.view_mine_item_text);
		// Longer right text is cut to two lines.
		littleRightTextView.setMaxLines(2);
		//获得自定义样式
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MineItem);
		//获得布尔类型的值，是否需要右箭头，默认为true
		hasRightImage = typedArray.getBoolean(R.styleable.MineItem_hasRightImage, true);
		//获取右图片资源ID
		rightimageid = typedArray.getResourceId(R.styleable.MineItem_mineImageRight, 0);
		//获取左字符串text
		text = typedArray.getString(R.styleable.MineItem_mineTextContent);
		//第二个右字符串text
		littleRightText = typedArray.getString(R.styleable.MineItem_mineRighttext);
		
		// The TypedArray must be recycled once read; every value has already been copied out
		// above.
		typedArray.recycle();

		textView.setText(text);
		littleRightTextView.setText(littleRightText);
		// The image is set even when it is about to be hidden.
		rightImage.setImageResource(rightimageid);
		if (!hasRightImage) {
			rightImage.setVisibility(View.GONE);
		}
	}

	/**
	 * 自定义View的跳转
	 * @param activity
	 */
	public void setSkip(Class<?> activity) {
		// Starts the target from the view's own context with no extra flags.
		Intent intent = new Intent(this.getContext(), activity);
		this.getContext().startActivity(intent);
	}
	
	/**
	 * 自定义View的带参数跳转
	 * @param activity
	 * @param type
	 */
	public void setSkip(Class<?> activity, String type) {
		Intent intent = new Intent(this.getContext(), activity);
		// The target reads the value under the key "type".
		intent.putExtra("type", type);
		this.getContext().startActivity(intent);
	}
	
	/**
	 * 设置字段
	 * @param text
	 */
	public void setTextContent(String text) {
		// Changes the small right text, not the left label.
		littleRightTextView.setText(text);
	}
	
	/**
	 * 获取字段
	 * @return
	 */
	public String getTextContent() {
		return littleRightTextView.getText().toString();
	}

}
