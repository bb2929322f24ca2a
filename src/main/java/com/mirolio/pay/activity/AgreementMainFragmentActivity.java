/*
 * Shows one agreement page chosen by the integer intent extra "flagInt": 0 is the product
 * explanation, 1 the electronic agreement, 2 the personal credit authorization. The chosen
 * fragment gets the activity's whole extras bundle as its arguments, so it reads the same keys the
 * caller put on the intent.
 */
package com.mirolio.pay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.mirolio.pay.fragment.AgreementElectronPersonalFragment;
import com.mirolio.pay.fragment.AgreementPersonalCreidtableFragment;
import com.mirolio.pay.fragment.AgreementProductExplainFragment;
import com.mirolio.pay.util.Utils;

/**
 * @description 展示协议的fragment页面容器
 */
public class AgreementMainFragmentActivity extends Activity{
	private String TAG = AgreementMainFragmentActivity.class.getSimpleName();
	private Bundle mBundle;
	
	/**
	 * Stays 0 when the intent has no "flagInt" extra, so the product explanation page is the
	 * default.
	 */
	private int flagInt = 0;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement_main_fragment);
		Utils.addActivity(this);
		
		// May be null when the intent carries no extras; the fragment then gets null arguments.
		mBundle = getIntent().getExtras();
		
		//通过传过来的flag标识 来判断显示哪个协议；
		flagInt = getIntent().getIntExtra("flagInt", 0);
		
		// Any value other than 0, 1 or 2 matches no case, so nothing is put into the container.
		switch (flagInt) {
			case 0:
				//商品说明
				AgreementProductExplainFragment agreementPEFragment = new AgreementProductExplainFragment();
				agreementPEFragment.setArguments(mBundle);
				
				// replace() removes whatever fragment already sits in R.id.container before adding
				// this one; commit() schedules the change to run later on the main thread rather
				// than at once.
				getFragmentManager().beginTransaction().replace(R.id.container, agreementPEFragment).commit();
				getFragmentManager().beginTransaction().show(agreementPEFragment);
			break;
			case 1:
				//电子协议
				AgreementElectronPersonalFragment agreementEPFragment = new AgreementElectronPersonalFragment();
				agreementEPFragment.setArguments(mBundle);
				
				getFragmentManager().beginTransaction().replace(R.id.container, agreementEPFragment).commit();
				getFragmentManager().beginTransaction().show(agreementEPFragment);
			break;
			case 2:
				//个人征信授权书
				AgreementPersonalCreidtableFragment agreementPCFragment = new AgreementPersonalCreidtableFragment();
				agreementPCFragment.setArguments(mBundle);;
				
				getFragmentManager().beginTransaction().replace(R.id.container, agreementPCFragment).commit();
				getFragmentManager().beginTransaction().show(agreementPCFragment);
			break;
		}
		
	}
	
}
