/*
 * Runs a popup where the user splits an order's payment between the first points account the
 * server returns and one of the remaining accounts, which are shown in a list. onCreate reads
 * totalFee, pointLimit and isGroupPay from the intent, sets the spending cap and asks
 * GetHttpServerDate for the accounts. Results come back as messages to the static mHandler. Its
 * callback fills the views (what 0), takes row selections (18) and row amount results (17) from
 * the adapter, and shows request errors (68). Runnables posted on the same handler show error
 * toasts after 1.5 s and auto-fill the other account after 1 s. On confirm, check, checkPrice and
 * isMoneyRight run in that order, then the chosen entities and amounts go back through setResult.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.adapter.IntegralConvertSelectListAdapter;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.GetHttpServerDate;
import com.mirolio.pay.util.Arith;
import com.mirolio.pay.util.CutOutArith;
import com.mirolio.pay.util.MyListView;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PopupPaySelectIModeListActivity extends Activity implements View.OnClickListener{
	
	private boolean cFlag;// 判断懿智checkBox的状态 true选中；false未选中
	private boolean acFlag;//判断其他信用列表的checkBox的状态 true选中；false未选中
	/**
	 * Set by check() and read by sureDatasTreatment; false means validation stopped the confirm.
	 */
	private boolean Flag;//验证是否为空标志,ture 为没有空  false 为空
	/**
	 * Set to true by checkPrice and to false when the combined amount exceeds usabInrPayMoney;
	 * sureDatasTreatment stops on false.
	 */
	private boolean toFlag;//验证金额是否超过累计消费积分上限，以免后面调用传值错乱
	private ImageView cancel_img;//关闭
	private TextView exchange_btn,bound_btn;//兑换和授权
	private ImageView logoImg;//懿智模式的模式logo
	private TextView custNameTv;//懿智模式的模式名称
	private TextView balanceTv;//可用积分
	private TextView moneyTv;//可折合金额
	private EditText moneyEt;//抵扣金额
	private CheckBox selectCb;//懿智选择按钮
	private MyListView typeLv;//其他信用列表
	private Button sureBtn;//确定按钮
	private String  totalFee=null;//订单金额
	private String pointLimit=null;//可用于支付金额
	private String isGroupPay;//判断是不是团体支付：1为团体支付
	/**
	 * Static reference assigned in onCreate and used as the toast context inside handler callbacks
	 * and listeners.
	 */
	public static PopupPaySelectIModeListActivity instance = null;
	private Bundle bundle;
	private LinearLayout lineLay;//分割线
	private RelativeLayout relaLay;//布局
	/**
	 * Whole server list; index 0 is copied into integralTypeList0 and the rest into
	 * integralTypeList1, which backs the adapter.
	 */
	private List<IntegralConvertSelectEntitiy> integralTypeList = null;//懿智模式
	private List<IntegralConvertSelectEntitiy> integralTypeList0 = new ArrayList<IntegralConvertSelectEntitiy>();//懿智模式
	private List<IntegralConvertSelectEntitiy> integralTypeList1 = null;//其他信用积分的数据List
	private IntegralConvertSelectEntitiy oEntity=null;//选中的积分实体信息
	private IntegralConvertSelectListAdapter adapter;//数据适配器
	/**
	 * One false entry per row of integralTypeList1, rebuilt in setDatas and handed to the adapter.
	 */
	private SparseArray<Boolean> isSelected;//判断是否选中的标识
	
	private GetHttpServerDate<IntegralConvertSelectEntitiy> getHttpData;
	private AsyncHttpClient client_queryUnionPoints = null;//http
	private boolean lflag=false;//懿智模式的选中标志
	private boolean oflag = false;//其他积分账户的选中标志
	/**
	 * -1 no error, 0 invalid text, 1 more than the first account covers; set by
	 * EditChangedListener and rejected by check().
	 */
	private int eFlag=-1;//标识
	/**
	 * Same meaning as eFlag for the list row, set from the adapter's what-17 result.
	 */
	private int aeFlag =-1;//其他标识
	private List<Integer> listItemID=new ArrayList<Integer>();
	private List<Object> mlist = new ArrayList<Object>();
	private String balance;//懿智金额
	private String lzMoney ="0.00";//懿智支付的金额
	private String oMoney= "0.00";//其他积分账户支付的金额
	/**
	 * Money the first account's points can cover: balance divided by its consume value, computed
	 * in setDatas.
	 */
	private double lzBMoney = 0.00;//懿智余额
	private String integralMoy="0";//输入的懿智积分
	private String aIntegralMoy="0";//输入的和积分的积分
	/**
	 * Cap for all points payments: pointLimit for group pay, otherwise totalFee.
	 */
	private String usabInrPayMoney;//保存一个可用积分的数值
	private int errorType =-1;//抵扣积分错误标志
	private String errorType0="-1";//抵扣积分错误标志
	/**
	 * Index into integralTypeList1 of the row the adapter last reported; every other-account
	 * calculation reads this row.
	 */
	private int aPosition = 0;//checkBox所在的位置
	/**
	 * Runs on the looper of the thread that built mHandler; returning false for every message lets
	 * Handler fall through to its default handling.
	 */
	Handler.Callback callb =new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String error ;
			switch (msg.what) {
			case 0:// 懿智模式的list
				integralTypeList =(List<IntegralConvertSelectEntitiy>)msg.obj;
				if (integralTypeList != null && integralTypeList.size() > 0) {
					lineLay.setVisibility(View.VISIBLE);
					setDatas();
				} else {
					Utils.showToast(instance, "暂无数据！", Toast.LENGTH_SHORT);
					 lineLay.setVisibility(View.GONE);
				}
				break;
			// mlist from the adapter holds: 0 the per-row SparseArray of checked states, 1 the row
			// entity, 2 its amount string, 3 its row position.
			case 18:// 信用积分模式的list
				mlist =(List<Object>)msg.obj;
				if (mlist != null && mlist.size() > 0) {
					   @SuppressWarnings("unchecked")
					SparseArray<Boolean> selection = (SparseArray<Boolean>) mlist.get(0);
					    listItemID.clear();
						oEntity=(IntegralConvertSelectEntitiy)mlist.get(1);
						aIntegralMoy =(String) mlist.get(2);
						aPosition =(Integer) mlist.get(3);
					
					// The first account's amount is revalidated before the row change is accepted;
					// on failure isLzInputIntegar resets the row and clears the other-account
					// flags.
					if(!isLzInputIntegar()){
						return false;
					}
					// Collects unchecked rows; the other account counts as selected unless every
					// row is unchecked. Example: 3 rows with one checked gives 2 unchecked, not 3,
					// so oflag becomes true.
					if(selection != null && selection.size() > 0){
						
						for(int i = 0;i < selection.size();i++){
						    
						   boolean flag = selection.get(i);
						   
						   if(!flag){
						      listItemID.add(i);
						   }
						  
						}
					}
					if(listItemID.size() == selection.size()){
					    listItemID.clear();
					    oflag = false;
					    acFlag = false;
					}else{
					     listItemID.clear();
					     oflag = true;
					     acFlag = true;
					}
					
					mlist.clear();
               
					// Points per unit of money: e.g. 500 points with consume value 100 gives 5,
					// stored formatted in oMoney.
					oMoney = Utils.setStr(CutOutArith.cutOutDiv(CutOutArith.strPreDou(aIntegralMoy), CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue())));
					// Auto-fills whichever side is selected while its partner is unselected or
					// still zero: the list row first, otherwise the first account's field.
					if(acFlag && (!cFlag||CutOutArith.strPreDou(aIntegralMoy)==0)){
						otherAutoShowIntegar();
					}else if(cFlag && (!acFlag||CutOutArith.strPreDou(integralMoy)==0)){
						moneyEt.setFilters(new InputFilter[] { new  InputFilter.LengthFilter(12)});
						lzAutoShowIntegar();
					}
				}
				break;
			case 68:// 网络请求失败
				error = (String)msg.obj;
				Utils.showToast(instance, error, Toast.LENGTH_SHORT);
				 lineLay.setVisibility(View.GONE);
				break;
			// 积分换算结果
			case 17:// 其他积分账户的输入结果
				// Result array from the adapter: 0 amount, 1 row, 2 error code ("0" invalid, "1"
				// insufficient), 3 a flag read together with 4 fillTag, 5 the row that is currently
				// editable.
				String []others = (String[])msg.obj;
				// Pending toasts and auto-fills belong to the previous amount, so they are
				// cancelled before the new result is read.
				aeFlag =-1;
				cancelAutoIgBack();
				cancelAutoBack();
				String integralNum = others[0];
				int aItem = Integer.parseInt(others[1]);
				errorType0 = others[2];
				String fillTag = others[4];
				int editable = Integer.parseInt(others[5]);
				// Code "0" zeroes the amount and code "1" keeps it; both schedule the delayed
				// error toast and make check() refuse to confirm.
				if (errorType0.equals("0")) {
					aeFlag = 0;
					aIntegralMoy = "0.00";
					aReAutoBack();
					return false;
				} else if (errorType0.equals("1")) {
					aeFlag =1;
					aReAutoBack();
					return false;
				}
				
				// A result from a row that is not the editable one is dropped, and the other
				// amount is reset to zero.
				if (aItem != editable) {
					aIntegralMoy = "0.00";
					return false;
				}
				aIntegralMoy = integralNum;
                // Schedules a refill of the first account's field after COMPUTE_TIME unless the
                // adapter marked the result as already filled.
                if(others[3].equals("0") && !"1".equals(fillTag)){
              	   aReAutogIgBack();
                 }
				break;
			}
			return false;
		}
	};
	 /**
	  * moneyEt starts non-focusable (initViews), so the first touch enables focus and the cursor;
	  * returning false keeps the default touch handling.
	  */
	 private View.OnTouchListener meOnTouch = new View.OnTouchListener(){
		    
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        ((EditText)v).setCursorVisible(true);
		        v.setFocusable(true);    
		        v.requestFocus();  
		        v.setFocusableInTouchMode(true);
		        return false;
		    }
		        
		};
	/**
	 * Static so the adapter and GetHttpServerDate can post to it; each onCreate replaces it
	 * through createHandler.
	 */
	public static Handler mHandler;

	/**
	 * Must run before any post or removeCallbacks, because those use mHandler and these Runnable
	 * fields; onCreate calls it before starting the query.
	 */
	public void createHandler() {
		mHandler = new Handler(callb);
		updateThread = new Runnable() {
			public void run() {
			   if(integralMoy.equals("")){
				   integralMoy = "0.00";
			   }
				// errorType is written by EditChangedListener just before this runnable is posted.
				if(errorType == 0){
					Utils.showToast(instance, "输入金额不正确！", Toast.LENGTH_SHORT);
				}else if(errorType ==1){
					Utils.showToast(instance, "积分余额不足", Toast.LENGTH_SHORT);
				}
				cancelAutoBack();
			}
		};
		aUpdateThread = new Runnable() {
			public void run() {
			     if(aIntegralMoy.equals("")){
					   aIntegralMoy = "0.00";
				   }
				 if(errorType0.equals("0")){
					 Utils.showToast(instance, "输入金额不正确！", Toast.LENGTH_SHORT);
				 }else if(errorType0.equals("1")){
					 Utils.showToast(instance, "积分余额不足", Toast.LENGTH_SHORT);
				 }
				
				cancelAutoBack();
			}
		};
		// Posted after a valid first-account edit; it refills the list row only when both accounts
		// are selected.
		updateIgThread = new Runnable() {
			public void run() {
				   if(lflag && oflag){
					   otherAutoShowIntegar();
				   }
				cancelAutoIgBack();
			}
		};
		// Mirror of updateIgThread: after a valid row amount it refills the first account's field
		// when both are selected.
		aUpdateIgThread = new Runnable() {
			public void run() {
				   if(lflag && oflag){
					   lzAutoShowIntegar();
				   }
				cancelAutoIgBack();
			}
		};
	}
	 Runnable updateThread;
	 Runnable aUpdateThread;
	 Runnable updateIgThread;
	 Runnable aUpdateIgThread;

	public void cancelAutoBack() {
		mHandler.removeCallbacks(updateThread);
		mHandler.removeCallbacks(aUpdateThread);
	}
	public void cancelAutoIgBack() {
		mHandler.removeCallbacks(updateIgThread);
		mHandler.removeCallbacks(aUpdateIgThread);
	}

	/**
	 * Callers cancel first, so only the newest edit's error toast appears, TIME after typing
	 * stops.
	 */
	public void reAutoBack() {
		// 1.5秒后提示错误
		mHandler.postDelayed(updateThread, TIME);
	}
	public void aReAutoBack() {
		// 1.5秒后提示错误
		mHandler.postDelayed(aUpdateThread, TIME);
	}
	
	public void reAutoIgBack() {
		// 1秒后自动计算
		mHandler.postDelayed(updateIgThread, COMPUTE_TIME);
	}
	public void aReAutogIgBack() {
		// 1秒后自动计算
		mHandler.postDelayed(aUpdateIgThread, COMPUTE_TIME);
	}
	
	/**
	 * Milliseconds, used with postDelayed.
	 */
	static final long TIME = 1500;
	static final long COMPUTE_TIME = 1000;// 自动计算时间
	protected static final String TAG = "PopupPaySelectIModeListActivity";

	/**
	 * Removes pending posts so no toast or auto-fill runs after the popup leaves the foreground,
	 * and cancels outstanding HTTP requests.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		cancelAutoBack();
		cancelAutoIgBack();
		if (client_queryUnionPoints != null) {
			System.out.println("========================client_queryTgCustList退出成功！");
			client_queryUnionPoints.cancelAllRequests(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(MResource.getIdByName(this.getApplicationContext(), "layout",
				"activity_popup_pay_new_select_integral_mode"));
		instance = this;
		Utils.addActivity(this);
		createHandler();
		bundle = new Bundle();
		// The empty Bundle is replaced by the intent extras; later keys go into this same bundle,
		// which is forwarded to the follow-up screens and returned as the result.
		bundle = getIntent().getExtras();
		totalFee = bundle.getString("totalFee");
		pointLimit = bundle.getString("pointLimit");
		isGroupPay =bundle.getString("isGroupPay");
		if("1".equals(isGroupPay)){
			usabInrPayMoney = pointLimit;//可用于支付的金额
		}else{
			usabInrPayMoney = totalFee;
		}
		// Added before the query, so the request and every screen that receives this bundle see
		// isBind.
		bundle.putString("isBind", "001");
		getHttpData =new  GetHttpServerDate<IntegralConvertSelectEntitiy>(this,mHandler);
		getHttpData.GetQueryUnionPointsReqMsg(client_queryUnionPoints, this, bundle);
		// Views are bound after the request starts; the response is handled on the main looper
		// only after onCreate returns.
		initViews();
		
		setListener();
		

	}

	private void initViews() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(this.getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel"));
		exchange_btn =(TextView) findViewById(MResource.getIdByName(this.getApplicationContext(), "id",
				"integral_account_exchange_btn"));
		bound_btn =(TextView) findViewById(MResource.getIdByName(this.getApplicationContext(), "id",
				"integral_account_bound_btn"));
		logoImg =(ImageView) findViewById(MResource.getIdByName(this.getApplicationContext(), "id",
				"activity_popup_pay_select_ingeral_mode_logo_iv"));
		custNameTv =(TextView) findViewById(MResource.getIdByName(this.getApplicationContext(), "id",
				"activity_popup_pay_select_ingeral_mode_name_tv"));
		balanceTv =(TextView) findViewById(MResource.getIdByName(this.getApplicationContext(), "id",
				"activity_popup_pay_select_ingeral_mode_num_tv"));
		moneyTv =(TextView) findViewById(MResource.getIdByName(this.getApplicationContext(), "id",
				"activity_popup_pay_select_ingeral_mode_money_tv"));
		moneyEt =(EditText) findViewById(MResource.getIdByName(this.getApplicationContext(), "id",
				"activity_popup_pay_select_ingeral_mode_edit_et"));
		moneyEt.setFocusable(false);
		selectCb = (CheckBox) findViewById(MResource.getIdByName(this.getApplicationContext(), "id",
				"pay_set_pay_pwd_checkBox_cb"));
		typeLv = (MyListView) findViewById(MResource.getIdByName(this.getApplicationContext(), "id",
				"activity_popup_pay_select_integral_mode_lv"));
		typeLv.setFocusable(false);
		sureBtn = (Button) findViewById(MResource.getIdByName(this.getApplicationContext(), "id",
				"paymentdetails_popupwindow_surepay_btn"));
		lineLay =(LinearLayout) findViewById(MResource.getIdByName(this.getApplicationContext(), "id",
				"line_lay"));
		relaLay =(RelativeLayout) findViewById(MResource.getIdByName(this.getApplicationContext(), "id",
				"paymentdetails_popupwindow_rl"));
		// Content stays hidden until setDatas has data to show.
		relaLay.setVisibility(View.INVISIBLE);
		cancel_img.setOnClickListener(this);
		exchange_btn.setOnClickListener(this);
		bound_btn.setOnClickListener(this);
		sureBtn.setOnClickListener(this);
	}

	/**
	 * Called from the what-0 message once the list is non-empty; the first entry feeds the header
	 * views and the remaining entries feed the list.
	 */
	private void setDatas() {
		integralTypeList0.add(integralTypeList.get(0));
		integralTypeList1 = new ArrayList<IntegralConvertSelectEntitiy>();
		if(integralTypeList != null && integralTypeList.size() > 0){
			for(int i = 1;i < integralTypeList.size();i++){
				integralTypeList1.add(integralTypeList.get(i));
			}
		}
		if(integralTypeList1 == null || integralTypeList1.size()<=0){
			lineLay.setVisibility(View.GONE);
		}
		Picasso.with(getApplicationContext()).load(integralTypeList.get(0).getLogo())
		.into(logoImg);
		custNameTv.setText(integralTypeList.get(0).getSimpleName()+"(元)");
		balanceTv.setText("("+integralTypeList.get(0).getBalance());
		// Example: balance 1000 with consume value 100 gives lzBMoney 10.
		lzBMoney =CutOutArith.cutOutDiv(CutOutArith.strPreDou(integralTypeList.get(0).getBalance()),CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
		moneyTv.setText(Utils.setStr(lzBMoney));
		// setListener has already run, so this fires onCheckedChanged: with integralMoy "0" every
		// check passes, lflag and cFlag become true and lzAutoShowIntegar fills the field.
		selectCb.setChecked(true);
		if(isSelected!=null){
			isSelected.clear();
			isSelected=null;
		}
		isSelected = new SparseArray<Boolean>();
		for(int i = 0;i < integralTypeList1.size();i++){
			isSelected.put(i, false);
		}
		adapter = new IntegralConvertSelectListAdapter(PopupPaySelectIModeListActivity.this, integralTypeList1,
				mHandler,usabInrPayMoney,totalFee,isSelected);
		typeLv.setAdapter(adapter);
		typeLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter.setmListView(typeLv);
		moneyEt.setOnTouchListener(meOnTouch);
		// The watcher is attached after the automatic fill above, so that initial setText does not
		// run the edit logic.
		moneyEt.addTextChangedListener(new  EditChangedListener ());
		relaLay.setVisibility(View.VISIBLE);
	}
    private void setListener(){
    	// Checking validates the other account first, then the typed amount against lzBMoney and
    	// the cap; any failure unchecks the box again.
    	selectCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Utils.closeKeyboard(instance);
				moneyEt.setFilters(new InputFilter[] { new  InputFilter.LengthFilter(12)});
				if(isChecked){
					if(!isOtherInputIntegar()){
						return;
					}
					if("".equals(integralMoy) || integralMoy.length()==0){
						Utils.showToast(instance, "输入金额不能为空！", Toast.LENGTH_SHORT);
						selectCb.setChecked(false);
						return;
					}
					// Example: lzBMoney 10 and amount 12 shows the toast and unchecks the box.
					if(CutOutArith.strPreDou(integralMoy)>lzBMoney){
						Utils.showToast(instance, "积分余额不足！", Toast.LENGTH_SHORT);
						selectCb.setChecked(false);
						return;
					}
					
					if(CutOutArith.strPreDou(integralMoy)>CutOutArith.strPreDou(usabInrPayMoney)){
						Utils.showToast(instance, "输入的积分金额已超过积分支付金额上限！", Toast.LENGTH_SHORT);
						selectCb.setChecked(false);
						return;
					}
					lflag = true;
					cFlag = true;
					balance = integralTypeList0.get(0).getBalance();
					// balance must be set here, before lzAutoShowIntegar compares it.
					if(cFlag && (integralMoy.equals("")||integralMoy.equals(".")||CutOutArith.strPreDou(integralMoy)==0)){
						lzAutoShowIntegar();
					}
					if(acFlag && (aIntegralMoy.equals("")||aIntegralMoy.equals(".")||CutOutArith.strPreDou(aIntegralMoy) == 0)){
						otherAutoShowIntegar();
					}
				}else{
					// Unchecking zeroes the field and lets a selected but empty list row take the
					// whole cap.
					lflag = false;
					cFlag = false;
					moneyEt.setText("0.00");
					if(acFlag&&(aIntegralMoy.equals("")||aIntegralMoy.equals(".")||CutOutArith.strPreDou(aIntegralMoy) == 0)){
						otherAutoShowIntegar();
					}
				}
			}
		});
    }
	/**
	 * Runs only while the first account is checked: points = amount × consume value must not
	 * exceed balance, and the amount must not exceed usabInrPayMoney. Example: 12 × 100 = 1200 >
	 * 1000 fails.
	 */
	private boolean isLzInputIntegar(){//懿智积分的判断
    	String balance =integralTypeList0.get(0).getBalance();
    	if(cFlag){
    		if(CutOutArith.mul(CutOutArith.strPreDou(integralMoy), CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()))>CutOutArith.strPreDou(balance)){
    			Utils.showToast(instance, "已选项积分余额不足！", Toast.LENGTH_SHORT);
    			adapter.errorCbState(aPosition);
    			oflag = false;
    			acFlag = false;
    			return false;
    		}else if(CutOutArith.mul(CutOutArith.strPreDou(integralMoy), CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()))<=CutOutArith.strPreDou(balance)&&CutOutArith.strPreDou(integralMoy)>CutOutArith.strPreDou(usabInrPayMoney)){
    			Utils.showToast(instance, "已选项积分金额已超过积分支付金额上限!", Toast.LENGTH_SHORT);
    			adapter.errorCbState(aPosition);
    			oflag = false;
    			acFlag = false;
    			return false;
    		}
    	}
    	return true;
    }
	/**
	 * Mirror check for the selected row; a failure here unchecks the first account instead of the
	 * row.
	 */
	private boolean isOtherInputIntegar(){//其他积分的判断
		if(integralTypeList1 != null && integralTypeList1.size()>0){
			String balance =integralTypeList1.get(aPosition).getBalance();
			if(acFlag){
	    		if(CutOutArith.mul(CutOutArith.strPreDou(aIntegralMoy), CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()))>CutOutArith.strPreDou(balance)){
	    			Utils.showToast(instance, "已选项积分余额不足！", Toast.LENGTH_SHORT);
	    			selectCb.setChecked(false);
	    			moneyEt.setText("0.00");
	    			lflag = false;
	    			cFlag = false;
	    			return false;
	    		}else if(CutOutArith.mul(CutOutArith.strPreDou(aIntegralMoy), CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()))<=CutOutArith.strPreDou(balance)&&CutOutArith.strPreDou(aIntegralMoy)>CutOutArith.strPreDou(usabInrPayMoney)){
	    			Utils.showToast(instance, "已选项积分金额已超过积分支付金额上限!", Toast.LENGTH_SHORT);
	    			selectCb.setChecked(false);
	    			moneyEt.setText("0.00");
	    			lflag = false;
	    			cFlag = false;
	    			return false;
	    		}
	    	}
		}
    	return true;
    }
	/**
	 * Fills the selected row with the most it can pay: the cap minus the first amount when that is
	 * checked. Example: cap 50 and first 20 leave 30; at consume 100 that needs 3000 points, so a
	 * balance of 1800 is used instead. The points pass through divide-by-unit, multiply-by-unit
	 * and cutOutRound before conversion back to money.
	 */
	private void otherAutoShowIntegar(){
		double usabIMoney;
		if(integralTypeList1 != null && integralTypeList1.size()>0){
	    	String balance =integralTypeList1.get(aPosition).getBalance();
			double iIntegralMoy =CutOutArith.strPreDou(integralMoy);
	    	if(cFlag){
	    		usabIMoney =CutOutArith.strPreDou(usabInrPayMoney)-iIntegralMoy;
	    	}else{
	    		usabIMoney =CutOutArith.strPreDou(usabInrPayMoney);
	    	}
	    	if(CutOutArith.mul(CutOutArith.strPreDou(aIntegralMoy), CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue())) > CutOutArith.strPreDou(balance)){
				return;
			}
			// A first amount above the cap leaves nothing to fill.
			if(usabIMoney < 0){
				return;
			}
			// When balance equals or falls short of what is needed, the balance is used; only the
			// greater-than branch uses the remaining cap.
			if(CutOutArith.strPreDou(balance) == CutOutArith.mul(usabIMoney, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()))){
				double cutScore =IntegralConvertSelectListAdapter.getMinScrore(CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				double balance1 = CutOutArith.cutOutRound(CutOutArith.mul(CutOutArith.cutOutDiv(CutOutArith.strPreDou(balance),cutScore),cutScore));
				double balanceMoney =CutOutArith.cutOutDiv(balance1, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				adapter.showIntegarMoney(1,aPosition,balanceMoney);
			}else if(CutOutArith.strPreDou(balance) > CutOutArith.mul(usabIMoney, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()))){
				double usabIMoneyS =IntegralConvertSelectListAdapter.getMinScrore(CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				double usabIMoneyS1 = CutOutArith.cutOutRound(CutOutArith.mul(CutOutArith.cutOutDiv(CutOutArith.mul(usabIMoney, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue())),usabIMoneyS),usabIMoneyS));
				double balanceMoney1 =CutOutArith.cutOutDiv(usabIMoneyS1, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				adapter.showIntegarMoney(1,aPosition,balanceMoney1);
			}else if(CutOutArith.strPreDou(balance) < CutOutArith.mul(usabIMoney, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()))){
				double cutScore =IntegralConvertSelectListAdapter.getMinScrore(CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				double balance1 = CutOutArith.cutOutRound(CutOutArith.mul(CutOutArith.cutOutDiv(CutOutArith.strPreDou(balance),cutScore),cutScore));
				double balanceMoney =CutOutArith.cutOutDiv(balance1, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				adapter.showIntegarMoney(1,aPosition,balanceMoney);
			}
		}else{
			cFlag = false;
		}
    
    }
	/**
	 * Same calculation for the first account, using the local getMinScrore and the balance field;
	 * the result is written into moneyEt and integralMoy.
	 */
	private void lzAutoShowIntegar(){
		  double usabIMoney;
		  double oIntegralMoy = 0.00;
		if(integralTypeList1 != null && integralTypeList1.size()>0){
				oIntegralMoy =CutOutArith.strPreDou(aIntegralMoy);
		}else{
			// Without list rows the other account cannot be selected, so acFlag is cleared and
			// nothing is subtracted from the cap.
			acFlag = false;
		}
		
		if(acFlag){
    		usabIMoney =CutOutArith.strPreDou(usabInrPayMoney)-oIntegralMoy;
    	}else{
    		usabIMoney =CutOutArith.strPreDou(usabInrPayMoney);
    	}
    	if(CutOutArith.mul(CutOutArith.strPreDou(integralMoy), CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue())) > CutOutArith.strPreDou(balance)){
			return;
		}
		if(usabIMoney < 0){
			return;
		}
		if(CutOutArith.strPreDou(balance) == CutOutArith.mul(usabIMoney, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()))){
			int cutScore =getMinScrore(CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
			double balance1 = CutOutArith.cutOutRound(CutOutArith.mul(CutOutArith.cutOutDiv(CutOutArith.strPreDou(balance),cutScore),cutScore));
			String balanceMoney =Utils.setStr(CutOutArith.cutOutDiv(balance1, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue())));
			moneyEt.setText(balanceMoney);
			integralMoy = balanceMoney;
		}else if(CutOutArith.strPreDou(balance) > CutOutArith.mul(usabIMoney, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()))){
			int cutScore =getMinScrore(CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
			double usabIMoneyS1 = CutOutArith.mul(CutOutArith.cutOutDiv(CutOutArith.mul(usabIMoney, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue())),cutScore),cutScore);
			
			double usabIMoneyS2 = CutOutArith.cutOutRound(usabIMoneyS1);
			
			String usabIMoneyS3 =Utils.setStr(CutOutArith.cutOutDiv(usabIMoneyS2, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue())));
			moneyEt.setText(usabIMoneyS3);
			integralMoy = usabIMoneyS3;
		}else if(CutOutArith.strPreDou(balance) < CutOutArith.mul(usabIMoney, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()))){
			int cutScore =getMinScrore(CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
			double balance1 = CutOutArith.cutOutRound(CutOutArith.mul(CutOutArith.cutOutDiv(CutOutArith.strPreDou(balance),cutScore),cutScore));
			String balanceMoney =Utils.setStr(CutOutArith.cutOutDiv(balance1, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue())));
			moneyEt.setText(balanceMoney);
			integralMoy = balanceMoney;
		}
    
    }


	@Override
	public void onClick(View v) {
		// Utils.isFastClick filters repeated taps before any branch runs.
		if(Utils.isFastClick()){
			return;
		}
		
		if (v.getId()==MResource.getIdByName(this.getApplicationContext(), "id",
				"paymentdetails_popupwindow_cancel")) {// 退出
			
			finish();
			
		}else if(v.getId()==MResource.getIdByName(this.getApplicationContext(), "id",
				"paymentdetails_popupwindow_surepay_btn")){//确认
			sureDatasTreatment(null);
		}else if(v.getId()==MResource.getIdByName(this.getApplicationContext(), "id", "integral_account_exchange_btn")){
			// Both follow-up screens receive the same bundle, including isBind and whatever keys
			// earlier validation added.
			Intent intent = new Intent(this,PopupPaySelectIntegraExchangeActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}else if(v.getId()==MResource.getIdByName(this.getApplicationContext(), "id", "integral_account_bound_btn")){
			Intent intent = new Intent(this,PopupPaySelectIntegraAccreditListActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	/**
	 * Sums the typed first amount (when selected and well formed) and the other amount, then
	 * compares with totalFee. Example: 30 + 25 = 55 > 50 shows the toast.
	 */
	private boolean isMoneyRight(){
		double totalFees = 0.00;// 订单金额
		double total = 0.00;
		  if(lflag && !".".equals(moneyEt.getText().toString())
				  && Utils.countDecimalPoints(moneyEt.getText().toString())<=1){
			  total = CutOutArith.strPreDou(moneyEt.getText().toString());
		  }
		  total =  Arith.add(total, oflag?CutOutArith.strPreDou(aIntegralMoy):0.00);
		  totalFees =  CutOutArith.strPreDou(totalFee);
		if (total > totalFees){
			Utils.showToast(instance, "消费金额超过订单金额！", Toast.LENGTH_SHORT);
			return false;
		}
		return true;
	}
	
    /**
     * Order matters: check() sets Flag and the point counts, checkPrice sets lzMoney, oMoney and
     * toFlag, and only then are the amounts copied into the bundle.
     */
    private void sureDatasTreatment(Intent intent){
		
		if(!check()){
			return;
		}
		if(Flag){
			
			if(!checkPrice())return;
			if(!toFlag)return;
			if(lflag){
				bundle.putSerializable("lzEntity",integralTypeList0.get(0));
				bundle.putString("lzMoney", lzMoney);
			}
			if(oflag){
				 bundle.putSerializable("oEntity", oEntity);
				 bundle.putString("oMoney", oMoney);
			  }
			bundle.putBoolean("lzflag", lflag);//懿智积分的选中 true为选中
			bundle.putBoolean("oflag", oflag);//其他积分的选中 true为选中
			if(!isMoneyRight()){
				return;
			}
			
			Intent intent1 = new Intent(this,PopupSelectorPayWayActivity.class);
			intent1.putExtras(bundle);
			// The intent only carries the extras back through setResult; it is never started.
			setResult(Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY_RESULT, intent1);
			finish();
		}
	}
	//判断金额是否合法
    private boolean checkPrice(){
		 // Reset so that an unselected account contributes 0.00 to the cap check below.
		 lzMoney = "0.00";
		 oMoney = "0.00";
		 if(lflag){
		     lzMoney = (".".equals(moneyEt.getText().toString()) || Utils.countDecimalPoints(moneyEt.getText().toString())>1)?"0.00"
		    			:Utils.setStr(CutOutArith.strPreDou(moneyEt.getText().toString()));
		     // Uses integralMoy from the watcher rather than the field text.
		     if(CutOutArith.strPreDou(integralMoy)>lzBMoney){
					Utils.showToast(instance, "积分余额不足！", Toast.LENGTH_SHORT);
					return false;
			   }
		  }
		 if(oflag){
			    oMoney =   Utils.setStr(CutOutArith.strPreDou(aIntegralMoy));
			    double entityBalance = 0;
			    // Row balance in money: points divided by consume value.
			    entityBalance = CutOutArith.cutOutDiv(CutOutArith.strPreDou(integralTypeList1.get(aPosition).getBalance()), CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
		     	if(CutOutArith.strPreDou(aIntegralMoy)>entityBalance){
		     		Utils.showToast(instance, "积分余额不足！", Toast.LENGTH_SHORT);
		     		return false;
			    }
		  }
		 toFlag = true;
		 // Example: lzMoney 20 + oMoney 35 = 55 exceeds a cap of 50, so the confirm is refused.
		 if(Arith.add(CutOutArith.strPreDou(lzMoney), CutOutArith.strPreDou(oMoney))>CutOutArith.strPreDou(usabInrPayMoney)){
				Utils.showToast(instance, "所消费积分金额已超过积分支付金额上限！", Toast.LENGTH_LONG);
				toFlag = false;
				return false;
			}
		return true;
		 
    }
    
    private boolean check(){
    	Flag = true;
    	if(lflag == false&&oflag == false){
    		//选择一个支付方式
    		Flag = false;
    		Utils.ToastCenter(instance,  "您还未选择支付方式！");
    		return false;
    	}else{
    		// Error codes left by the watcher or the adapter block the confirm until a later edit
    		// resets them to -1.
    		if(eFlag == 0 || aeFlag ==0){
    			Flag = false;
    			Utils.ToastCenter(instance,  "输入金额不正确!");
    			return false;
    		}
    		if(eFlag == 1 || aeFlag == 1){
    			Flag = false;
    			Utils.ToastCenter(instance,  "积分余额不足!");
    			return false;
    		}
    	}
    	
    	if(lflag){
    		String editMoneyStr = moneyEt.getText().toString().trim();
    		// A lone "." or more than one decimal point counts as "0.00", which then fails the
    		// zero test.
    		String amonutStr = (".".equals(editMoneyStr) || Utils.countDecimalPoints(editMoneyStr)>1)?"0.00"
	    			:editMoneyStr;
    		if (TextUtils.isEmpty(amonutStr) || "0".equals(amonutStr)||CutOutArith.strPreDou(amonutStr) == 0) {
    			Flag = false;
    			Utils.ToastCenter(instance,  "金额不能为0或空");
    			return false;
    		}
    		// Points to spend = amount × consume value, e.g. 5.5 × 100 gives "550.0" via
    		// String.valueOf.
    		Double integralCount =CutOutArith.mul( CutOutArith.strPreDou(amonutStr),CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
    		bundle.putString("lzIntegralNum", String.valueOf(integralCount));
    	}
    	if(oflag){
    		String amonutStr = aIntegralMoy;
    		if (TextUtils.isEmpty(amonutStr) || "0".equals(amonutStr)||CutOutArith.strPreDou(amonutStr) == 0) {
    			Flag = false;
    			Utils.ToastCenter(instance,  "金额不能为0或空");
    			return false;
    		}
    		Double integralCount =CutOutArith.mul(CutOutArith.strPreDou(amonutStr), CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
    		
    		bundle.putString("otIntegralNum", String.valueOf(integralCount));
		}
    	return true;
    }
    /**
     * Tracks the first account's field: it stores integralMoy, sets eFlag and errorType, and
     * schedules a delayed toast or auto-fill.
     */
    class EditChangedListener implements TextWatcher{

 			@Override
 			public void afterTextChanged(Editable s) {
 				// An empty field is stored as "0.00", so the later emptiness checks see text.
 				integralMoy = s.toString().trim();
 				if(integralMoy==null || integralMoy.equals("")){
 					integralMoy = "0.00";
 				}
 				eFlag = -1;
 				Utils.inputTextIsLegal(moneyEt, integralMoy);
 				if(!"".equals(integralMoy)&&integralMoy.length()!=0){
 					// "." or text for which Utils.countDecimalPoints returns more than 1 counts as
 					// invalid, errorType 0.
 					if(".".equals(integralMoy) || Utils.countDecimalPoints(integralMoy)>1){
 						errorType = 0;
 						eFlag = 0;
 						integralMoy = "0.00";
 						cancelAutoBack();
 						reAutoBack();
 						return;
 					}
 					// Within balance but above the cap: the toast shows at once and nothing is
 					// scheduled, so lzMoney keeps its previous value.
 					if(CutOutArith.strPreDou(integralMoy)<=lzBMoney&&CutOutArith.strPreDou(integralMoy)>CutOutArith.strPreDou(usabInrPayMoney)){
 						Utils.showToast(instance, "输入金额已超过积分支付金额上限!", Toast.LENGTH_SHORT);
 						cancelAutoBack();
 						return;
 					}
 					if(CutOutArith.strPreDou(integralMoy)!=0){
 						// More than the account covers: error code 1 is recorded and the toast is
 						// shown after TIME.
 						if(CutOutArith.strPreDou(integralMoy)>lzBMoney){
 							lzMoney =   Utils.setStr(CutOutArith.strPreDou(integralMoy));
 							errorType = 1;
 							eFlag = 1;
 							cancelAutoBack();
 							reAutoBack();
 						}else{
 							// A valid amount schedules refilling the other row after COMPUTE_TIME,
 							// restarting the delay on every keystroke.
 							cancelAutoBack();
 							lzMoney =   Utils.setStr(CutOutArith.strPreDou(integralMoy));
 							cancelAutoIgBack();
 							reAutoIgBack();
 						}
            			
 					}else{
 						cancelAutoBack();
 						lzMoney = "0.00";
 						cancelAutoIgBack();
 						reAutoIgBack();
 					}
 					
 				}else{
 					cancelAutoBack();
 				}
 					
 			}

 			@Override
 			public void beforeTextChanged(CharSequence s, int start, int count,
 					int after) {
 				
 			}

 			@Override
 			public void onTextChanged(CharSequence s, int start, int before,
 					int count) {
 				
 			}
 			
 		}
    
    /**
     * Strips trailing factors of ten from the consume value, e.g. 1000 gives 1 and 250 gives 25;
     * the zero guard is needed because 0 % 10 is 0, which would loop forever.
     */
    private static int getMinScrore(double consumeValue) {
		if (consumeValue == 0.0) {
			return 0;
		}
		while (consumeValue % 10.0 == 0.0) {
			consumeValue /= 10.00;
		}
		return (int) consumeValue;
	}

}
