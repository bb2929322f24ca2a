/*
 * Shows a payment popup where the user pays an order either from the account balance or with a
 * bound bank card, then hands the choice back to the calling screen as an activity result.
 * onCreate reads the caller's extras, setViews draws the amounts and builds the card list adapter
 * around mHandler, and setListener wires the controls. Card selections arrive as messages on
 * mHandler, and balance use is toggled by the checkbox; each path clears the other's flag, so the
 * two are never both on. The confirm button writes the chosen mode into the same extras bundle and
 * returns it through setResult. Adding a card opens another activity and registers a static
 * callback that refreshes the list when a card has been bound.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.adapter.SelecterAddBankCardBaiHeAdapterPopup;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.util.AddBankcardCallback;
import com.mirolio.pay.util.Arith;
import com.mirolio.pay.util.MyListView;
import com.mirolio.pay.util.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Card state is kept in the static isSelected and beSelectedData collections and in the xflag,
 * aflag and entity fields, which mHandler and the listeners update in step.
 */
@SuppressWarnings("deprecation")
public class PopupSelectorPayWayBaiHeActivity extends Activity {// 银行卡
	private RelativeLayout rl;
	private ArrayList<BankCardEntity> list = null;
	private ScrollView sv;
	private TextView b_tv;
	private LinearLayout balance_hint_ll, account_Rl;
	/**
	 * Maps each list position to whether that card is selected. It is rebuilt with every position
	 * set to false whenever the card list is reset.
	 */
	public static Map<Integer, Boolean> isSelected; // 有银行卡 listview控件被选中状态集合
	private ImageView cancel_img;
	private TextView balance_hint_tv, balance_tv, orderMsg_tv, orderSum_tv, newCard;
	private CheckBox balance_cb;
	private RelativeLayout payWay_Rl;
	/**
	 * Only one of xflag and aflag is true at a time: checking the balance clears xflag, and a card
	 * selection in mHandler unchecks the balance and clears aflag.
	 */
	private boolean xflag = false;// 银行卡选择状态标记 true:银行卡被选中状态 false:取消银行卡
									// 选中状态(即银行卡不可选状态)
	private boolean iflag = false;
	private boolean aflag = false;// 账户余额 选择状态标记 true 开启余额支付 false 取消账户余额支付
	private boolean sflag = false;
	private RelativeLayout popup_Rl;
	private RelativeLayout integralRl;
	private LinearLayout integral_Rl;
	private SelecterAddBankCardBaiHeAdapterPopup adapter;
	private boolean iflagFlag = true;
	private MyListView cardLv;

	// 订单信息
	private double orderSum;// 订单总金额

	/**
	 * Cleared each time the card selection is reset, so no stale picks carry over into a new list.
	 */
	@SuppressWarnings("rawtypes")
	public static List beSelectedData = new ArrayList();

	/**
	 * Scratch list that mHandler fills with the unselected positions and empties again before it
	 * returns.
	 */
	List<Integer> listItemID = new ArrayList<Integer>();
	private List<Object> mlist = new ArrayList<Object>();

	private Bundle bundle;

	// 订单信息
	private String bankName, cardNo, phoneNo, payPwd, integral, balanceAvailable;

	private static int str;
	private String cardType, balance, totalFee, bodyStr, flag, checkMemberAndBind, isGroupPay,
			pointAvailable, isExemptPwd, pointrage;
	private int pointRateMin;
	private double ratio;

	private EditText passPwdEt;
	private AlertDialog dlg;
	/**
	 * balanceFleg and cardFleg come from the extras and decide in judgePayWay which payment
	 * sections are visible.
	 */
	private boolean checkFlag, balanceFleg, cardFleg, integralFleg;
	/**
	 * Only check() writes this, setting it to false when the balance cannot cover totalFee.
	 */
	private boolean isCheckFlag = true;// true:可以支付 false:不可以支付
	private boolean isCheckPointFlag = true;
	private BankCardEntity entity;
	private BankCardEntity cashEntity = null;
	private AsyncHttpClient client_plugPay = null;
	private NumberFormat nf;
	/**
	 * Set to 1 once the add-card callback has received a result.
	 */
	public static int isIntTag;
	/**
	 * Holds the most recently created instance, so other code can reach this activity statically.
	 */
	public static PopupSelectorPayWayBaiHeActivity instance;

	private boolean lzflag = false;
	private LinearLayout lzIntegralLl, oIntegralLl;
	private String lzIntegralNum = "0";
	private String otIntegralNum = "0";
	private TextView lzIntegralTv, lzIntegraNumlTv;
	private TextView oIntegralTv, oIntegraNumlTv;
	private IntegralConvertSelectEntitiy lzEntity, oEntity;
	private boolean oflag = false;
	private String lzMoney = "0.00";
	private String oMoney = "0.00";
	private double Money = 0.00;

