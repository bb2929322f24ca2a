/*
 * Shows the payment details for paying an order by instalment loan. It reads the order amount and
 * term options from the launching Intent, lets the user pick a bank card and a repayment term, and
 * asks the server for the loan rate. The extras Bundle is the shared state: the pickers, the code
 * field and the rate reply all write keys into it, and it is passed whole to the agreement screens
 * and to the password screen. Each term change sends the rate query again with the updated bundle.
 * The confirm button moves on only while the agreement checkbox is ticked.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qqtheme.framework.picker.OptionPicker;

import com.mirolio.pay.activity.AgreementMainFragmentActivity;
import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PasswordKeyBoardEDai;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.R;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupPayDetailsActivity extends Activity{
	
	private ImageView mBackIv;
	private TextView mTitleTv;
	private ImageView mBankCardIv;
	private TextView mBankCardTv;
	private ImageView mRepaymentTimeIv;
	private TextView mRepaymentTimeTv;
	private TextView mRateTv;
	private TextView mDayTv;
	private TextView mDateTv;
	private TextView mAggrementTv;
	private TextView mPersonalAggrementTv;
	private CheckBox mCbx;
	private Button mSureBtn;
	
	protected String TAG = PopupEDaiActivity.class.getSimpleName();

	private LinearLayout mRepaymentTimeLl;
	/**
	 * Display labels for the repayment terms, each a month count followed by 个月; index 0 is the
	 * default term.
	 */
	private ArrayList<String> trmMoStr = new ArrayList<String>();
	private TextView mOrderAmountTv;
	/**
	 * Extras of the launching Intent, changed in place as the user chooses and as the rate reply
	 * arrives; later screens receive it through putExtras.
	 */
	private Bundle bundle;
	private EditText etCode;
	private String code = "";
	private LinearLayout mBankCardLl;
	/**
	 * Mirrors the agreement checkbox; the confirm button reads it.
	 */
	private boolean isAgreement = false;
	/**
	 * Cards from the serializable extra mCardList; when null or empty, no card is preselected and
	 * tapping the card row does nothing.
	 */
	private ArrayList<BankCardEntity> mCardList;
	
	
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplicationContext(), "layout","activity_popup_pay_edai_details"));
		Utils.addActivity(PopupPayDetailsActivity.this);
		bundle = getIntent().getExtras();
		mCardList = (ArrayList<BankCardEntity>) getIntent().getSerializableExtra("mCardList");
		
		// terms are delimited by '^'; the first one is the default
		if (!bundle.getString("eloanTrmMo").contains("^")) {
			// With a single term, that term is both the default and the only picker entry.
			bundle.putString("trmMo", bundle.getString("eloanTrmMo"));
			trmMoStr.add(bundle.getString("eloanTrmMo")+"个月");
		}else {
			// The caret is escaped because split takes a regex; for eloanTrmMo "3^6^12" this
			// stores trmMo "3" and the labels 3个月, 6个月 and 12个月.
			String[] str = bundle.getString("eloanTrmMo").split("\\^");
			bundle.putString("trmMo", str[0]);
			for (int i = 0; i < str.length; i++) {
				trmMoStr.add(str[i]+"个月");
			}
		}
		
		// Order matters: initViews reads trmMoStr and adds cardNo to the bundle, and the rate
		// query builds its request from that bundle, so both must run first.
		initViews();
		setListener();
		GetQueryLoanRate(getApplicationContext());
		
	}


	private void initViews() {
		mBackIv = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
		mTitleTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_title_tv"));
		mTitleTv.setText("付款详情");
		mOrderAmountTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_edai_pay_order_amount_tv"));
		mOrderAmountTv.setText("订单金额：￥"+bundle.getString("totalFee"));
		mBankCardTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_popup_pay_card_tv"));
		mBankCardIv = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_popup_pay_card_iv"));
		mBankCardLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_popup_pay_card_ll"));
		mRepaymentTimeTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_popup_pay_card_repayment_time_tv"));
		// trmMoStr always has at least one entry here, because onCreate adds one in either branch.
		mRepaymentTimeTv.setText(trmMoStr.get(0));
		mRepaymentTimeIv = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_popup_pay_card_repayment_time_iv"));
		mRepaymentTimeLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_popup_pay_card_repayment_time_ll"));
		mRateTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_popup_pay_card_rate_tv"));
		mDayTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_popup_pay_card_day_tv"));
		etCode = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "et_pay_code"));
		mDateTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_popup_pay_card_date_tv"));
		mAggrementTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_popup_pay_card_aggrement_tv"));
		mPersonalAggrementTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_popup_pay_card_personal_aggrement_tv"));
		mCbx = (CheckBox) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_popup_pay_card_aggrement_ckb"));
		mSureBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_set_code_next_btn"));
		
		// Today's date is shown until a successful rate reply replaces it with a start-end range.
		mDateTv.setText(Utils.GetNowDate());
		if (mCardList != null && mCardList.size() > 0) {
			String bankName = mCardList.get(0).getBankName();
			String cardName = mCardList.get(0).getCardName();
			String accountno = mCardList.get(0).getAccountno();
			// The label keeps only the last four digits, so account numbers must have at least
			// four characters; for example "6222020200112233" becomes " (2233)" after the bank and
			// card names.
			String bankNameCard = bankName+" "+cardName+" ("+accountno.substring(accountno.length()-4, accountno.length())+")";
			mBankCardTv.setText(bankNameCard);
			// The full account number, not the masked label, is what the later screens receive as
			// cardNo.
			bundle.putString("cardNo", mCardList.get(0).getAccountno());
			
		}
	}
	
	private void getDate(String apvTm,String trmMo) {
		String[] split = apvTm.split("-");
		String apvTm1 = split[0];
		String apvTm2 = split[1];
		String apvTm3 = split[2];
		
		
	}
		


	private void setListener() {
		mBackIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps that come too soon after the previous one, so a double tap cannot
				// close or open a screen twice.
				if (Utils.isFastClick()) {
					return;
				}
				
				PopupPayDetailsActivity.this.finish();
			}
		});
		
		mBankCardLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				
				// Labels are built in the same order as mCardList, so the picked position indexes
				// straight back into the card list.
				ArrayList<String> bankAccountnoBankNameCard = new ArrayList<String>();
				if (mCardList != null && mCardList.size() > 0) {
					for (int i = 0; i < mCardList.size(); i++) {
						String bankName = mCardList.get(i).getBankName();
						String cardName = mCardList.get(i).getCardName();
						String accountno = mCardList.get(i).getAccountno();
						String bankNameCard = bankName+" "+cardName+" ("+accountno.substring(accountno.length()-4, accountno.length())+")";
						bankAccountnoBankNameCard.add(bankNameCard);
					}
					
					showSelectIssuessDialog(bankAccountnoBankNameCard, 0, new ClickListenerResultInterfa() {
						@Override
						public void clickResult(int position, String result) {
							// The chosen card replaces cardNo in the shared bundle; the rate is
							// not queried again on a card change.
							bundle.putString("cardNo", mCardList.get(position).getAccountno());
							mBankCardTv.setText(result);
						}
					});

				}
				
			}
		});
		mRepaymentTimeLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				
				// Index 1 makes the picker flip the repayment-term arrow instead of the card
				// arrow.
				showSelectIssuessDialog(trmMoStr, 1, new ClickListenerResultInterfa() {
					@Override
					public void clickResult(int position, String result) {
						mRepaymentTimeTv.setText(result);
						// The label is turned back into a bare month count, so "6个月" stores trmMo
						// "6", and the rate is then queried for the new term.
						bundle.putString("trmMo", result.replace("个月", ""));
						GetQueryLoanRate(getApplicationContext());
					}
				});

			}
		});
		
		etCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The trimmed entry is written to the bundle under bsnCcy after every edit, so it
				// travels with the extras to later screens.
				code = etCode.getText().toString().trim();
				bundle.putString("bsnCcy", code);
			}
		});
		
		mAggrementTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				Intent i = new Intent(PopupPayDetailsActivity.this, AgreementMainFragmentActivity.class);
				// The displayed term and rate texts are copied as shown, so execMoIntRate carries
				// the ‰ suffix once a rate has arrived.
				bundle.putString("time", mRepaymentTimeTv.getText().toString());
				bundle.putString("execMoIntRate", mRateTv.getText().toString());
				i.putExtras(bundle);
				// flagInt tells AgreementMainFragmentActivity which link was tapped: 1 here, 2 for
				// the personal agreement link.
				i.putExtra("flagInt", 1);
				startActivity(i);
			}
		});
		mPersonalAggrementTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				Intent i = new Intent(PopupPayDetailsActivity.this, AgreementMainFragmentActivity.class);
				i.putExtras(bundle);
				i.putExtra("flagInt", 2);
				startActivity(i);
				
			}
		});
		mSureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				// The password screen receives the bundle with the card, term, code and loan dates
				// gathered so far.
				if (isAgreement) {
					Intent i = new Intent(PopupPayDetailsActivity.this, PasswordKeyBoardEDai.class);
					i.putExtras(bundle);
					startActivity(i);
				}else {
					Utils.ToastCenter(getApplicationContext(), "您还未同意上述协议!");
				}
			}
		});
		mCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					isAgreement = false;
				}else {
					isAgreement = true;
				}
			}
		});
		
	}
	
	
	/**
	 * Opens a bottom option picker over selectList and reports the picked index and label through
	 * the callback; indexInt chooses which arrow icon flips while the picker is open, 0 for the
	 * card row and any other value for the term row.
	 */
	private void showSelectIssuessDialog(ArrayList<String> selectList,final int indexInt, final ClickListenerResultInterfa listenerResultInterfa) {
		OptionPicker picker = new OptionPicker(PopupPayDetailsActivity.this, selectList);
		picker.setAnimationStyle(R.style.AnimationBottomFade);
		picker.setCycleDisable(true);
		picker.setLineSpaceMultiplier(3.0f);
		picker.setTextSize(14);
		picker.setTextColor(Color.parseColor("#000000"));
		picker.setCancelTextColor(Color.parseColor("#006ace"));
		picker.setSubmitTextColor(Color.parseColor("#006ace"));
		picker.setTopLineColor(Color.parseColor("#dddddd"));
		picker.setDividerColor(Color.parseColor("#dddddd"));
		picker.setOffset(3);
		// The picker always opens on the first item, not on the current choice.
		picker.setSelectedIndex(0);
		picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
			
			@Override
			public void onOptionPicked(int index, String item) {
					listenerResultInterfa.clickResult(index,item);
			}
		});
		picker.show();
		
		// The arrow points up while the picker is open and goes back down in the dismiss callback.
		changeImage(false,indexInt);
		picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				changeImage(true,indexInt);
			}
		});
	}
	
	public interface ClickListenerResultInterfa{
		public void clickResult(int position,String result);
	}
	
	/**
	 * Sets the "top" drawable while a picker is open and "bottom" once it closes, on the card
	 * arrow for index 0 and on the term arrow otherwise.
	 */
	private void changeImage(boolean isShow,int i) {
		if (isShow) {
			if (i == 0) {
				mBankCardIv.setImageResource(MResource.getIdByName(getApplicationContext(), "drawable","bottom"));
			}else {
				mRepaymentTimeIv.setImageResource(MResource.getIdByName(getApplicationContext(), "drawable","bottom"));
			}
			
		}else {
			if (i == 0) {
				mBankCardIv.setImageResource(MResource.getIdByName(getApplicationContext(), "drawable","top"));
			}else {
				mRepaymentTimeIv.setImageResource(MResource.getIdByName(getApplicationContext(), "drawable","top"));
			}
			
		}
	}
	
	
	
	/**
	 * Reused for each rate query; it is taken again from AsyncHttpUtils on every call.
	 */
	private AsyncHttpClient client_queryLoanRate = null;

	/**
	 * 利率查询
	 */
	private void GetQueryLoanRate(Context context) {
		// This progress dialog is closed by the handler, in onSuccess or in the JSON failure
		// callback.
		DownLoadDialog.showMyProgressDialog(PopupPayDetailsActivity.this, "示例支付");
		// The request is built from the current bundle, so a newly picked trmMo is included in the
		// next query.
		String loanRateMsg = GetHeadMsg.GetQueryLoanRateReqMsg("loanRateReqMsg", bundle,context).toString();
		try{
			client_queryLoanRate = AsyncHttpUtils.getHttpClient();
			client_queryLoanRate.setTimeout(20000);
    		// 20000 ms overall timeout, with one retry after 10000 ms.
    		client_queryLoanRate.setMaxRetriesAndTimeout(1, 10000);
			AsyncHttpUtils
			.post(context, loanRateMsg, QLRhttpHandle, Common.QUERYLOANRATE);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	
	
	/**
	 * Handles the rate reply: it decrypts the body, reads loanRateRspMsg.msgrsp and branches on
	 * retcode to update the screen and bundle, cancel the payment, or show the server message.
	 */
	JsonHttpResponseHandler QLRhttpHandle = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			super.onStart();
			Log.i("info", "onStart");
		}

		@Override
		public void onFinish() {

			super.onFinish();
			Log.i("info", "onFinish");
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable e) {
			super.onFailure(statusCode, headers, responseString, e);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e,
				JSONObject errorResponse) {
			super.onFailure(statusCode, headers, e, errorResponse);
			Log.i(TAG, "onfailure====" + "解析贷款利率查询返回报文"+ e.toString());
			
			Utils.pwdErrorDialog(PopupPayDetailsActivity.this, "连接超时\n"+ "请检查您的网络。");
			DownLoadDialog.dismissProgressDialog();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			// The response body is encrypted, so it is decrypted before it is parsed as JSON.
			String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
			Log.i("贷款利率查询返回报文:encryptStr", decryptStr);
			
			JSONObject object;
			String retShow = "";
			try {
				// The dialog is dismissed before parsing, so it still closes when the reply is
				// malformed and a JSONException is caught.
				DownLoadDialog.dismissProgressDialog();
				object = new JSONObject(decryptStr);
				JSONObject subObject = object.getJSONObject("loanRateRspMsg");
				JSONObject msgrsp = subObject.getJSONObject("msgrsp");

				String baseIntRate = "";
				String execMoIntRate = "";
				String rtFltVl = "";

				String retCode = msgrsp.getString("retcode");
				
				// retshow is read before the retcode check, so the error toast can show the
				// server's message.
				if (!msgrsp.isNull("retshow")) {
					retShow = msgrsp.getString("retshow");
				}

				// Each field is optional; a missing one leaves its view and bundle key unchanged.
				if ("0000".equals(retCode)) {

					// 基础利率
					if (!msgrsp.isNull("baseIntRate")) {
						baseIntRate = msgrsp.getString("baseIntRate");
					}
					// 实际月利率
					if (!msgrsp.isNull("execMoIntRate")) {
						execMoIntRate = msgrsp.getString("execMoIntRate");
						// The monthly rate is shown in per mille, so "0.5" is displayed as "0.5‰".
						mRateTv.setText(execMoIntRate + "‰");
					}

					// 浮动利率
					if (!msgrsp.isNull("rtFltVl")) {
						rtFltVl = msgrsp.getString("rtFltVl");
					}

					if (!msgrsp.isNull("endLoanDate")) {
						String endLoanDate = msgrsp.getString("endLoanDate");
					
						// The date view shows a start-end range, and hpnDt and loanEndDt are
						// stored for the next screens.
						mDateTv.setText(Utils.GetNewDate()+"-"+endLoanDate);
						bundle.putString("hpnDt", Utils.GetNewDate());
						bundle.putString("loanEndDt", endLoanDate);
					}

				} else if ("7000".equals(retCode)) {
					// Retcode 7000 reports "cancel" through the cashier desk callback and closes
					// this screen.
					PayCashierDeskActivity.mCallback.payResult("cancel");
					finish();
				} else {

					// Any other code shows retshow, or a placeholder when it is empty.
					Toast.makeText(getApplicationContext(), TextUtils.isEmpty(retShow)?"retshow为空":retShow,Toast.LENGTH_LONG).show();
				}

			} catch (JSONException e1) {
				// A parse failure only logs the stack trace; the screen keeps its earlier values.
				e1.printStackTrace();
			}

		}

	};
	

}
