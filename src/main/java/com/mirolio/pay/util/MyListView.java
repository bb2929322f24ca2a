/*
 * Measures height with an AT_MOST spec of a very large size, so the ListView sizes itself to all
 * of its rows instead of scrolling.
 */
package com.mirolio.pay.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 高度按内容完全展开（测量全部行），可嵌套在ScrollView中
 */
public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is shifted right by two because MeasureSpec keeps the mode in the top two bits.
		int expandSpec = View.MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2,
				View.MeasureSpec.AT_MOST
				);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
