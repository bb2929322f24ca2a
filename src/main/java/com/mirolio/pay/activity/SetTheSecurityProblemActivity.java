package com.mirolio.pay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置密保问题页面：三个问题及答案压入bundle（注册新会员时上送），然后获取短信验证码，
 * 成功后跳转PayCheckNoteActivity
 */
public class SetTheSecurityProblemActivity extends Activity {
	private LinearLayout goback;
	private EditText[] questionEts = new EditText[3];	//密保问题
	private EditText[] answerEts = new EditText[3];		//密保答案
	private Button sureBtn;								//确定

	private Bundle bundle;

	// 快捷支付发短信步骤
	private AsyncHttpClient client_quickPaySendCode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "set_the_security_problem"));
		Utils.addActivity(this);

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
				GetSendCodeHttp(getApplicationContext(), bundle);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (client_quickPaySendCode != null) {
			client_quickPaySendCode.cancelAllRequests(true);
		}
	}

	/**
	 * 获取验证码（同PaySetPayPwdKeyBoardActivity.GetSendCodeHttp）
	 * @param context	上下文
	 * @param bundle	请求参数
	 * */
	private void GetSendCodeHttp(Context context, Bundle bundle) {
		String string = GetHeadMsg.GetSendCodeReqMsg("quickPaySendCodeReqMsg", bundle, this).toString();
		try {
			client_quickPaySendCode = AsyncHttpUtils.getHttpClient();
			client_quickPaySendCode.setTimeout(20 * 1000); // 设置链接超时
			client_quickPaySendCode.setMaxRetriesAndTimeout(1, 10 * 1000);
			AsyncHttpUtils.post(context, string, SendCodeHandler, Common.SENDCODENO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// SendCodeHandler(获取验证码)
	JsonHttpResponseHandler SendCodeHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			Log.i("onfailure====解析获取短信验证码返回报文" + errorResponse,
					throwable.toString());
			Utils.ErrorClossDialog(SetTheSecurityProblemActivity.this, "连接超时\n请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Log.i("info", "onFailure");
		}

		@Override
		public void onFinish() {
			super.onFinish();
			Log.i("info", "onFinish");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			DownLoadDialog.dismissProgressDialog();

			// 解密报文数据
			UXUNMSGEncrypt UXUN = UXUNMSGEncrypt.getInstance();
			String encryptStr = UXUN.decrypt(response);
			Log.i("TAG", "身份验证返回报文：" + encryptStr);

			try {
				JSONObject jsonobjectvale = new JSONObject(encryptStr)
						.getJSONObject("quickPaySendCodeRspMsg").getJSONObject(
								"msgrsp");
				String retcode = (String) jsonobjectvale.getString("retcode");
				String retshow = (String) jsonobjectvale.getString("retshow");

				if (!jsonobjectvale.isNull("seqid")) {
					String seqid = (String) jsonobjectvale.getString("seqid");
					bundle.putString("seqid", seqid);
					if (!jsonobjectvale.isNull("seqToken")) {
						String seqToken = (String) jsonobjectvale.getString("seqToken");
						bundle.putString("seqToken", seqToken);
					}
				}
				if ("0000".equals(retcode)) {
					if (bundle == null) {
						Utils.promptDialog(SetTheSecurityProblemActivity.this, "您的操作已超时，请重新发起支付！");
					} else {
						// 调转页面到PayCheckNoteActivity
						Intent it = new Intent(SetTheSecurityProblemActivity.this, PayCheckNoteActivity.class);
						it.putExtras(bundle);
						startActivity(it);
					}
				} else {
					Toast.makeText(getApplicationContext(), retshow, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
