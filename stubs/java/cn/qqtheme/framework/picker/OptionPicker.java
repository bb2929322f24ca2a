// Stand-in for the option picker of the AndroidPicker library, cn.qqtheme.framework.picker.OptionPicker:
// a small working replacement. show() opens an android.app.AlertDialog listing the options; picking
// one calls the listener with its index and text and closes the dialog. The wheel look (line space,
// cycling, offset, text and line colours) is not drawn; those setters only keep their values.
package cn.qqtheme.framework.picker;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Copies the option list into an array when built, so later edits to the list are not shown. Each
 * show() builds a new AlertDialog, and of the look settings only the window animation and the
 * cancel button colour are applied. The list scrolls to the selected index only when it is from 1
 * up to the last option.
 */
public class OptionPicker {

	/** 选中回调 */
	public interface OnOptionPickListener {
		void onOptionPicked(int index, String item);
	}

	private final Activity activity;
	private final String[] options;
	private int animationStyle;
	private boolean cycleDisable;
	private float lineSpaceMultiplier;
	private int textSize;
	private int textColor;
	private int cancelTextColor;
	private int submitTextColor;
	private int topLineColor;
	private int dividerColor;
	private int offset;
	private int selectedIndex;
	private OnOptionPickListener onOptionPickListener;
	private DialogInterface.OnDismissListener onDismissListener;
	private AlertDialog dialog;

	public OptionPicker(Activity activity, List<String> options) {
		this.activity = activity;
		this.options = options.toArray(new String[0]);
	}

	/** 窗口动画样式 */
	public void setAnimationStyle(int animationStyle) {
		this.animationStyle = animationStyle;
	}

	public void setCycleDisable(boolean cycleDisable) {
		this.cycleDisable = cycleDisable;
	}

	public void setLineSpaceMultiplier(float lineSpaceMultiplier) {
		this.lineSpaceMultiplier = lineSpaceMultiplier;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/** 取消按钮文字颜色 */
	public void setCancelTextColor(int cancelTextColor) {
		this.cancelTextColor = cancelTextColor;
	}

	public void setSubmitTextColor(int submitTextColor) {
		this.submitTextColor = submitTextColor;
	}

	public void setTopLineColor(int topLineColor) {
		this.topLineColor = topLineColor;
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/** 打开时滚动到的选项 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setOnOptionPickListener(OnOptionPickListener listener) {
		this.onOptionPickListener = listener;
	}

	/** show() 前后都可设置 */
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.onDismissListener = listener;
		if (dialog != null) {
			dialog.setOnDismissListener(listener);
		}
	}

	public void show() {
		dialog = new AlertDialog.Builder(activity)
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (onOptionPickListener != null) {
							onOptionPickListener.onOptionPicked(which, options[which]);
						}
					}
				})
				.setNegativeButton("取消", null)
				.create();
		if (onDismissListener != null) {
			dialog.setOnDismissListener(onDismissListener);
		}
		if (animationStyle != 0 && dialog.getWindow() != null) {
			dialog.getWindow().setWindowAnimations(animationStyle);
		}
		dialog.show();
		if (cancelTextColor != 0) {
			Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (cancel != null) {
				cancel.setTextColor(cancelTextColor);
			}
		}
		if (selectedIndex > 0 && selectedIndex < options.length) {
			dialog.getListView().setSelection(selectedIndex);
		}
	}
}
