/*
 * Lets a user pay an order by splitting it between a first points account, one other points
 * account picked from a list, and optionally a bank card or a stored balance. The points list
 * arrives through mHandler as message 0 and is split by setDatas into the top entry and the
 * adapter list. The adapter then reports the other entry's input and selection through messages 17
 * and 18. The amount field watcher and the message handler post delayed runnables that either show
 * an error toast after TIME or auto-fill the remaining amount after COMPUTE_TIME. Confirming runs
 * check, checkPrice, isMoneyRight and checkServiceType in that order, then writes the result into
 * the shared bundle and pays directly or opens the password keyboard.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PasswordKeyBoard;
import com.mirolio.pay.adapter.IntegralConvertSelectListAdapter;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.GetHttpServerDate;
import com.mirolio.pay.util.CutOutArith;
import com.mirolio.pay.util.MyListView;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PopupPaySelectIModeLifeListActivity extends Activity implements OnClickListener {
	protected static final String TAG = "PopupPaySelectIModeLifeListActivity";
	private ImageView cancel_img, logoImg;
	private TextView exchange_btn, bound_btn, custNameTv, balanceTv, moneyTv, orderMsg_tv, orderSum_tv, cashTypeTv, cashTypeTvMoney;
	private CheckBox selectCb, selectCash;
	private EditText moneyEt;
	private MyListView typeLv;
	private LinearLayout integrallLay, selectedCashLay,lineLay;
	private Button sureBtn;
	private RelativeLayout moneyRl, selectCashRLay;
	// 声明handle对象
	public static Handler mHandler;
	private Bundle bundle;
	private GetHttpServerDate<IntegralConvertSelectEntitiy> getHttpData;
	private IntegralConvertSelectListAdapter adapter;
	/**
	 * Static handles, so the toasts and runnables created in createHandler reach whichever
	 * instance ran onCreate last; mHandler is replaced by each createHandler call.
	 */
	public static PopupPaySelectIModeLifeListActivity instance;
	/**
	 * Money amounts are kept as strings: integralMoy is the first entry's typed amount and
	 * aIntegralMoy the other entry's. usabInrPayMoney is the cap on what points may pay, and
	 * isExemptPwd "0" skips the password keyboard.
	 */
	private String integralMoy = "0", aIntegralMoy = "0", isGroupPay, pointLimit = "0", totalFee = "0", isExemptPwd, balance, balanceAvailable, cardNo, payServiceType, bodyStr;
	// 计算积分值时延迟加载timer
	static final long COMPUTE_TIME = 1000, TIME = 1500;
	/**
	 * Full list from the server; index 0 is copied to integralTypeList0 and the rest to
	 * integralTypeList1, which backs the adapter.
	 */
	private List<IntegralConvertSelectEntitiy> integralTypeList = null;
	private List<IntegralConvertSelectEntitiy> integralTypeList0 = new ArrayList<IntegralConvertSelectEntitiy>();;
	private List<IntegralConvertSelectEntitiy> integralTypeList1 = null;
	private AsyncHttpClient client_queryUnionPoints = null;
	// 判断是否有选择输入积分
	private boolean lflag = false, oflag = false, Flag, toFlag, xflag = false, aflag = false;
	/**
	 * eFlag and aeFlag hold the first and other entry's input state: -1 means no error, 0 a
	 * malformed amount and 1 an amount above the balance; check refuses to pay on 0 or 1.
	 * aPosition is the adapter row of the selected other entry.
	 */
	private int eFlag = -1, aeFlag = -1, aPosition = 0;
	/**
	 * lzMoney and oMoney are the amounts normalised by Utils.setStr in checkPrice; unionInfo is
	 * rebuilt on each confirm.
	 */
	private String lzMoney = "0.00", oMoney = "0.00", usabInrPayMoney, unionInfo = null;
	/**
	 * Money value of the first account's balance, that is balance divided by consumeValue: 5000
	 * points at consumeValue 100 give 50.00.
	 */
	private double lzBMoney = 0;
	// 当有多个选项中只选择中一个做积分兑现金
	private List<Object> mlist = new ArrayList<Object>();
	/**
	 * Scratch list for the unchecked row indices counted in message 18; it is cleared both before
	 * and after each use.
	 */
	private List<Integer> listItemID = new ArrayList<Integer>();
	private int errorType = -1;
	private String errorType0 = "-1";
	/**
	 * cFlag and acFlag track whether the first and other entry are selected, alongside lflag and
	 * oflag; the auto-fill conditions read cFlag and acFlag.
	 */
	private boolean cFlag, acFlag;
	/**
	 * Amount still payable by points when cash is chosen, written by isCashPay and read by the
	 * auto-fill methods when cashSedState is set.
	 */
	private double soTotalFee = 0;
	/**
	 * Copied from the cash selection result; isCashPay reads "1" and "2", and any other value
	 * leaves soTotalFee unchanged.
	 */
	private String balanFlag = "-1";
	/**
	 * Selection state for each row of integralTypeList1, created all false in setDatas and handed
	 * to the adapter, which shares the same object.
	 */
	private SparseArray<Boolean> isSelected;
	private BankCardEntity cashEntity = null;
	/**
	 * True after a card or balance is picked in onActivityResult and false again once the cash
	 * checkbox is unchecked; when true, the auto-fill paths do not run.
	 */
	private boolean cashSedState = false;
	/**
	 * Balance amount chosen on the cash screen, compared with totalFee in isCashPay and added to
	 * the points amounts in fmPrompt.
	 */
	private String selectedBal = "0";

	/**
	 * 取消现金支付时恢复现金选择入口
	 */
	private CheckBox.OnCheckedChangeListener cashCbListener = new OnCheckedChangeListener() {

		// Only the unchecked case acts: it clears the card and balance flags, hides the
		// chosen-cash row and shows the row that opens the cash screen again. balanFlag,
		// selectedBal and cashEntity keep their last values.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isChecked) {
				cashSedState = false;
				xflag = false;
				aflag = false;
				selectedCashLay.setVisibility(View.GONE);
				moneyRl.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Must run before the server request in onCreate, because GetHttpServerDate is given mHandler
	 * and posts its results to it.
	 */
	public void createHandler() {
		mHandler = new Handler(new Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				// 积分列表查询成功
				case 0:
					// Message 0 carries the parsed points list; an empty or null list hides the
					// entry area and shows a toast instead of calling setDatas.
					integralTypeList = (List<IntegralConvertSelectEntitiy>) msg.obj;
					if (integralTypeList != null && integralTypeList.size() > 0) {
						lineLay.setVisibility(View.VISIBLE);
						setDatas();
					} else {
						Utils.showToast(instance, "暂无数据！", Toast.LENGTH_SHORT);
						lineLay.setVisibility(View.GONE);
					}
					break;
				// 已选项判断积分输入框有效性判断---其它积分
				case 17:
					// The adapter sends six strings: amount, row index, error type, an auto-fill
					// flag, a fill tag and the editable row.
					String[] others = (String[]) msg.obj;
					// Pending toasts and fills are cancelled first, so only the latest input from
					// the adapter schedules new work.
					aeFlag = -1;
					cancelAutoIgBack();
					cancelAutoBack();
					String integralNum = others[0];
					int aItem = Integer.parseInt(others[1]);
					errorType0 = others[2];
					String fillTag = others[4];
					int editable = Integer.parseInt(others[5]);
					// Error "0" is a malformed amount and zeroes the stored value; error "1" is an
					// amount over the balance and keeps it. Both show their toast through
					// aUpdateThread after TIME.
					if (errorType0.equals("0")) {
						aeFlag = 0;
						aIntegralMoy = "0.00";
						aReAutoBack();
					} else if (errorType0.equals("1")) {
						aeFlag = 1;
						aReAutoBack();
					} else {
						// The amount is kept only when others[1] equals others[5]. Then, if
						// others[3] is "0" and the fill tag is not "1", the first entry is
						// filled again after one second.
						if (aItem != editable) {
							aIntegralMoy = "0.00";
						} else {
							aIntegralMoy = integralNum;
							if (others[3].equals("0") && !"1".equals(fillTag)) {
								aReAutogIgBack();
							}
						}
					}
					break;
				// 错误提示
				case 68:
					// Message 68 is a server error text; the entry area is hidden because no list
					// will follow.
					String error = (String) msg.obj;
					Utils.showToast(instance, error, Toast.LENGTH_SHORT);
					lineLay.setVisibility(View.GONE);
					break;
				case 18:
					// 传过来的list
					mlist = (List<Object>) msg.obj;
					// The list from the adapter holds the selection SparseArray at index 0, the
					// other entry's amount at 2 and its row at 3.
					if (mlist != null && mlist.size() > 0) {
						SparseArray isIgSeed = (SparseArray) mlist.get(0);
						listItemID.clear();
						aIntegralMoy = (String) mlist.get(2);
						aPosition = (Integer) mlist.get(3);
						// If the first entry's amount no longer fits once the other entry is
						// selected, isLzInputIntegar resets the adapter row and the message is
						// dropped.
						if (!isLzInputIntegar())
							return false;
						if (isIgSeed != null && isIgSeed.size() > 0) {
							// 得到未选中的ID
							for (int i = 0; i < isIgSeed.size(); i++) {
								if (!(Boolean) isIgSeed.get(i))
									listItemID.add(i);
							}
						}
						// The other entry counts as selected when at least one row is checked:
						// with three rows and one checked, two unchecked indices are counted,
						// which differs from three, so oflag and acFlag become true.
						if (listItemID.size() == isIgSeed.size()) {
							listItemID.clear();
							oflag = false;
							acFlag = false;
						} else {
							listItemID.clear();
							oflag = true;
							acFlag = true;
						}
						mlist.clear();
						// 如果其它项选中，立即响应填写金额
						oMoney = Utils.setStr(CutOutArith.cutOutDiv(CutOutArith.strPreDou(aIntegralMoy), CutOutArith.strPreDou(integralTypeList1.get(aPosition)
								.getConsumeValue())));
						// The other entry is auto-filled when it is selected and the first entry
						// is either off or zero; the first entry is then filled when it is on and
						// the other is off or zero. This lets whichever side is empty take the
						// remaining amount.
						if (acFlag && (!cFlag || CutOutArith.strPreDou(aIntegralMoy) == 0) && !cashSedState) {
							otherAutoShowIntegar();
						}
						// 其它项填完，首项积分自动填
						if (cFlag && (!acFlag || CutOutArith.strPreDou(integralMoy) == 0) && !cashSedState) {
							// Caps the amount field at 12 characters before lzAutoShowIntegar
							// writes into it.
							moneyEt.setFilters(new InputFilter[] { new LengthFilter(12) });
							lzAutoShowIntegar();
						}
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		/**
		 * 首项积分输入有误时延迟提示
		 */
		updateThread = new Runnable() {
			// Shows the first entry's error chosen by errorType, which the watcher sets to 0 for a
			// malformed amount and 1 for one over the balance.
			public void run() {
				if (integralMoy.equals(""))
					integralMoy = "0.00";
				if (errorType == 0) {
					Utils.showToast(instance, "输入金额不正确！", Toast.LENGTH_SHORT);
				} else if (errorType == 1) {
					Utils.showToast(instance, "积分余额不足", Toast.LENGTH_SHORT);
				}
				// Removing both error tasks ensures no second toast fires from an earlier post.
				cancelAutoBack();
			}
		};
		/**
		 * 其他项错误提示
		 */
		aUpdateThread = new Runnable() {
			public void run() {
				if (aIntegralMoy.equals(""))
					aIntegralMoy = "0.00";
				if (errorType0.equals("0")) {
					Utils.showToast(instance, "输入金额不正确！", Toast.LENGTH_SHORT);
				} else if (errorType0.equals("1")) {
					Utils.showToast(instance, "积分余额不足", Toast.LENGTH_SHORT);
				}
				cancelAutoBack();
			}
		};
		/**
		 * 自动为其它项填积分
		 */
		updateIgThread = new Runnable() {
			// Auto-fills the other entry only when both entries are selected and no cash is
			// chosen, then clears any other pending fill.
			public void run() {
				if (lflag && oflag) {
					if (!cashSedState)
						otherAutoShowIntegar();
				}
				cancelAutoIgBack();
			}
		};
		/**
		 * 自动为首项填积分
		 */
		aUpdateIgThread = new Runnable() {
			// Mirror of updateIgThread for the first entry; message 17 schedules it after the
			// other entry's input settles.
			public void run() {
				if (lflag && oflag) {
					if (!cashSedState)
						lzAutoShowIntegar();
				}
				cancelAutoIgBack();
			}
		};
	}

	/**
	 * Created in createHandler and posted on mHandler by the re* methods, which the cancel*
	 * methods remove again.
	 */
	Runnable updateThread, aUpdateThread, aUpdateIgThread, updateIgThread;

	/**
	 * 取消延迟错误提示
	 */
	public void cancelAutoBack() {
		// 取消首项积分的错误提示
		mHandler.removeCallbacks(updateThread);
		// 取消其它积分的错误提示
		mHandler.removeCallbacks(aUpdateThread);
	}

	/**
	 * 取消自动填积分任务
	 */
	public void cancelAutoIgBack() {
		// 取消为其它项自动计算积分的任务
		mHandler.removeCallbacks(updateIgThread);
		// 取消为首项自动计算积分的任务
		mHandler.removeCallbacks(aUpdateIgThread);
	}

	/**
	 * 延迟提示首项积分输入错误
	 */
	public void reAutoBack() {
		// 启动1.5秒后调用
		mHandler.postDelayed(updateThread, TIME);
	}
	/**
	 * 延迟提示其它积分输入错误
	 */
	public void aReAutoBack() {
		// 启动1.5秒后调用
		mHandler.postDelayed(aUpdateThread, TIME);
	}
	/**
	 * 延迟调用自动其它填积分
	 */
	public void reAutoIgBack() {
		// 启动1秒后调用
		mHandler.postDelayed(updateIgThread, COMPUTE_TIME);
	}
	/**
	 * 延迟调用自动首项填积分
	 */
	public void aReAutogIgBack() {
		// 启动1秒后调用
		mHandler.postDelayed(aUpdateIgThread, COMPUTE_TIME);
	}

	/**
	 * Pending toasts and fills are removed so none fire while the screen is hidden, and HTTP
	 * requests on the client are cancelled.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// 在不可见时，取消自动计算积分的线程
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
		// The layout and every view id are resolved by name through MResource rather than through
		// generated resource constants.
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popup_pay_new_select_integral_mode_bhlife"));
		// 获取intancce对象
		instance = this;
		// 加入Activity
		Utils.addActivity(instance);
		// 引用handler对象
		createHandler();
		// 获取intent
		bundle = new Bundle();
		// The intent extras become the bundle that is forwarded to every screen started from here
		// and that collects the payment fields on confirm.
		bundle = this.getIntent().getExtras();
		totalFee = bundle.getString("totalFee");
		pointLimit = bundle.getString("pointLimit");
		bodyStr = bundle.getString("bodyStr");
		isGroupPay = bundle.getString("isGroupPay");
		isExemptPwd = bundle.getString("isExemptPwd");
		balanceAvailable = bundle.getString("balanceAvailable");
		// For a group payment ("1") points may pay at most pointLimit; otherwise they may pay the
		// whole totalFee.
		if ("1".equals(isGroupPay)) {
			usabInrPayMoney = pointLimit;
		} else {
			usabInrPayMoney = totalFee;
		}
		// Added to the forwarded bundle before the points query, which receives the same bundle.
		bundle.putString("isBind", "001");
		// 访问url
		getHttpData = new GetHttpServerDate<IntegralConvertSelectEntitiy>(instance, mHandler);
		getHttpData.GetQueryUnionPointsReqMsg(client_queryUnionPoints, instance, bundle);
		// 初始化控件
		initViews();
		// 设置监听事件
		setListener();
	}

	/**
	 * 初始化资源
	 * 
	 */
	private void initViews() {
		cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
		exchange_btn = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_exchange_btn"));
		bound_btn = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_btn"));
		logoImg = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_ingeral_mode_logo_iv"));
		custNameTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_ingeral_mode_name_tv"));
		balanceTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_ingeral_mode_num_tv"));
		moneyTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_ingeral_mode_money_tv"));
		moneyEt = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_ingeral_mode_edit_et"));
		// The amount field stays unfocusable until touched; meOnTouch makes it focusable then, so
		// the keyboard does not open on its own.
		moneyEt.setFocusable(false);
		selectCb = (CheckBox) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_set_pay_pwd_checkBox_cb"));
		typeLv = (MyListView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_integral_mode_lv"));
		typeLv.setFocusable(false);
		integrallLay = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_title_rl"));
		sureBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_surepay_btn"));
		orderMsg_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_popup_ordermsg_tv"));
		orderSum_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_money_tv"));
		moneyRl = (RelativeLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_money"));
		selectedCashLay = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "selected_cash_linearlay"));
		selectCash = (CheckBox) findViewById(MResource.getIdByName(getApplicationContext(), "id", "setlect_cash_checkBox"));
		selectCashRLay = (RelativeLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "select_cash_relativelay"));
		cashTypeTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_integral_select_cash_tv"));
		cashTypeTvMoney = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_integral_select_cash_tv1"));
		lineLay = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "line_lay"));
		orderMsg_tv.setText("订单信息：" + bodyStr);
		orderSum_tv.setText("￥" + Utils.setStr(CutOutArith.strPreDou(totalFee)));
		selectedCashLay.setVisibility(View.GONE);
		// The points area stays invisible until setDatas fills it from the server list.
		integrallLay.setVisibility(View.INVISIBLE);
		cancel_img.setOnClickListener(this);
		sureBtn.setOnClickListener(this);
		moneyRl.setOnClickListener(this);
		selectCashRLay.setOnClickListener(this);
		exchange_btn.setOnClickListener(this);
		bound_btn.setOnClickListener(this);
		// Card and balance choices are made on another screen, so this checkbox is only used to
		// drop them.
		selectCash.setOnCheckedChangeListener(cashCbListener);
	}

	/**
	 * 为视图控件填充数据
	 */
	private void setDatas() {
		// The first account becomes the top entry edited through moneyEt; the remaining accounts
		// go to the list where the adapter handles selection.
		if (integralTypeList != null && integralTypeList.size() > 0) {
			integralTypeList0.add(integralTypeList.get(0));
			integralTypeList1 = new ArrayList<IntegralConvertSelectEntitiy>();
			for (int i = 1; i < integralTypeList.size(); i++) {
				integralTypeList1.add(integralTypeList.get(i));
			}
		}
		// With only one account the list section is hidden.
		if (integralTypeList1 == null || integralTypeList1.size() <= 0) {
			lineLay.setVisibility(View.GONE);
		}
		Picasso.with(getApplicationContext()).load(integralTypeList.get(0).getLogo()).into(logoImg);
		custNameTv.setText(integralTypeList.get(0).getSimpleName() + "(元)");
		balanceTv.setText("(" + integralTypeList.get(0).getBalance());
		// Example: balance "5000" and consumeValue "100" give lzBMoney 50, shown as the top
		// entry's maximum amount.
		lzBMoney = CutOutArith.cutOutDiv(CutOutArith.strPreDou(integralTypeList.get(0).getBalance()),
				CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
		moneyTv.setText(Utils.setStr(lzBMoney));
		// When setListener's listener is already attached and this changes the box state, the
		// check runs that listener, which validates the amount and can auto-fill the first entry.
		// The text watcher is only added below, so that fill does not reach EditChangedListener.
		selectCb.setChecked(true);
		if (isSelected != null) {
			isSelected.clear();
			isSelected = null;
		}
		isSelected = new SparseArray<Boolean>();
		for (int i = 0; i < integralTypeList1.size(); i++) {
			isSelected.put(i, false);
		}
		// The adapter gets mHandler to report input (message 17) and selection (message 18), plus
		// the cap and the order total it checks against.
		adapter = new IntegralConvertSelectListAdapter(instance, integralTypeList1, mHandler, usabInrPayMoney, totalFee, isSelected);
		typeLv.setAdapter(adapter);
		typeLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter.setmListView(typeLv);
		// Listeners are attached here, after the data is known, so that edits made before the list
		// loads are not processed.
		moneyEt.setOnTouchListener(meOnTouch);
		moneyEt.addTextChangedListener(new EditChangedListener());
		integrallLay.setVisibility(View.VISIBLE);
	}

	private OnTouchListener meOnTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Grants focus on the first touch; returning false lets the EditText handle the touch
			// itself.
			v.setFocusable(true);
			v.requestFocus();
			v.setFocusableInTouchMode(true);
			return false;
		}
	};

	/**
	 * 监听
	 */
	private void setListener() {
		selectCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 手动关闭键盘
				Utils.closeKeyboard(instance);
				// Re-applies the 12-character cap on every toggle, before any auto-fill writes
				// into the field.
				moneyEt.setFilters(new InputFilter[] { new LengthFilter(12) });
				if (isChecked) {
					// 判断是否选择了现金支付
					isCashPay();
					// The other entry is validated first; on failure isOtherInputIntegar unchecks
					// this box, which re-enters this listener with false.
					if (!isOtherInputIntegar())
						return;
					// 首先判断首项输入的积分值是否有效
					if ("".equals(integralMoy) || integralMoy.length() == 0) {
						Utils.showToast(instance, "输入积分不能为空！", Toast.LENGTH_SHORT);
						selectCb.setChecked(false);
						return;
					}
					// 判断所填积分是否大于积分余额
					if (CutOutArith.strPreDou(integralMoy) > lzBMoney) {
						Utils.showToast(instance, "积分余额不足！", Toast.LENGTH_SHORT);
						selectCb.setChecked(false);
						return;
					}
					// 判断是否超过支付积分余额的上限
					if (CutOutArith.strPreDou(integralMoy) > CutOutArith.strPreDou(usabInrPayMoney)) {
						Utils.showToast(instance, "输入的积分金额已超过积分支付金额上限！", Toast.LENGTH_SHORT);
						selectCb.setChecked(false);
						return;
					}
					// Every setChecked(false) above re-enters this listener and clears lflag and
					// cFlag, so the flags are only set once all checks pass.
					lflag = true;
					cFlag = true;
					balance = integralTypeList0.get(0).getBalance();
					// 所填积分为空或为0时自动填积分
					if (cFlag && (integralMoy.equals("") || integralMoy.equals(".") || CutOutArith.strPreDou(integralMoy) == 0) && !cashSedState) {
						lzAutoShowIntegar();

					}
					if (acFlag && (aIntegralMoy.equals("") || aIntegralMoy.equals(".") || CutOutArith.strPreDou(aIntegralMoy) == 0) && !cashSedState) {
						otherAutoShowIntegar();
					}
				} else {
					// Unchecking zeroes the field, which also runs the text watcher, and lets a
					// selected but empty other entry take the whole amount.
					lflag = false;
					cFlag = false;
					moneyEt.setText("0.00");
					// 如果选中则其它项自动填积分
					if (acFlag && (aIntegralMoy.equals("") || aIntegralMoy.equals(".") || CutOutArith.strPreDou(aIntegralMoy) == 0) && !cashSedState) {
						otherAutoShowIntegar();
					}
				}
			}
		});
	}

	/**
	 * Without cash, points may pay up to usabInrPayMoney. With balance ("1"), a balance of 120
	 * against a total of 100 leaves 0 for points, while 80 leaves usabInrPayMoney. With a card
	 * ("2") the figure is 0.
	 */
	private void isCashPay() {
		// 当选择了现金进行分类处理
		if (cashSedState) {
			// 选择的是银行卡还是余额
			if (balanFlag.equals("1")) {
				// 当选择的金额大于订单金额是，积分支付选项自动置0
				if (CutOutArith.strPreDou(selectedBal) >= CutOutArith.strPreDou(totalFee)) {
					soTotalFee = 0;
				} else {
					soTotalFee = CutOutArith.strPreDou(usabInrPayMoney);
				}
			} else if (balanFlag.equals("2")) {
				soTotalFee = 0;
			}
		} else {
			soTotalFee = CutOutArith.strPreDou(usabInrPayMoney);
		}
	}

	/**
	 * 论证首项积分输入是否正确
	 * 
	 * @return
	 */
	private boolean isLzInputIntegar() {
		// Runs when the other entry is being selected: the first entry's amount times consumeValue
		// must fit its balance, e.g. 60.00 at 100 is 6000 points, more than 5000, so it fails.
		String lbalance = integralTypeList0.get(0).getBalance();
		if (cFlag) {
			Double lmoney = CutOutArith.mul(CutOutArith.strPreDou(integralMoy), CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
			if (lmoney > CutOutArith.strPreDou(lbalance)) {
				Utils.showToast(instance, "已选项积分余额不足！", Toast.LENGTH_SHORT);
				// Unchecks the adapter row at aPosition and drops the other entry's flags, so the
				// first entry's amount is kept.
				adapter.errorCbState(aPosition);
				oflag = false;
				acFlag = false;
				return false;
			} else if (lmoney <= CutOutArith.strPreDou(lbalance)) {
				// 判断是否超过支付限额
				if (CutOutArith.strPreDou(integralMoy) > CutOutArith.strPreDou(usabInrPayMoney)) {
					Utils.showToast(instance, "已选项积分金额已超过积分支付金额上限!", Toast.LENGTH_SHORT);
					adapter.errorCbState(aPosition);
					oflag = false;
					acFlag = false;
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 判断其他积分是否输入正确
	 * 
	 * @return
	 */
	private boolean isOtherInputIntegar() {
		// 判断输入的积分是否正确
		if (integralTypeList1 != null && integralTypeList1.size() > 0) {
			// Mirror of isLzInputIntegar that protects the other entry: on failure the first entry
			// is unchecked and zeroed instead.
			String jbalance = integralTypeList1.get(aPosition).getBalance();
			if (acFlag) {
				Double omoney = CutOutArith.mul(CutOutArith.strPreDou(aIntegralMoy), CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				// 其它积分输入的大于积分余额时
				if (omoney > CutOutArith.strPreDou(jbalance)) {
					Utils.showToast(instance, "已选项积分余额不足！", Toast.LENGTH_SHORT);
					selectCb.setChecked(false);
					moneyEt.setText("0.00");
					lflag = false;
					cFlag = false;
					return false;
				} else if (omoney <= CutOutArith.strPreDou(jbalance)) {
					if (CutOutArith.strPreDou(aIntegralMoy) > CutOutArith.strPreDou(usabInrPayMoney)) {
						Utils.showToast(instance, "已选项积分金额已超过积分支付金额上限!", Toast.LENGTH_SHORT);
						selectCb.setChecked(false);
						moneyEt.setText("0.00");
						lflag = false;
						cFlag = false;
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Fills the other entry's amount through adapter.showIntegarMoney, which works the same way as
	 * lzAutoShowIntegar but scales with the adapter's getMinScrore.
	 */
	private void otherAutoShowIntegar() {
		// 计算选中的进行自动计算
		if (integralTypeList1 != null && integralTypeList1.size() > 0) {
			String jbalance = integralTypeList1.get(aPosition).getBalance();
			double iIntegralMoy = CutOutArith.strPreDou(integralMoy);
			double soTotalFee;
			// Remaining amount is the cap minus the first entry's amount when the first entry is
			// on, e.g. cap 100 with 60 on the first entry leaves 40.
			if (cashSedState) {
				soTotalFee = this.soTotalFee;
			} else {
				// 判断如果选择了现金支付
				if (cFlag) {
					soTotalFee = CutOutArith.strPreDou(usabInrPayMoney) - iIntegralMoy;
				} else {
					soTotalFee = CutOutArith.strPreDou(usabInrPayMoney);
				}
			}
			Double omoney = CutOutArith.mul(CutOutArith.strPreDou(aIntegralMoy), CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
			// Nothing is filled if the current amount already exceeds the balance or the other
			// entry leaves nothing to pay.
			if (omoney > CutOutArith.strPreDou(jbalance) || soTotalFee < 0) {
				return;
			}
			// 余额==订单金额
			if (CutOutArith.strPreDou(jbalance) == CutOutArith.mul(soTotalFee, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()))) {
				// Whether the balance equals or falls short of the points needed, the fill starts
				// from the whole balance; only when the balance is larger does it start from the
				// needed points.
				double cutScore = IntegralConvertSelectListAdapter.getMinScrore(CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				double surplus1 = CutOutArith.cutOutDiv(CutOutArith.strPreDou(jbalance), cutScore);
				double cutOutRound1 = CutOutArith.mul(surplus1, cutScore);
				double cutOutRound2 = CutOutArith.cutOutRound(cutOutRound1);
				cutOutRound2 = CutOutArith.cutOutDiv(cutOutRound2, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				adapter.showIntegarMoney(1, aPosition, cutOutRound2);
			} else if (CutOutArith.strPreDou(jbalance) > CutOutArith.mul(soTotalFee, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()))) {
				double cutScore = IntegralConvertSelectListAdapter.getMinScrore(CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				double surplus1 = CutOutArith.mul(soTotalFee, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				surplus1 = CutOutArith.cutOutDiv(surplus1, cutScore);
				double cutOutRound1 = CutOutArith.mul(surplus1, cutScore);
				double cutOutRound2 = CutOutArith.cutOutRound(cutOutRound1);
				cutOutRound2 = CutOutArith.cutOutDiv(cutOutRound2, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				adapter.showIntegarMoney(1, aPosition, cutOutRound2);
			} else if (CutOutArith.strPreDou(jbalance) < CutOutArith.mul(soTotalFee, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()))) {
				double cutScore = IntegralConvertSelectListAdapter.getMinScrore(CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				double surplus1 = CutOutArith.cutOutDiv(CutOutArith.strPreDou(jbalance), cutScore);
				double cutOutRound1 = CutOutArith.mul(surplus1, cutScore);
				double cutOutRound2 = CutOutArith.cutOutRound(cutOutRound1);
				cutOutRound2 = CutOutArith.cutOutDiv(cutOutRound2, CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
				adapter.showIntegarMoney(1, aPosition, cutOutRound2);
			}
		} else {
			// With no other accounts this clears cFlag.
			cFlag = false;
		}
	}

	/**
	 * Fills the first entry with as much of the remaining amount as its balance covers, writing
	 * both moneyEt and integralMoy. The text change also runs EditChangedListener, which can
	 * schedule the other entry's fill.
	 */
	private void lzAutoShowIntegar() {
		double oIntegralMoy = 0;
		// 计算选中的进行自动计算
		if (integralTypeList1 != null && integralTypeList1.size() > 0) {
			oIntegralMoy = CutOutArith.strPreDou(aIntegralMoy);
		} else {
			acFlag = false;
		}
		// The remainder is what is left after the other entry, e.g. cap 100 with 30 on the other
		// entry leaves 70.
		double soTotalFee;
		if (cashSedState) {
			soTotalFee = this.soTotalFee;
		} else {
			// 判断如果选择了现金支付
			if (acFlag) {
				soTotalFee = CutOutArith.strPreDou(usabInrPayMoney) - oIntegralMoy;
			} else {
				soTotalFee = CutOutArith.strPreDou(usabInrPayMoney);
			}
		}
		// Stops when the typed amount already costs more points than the balance, or when the
		// remainder is negative.
		Double omoney = CutOutArith.mul(CutOutArith.strPreDou(integralMoy), CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
		if (omoney > CutOutArith.strPreDou(balance) || soTotalFee < 0) {
			return;
		}
		// 余额==应付积分
		if (CutOutArith.strPreDou(balance) == CutOutArith.mul(soTotalFee, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()))) {
			// Points are divided by cutScore and multiplied back, passed through cutOutRound and
			// then divided by consumeValue to turn them into money. Example: balance 5000,
			// consumeValue 100 and remainder 30 need 3000 points, so the larger-balance branch
			// starts from 3000 points, not 5000.
			int cutScore = getMinScrore(CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
			double surplus1 = CutOutArith.cutOutDiv(CutOutArith.strPreDou(balance), cutScore);
			double cutOutRound1 = CutOutArith.mul(surplus1, cutScore);
			double cutOutRound2 = CutOutArith.cutOutRound(cutOutRound1);
			cutOutRound2 = CutOutArith.cutOutDiv(cutOutRound2, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
			String cutMoney = Utils.setStr(cutOutRound2);
			// integralMoy is set after setText, overriding the value the watcher stored from the
			// same text.
			moneyEt.setText(cutMoney);
			integralMoy = cutMoney;
		} else if (CutOutArith.strPreDou(balance) > CutOutArith.mul(soTotalFee, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()))) {
			int cutScore = getMinScrore(CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
			double surplus1 = CutOutArith.mul(soTotalFee, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
			surplus1 = CutOutArith.cutOutDiv(surplus1, cutScore);
			double cutOutRound1 = CutOutArith.mul(surplus1, cutScore);
			double cutOutRound2 = CutOutArith.cutOutRound(cutOutRound1);
			cutOutRound2 = CutOutArith.cutOutDiv(cutOutRound2, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
			String cutMoney = Utils.setStr(cutOutRound2);
			moneyEt.setText(cutMoney);
			integralMoy = cutMoney;
		} else if (CutOutArith.strPreDou(balance) < CutOutArith.mul(soTotalFee, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()))) {
			int cutScore = getMinScrore(CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
			double surplus1 = CutOutArith.cutOutDiv(CutOutArith.strPreDou(balance), cutScore);
			double cutOutRound1 = CutOutArith.mul(surplus1, cutScore);
			double cutOutRound2 = CutOutArith.cutOutRound(cutOutRound1);
			cutOutRound2 = CutOutArith.cutOutDiv(cutOutRound2, CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
			String cutMoney = Utils.setStr(cutOutRound2);
			moneyEt.setText(cutMoney);
			integralMoy = cutMoney;
		}
	}

	@Override
	public void onClick(View view) {
		// Utils.isFastClick ignores rapid repeat taps so one press cannot start two screens or two
		// payments.
		if (Utils.isFastClick()) {
			return;
		}
		// 取消
		if (view.getId() == MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel")) {
			finish();
		}
		// 确认
		else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_surepay_btn")) {
			sureDatasTreatment(null);
		}
		// 积分换购
		else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id", "integral_account_exchange_btn")) {
			// Exchange and bind screens get the same bundle, including isBind.
			Intent intent = new Intent(instance, PopupPaySelectIntegraExchangeActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		// 绑定
		else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id", "integral_account_bound_btn")) {
			Intent intent = new Intent(PopupPaySelectIModeLifeListActivity.this, PopupPaySelectIntegraAccreditListActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		// 选择现金支付
		else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_money")) {
			// The cash screen is only opened once the points list has loaded; its result comes
			// back in onActivityResult.
			if (integralTypeList != null && integralTypeList.size() > 0) {
				Intent intent = new Intent(instance, PopupSelectorPayWayBaiHeActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, Common.ACTIVITY_FOR_RESULT_INTEGRAL_TO_CASH_PAY);
			} else {
				Utils.showToast(getApplicationContext(), "加载数据失败！", Toast.LENGTH_SHORT);
			}
		}
		// 当选择现金支付，现金列表
		else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id", "select_cash_relativelay")) {
			Intent intent = new Intent(instance, PopupSelectorPayWayBaiHeActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, Common.ACTIVITY_FOR_RESULT_INTEGRAL_TO_CASH_PAY);
		}
	}

	/**
	 * 确认
	 */
	private void sureDatasTreatment(Intent data) {
		// check fills points[0] and points[1] with the points of the first and the other entry.
		double[] points = { 0, 0 };
		// 对输入的金额是否正确进行判断
		if (!check(points))
			return;
		// 此处准备经过处理的金额
		if (Flag) {
			// 判断输入的金额是否正确及是否超过积分支付限额
			if (!checkPrice())
				return;
			// 是否超过积分支付限额
			if (!toFlag) {
				// toFlag is false when checkPrice found the points total above the cap.
				return;
			}
			// Card or balance type "0001" is set only when a card was chosen.
			if (!isMoneyRight()) {
				return;
			}
			if (xflag) {
				bundle.putString("payType", "0001");
			}
			// 判断支付模式
			if (!checkServiceType()) {
				return;
			}
			// Not numbered; see 767.
			bundle.putString("payServiceType", payServiceType);
			// payTotalPoint is written only when some points are used; unionInfo is always written
			// and is empty without points.
			String payTotalPoint = "";
			if (!lflag && !oflag) {
				unionInfo = "";
			} else {
				if (lflag && oflag) {
					// Format is custId=points, joined by '#' for two accounts. Points are doubles,
					// so 3000 and 2000 points give "…=3000.0#…=2000.0" and a payTotalPoint of
					// 5000.0.
					unionInfo = integralTypeList0.get(0).getCustId() + "=" + points[0] + "#" + integralTypeList1.get(aPosition).getCustId() + "=" + points[1];
					payTotalPoint = String.valueOf(CutOutArith.add(points[0], points[1]));
				} else if (lflag && !oflag) {
					unionInfo = integralTypeList0.get(0).getCustId() + "=" + points[0];
					payTotalPoint = String.valueOf(points[0]);
				} else if (!lflag && oflag) {
					unionInfo = integralTypeList1.get(aPosition).getCustId() + "=" + points[1];
					payTotalPoint = String.valueOf(points[1]);
				}
				bundle.putString("payTotalPoint", payTotalPoint);
			}
			bundle.putString("unionInfo", unionInfo);
			if (bundle == null) {
				Utils.promptDialog(instance, "您的操作已超时，请重新发起支付！");
			} else {
				// 免密支付直接下单，否则进入密码键盘
				if ("0".equals(isExemptPwd)) {
					// Password-free payment sends empty password and key fields and submits the
					// order directly from this screen.
					bundle.putString("payPassword", "");
					bundle.putString("keyId", "");
					getHttpData.GetPlugPayReq(client_queryUnionPoints, instance, bundle);
				} else {
					// Otherwise the password keyboard gets the whole bundle and carries on with
					// the payment.
					Intent intent = new Intent();
					intent.setClass(instance, PasswordKeyBoard.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * 对支付方式的处理
	 */
	protected boolean checkServiceType() {
		// 已选择任一支付方式
		if (xflag || lflag || oflag || aflag) {
			// 银行卡和积分支付
			if (xflag && (lflag || oflag)) {
				// Codes: 1 card plus points, 2 balance plus points, 3 balance only, 4 card only, 5
				// points only. onActivityResult never sets xflag and aflag together, so exactly
				// one code applies.
				cardNo = cashEntity.getAccountno();
				bundle.putString("cardNo", cardNo);
				payServiceType = "1";
			}
			// 余额和积分支付
			if (aflag && (lflag || oflag)) {
				payServiceType = "2";
			}
			// 余额支付
			if (aflag && !lflag && !oflag && !xflag) {
				payServiceType = "3";
				// Balance-only payment needs balanceAvailable of at least totalFee.
				if (CutOutArith.strPreDou(totalFee) > CutOutArith.strPreDou(balanceAvailable)) {
					Utils.ToastCenter(getApplicationContext(), "余额不足，不能完成支付！");
					return false;
				}
			}
			// 银行卡支付
			if (xflag && !lflag && !oflag && !aflag) {
				payServiceType = "4";
				cardNo = cashEntity.getAccountno();
				bundle.putString("cardNo", cardNo);
			}
			// 积分支付
			if ((lflag || oflag) && !xflag && !aflag) {
				payServiceType = "5";
			}
		} else {
			// Reached when no points entry, card or balance is selected.
			Utils.ToastCenter(getApplicationContext(), "请选择支付方式！");
			return false;
		}
		return true;
	}

	/**
	 * 判断是否超过最大支付限额
	 * 
	 * @return
	 */
	private boolean isMoneyRight() {
		// Checks the points amounts against the order only when no cash is chosen; with cash,
		// fmPrompt has already checked coverage.
		double lmoney = 0, ameoney = 0;
		if (lflag) {
			// Text that is a lone '.' or fails the countDecimalPoints test counts as 0.
			if (!".".equals(moneyEt.getText().toString()) && Utils.countDecimalPoints(moneyEt.getText().toString()) <= 1) {
				lmoney = CutOutArith.strPreDou(moneyEt.getText().toString());
			}
		}
		// The other entry uses aIntegralMoy as reported by the adapter, not a field on this
		// screen.
		if (oflag) {
			ameoney = CutOutArith.strPreDou(aIntegralMoy);
		}
		// Points alone must equal totalFee exactly: with a total of 100, 60 plus 40 passes, 60
		// plus 30 is too little and 60 plus 50 is too much.
		if (!selectCash.isChecked()) {
			// 所消费的积分不能超过积分支付限额
			if ((CutOutArith.add(lmoney, ameoney)) > CutOutArith.strPreDou(usabInrPayMoney)) {
				Utils.showToast(instance, "所消费积分金额已超过积分支付金额上限！", Toast.LENGTH_LONG);
				return false;
			}
			// 所消费金额不能小于订单金额
			if ((CutOutArith.add(lmoney, ameoney)) < CutOutArith.strPreDou(totalFee)) {
				Utils.showToast(instance, "选择金额不足以支付订单金额！", Toast.LENGTH_SHORT);
				return false;
			}
			// 所消费金额不能大于订单金额

			if ((CutOutArith.add(lmoney, ameoney)) > CutOutArith.strPreDou(totalFee)) {
				Utils.showToast(instance, "消费金额超过订单金额！", Toast.LENGTH_SHORT);
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断金额的有效性
	 */
	private boolean checkPrice() {
		// 经过修改的手输入的积分金额
		lzMoney = "0.00";
		// Both normalised amounts are reset so an entry that is off counts as 0.00 in the sum
		// below.
		oMoney = "0.00";
		if (lflag) {
			// A lone "." or text with more than one decimal point leaves lzMoney at 0.00.
			if (!".".equals(moneyEt.getText().toString()) && Utils.countDecimalPoints(moneyEt.getText().toString()) <= 1) {
				lzMoney = Utils.setStr(CutOutArith.strPreDou(moneyEt.getText().toString()));
			}
			if (CutOutArith.strPreDou(integralMoy) > lzBMoney) {
				Utils.showToast(instance, "积分余额不足！", Toast.LENGTH_SHORT);
				return false;
			}
		}
		// Other entry's maximum is its balance divided by consumeValue, e.g. 3000 points at 100
		// allow 30.00.
		if (oflag) {
			// 经过处理后的金额
			oMoney = Utils.setStr(CutOutArith.strPreDou(aIntegralMoy));
			// 所对应的最大的积分值
			double maxIntegarMoney = CutOutArith.cutOutDiv(CutOutArith.strPreDou(integralTypeList1.get(aPosition).getBalance()),
					CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
			if (CutOutArith.strPreDou(aIntegralMoy) > maxIntegarMoney) {
				Utils.showToast(instance, "积分余额不足！", Toast.LENGTH_SHORT);
				return false;
			}
		}
		// Set before the cap test so sureDatasTreatment can tell a cap failure from a passed
		// check.
		toFlag = true;
		if (CutOutArith.add(CutOutArith.strPreDou(lzMoney), CutOutArith.strPreDou(oMoney)) > CutOutArith.strPreDou(usabInrPayMoney)) {
			Utils.showToast(getApplicationContext(), "所消费积分金额已超过积分支付金额上限！", Toast.LENGTH_LONG);
			toFlag = false;
			return false;
		}
		return true;
	}

	/**
	 * 对输入积分的判断
	 * 
	 * @param points
	 * @return
	 */
	private boolean check(double[] points) {
		// Flag stays true only when every check passes; the points for each selected entry are
		// written into points and the bundle.
		Flag = true;
		if (!xflag && !aflag && !lflag && !oflag) {
			Flag = false;
			Utils.showToast(getApplicationContext(), "您还未选择支付方式！", Toast.LENGTH_SHORT);
			return false;
		}
		// When cash is chosen, the balance and points must cover the order before the input errors
		// are checked.
		if (!selectedClearingMoney()) {
			return false;
		}
		// eFlag comes from the text watcher and aeFlag from message 17.
		if (eFlag == 0 || aeFlag == 0) {
			Flag = false;
			Utils.ToastCenter(instance, "输入金额不正确!");
			return false;
		}
		if (eFlag == 1 || aeFlag == 1) {
			Flag = false;
			Utils.ToastCenter(instance, "积分余额不足!");
			return false;
		}
		// 选择了首项积分
		if (lflag) {
			String intr = moneyEt.getText().toString().trim();
			// Malformed text is treated as 0.00 and so fails the zero check below.
			if (".".equals(intr) || Utils.countDecimalPoints(intr) > 1) {
				intr = "0.00";
			}
			if (TextUtils.isEmpty(intr) || ("0").equals(intr) || CutOutArith.strPreDou(intr) == 0) {
				Flag = false;
				Utils.ToastCenter(instance, "金额不能为0或空");
				return false;
			}
			// Money times consumeValue gives points: 30.00 at 100 becomes 3000.0, stored as
			// lzIntegralNum and points[0].
			Double igAmout = CutOutArith.mul(CutOutArith.strPreDou(intr), CutOutArith.strPreDou(integralTypeList0.get(0).getConsumeValue()));
			bundle.putString("lzIntegralNum", String.valueOf(igAmout));
			points[0] = igAmout;
		}
		// 选择了其它积分
		if (oflag) {
			// The other entry's amount comes from the adapter through aIntegralMoy rather than
			// from a text field.
			String intr = aIntegralMoy;
			if (TextUtils.isEmpty(intr) || ("0").equals(intr) || CutOutArith.strPreDou(intr) == 0) {
				Flag = false;
				Utils.ToastCenter(instance, "金额不能为0或空");
				return false;
			}
			// Stored as otIntegralNum and points[1], from which the unionInfo string is built.
			Double igAmout = CutOutArith.mul(CutOutArith.strPreDou(intr), CutOutArith.strPreDou(integralTypeList1.get(aPosition).getConsumeValue()));
			bundle.putString("otIntegralNum", String.valueOf(igAmout));
			points[1] = igAmout;
		}
		return true;
	};

	/**
	 * 当选择了现金时，校验已选金额是否足够支付
	 */
	private boolean selectedClearingMoney() {
		// An entry counts with its current amount even when it is not selected.
		double lzIntegral = 0, otherIntegral = 0;
		if (integralTypeList0 != null && integralTypeList0.size() > 0) {
			lzIntegral = CutOutArith.strPreDou(integralMoy);
		}
		if (integralTypeList1 != null && integralTypeList1.size() > 0) {
			otherIntegral = CutOutArith.strPreDou(aIntegralMoy);
		}
		// 当积分全部选中的时候
		if (acFlag && cFlag && cashSedState) {
			// The four branches cover every combination of cFlag and acFlag, so fmPrompt runs
			// whenever cash is chosen and otherwise the method passes.
			return fmPrompt(lzIntegral, otherIntegral);
		} else if (!acFlag && cFlag && cashSedState) {
			return fmPrompt(lzIntegral, otherIntegral);
		} else if (acFlag && !cFlag && cashSedState) {
			return fmPrompt(lzIntegral, otherIntegral);
		} else if (!acFlag && !cFlag && cashSedState) {
			return fmPrompt(lzIntegral, otherIntegral);
		}
		return true;
	}

	/**
	 * Applies only to a balance choice; a chosen card skips the test.
	 */
	private boolean fmPrompt(double lzIntegral, double otherIntegral) {
		if (!xflag) {
			// Example: 30 plus 20 in points plus a balance of 40 is 90, which is short of a total
			// of 100, so payment is refused.
			if ((lzIntegral + otherIntegral + CutOutArith.strPreDou(selectedBal)) < CutOutArith.strPreDou(totalFee)) {
				Utils.showToast(getApplicationContext(), "选择的金额不足以支付订单金额！", Toast.LENGTH_SHORT);
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the cash screen's result code with data is handled; a cancelled pick changes
		// nothing.
		if (requestCode == Common.ACTIVITY_FOR_RESULT_INTEGRAL_TO_CASH_PAY && resultCode == Common.ACTIVITY_FOR_RESULT_CASH_TO_INTEGRAL_PAY && data != null) {
			// This local bundle holds the result extras and shadows the payment bundle, which is
			// left unchanged.
			Bundle bundle = data.getExtras();
			if (bundle != null && bundle.getSerializable("cashEntity") != null) {
				xflag = true;
				aflag = false;
				selectedCashLay.setVisibility(View.VISIBLE);
				moneyRl.setVisibility(View.GONE);
				cashEntity = (BankCardEntity) bundle.getSerializable("cashEntity");
				balanFlag = bundle.getString("balanFlag");
				String bankName = cashEntity.getBankName() + "  " + cashEntity.getCardName();
				// Shows the last four characters of the account number; an account number shorter
				// than four characters makes substring throw.
				String cashCardNo = cashEntity.getAccountno().substring(cashEntity.getAccountno().length() - 4, cashEntity.getAccountno().length());
				cashTypeTvMoney.setVisibility(View.GONE);
				cashTypeTv.setText("使用" + bankName + " (尾号" + cashCardNo + ")支付");
				// Checking the box is done before cashSedState is set; cashCbListener only acts on
				// unchecking, so this does not clear the choice.
				selectCash.setChecked(true);
				cashSedState = true;
			} else if (bundle != null && bundle.containsKey("selectedBal")) {
				aflag = true;
				xflag = false;
				selectedCashLay.setVisibility(View.VISIBLE);
				moneyRl.setVisibility(View.GONE);
				// A balance choice keeps the chosen amount for isCashPay and fmPrompt.
				selectedBal = bundle.getString("selectedBal");
				balanFlag = bundle.getString("balanFlag");
				cashTypeTvMoney.setVisibility(View.GONE);
				cashTypeTv.setText("使用余额支付");
				selectCash.setChecked(true);
				cashSedState = true;
			}
		}
	}

	/**
	 * 
	 * @param consumeValue
	 *            :输入要计算的值
	 * @return :去掉末尾所有的0后剩下的整数部分
	 */
	private static int getMinScrore(double consumeValue) {
		// The zero test is required because 0 % 10 is 0 and the loop below would never end.
		if (consumeValue == 0.00) {
			return 0;
		}
		// Strips trailing zeros: 100 gives 1, 1200 gives 12 and 250 gives 25.
		while (consumeValue % 10 == 0) {
			consumeValue = consumeValue / 10;
		}
		return (int) consumeValue;
	}


	/**
	 * 输入金额变化
	 * 
	 * 
	 */
	class EditChangedListener implements TextWatcher {
		/**
		 * Each edit of the first entry re-validates it and restarts one timer: an error toast
		 * after TIME or an auto-fill of the other entry after COMPUTE_TIME. Fast typing therefore
		 * keeps postponing both.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			// An emptied field is read as "0.00".
			integralMoy = s.toString().trim();
			if (integralMoy == null || integralMoy.equals("")) {
				integralMoy = "0.00";
			}
			// Cleared on every edit so an earlier error does not block confirmation after it is
			// corrected.
			eFlag = -1;
			Utils.inputTextIsLegal(moneyEt, integralMoy);
			// 控件不为空时
			if (!"".equals(integralMoy) && integralMoy.length() != 0) {
				// 当输入是合法数字时
				if (!".".equals(integralMoy) && Utils.countDecimalPoints(integralMoy) <= 1) {
					// An amount within the balance but above the cap gets an immediate toast and
					// schedules nothing: with a balance of 50 and a cap of 40, typing 45 lands
					// here while 55 falls through to the balance error.
					if (CutOutArith.strPreDou(integralMoy) <= lzBMoney && CutOutArith.strPreDou(integralMoy) > CutOutArith.strPreDou(usabInrPayMoney)) {
						// 判断是否超过支付限额
						Utils.showToast(instance, "输入金额已超过积分支付金额上限!", Toast.LENGTH_SHORT);
						cancelAutoBack();
						return;
					}
					// 不为0时
					if (CutOutArith.strPreDou(integralMoy) != 0) {
						// 判断是否超过积分余额
						if (CutOutArith.strPreDou(integralMoy) > lzBMoney) {
							// Over the balance: error type 1 is stored and the toast is delayed by
							// TIME.
							lzMoney = Utils.setStr(CutOutArith.strPreDou(integralMoy));
							errorType = 1;
							eFlag = 1;
							cancelAutoBack();
							// 启动线程进行提示
							reAutoBack();
						} else {
							cancelAutoBack();
							lzMoney = Utils.setStr(CutOutArith.strPreDou(integralMoy));
							cancelAutoIgBack();
							// A valid amount schedules updateIgThread, which fills the other entry
							// if both entries are selected.
							reAutoIgBack();
						}
					} else {
						// Zero is valid and also schedules the other entry's fill, so it can take
						// the whole amount.
						cancelAutoBack();
						lzMoney = "0.00";
						cancelAutoIgBack();
						reAutoIgBack();
					}
				} else {
					// Malformed text ("." or more than one decimal point): error type 0, the
					// stored amount becomes 0.00, and the toast follows after TIME.
					errorType = 0;
					eFlag = 0;
					integralMoy = "0.00";
					cancelAutoBack();
					// 启动线程进行提示
					reAutoBack();
				}
			} else {
				cancelAutoBack();
			}
		}

		/**
		 * Only afterTextChanged is used.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	}

}
