/*
 * A loading dialog with a rotating image and a message line, offered in two forms. The themed
 * instance constructors inflate the pay_downloadpro layout, set the text from a string or string
 * resource id, and attach a rotate animation to the loading image; setMsg later replaces that
 * text. The static showMyProgressDialog and dismissProgressDialog share one static Dialog built
 * from a separate layout, so a dismiss applies only to the dialog from the latest show call.
 */
package com.mirolio.pay.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;

/**
 * 下载进度对话框
 */
public class DownLoadDialog extends Dialog {

	/**
	 * Static and so shared by every instance; only the cancelable constructor assigns it, as
	 * match-parent in both dimensions.
	 */
	public static LinearLayout.LayoutParams params;
	/**
	 * Kept so setMsg(int) can resolve a string resource after construction.
	 */
	private Context context = null;
	
	/**
	 * Stays null for the plain and cancelable constructors, which inflate no layout, so setMsg
	 * does nothing on those instances.
	 */
	private TextView tv_msg;

	public DownLoadDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * mesid is a string resource id; setText(int) resolves it against the context's resources.
	 */
	public DownLoadDialog(Context context, int theme , int mesid) {
		super(context, theme);
		this.context = context;
		View views = LayoutInflater.from(context).inflate(MResource.getIdByName(context,
				"layout", "pay_downloadpro"), null);
		ImageView mLoadingImg = (ImageView) views
				.findViewById(MResource.getIdByName(context, "id", "pay_img_loading"));
		ImageView mcancleImg = (ImageView) views.findViewById(MResource.getIdByName(
				context, "id", "pay_img_close"));
		tv_msg = (TextView) views.findViewById(MResource.getIdByName(context, "id", "pay_tv_msg"));
		tv_msg.setText(mesid);
		// The cast requires the pay_animdown resource to be a rotate animation; any other root
		// type throws ClassCastException here.
		RotateAnimation anim = (RotateAnimation) AnimationUtils.loadAnimation(
				context, MResource.getIdByName(context, "anim", "pay_animdown"));

		mLoadingImg.setAnimation(anim);
		setContentView(views);
	}
	public DownLoadDialog(Context context, int theme , String msg) {
		super(context, theme);
		this.context = context;
		View views = LayoutInflater.from(context).inflate(MResource.getIdByName(context,
				"layout", "pay_downloadpro"), null);
		ImageView mLoadingImg = (ImageView) views
				.findViewById(MResource.getIdByName(context, "id", "pay_img_loading"));
		ImageView mcancleImg = (ImageView) views.findViewById(MResource.getIdByName(
				context, "id", "pay_img_close"));
		tv_msg = (TextView) views.findViewById(MResource.getIdByName(context, "id", "pay_tv_msg"));
		tv_msg.setText(msg);
		RotateAnimation anim = (RotateAnimation) AnimationUtils.loadAnimation(
				context, MResource.getIdByName(context, "anim", "pay_animdown"));
		mLoadingImg.setAnimation(anim);
		setContentView(views);
	}

	public DownLoadDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * One slot shared by every caller of the static show and dismiss pair.
	 */
	private static Dialog dialog;
	
	public static void showMyProgressDialog(Context context,
			String text) {
		View dialogView = LayoutInflater.from(context).inflate(
				MResource.getIdByName(context, "layout", "ui_dialog_view1"), null);
		RelativeLayout relativeLayout = (RelativeLayout) dialogView
				.findViewById(MResource.getIdByName(context, "id", "progressdialog_view"));

		TextView text_pay = (TextView) dialogView.findViewById(MResource.getIdByName(context, "id","tv_dialog_text"));
		text_pay.setText(text);
		// Each call builds a new Dialog and overwrites the field, so a dialog shown earlier is no
		// longer reachable by dismissProgressDialog.
		dialog = new Dialog(context, MResource.getIdByName(context, "style", "progressloading_dialog"));
		dialog.setCancelable(true);
		dialog.setContentView(dialogView);
		// The dialog was just created, so this check always passes and show runs.
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * 隐藏dialog
	 */
	public static void dismissProgressDialog() {
		// The reference is cleared only after a dismiss, so a dialog that is no longer showing
		// keeps its reference until the next show call replaces it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public void setMsg(String msg) {
		if (tv_msg != null) {
			tv_msg.setText(msg);
		}
	}
	
	/**
	 * Uses the stored context to turn the id into text before setting it.
	 */
	public void setMsg(int resid) {
		if (tv_msg != null) {
			tv_msg.setText(context.getString(resid));
		}
	}
}
