/*
 * Starts, stops and queries a frame animation taken from an ImageView background, holding it in
 * one static field shared by all three methods.
 */
package com.zalvoro.hjygame.personcenter;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

public class RadishAnimation {
	static AnimationDrawable frame;

	// 启动背景中的帧动画
	public static void startAnimation(ImageView imageView) {
		frame = (AnimationDrawable) imageView.getBackground();
		frame.start();
	}

	// 结束执行的动画
	public static void endAnimation(ImageView imageView) {
		frame.stop();
	}

	// 判断动画是否正在执行
	public static boolean isRunnding() {
		return frame.isRunning();
	}
}
