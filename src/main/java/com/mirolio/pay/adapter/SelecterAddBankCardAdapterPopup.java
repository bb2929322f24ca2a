/*
 * Fills a list of bound bank cards, one row per card with a checkbox and a label of bank name,
 * card name and last four digits, and keeps at most one card chosen. The choice lives in static
 * state of PopupSelectorPayWayActivity: the isSelected map keyed by row position and the
 * beSelectedData list holding the chosen card. Each accepted change appends the map and the card
 * to mlist and sends it to the Handler as message 2. update() supplies a new list and an account
 * number, and while the activity's isIntTag is 1 the matching row selects itself once during
 * getView. Whether a click may change the choice depends on isTag, which setCheck sets or, after
 * setCheckBnakCard(1), the clicked card's types decide.
 */
package com.mirolio.pay.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 该适配器用于填充快捷支付用户绑定过的银行卡列表
 */
public class SelecterAddBankCardAdapterPopup extends BaseAdapter {
	private ArrayList<BankCardEntity> list;
	private BankCardEntity entity;
	private Context context;
	private Handler mHandler;
	private List<Object> mlist = new ArrayList<Object>();
	/**
	 * -1 lets a click change the choice; 1 refuses it with the own-bank credit card toast, and any
	 * other value with the other-bank toast.
	 */
	private int isTag = -1;
	/**
	 * Only 1 makes a click work out isTag from the card itself; the default 2 keeps whatever
	 * setCheck stored.
	 */
	private int checkCardType = 2;
	/**
	 * Account number from update(); the row whose account equals it is selected automatically
	 * while isIntTag is 1.
	 */
	private String card = "";
	private int p =0;
	private ViewHolder viewHolder = null;

