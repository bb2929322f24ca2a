/*
 * Shows a credit authorization page whose name, ID number and phone number come from the launch
 * extras, with the current date beside them. The layout and every view id are resolved by name
 * through MResource at runtime, so the resources must exist under exactly these names. onCreate
 * has to read the extras before initViews runs, because initViews reads them. The back area and
 * the close button both just finish the activity.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirolio.pay.util.Utils;

public class EdaiPersonalCreditableAgreementActivity extends Activity {
	
	protected String TAG = EdaiPersonalCreditableAgreementActivity.class.getSimpleName();
	private LinearLayout mBackLl;
	private TextView mTitleTv;
	private TextView mAuthorizeNameTv;
	private TextView mAuthorizeIdnoTv;
	private TextView mAuthorizePhoneTv;
	private TextView mAuthorizeDateTv;
	private Button mCloseBtn;
	/**
	 * Holds the launch extras; initViews dereferences it, so the activity must be started with
	 * extras.
	 */
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is found by its resource name instead of a generated R constant, so renaming
		// the layout file breaks this lookup at runtime.
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_agreement_edai_personal"));
		Utils.addActivity(this);
		
		bundle = this.getIntent().getExtras();
		
		initViews();
		setListener();
	}

	private void initViews(){
		mBackLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_goback_lay"));
		mTitleTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_self_title_name_tx"));
		
		mAuthorizeNameTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "authorize_name_tv"));
		mAuthorizeIdnoTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "authorize_id_tv"));
		mAuthorizePhoneTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "authorize_phone_tv"));
		mAuthorizeDateTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "authorize_date_tv"));
		
		mCloseBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "ac_close_btn"));
		
		// The title is fixed text and is not taken from the extras.
		mTitleTv.setText("信用贷款申请");
		
		//赋值
		mAuthorizeNameTv.setText(bundle.getString("memberName"));
		mAuthorizeIdnoTv.setText(bundle.getString("idNo"));
		mAuthorizePhoneTv.setText(bundle.getString("phoneNo"));
		// The date is the device's date when the page opens, not a value passed in by the caller.
		mAuthorizeDateTv.setText(Utils.GetNowDate1());
		
	}
	
	private void setListener(){
		mBackLl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When Utils.isFastClick() reports true the tap is ignored, so a quick double tap
				// cannot run finish twice.
				if (Utils.isFastClick()) {
					return;
				}
				
				finish();
			}
		});
		
		// Does the same as the back area; both exits just finish the page.
		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Utils.isFastClick()) {
					return;
				}
				
				finish();
			}
		});
	}
	
	
	

}
