/*
 * Binds a list of point-based payment types to ListView rows and lets the user pick one row and
 * enter an amount for it. Each row shows a logo, a name, a balance, and a deductible value
 * computed by CutOutArith.cutOutDiv from the balance and the consume value. Each row also has an
 * amount field and a radio button. Tapping a row changes the shared isSelected array, refreshes
 * the visible radios and posts message 18 carrying [isSelected, entity, amount text, row]. Every
 * edit of an amount field posts message 17 with a String array. The ListView must be set through
 * setmListView before any tap or edit, because those paths find views with getChildAt(position
 * minus first visible position).
 */
package com.mirolio.pay.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.mirolio.pay.util.CutOutArith;
import com.mirolio.pay.util.ExtendedEditText;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows stay in step through shared mutable fields: viewHolder and entity point at the row bound
 * most recently, oBMoney holds the value last computed for any row, and map caches each row's
 * amount text.
 */
public class IntegralConvertSelectListAdapter extends BaseAdapter {
	private final LayoutInflater mLayoutInflater;
	private Activity context;
	private IntegralConvertSelectEntitiy entity = null;
	private Handler mHandler;
	private List<Object> mlist = new ArrayList<Object>();

	/**
	 * Row position to the amount text last shown in that row's field; a tap reads it back as the
	 * amount to report.
	 */
	private SparseArray<String> map = null;
	private List<IntegralConvertSelectEntitiy> integralTypeList1;
	/**
	 * Selection flags owned by the caller and changed here in place, so the caller sees each tap.
	 */
	private SparseArray<Boolean> isSelected;
	private ViewHolder viewHolder = null;
	private ListView mListView;
	/**
	 * One-shot flag: showIntegarMoney(1, ...) sets it to 1, the next setItemEdtData reports it as
	 * c and then resets it to -1.
	 */
	int mTag = -1;
	private int inputTextPos = 0;
	private int countInt = 0;
	/**
	 * Row whose radio updateListView last refreshed; -1 until the first tap.
	 */
	private int oCbPos = -1;
	/**
	 * Row last reported in message 18; -1 until the first tap, after which a tap on another row
	 * goes through setCheckBoxRadio.
	 */
	private int oPos = -1;
	private int nPos = -1;
	private String usabInrPayMoney = "0";
	private String totalFee = "0";

	private double oBMoney = 0;
	boolean b = false;

	class ViewHolder {
		RelativeLayout cbLay;
		ImageView logoImg;
		TextView payTypeTv;// 支持类型
		TextView ingeraNumTv;// 支持个数
		TextView ingeraMoney;// 减免金额
		ExtendedEditText integralEt;// 输入框
		RadioButton selectCk;// 选择类型
	}

	public ListView getmListView() {
		return mListView;
	}

	public void setmListView(ListView mListView) {
		this.mListView = mListView;
	}

	/**
	 * 初始化
	 */
	public IntegralConvertSelectListAdapter(Activity context,
			List<IntegralConvertSelectEntitiy> integralTypeList1,
			Handler mHandler, String usabInrPayMoney, String totalFee,
			SparseArray<Boolean> isSelected) {
		this.context = context;
		mLayoutInflater = LayoutInflater.from(context);
		this.mHandler = mHandler;
		this.usabInrPayMoney = usabInrPayMoney;
		this.totalFee = totalFee;
		this.isSelected = isSelected;
		this.integralTypeList1 = integralTypeList1;
		// Creates the per-row text cache used by the listeners.
		if (map == null) {
			map = new SparseArray<String>();
		}

	}