	/**
	 * 构造方法
	 * 
	 * @param ctx
	 * @param list
	 */
	public SelecterAddBankCardAdapterPopup(Context ctx,
			ArrayList<BankCardEntity> list, Handler handler) {
		this.context = ctx;
		this.mHandler = handler;
		if (list != null) {
			this.list = list;
		} else {
			this.list = new ArrayList<BankCardEntity>();
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * isSelected must hold an entry for every position, because its Boolean is unboxed for each
	 * row drawn.
	 */
	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, MResource.getIdByName(context,
					"layout", "selector_bankcard_list_item"), null);
			viewHolder = new ViewHolder();
			viewHolder.bankNameTv = (TextView) convertView
					.findViewById(MResource.getIdByName(context, "id",
							"selector_bankcard_list_item_tv"));
			viewHolder.bankCk = (CheckBox) convertView
					.findViewById(MResource.getIdByName(context, "id",
							"pay_set_pay_pwd_checkBox_cb"));
			viewHolder.checkBnakRl = (RelativeLayout) convertView
					.findViewById(MResource.getIdByName(context, "id", "select_bankcard_list_popup_add_item_rl1"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		entity = list.get(position);
		if (PopupSelectorPayWayActivity.isIntTag == 1) {
			if (entity.getAccountno().equals(card)) {
				// Same toggle as a click: if row 2 was false, every entry becomes false and then
				// row 2 true; if row 2 was already true, all entries end false.
				boolean selected = !PopupSelectorPayWayActivity.isSelected.get(position);
				for (Integer key : PopupSelectorPayWayActivity.isSelected.keySet()) {
					PopupSelectorPayWayActivity.isSelected.put(key, false);
					viewHolder.bankCk.setChecked(false);
				}
				BankCardEntity entity = list.get(position);
				System.out.println("-------------------------"+position);
				System.out.println("-------------------------"+entity.getAccountno());
				PopupSelectorPayWayActivity.isSelected.put(position, selected);
				notifyDataSetChanged();
				PopupSelectorPayWayActivity.beSelectedData.clear();
						if (selected) {
							PopupSelectorPayWayActivity.beSelectedData
									.add(list.get(position));
						}
				mlist.add(PopupSelectorPayWayActivity.isSelected);
				mlist.add(entity);
				mHandler.sendMessage(mHandler.obtainMessage(2, mlist));
				viewHolder.bankCk.setChecked(PopupSelectorPayWayActivity.isSelected
						.get(position));
				// Resetting the flag makes the auto-selection run once; the notifyDataSetChanged
				// above redraws the list, and without this reset the matched row would toggle
				// again on that pass.
				PopupSelectorPayWayActivity.isIntTag = 0;
			}
		}
		viewHolder.bankCk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The card decides: acctype "0" with cardtype "1" gives 1, acctype "0" with any
				// other cardtype gives -1, and acctype "1" gives 0; any other acctype leaves isTag
				// unchanged, so the previous verdict stands.
				if (checkCardType == 1) {
					entity = list.get(position);
					String acctype = entity.getAcctype();
					String cardtype = entity.getCardtype();
					if ("0".equals(acctype)) {//0:本行卡,1:他行卡
						isTag = -1;
						if ("1".equals(cardtype)) {//0:借记卡,1:信用卡
							isTag = 1;
						} else if("0".equals(cardtype)){
							isTag = -1;
						}
					}else if ("1".equals(acctype)) {
						isTag = 0;
					}
					
				}
				// Accepted click: toggles this row as in the auto-selection, puts the card into
				// beSelectedData only when it ends selected, and reports the map and card as
				// message 2.
				if (isTag == -1) {
					boolean selected = !PopupSelectorPayWayActivity.isSelected.get(position);
					for (Integer key : PopupSelectorPayWayActivity.isSelected.keySet()) {
						PopupSelectorPayWayActivity.isSelected.put(key, false);
					}
					BankCardEntity entity = list.get(position);
					System.out.println("-------------------------"+position);
					System.out.println("-------------------------"+entity.getAccountno());
					PopupSelectorPayWayActivity.isSelected.put(position, selected);
					notifyDataSetChanged();
					PopupSelectorPayWayActivity.beSelectedData.clear();
							if (selected) {
								PopupSelectorPayWayActivity.beSelectedData
										.add(list.get(position));
							}
					mlist.add(PopupSelectorPayWayActivity.isSelected);
					mlist.add(entity);
					mHandler.sendMessage(mHandler.obtainMessage(2, mlist));
				}else {
					if (isTag == 1) {
						Utils.ToastCenter(context, "暂不支持本行信用卡加积分的混合支付方式！");
					} else {
						Utils.ToastCenter(context, "暂不支持非本行卡加积分的混合支付方式！");
					}
					// A refused click shows a toast, clears every selection and the chosen card,
					// unchecks the clicked box, redraws the rows and tells the screen (message 2)
					// that no card is chosen.
					boolean wasSelected = PopupSelectorPayWayActivity.isSelected.get(position);
					for (Integer key : PopupSelectorPayWayActivity.isSelected.keySet()) {
						PopupSelectorPayWayActivity.isSelected.put(key, false);
					}
					CompoundButton cb = (CompoundButton) v;
					cb.setChecked(false);
					PopupSelectorPayWayActivity.beSelectedData.clear();
					notifyDataSetChanged();
					mlist.add(PopupSelectorPayWayActivity.isSelected);
					mlist.add(list.get(position));
					mHandler.sendMessage(mHandler.obtainMessage(2, mlist));
				}
			}
		});

		// Every row takes its checked state from isSelected, also after a refused click, so a
		// recycled box keeps no earlier state.
		viewHolder.bankCk.setChecked(PopupSelectorPayWayActivity.isSelected
				.get(position));
		String bankNameTvString = (entity.getBankName() + "  " + entity.getCardName());
		// Takes the last four characters, so the account number needs at least four; for example
		// 6222001234567890 gives 7890.
		String bankCardStr = entity.getAccountno().substring(entity.getAccountno().length() - 4,entity.getAccountno().length());
		viewHolder.bankNameTv.setText(bankNameTvString + " (尾号" + bankCardStr + ")");
		return convertView;
	}

	/**
	 * Sets the verdict used for clicks when checkCardType is not 1.
	 */
	public void setCheck(int isTag){
		this.isTag = isTag;
	}
	
	public void setCheckBnakCard(int checkCardType){
		this.checkCardType = checkCardType;
	}
	
	/**
	 * Unlike the constructor, this stores the list as given; the invalidation makes the list
	 * redraw, and the new card is matched in the next getView while isIntTag is 1.
	 */
	public void update(ArrayList<BankCardEntity> l, String strCard) {
		this.card = strCard;
		this.list = l;
		notifyDataSetInvalidated();
	}
	
	class ViewHolder {
		TextView bankNameTv;
		CheckBox bankCk;
		RelativeLayout checkBnakRl;
	}

}