	private String unionInfo = null;
	private RelativeLayout payTypeRl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The new Bundle is replaced at once by the intent's extras. That same object is later
		// edited and returned as the result, so the caller's extras flow back with the choice
		// added.
		bundle = new Bundle();
		bundle = getIntent().getExtras();
		instance = this;
		setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popup_pay_selector_add_bankcard3"));
		Utils.addActivity(this);// 添加到退出集合
		checkFlag = bundle.getBoolean("checkFlag");
		checkMemberAndBind = bundle.getString("checkMemberAndBind");
		phoneNo = bundle.getString("phoneNo");

		totalFee = bundle.getString("totalFee");
		flag = bundle.getString("flag");
		isBalance = bundle.getString("isBalance");
		bodyStr = bundle.getString("bodyStr");
		isGroupPay = bundle.getString("isGroupPay");
		isExemptPwd = bundle.getString("isExemptPwd");
		balanceFleg = bundle.getBoolean("balanceFleg");
		cardFleg = bundle.getBoolean("cardFleg");
		balanceAvailable = bundle.getString("balanceAvailable");
		pointAvailable = bundle.getString("pointAvailable");

		// totalFee must be a numeric string. Surrounding spaces are trimmed, and orderSum is what
		// the balance checkbox compares against.
		orderSum = Double.parseDouble(totalFee.trim());
		nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);// 不使用千位分组

		setViews();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The popup is hidden while the add-card screen is open, so it is shown again whenever
		// this activity comes back to the front.
		popup_Rl.setVisibility(View.VISIBLE);
	}

	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		return 0;
	}

	private String isBalance;

	/**
	 * Views are looked up by resource name at run time through MResource rather than through
	 * generated R ids, so these names must match the layout resources exactly.
	 */
	private void setViews() {
		sv = (ScrollView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "sv"));
		sv.smoothScrollTo(0, 20);
		rl = (RelativeLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_rl"));
		cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
		cardLv = (MyListView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "select_bankcard_list_popup_title_lv"));
		popup_Rl = (RelativeLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "popup_pay_selector_add_bankcard_rl"));
		payWay_Rl = (RelativeLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_rl3"));
		newCard = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_new_card_tv"));
		balance_hint_ll = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_hint_ll0"));
		account_Rl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_rl4"));
		orderMsg_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_popup_ordermsg_tv"));
		orderSum_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_money_tv"));
		b_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_popup_balance_hint_tv"));
		balance_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_popup_balance_tv"));
		balance_hint_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_hint_tv0"));
		balance_cb = (CheckBox) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_set_pay_pwd_checkBox_cb"));
		sureBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_surepay_btn"));

		judgePayWay();
		orderMsg_tv.setText("订单信息："+bodyStr+"");
		orderSum_tv.setText("￥" + setStr(Double.parseDouble(totalFee)));
		balance_tv.setText(setStr(Double.parseDouble(balanceAvailable)) + "元");
		// This is a string comparison, so only the exact text "0.00" disables the balance checkbox
		// and greys out its labels. Any other text leaves it enabled.
		if ("0.00".equals(balanceAvailable)) {
			balance_cb.setClickable(false);
			balance_cb.setButtonDrawable(getResources().getDrawable(MResource.getIdByName(getApplicationContext(), "drawable", "checkbox_serve_terms_not_selector")));
			b_tv.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "register_username_text5")));
			balance_tv.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "register_username_text5")));
		} else {
			balance_cb.setClickable(true);
			balance_cb.setButtonDrawable(getResources().getDrawable(MResource.getIdByName(getApplicationContext(), "drawable", "checkbox_serve_terms_selector")));
			b_tv.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "register_username_text2")));
			balance_tv.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "register_username_text2")));
		}

		// The adapter works on the shared Common.oSSList reference, not on a copy.
		list = Common.oSSList;
		if (isSelected != null) {
			isSelected = null;
		}
		isSelected = new HashMap<Integer, Boolean>();
		// Positions are filled only when cards are enabled and the list is non-empty. Otherwise
		// isSelected stays empty.
		if (cardFleg) {
			if (list == null || list.size() == 0) {
				cardLv.setVisibility(View.GONE);
			} else {
				cardLv.setVisibility(View.VISIBLE);
				// 存到map集合中，默认为false
				for (int i = 0; i < list.size(); i++) {
					isSelected.put(i, false);
				}
			}
		}
		if (beSelectedData.size() > 0) {
			beSelectedData.clear();
		}
		// The adapter receives mHandler, which is how card selections reach this activity.
		adapter = new SelecterAddBankCardBaiHeAdapterPopup(getApplicationContext(), list, mHandler);
		cardLv.setAdapter(adapter);
		cardLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// 单选模式
	}

	private void judgePayWay() {
		if (balanceFleg) {
			account_Rl.setVisibility(View.VISIBLE);
		} else {
			account_Rl.setVisibility(View.GONE);
		}
		if (cardFleg) {
			cardLv.setVisibility(View.VISIBLE);
			payWay_Rl.setVisibility(View.VISIBLE);
		} else {
			cardLv.setVisibility(View.GONE);
			payWay_Rl.setVisibility(View.GONE);
		}
	}

	private void setListener() {

		/** 关闭按钮 */
		cancel_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		/** 添加新银行卡 */
		payWay_Rl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Utils.isFastClick()) {
							return;
						}
						if (aflag) {
							Utils.ToastCenter(getApplicationContext(), "暂不支持余额加银行卡的混合支付方式！");
						} else {
							addBankCardCallBack();
							if (bundle == null) {
								Utils.promptDialog(PopupSelectorPayWayBaiHeActivity.this, "您的操作已超时，请重新发起支付！");
							} else {
								Intent intent = new Intent();
								intent.setClass(PopupSelectorPayWayBaiHeActivity.this, PopupAddBankCardNumberActivity.class);
								intent.putExtras(bundle);
								startActivityForResult(intent, Common.POPUPSELECTPAYWAYTOADDBANKCARD);
								// The popup is hidden here and restored in onResume.
								popup_Rl.setVisibility(View.GONE);
							}
						}
					}
				});

		/** 下一步确认支付按钮 */
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

					if (Utils.isFastClick()) {
						return;
					}
				
				// The balance path clears the bundle before the zero check. A zero or missing
				// balance therefore returns early with the extras already emptied.
				if (aflag) {
					bundle.clear();// 先清空所有
					double baBal = balanceAvailable != null && !"".equals(balanceAvailable) ? Double.parseDouble(balanceAvailable) : 0.00;
					if (baBal == 0.00) {
						Utils.showToast(getApplicationContext(), "支付余额不足！", Toast.LENGTH_LONG);
						return;
					} else {
						bundle.putString("selectedBal", balanceAvailable);// 传递的参数改为选择的余额
						bundle.putString("balanFlag", "1");// 1代表余额支付
					}
				} else {
					// The card path keeps the incoming extras and adds the chosen card, which is
					// null if no card was ever selected; the points screen then keeps its choice.
					bundle.putSerializable("cashEntity", cashEntity);
					bundle.putString("balanFlag", "2");// 2代表银行卡支付
				}
				// This intent only carries the extras back through setResult. The activity class
				// it names is not started from here.
				Intent intent = new Intent(PopupSelectorPayWayBaiHeActivity.this, PopupPaySelectIModeLifeListActivity.class);
				intent.putExtras(bundle);
				setResult(Common.ACTIVITY_FOR_RESULT_CASH_TO_INTEGRAL_PAY, intent);
				finish();
			}
		});

		/** 使用账户余额 */
		balance_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The hint shows the smaller of the balance and the order total. For example, a
				// balance of 50.00 against an order of 30.00 shows 30.00, while a balance of 20.00
				// shows 20.00.
				if (isChecked) {
					balance_hint_ll.setVisibility(View.GONE);
					// 判断余额是否足够支付订单
					if (Double.parseDouble(balanceAvailable) >= orderSum) {
						Arith.sub(Double.parseDouble(balanceAvailable), orderSum);
						balance_hint_tv.setText("使用账户余额支付：" + setStr(orderSum) + "元");
					} else {
						balance_hint_tv.setText("使用账户余额支付：" + setStr(Double.parseDouble(balanceAvailable)) + "元");
					}
					adapter.setCheck(-1);
					aflag = true;
					// When the balance is chosen, every card is deselected again: each position
					// goes back to false, the selected data is cleared and the list is redrawn.
					if (xflag) { // 银行卡选中状态
						if (isSelected != null) {
							isSelected = null;
						}

						isSelected = new HashMap<Integer, Boolean>();
						// 存到map集合中，默认为false
						for (int i = 0; i < list.size(); i++) {
							isSelected.put(i, false);
						}
						if (beSelectedData.size() > 0) {
							beSelectedData.clear();
						}
						adapter.notifyDataSetChanged();
						adapter.setCheck(-1);
						xflag = false;
					}
				} else {
					balance_hint_ll.setVisibility(View.GONE);
					balance_tv.setText(setStr(Double.parseDouble(balanceAvailable)) + "元");
					adapter.setCheck(-1);
					aflag = false;
				}
			}
		});

		// Row clicks do nothing here. Card selection is reported through mHandler instead.
		cardLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	//添加银行卡
	protected void addBankCardCallBack() {
		// The callback is stored in a static field of the add-card activity and invoked from
		// there.
		PopupAddBankCardNumberActivity.addCardCallback = new AddBankcardCallback() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void getAddResult(Bundle bundle) {
				// The parameter bundle shadows the activity's field, so the extras passed onward
				// stay untouched. The local list likewise shadows the field list.
				cardLv.setVisibility(View.VISIBLE);
				if (bundle != null) {
					ArrayList<BankCardEntity> list = new ArrayList<BankCardEntity>();
					list = (ArrayList<BankCardEntity>) bundle.getSerializable("list");
					String bindCard = bundle.getString("card");
					isIntTag = 1;

					// 添加新卡重新初始化数据
					if (isSelected != null) {
						isSelected = null;
					}

					isSelected = new HashMap<Integer, Boolean>();

					// 存到map集合中，默认为false
					for (int i = 0; i < list.size(); i++) {
						isSelected.put(i, false);
					}

					if (beSelectedData.size() > 0) {
						beSelectedData.clear();
					}
					
					// The adapter receives the new list and the newly bound card, and the
					// selection map is sized to that new list.
					adapter.update(list, bindCard);

					if (list == null) {
						Utils.ToastCenter(getApplicationContext(), "没有获得数据");
						
					} else if (adapter == null) {
						adapter = new SelecterAddBankCardBaiHeAdapterPopup(getApplicationContext(), list, mHandler);
						cardLv.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			}
		};
	}

	/**
	 * 方法描述：用户支付过程中验证账户的余额或者选中的银行卡
	 * 
	 */
	protected void check() {
		// Balance mode records service type 3 and fails if totalFee exceeds the balance. Card mode
		// records type 4 and puts the selected entity's account number into the bundle as cardNo.
		isCheckFlag = true;
		if (aflag) {
			payServiceType = "3";// 3表示选择了余额支付
			// 判断显示余额是否够用
			if (Double.parseDouble(totalFee) > Double.parseDouble(balanceAvailable)) {
				Utils.ToastCenter(getApplicationContext(), "余额不足，不能完成支付！");
				isCheckFlag = false;
				return;
			}
		} else if (xflag) {// 使用银行卡支付
			payServiceType = "4";// 4表示选择了银行卡支付
			cardNo = entity.getAccountno();
			bundle.putString("cardNo", cardNo);
		}
	}

	private String payServiceType;

	/**
	 * Negative amounts show as "0.00". Other amounts get exactly two decimals and no grouping, so
	 * 1234.5 becomes "1234.50" and 0.456 becomes "0.46".
	 */
	private String setStr(double dou) {
		if (dou < 0) {
			return "0.00";
		} else {
			DecimalFormat format = new DecimalFormat("######0.00");
			return format.format(dou);
		}
	}

	/**
	 * Clamps negative amounts to zero and returns any other value unchanged.
	 */
	private double setStr1(double dou) {
		if (dou < 0) {
			return 0.00;
		} else {
			return dou;
		}
	}

	/**
	 * 方法描述：适配器
	 * 
	 */
	protected void setAdapter(ArrayList<BankCardEntity> list) {
		// When an adapter already exists, the list argument is ignored and the current data is
		// just redrawn.
		if (adapter == null) {
			adapter = new SelecterAddBankCardBaiHeAdapterPopup(getApplicationContext(), list, mHandler);
			cardLv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@SuppressWarnings("unchecked")
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Messages with what 2 carry a list whose element 0 is the position-to-selected map
			// and whose element 1 is the clicked BankCardEntity.
			if (msg.what == 2) {
				mlist = (List<Object>) msg.obj;
				Map<Integer, Boolean> map = (Map<Integer, Boolean>) mlist.get(0);
				listItemID.clear();
				if (map != null && map.size() > 0) {
					// This collects the unselected positions. For example, the map {0:false,
					// 1:true, 2:false} gives [0, 2], whose size 2 differs from 3, so a card counts
					// as selected. An empty map gives 0 equal to 0, so no card is selected.
					for (int position = 0; position < map.size(); position++) {
						boolean selected = map.get(position);
						if (!selected) {
							listItemID.add(position);
						}
					}
				}

				if (listItemID.size() == map.size()) { // 没有选中任何的银行卡
					listItemID.clear();
					xflag = false;
				} else {// 有选中的银行卡
					listItemID.clear();
					xflag = true;
					if (aflag) {
						// Unchecking the box also runs the checkbox listener's unchecked branch,
						// which resets the balance text and sets aflag to false before the line
						// below does the same.
						balance_cb.setChecked(false);
						aflag = false;
					}

					entity = (BankCardEntity) mlist.get(1);// 找到你点击的某行item的值
					cashEntity = (BankCardEntity) mlist.get(1);
				}
				// entity is always taken from element 1, while cashEntity, which is sent as
				// cashEntity, only changes when a card is actually selected.
				entity = (BankCardEntity) mlist.get(1);
				// mlist refers to msg.obj itself, so this empties the very list that was sent.
				mlist.clear();
			}
			return false;
		}
	});

	private Button sureBtn;


}