	@Override
	public int getCount() {
		// A null or empty list gives zero rows.
		if (integralTypeList1 != null && integralTypeList1.size() > 0)
			return integralTypeList1.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the entity, so callers must look rows up in the list
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only a freshly inflated view is bound. A recycled view keeps the text, listeners and
		// data of the row it was made for, and only its row layout tag moves to the new position.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// initData reads this field, so it must be set before binding.
			entity = integralTypeList1.get(position);
			int pop_pay_type_item = MResource.getIdByName(context, "layout",
					"activity_popup_pay_select_ingeral_mode_bound_item");
			convertView = mLayoutInflater.inflate(pop_pay_type_item, null);
			viewHolder.cbLay = (RelativeLayout) convertView
					.findViewById(MResource.getIdByName(context, "id",
							"activity_popup_pay_select_ingeral_mode_cb_lay"));
			viewHolder.logoImg = (ImageView) convertView
					.findViewById(MResource.getIdByName(context, "id",
							"activity_popup_pay_select_ingeral_mode_logo_iv"));
			viewHolder.payTypeTv = (TextView) convertView
					.findViewById(MResource.getIdByName(context, "id",
							"activity_popup_pay_select_ingeral_mode_name_tv"));
			viewHolder.ingeraNumTv = (TextView) convertView
					.findViewById(MResource.getIdByName(context, "id",
							"activity_popup_pay_select_ingeral_mode_num_tv"));
			viewHolder.ingeraMoney = (TextView) convertView
					.findViewById(MResource.getIdByName(context, "id",
							"activity_popup_pay_select_ingeral_mode_money_tv"));
			viewHolder.integralEt = (ExtendedEditText) convertView
					.findViewById(MResource.getIdByName(context, "id",
							"activity_popup_pay_select_ingeral_mode_edit_et"));
			viewHolder.selectCk = (RadioButton) convertView
					.findViewById(MResource.getIdByName(context, "id",
							"pay_set_pay_pwd_checkBox_cb"));

			viewHolder.selectCk.setTag(position);
			viewHolder.integralEt.setTag(position);
			viewHolder.cbLay.setTag(position);

			// Set before the watcher is attached at the next steps, so this initial "0.00" posts
			// no message.
			viewHolder.integralEt.setText("0.00");

			map.put(position, "0.00");
			convertView.setTag(viewHolder);
			// Reads the viewHolder field, which must still be this row's holder at this point.
			selectRbListener();

			viewHolder.integralEt.clearTextChangedListeners();
			edtChangedListener(position);

			// 设置数据
			initData(position);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.cbLay.setTag(position);
		return convertView;
	}

	/**
	 * 初始化界面
	 */
	private void initData(int position) {

		String logo = entity.getLogo();
		Picasso.with(context).load(logo).into(viewHolder.logoImg);
		
		viewHolder.payTypeTv.setText(entity.getSimpleName()+"(元)");
		viewHolder.ingeraNumTv.setText("(" + entity.getBalance());
		oBMoney = CutOutArith.cutOutDiv(
				CutOutArith.strPreDou(entity.getBalance()),
				CutOutArith.strPreDou(entity.getConsumeValue()));
		viewHolder.ingeraMoney.setText(Utils.setStr(oBMoney));

	}

