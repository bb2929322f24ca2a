/*
 * Shows a centred hint dialog over the given activity that back presses and outside touches cannot
 * close, and tells the caller through DialogDissmissListener when it closes. showDialogView builds
 * the dialog; setCanDissmiss and dissmissDialog act on the last dialog it built and do nothing
 * before the first call.
 */
package com.mirolio.pay.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.mirolio.pay.activity.MResource;

/**
 * 功能：显示有关易贷弹窗信息
 */

public class DialogEdaiHint {
    public DialogEdaiHint(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Used to build the dialog, read the screen width and look up resource ids.
     */
    private Activity mActivity;
    private AlertDialog dialog;


    /**
     * Builds and shows a new dialog on each call, replacing the stored reference. The listener
     * runs on every dismissal, whether from the close icon or from dissmissDialog.
     */
    public void showDialogView(final DialogDissmissListener resultInterfa) {

        dialog = new AlertDialog.Builder(mActivity).create();
        dialog.show();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        // 宽度为屏幕 水平0.95
        lp.width = (int) (display.getWidth() * 0.95);
        dialogWindow.setAttributes(lp);
        dialogWindow.setContentView(MResource.getIdByName(mActivity, "layout", "dialog_edai_pay_hint"));
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard work with this window's views.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        ImageView iv_dismiss = (ImageView) dialogWindow.findViewById(MResource.getIdByName(mActivity, "id", "dialog_edai_hint_close_iv"));
        Button btn_know = (Button) dialogWindow.findViewById(MResource.getIdByName(mActivity, "id", "dialog_edai_hint_btn"));

        // The dialog can then only be closed by the close icon or dissmissDialog, or by back and
        // outside touches once setCanDissmiss has been called.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resultInterfa.resultListener();
            }
        });

        iv_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Utils.isFastClick drops rapid repeated taps.
                if (Utils.isFastClick()) {
                    return;
                }
                dialog.dismiss();
            }
        });

        // This button does not close the dialog; it only shows a toast.
        btn_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isFastClick()) {
                    return;
                }
                Utils.ToastCenter(mActivity,"您的交易正在处理中，请耐心等待~~");
            }
        });
    }


    /**
     * 可设置消失
     */
    public void setCanDissmiss() {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
        }
    }

    /**
     * 消失
     */
    public void dissmissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // cancel after dismiss finds the dialog already closed, so the dismiss listener runs
            // once.
            dialog.cancel();
        }
    }

    /**
     * 弹框消失调用接口
     */
    public interface DialogDissmissListener {
        void resultListener();
    }
}
