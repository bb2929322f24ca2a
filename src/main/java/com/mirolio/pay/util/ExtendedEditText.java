/*
 * Mirrors each TextWatcher added or removed through this view in its own list, so that
 * clearTextChangedListeners can detach all of them at once.
 */
package com.mirolio.pay.util;

import java.util.ArrayList;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 记录通过 addTextChangedListener 添加的监听，可用 clearTextChangedListeners 一次全部移除
 * （列表项复用输入框时，避免旧行的监听继续响应新行的输入）。
 */
public class ExtendedEditText extends EditText {

	private ArrayList<TextWatcher> mListeners;

	public ExtendedEditText(Context context) {
		super(context);
	}

	public ExtendedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		// 父类构造期间也可能调用，所以列表延迟创建
		if (mListeners == null) {
			mListeners = new ArrayList<TextWatcher>();
		}
		mListeners.add(watcher);
		super.addTextChangedListener(watcher);
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		if (mListeners != null) {
			// remove drops one occurrence, so a watcher added twice stays recorded once more.
			mListeners.remove(watcher);
		}
		super.removeTextChangedListener(watcher);
	}

	/**
	 * 移除所有已添加的文本监听
	 */
	public void clearTextChangedListeners() {
		if (mListeners != null) {
			for (TextWatcher watcher : mListeners) {
				// The superclass method is called directly so the override does not alter
				// mListeners during this loop; the list is cleared once afterwards.
				super.removeTextChangedListener(watcher);
			}
			mListeners.clear();
		}
	}

}