	/**
	 * edt 监听
	 * 
	 * @param position
	 */
	private void edtChangedListener(final int position) {
		viewHolder.integralEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// The edited row comes from the captured position, not from a view tag.
				inputTextPos = position;

				String inputText = s.toString().trim();
				if (inputText == null || inputText.equals("")) {
					inputText = "0.00";
				}

				inputTextIsLegal(position, inputText);
				// The defaults passed here are money "0.00", errorType "-1" and a "-1", which
				// setItemEdtData overwrites depending on the text.
				setItemEdtData(inputTextPos, inputText, "0.00", "-1", "-1");

			}
		});
	}

	/**
	 * 取消指定位置的勾选状态
	 * 
	 * @param position
	 */
	public void errorCbState(final int position) {

		int firstPosition = mListView.getFirstVisiblePosition();

		RadioButton rb = (RadioButton) mListView.getChildAt(position
				- firstPosition)
				.findViewById(
						MResource.getIdByName(context, "id",
								"pay_set_pay_pwd_checkBox_cb"));

		rb.setChecked(false);

		isSelected.put(position, false);
	}

	/**
	 * 单选监听
	 */
	private void selectRbListener() {
		// The row's own holder: the viewHolder field moves on to each row bound after this one.
		final ViewHolder holder = viewHolder;

		viewHolder.integralEt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {
				touchedView.setFocusable(true);
				((EditText) touchedView).setCursorVisible(true);

				touchedView.setFocusableInTouchMode(true);
				touchedView.requestFocus();// 获取焦点

				// Returning false leaves the touch to the EditText, so the cursor still moves and
				// the keyboard still opens.
				return false;
			}
		});

		viewHolder.cbLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ck) {
				// Shared with setItemEdtData, which sends it as the last clicked row in message
				// 17.
				countInt = (Integer) ck.getTag();
				Utils.closeKeyboard(context);
				boolean flag = true;
				// Clears every selected row; a row that was selected and is the one tapped is not
				// toggled back on. Example: flags {0:false, 1:true}. Tapping row 0 clears row 1
				// and checks row 0. Tapping row 1 instead leaves every flag false.
				for (int i = 0; i < integralTypeList1.size(); i++) {
					// Each index below the list size needs an entry in isSelected, because the
					// comparison unboxes it.
					if (true == isSelected.get(i)) {
						if (true == isSelected.get(i)
								&& i == (Integer) ck.getTag()) {
							oCbPos = countInt;
							flag = false;
						}
						getSubjectItemMap().put(i, false);
					}
				}
				if (flag) {
					holder.selectCk.toggle();
					getSubjectItemMap().put(countInt,
							holder.selectCk.isChecked());
				}

				// Runs after isSelected has its new values, so the radios show the final state.
				updateListView(countInt, oCbPos);
				String money_temp;
				// The same list object was sent with the previous message 18, and it is emptied
				// here before being refilled.
				mlist.removeAll(mlist);

				if (isSelected.get(countInt)) { // true时，选中状态
					if (map != null && map.get(countInt) != null
							&& !map.get(countInt).equals("")) {
						money_temp = map.get(countInt);
					} else {
						money_temp = "0.00";
					}

					// A lone "." or more than one decimal point stops the tap with a toast and
					// sends no message.
					if (".".equals(money_temp)
							|| Utils.countDecimalPoints(money_temp) > 1) {
						Utils.showToast(context, "输入的金额不正确！", Toast.LENGTH_LONG);
						return;
					}
					// Recomputed for the tapped row, because oBMoney may still hold the value of
					// another row.
					oBMoney = CutOutArith
							.cutOutDiv(CutOutArith.strPreDou(integralTypeList1.get(countInt).getBalance()),CutOutArith
									.strPreDou(integralTypeList1.get(countInt).getConsumeValue()));

					if ("".equals(money_temp) || money_temp.length() == 0) {
						Utils.showToast(context, "输入金额不能为空！", Toast.LENGTH_LONG);
						return;

					} else if (CutOutArith.strPreDou(money_temp) > oBMoney) {

						Utils.showToast(context, "积分余额不足！", Toast.LENGTH_LONG);
						return;

					} else if (CutOutArith.strPreDou(money_temp) > CutOutArith.strPreDou(usabInrPayMoney)) {
						Utils.showToast(context, "输入的积分金额已超过积分支付金额上限！",
								Toast.LENGTH_LONG);
						return;
					}

					double d_money_temp=CutOutArith.strPreDou(money_temp);
					IntegralConvertSelectEntitiy integralConvertSelectEntitiy =integralTypeList1.get(countInt);
					integralConvertSelectEntitiy.setMoney(Utils.setStr(d_money_temp));

					// The first tap records its row in oPos and reports it directly.
					if (oPos == -1) { // 第一次点击

						oPos = countInt;
						mlist.add(isSelected);
						mlist.add(integralConvertSelectEntitiy);
						mlist.add(money_temp);
						mlist.add(oPos);
						mHandler.sendMessage(mHandler.obtainMessage(
								18, mlist));
						System.out.println("++++++++++++++++integral+++++++++++++++"
										+ money_temp);

					} else if (oPos != countInt) {
						nPos = countInt;
						setCheckBoxRadio(oPos, nPos, integralConvertSelectEntitiy, money_temp);
						System.out.println("+++-------+integral+++++------+++"
										+ money_temp);
					} else {
						mlist.add(isSelected);
						mlist.add(integralConvertSelectEntitiy);
						mlist.add(money_temp);
						mlist.add(countInt);
						mHandler.sendMessage(mHandler.obtainMessage(
								18, mlist));
						System.out
								.println("++*******++integral++++++******++++"
										+ money_temp);
					}

				} else { // false时，未选中状态

					// setText inside fires this row's watcher, so message 17 is posted before any
					// message 18. The map then holds the formatted zero that is read back below.
					showIntegarMoney(0, countInt, 0.00);

					String money_temp2;
					if (map != null && map.get(countInt) != null
							&& !map.get(countInt).equals("")) {
						money_temp2 = map.get(countInt);
					} else {
						money_temp2 = "0.00";
					}
					// 非输入状态时，直接set数据
					double d_money_temp2 = CutOutArith.strPreDou(money_temp2);
					IntegralConvertSelectEntitiy integralConvertSelectEntitiy =integralTypeList1.get(countInt);
					integralConvertSelectEntitiy.setMoney(Utils.setStr(d_money_temp2));

					if (oPos == -1) { // 第一次点击

						oPos = countInt;
						mlist.add(isSelected);
						mlist.add(integralConvertSelectEntitiy);
						mlist.add(money_temp2);
						mlist.add(oPos);
						mHandler.sendMessage(mHandler.obtainMessage(
								18, mlist));
						System.out.println("++++++++++++++++integral+++++++++++++++"
										+ money_temp2);

					} else if (oPos != countInt) {
						nPos = countInt;
						setCheckBoxRadio(oPos, nPos, integralConvertSelectEntitiy, money_temp2);
						System.out.println("+++-------+integral+++++------+++"
										+ money_temp2);

					} else {
						mlist.add(isSelected);
						mlist.add(integralConvertSelectEntitiy);
						mlist.add(money_temp2);
						mlist.add(countInt);
						mHandler.sendMessage(mHandler.obtainMessage(
								18, mlist));
						System.out
								.println("++*******++integral++++++******++++"
										+ money_temp2);
					}

				}
			}

		});

	}

	/**
	 * 获取
	 */
	public SparseArray<Boolean> getSubjectItemMap() {
		// Returns the caller's own array, not a copy.
		return isSelected;
	}

	/**
	 * 刷新勾选框状态
	 * 
	 * @param countInt 当前点击位置
	 * @param oCbPos 上次勾选位置
	 */
	private void updateListView(int countInt, int oCbPos) {
		int firstPosition = mListView.getFirstVisiblePosition();

		// No radio has been refreshed yet. The last row's radio is synced when it is unchecked,
		// and the tapped row counts as the previous one, so only that radio is refreshed below.
		if (oCbPos == -1) {
			// The last row must be visible, or getChildAt returns null for it.
			if (!isSelected.get(isSelected.size() - 1)) {// 最后一项未选中时刷新其view
				RadioButton rb = (RadioButton) mListView.getChildAt(
						isSelected.size() - 1 - firstPosition).findViewById(
						MResource.getIdByName(context, "id",
								"pay_set_pay_pwd_checkBox_cb"));
				rb.setChecked(isSelected.get(isSelected.size() - 1));
			}
			this.oCbPos = countInt;
			oCbPos = countInt;
		}

		// The same row tapped twice needs one radio refreshed; different rows need both the old
		// and the new radio refreshed.
		if (oCbPos == countInt) {
			RadioButton rb = (RadioButton) mListView.getChildAt(
					oCbPos - firstPosition).findViewById(
					MResource.getIdByName(context, "id",
							"pay_set_pay_pwd_checkBox_cb"));
			rb.setChecked(isSelected.get(oCbPos));

		} else {

			RadioButton rb_old = (RadioButton) mListView.getChildAt(
					oCbPos - firstPosition).findViewById(
					MResource.getIdByName(context, "id",
							"pay_set_pay_pwd_checkBox_cb"));
			rb_old.setChecked(isSelected.get(oCbPos));

			RadioButton rb1 = (RadioButton) mListView.getChildAt(
					countInt - firstPosition).findViewById(
					MResource.getIdByName(context, "id",
							"pay_set_pay_pwd_checkBox_cb"));
			rb1.setChecked(isSelected.get(countInt));

			this.oCbPos = countInt;

		}
		// 勾选后设置editText焦点状态
		ExtendedEditText mEdit = (ExtendedEditText) mListView.getChildAt(
				countInt - firstPosition).findViewById(
				MResource.getIdByName(context, "id",
						"activity_popup_pay_select_ingeral_mode_edit_et"));

		// Gives the tapped row's amount field focus, so typing goes straight to it.
		mEdit.setFocusable(true);
		mEdit.requestFocus();// 获取焦点
		mEdit.setCursorVisible(true);
		mEdit.setFocusableInTouchMode(true);
	}

	/**
	 * 给指定位置item设置editText 数据
	 * 
	 * @param countInt
	 *            item位置
	 * @param str
	 *            inputText字符串
	 * @param money
	 * @param errorType
	 * @param a
	 */
	private void setItemEdtData(int countInt, String str, String money, String errorType, String a) {

		// The limit for this row, used both for the early return and for errorType.
		oBMoney = CutOutArith.cutOutDiv(
				CutOutArith.strPreDou(integralTypeList1.get(countInt).getBalance()),
				CutOutArith.strPreDou(integralTypeList1.get(countInt).getConsumeValue()));

		// Empty text sets a to "0" and reports "0.00"; this caller never passes empty text,
		// because afterTextChanged turns it into "0.00".
		if (!"".equals(str) && str.length() != 0) {
			// "." alone, or a value Utils.countDecimalPoints rejects, sets errorType to "0" and reports "0.00".
			if (!".".equals(str) && Utils.countDecimalPoints(str) <= 1) {
				// Example: a row value of 50 and a limit of 30. Typing "40" shows a toast and
				// returns, so neither the map nor the entity changes and no message 17 is sent.
				// Typing "60" skips this check and is reported with errorType "1".
				if (CutOutArith.strPreDou(str) <= oBMoney
						&& CutOutArith.strPreDou(str) > CutOutArith
								.strPreDou(usabInrPayMoney)) {
					Utils.showToast(context, "输入金额已超过积分支付金额上限!",
							Toast.LENGTH_LONG);
					return;
				}

				if (CutOutArith.strPreDou(str) != 0) {

					money = Utils.setStr(CutOutArith.strPreDou(str));
					// errorType = "1" marks an amount above the row's balance, and that amount is sent
					// reformatted. An amount within the balance sets a = "0" and is kept exactly
					// as typed.
					if (CutOutArith.strPreDou(str) > oBMoney) {
						errorType = "1";
					} else {
						a = "0";
						money = str;
					}
				} else {
					money = "0.00";
					a = "0";
				}
			} else {
				errorType = "0";
				str = "0.00";
			}
		} else {
			a = "0";
			str = "0.00";
		}

		// Captured before the reset below, so a value of 1 is reported once.
		String c = String.valueOf(mTag);

		if (mTag == 1) {
			mTag = -1;
		}

		// Runs before sendInputResult, so a later tap on this row reads this text.
		map.put(countInt, str);

		IntegralConvertSelectEntitiy integralConvertSelectEntitiy =integralTypeList1.get(countInt);
		integralConvertSelectEntitiy.setMoney(money);

		// Message 17 payload order: text, last clicked row, errorType, a, c, edited row.
		sendInputResult(new String[] { str, String.valueOf(this.countInt), errorType, a, c, String.valueOf(countInt)});
	}

	/**
	 * 输入框有效无效提示
	 * 
	 * @param position
	 * @param str
	 */
	public void inputTextIsLegal(int position, String str) {
		// The row must be visible, because its field is found through getChildAt.
		int firstPosition = mListView.getFirstVisiblePosition();

		ExtendedEditText editText = (ExtendedEditText) mListView.getChildAt(
				position - firstPosition).findViewById(
				MResource.getIdByName(context, "id",
						"activity_popup_pay_select_ingeral_mode_edit_et"));

		Utils.inputTextIsLegal(editText, str);
	}

	/**
	 * 切换勾选位置，清空旧位置输入框
	 * 
	 * @param oPos
	 * @param nPos
	 * @param integralConvertSelectEntitiy
	 * @param money_temp
	 */
	public void setCheckBoxRadio(int oPos, int nPos,
			IntegralConvertSelectEntitiy integralConvertSelectEntitiy, String money_temp) {
		// Clears the shared payload list before it is filled for the new row.
		mlist.removeAll(mlist);

		int firstPosition = mListView.getFirstVisiblePosition();

		ExtendedEditText editText = (ExtendedEditText) mListView.getChildAt(
				oPos - firstPosition)
				.findViewById(
						MResource
								.getIdByName(context, "id",
										"activity_popup_pay_select_ingeral_mode_edit_et"));

		// Limits the old row's field to 12 characters.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		// Fires the old row's watcher, so a message 17 for the old row goes out before the message
		// 18 below.
		editText.setText("0.00");

		// Only the field changes here; the parameter of the same name is the row being left.
		this.oPos = nPos; // 更改旧位置
		mlist.add(isSelected);
		mlist.add(integralConvertSelectEntitiy);
		mlist.add(money_temp);
		mlist.add(nPos);
		// Payload order matches the tap handler: isSelected, entity, amount text, new row.
		mHandler.sendMessage(mHandler.obtainMessage(18, mlist));
	}

	/**
	 * 输入金额监听
	 * 
	 * @param result
	 */
	public void sendInputResult(String[] result) {
		// what 17 with the String array as obj; the handler must cast obj back to String[].
		Message message = new Message();
		message.what = 17;
		message.obj = result;
		mHandler.sendMessage(message);
	}

	Runnable updateThread;
	Handler sHandler;

	/**
	 * 显示可抵扣金额
	 * 
	 * @param mtag
	 * @param position
	 * @param money
	 */
	public void showIntegarMoney(int mtag, int position, double money) {
		// The row must be visible, because its field is found through getChildAt.
		int firstPosition = mListView.getFirstVisiblePosition();

		ExtendedEditText editText = (ExtendedEditText) mListView.getChildAt(
				position - firstPosition)
				.findViewById(
						MResource
								.getIdByName(context, "id",
										"activity_popup_pay_select_ingeral_mode_edit_et"));

		// Any mtag other than 1 leaves an already set flag untouched.
		if (mtag == 1) {
			mTag = 1;
		}

		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		// Fires the row's watcher synchronously, which also writes the map. The put below then
		// replaces that entry with this formatted amount.
		editText.setText(Utils.setStr(money));

		map.put(position, Utils.setStr(money));
	}

	/**
	 * 积分数换算为金额（除以100）
	 * 
	 * @param integarNumber
	 *            积分数
	 * @return 积分金额
	 */
	public static double getMinScrore(double integarNumber) {

		// Example: 250 points give 2.5; zero returns 0 directly.
		if (integarNumber == 0) {
			return 0;
		} else {
			return integarNumber / 100;
		}
	}

}
