/*
 * Wraps its visible children like text: each child goes right of the previous one with spacing
 * between, and a child that would cross the right padding starts a new row. onMeasure and onLayout
 * apply the same wrap rule, so the measured height matches the rows laid out.
 */
package com.zalvoro.hjygame.commend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the keyword views out left to right, starting a new row when the next one does not fit.
 */
public class NextGridLayout extends ViewGroup {

	// 关键词之间的横向、纵向间距（dp）
	private static final int SPACING_DP = 8;
	private int spacing;

	public NextGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converts dp to px, rounded to nearest: density 1.5 gives 8 × 1.5 + 0.5 = 12.5, truncated
		// to 12 px.
		spacing = (int) (SPACING_DP * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With an unspecified width, no child ever wraps, so everything sits on one row.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec);
		int right = maxWidth - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		int usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// Each child gets the parent's width spec and an unbounded height, so it picks its own
			// height.
			measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int w = child.getMeasuredWidth();
			// The x > left-padding test places the first child of a row even when it is wider than
			// the row. For example, with right = 300, spacing 16 and three 120-px children, the
			// second starts at x = 136 and ends at 256. The third would end at 272 + 120 = 392 >
			// 300, so it wraps.
			if (x > getPaddingLeft() && x + w > right) {
				x = getPaddingLeft();
				y += rowHeight + spacing;
				rowHeight = 0;
			}
			x += w;
			// Recorded before adding spacing, so the reported width does not include a trailing
			// gap.
			usedWidth = Math.max(usedWidth, x);
			x += spacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		int height = y + rowHeight + getPaddingBottom();
		setMeasuredDimension(resolveSize(usedWidth + getPaddingRight(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Uses the sizes from onMeasure with the same wrap test; changing one method without the
		// other makes rows overlap or clip.
		int right = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > right) {
				x = getPaddingLeft();
				y += rowHeight + spacing;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + spacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
