/*
 * Collects three security questions with their answers and stores them in the Intent's extras
 * Bundle. onCreate binds views by resource name and registers the page with Utils so exitActivity
 * and backToCashierDesk can close it. Both buttons are guarded by Utils.isFastClick. The confirm
 * handler validates row by row, then shows a progress dialog and passes the Bundle to
 * GetSendCodeHttp on the static PaySetPayPwdKeyBoardActivity.instance, which must be non-null by
 * then.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

/**
 * 设置密保问题页面：三个问题及答案压入bundle（注册新会员时上送），然后经设置支付密码页面获取短信验证码，
 * 成功后跳转PayCheckNoteActivity
 */
public class SetTheSecurityProblemActivity extends Activity {
	private LinearLayout goback;
	private EditText[] questionEts = new EditText[3];	//密保问题
	private EditText[] answerEts = new EditText[3];		//密保答案
	private Button sureBtn;								//确定

	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "set_the_security_problem"));
		Utils.addActivity(this);

		// The answers are later put into this same extras Bundle, so whatever earlier pages passed
		// in travels on together with them.
		bundle = getIntent().getExtras();

		goback = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_goback_lay"));
		((TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_title_name_tx"))).setText("设置密保问题");
		for (int i = 0; i < 3; i++) {
			questionEts[i] = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "set_the_security_problem_question" + (i + 1) + "_et"));
			answerEts[i] = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "set_the_security_problem_answer" + (i + 1) + "_et"));
		}
		sureBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "set_the_security_problem_btn"));

		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) return;
				finish();
			}
		});
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) return;
				// Rows are checked in order, and each passing row is written before the next one
				// is checked. A failure at row 2 therefore leaves question1 and answer1 in the
				// Bundle, and the next attempt overwrites them. trim() makes whitespace-only input
				// count as empty.
				for (int i = 0; i < 3; i++) {
					String question = questionEts[i].getText().toString().trim();
					String answer = answerEts[i].getText().toString().trim();
					if (TextUtils.isEmpty(question)) {
						Utils.ToastCenter(getApplicationContext(), "密保问题" + (i + 1) + "不能为空！");
						return;
					}
					if (TextUtils.isEmpty(answer)) {
						Utils.ToastCenter(getApplicationContext(), "密保答案" + (i + 1) + "不能为空！");
						return;
					}
					bundle.putString("question" + (i + 1), question);
					bundle.putString("answer" + (i + 1), answer);
				}
				DownLoadDialog.showMyProgressDialog(SetTheSecurityProblemActivity.this, "云帆支付");
				PaySetPayPwdKeyBoardActivity.instance.GetSendCodeHttp(getApplicationContext(), bundle);
			}
		});
	}
}
