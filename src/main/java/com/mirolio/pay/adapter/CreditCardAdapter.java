/*
 * Builds the rows for a list or grid of instalment plans, one NumOfPaymentInfos entry per row.
 * Each row shows the repayment amount and term count, plus the per-term fee and fee rate. getView
 * marks the row at the chosen position in red and draws every other row in gray.
 */
package com.mirolio.pay.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.entity.NumOfPaymentInfos;

import java.util.List;

public class CreditCardAdapter extends BaseAdapter {

	/**
	 * Entry of the row being bound, reassigned on every getView call, so it holds only the most
	 * recently bound entry.
	 */
	private NumOfPaymentInfos mEntity;
	private List<NumOfPaymentInfos> creditList = null;
	private LayoutInflater layoutInflater;
	private Context mContext;
	/**
	 * Highlighted position; the starting value -1 matches no position, so no row is red until
	 * setSeclection is called.
	 */
	private int clickTemp = -1;

	public CreditCardAdapter(Context context, List<NumOfPaymentInfos> creditList) {
		mContext = context;
		this.creditList = creditList;
		layoutInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Only stores the position. Rows show the new colors the next time getView draws them.
	 */
	public void setSeclection(int position) {
		clickTemp = position;
	}

	@Override
	public int getCount() {
		return creditList.size();
	}

	@Override
	public Object getItem(int position) {
		return creditList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row view already carries its ViewHolder as its tag, so inflation and view
		// lookups happen only for new rows.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(MResource.getIdByName(mContext, "layout", "item_pay_details_credit_card_gv"), null);
			holder.mCreditLl = (LinearLayout) convertView.findViewById(MResource.getIdByName(mContext, "id", "credit_card_item_ll"));
			holder.nameTv = (TextView) convertView.findViewById(MResource.getIdByName(mContext, "id", "credit_card_item_name_tv"));
			holder.typeTv = (TextView) convertView.findViewById(MResource.getIdByName(mContext, "id", "credit_card_item_type_tv"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		mEntity = creditList.get(position);
		// Both branches set the background and both text colors, because a recycled view may still
		// show the other state from its previous position.
		if (clickTemp == position) {
			holder.mCreditLl.setBackground(mContext.getResources().getDrawable(MResource.getIdByName(mContext, "drawable", "item_credit_card_gv_red_sp")));
			holder.nameTv.setTextColor(mContext.getResources().getColor(MResource.getIdByName(mContext, "color", "pay_red")));
			holder.typeTv.setTextColor(mContext.getResources().getColor(MResource.getIdByName(mContext, "color", "pay_red")));
		} else {
			holder.mCreditLl.setBackground(mContext.getResources().getDrawable(MResource.getIdByName(mContext, "drawable", "item_credit_card_gv_gray_sp")));
			holder.nameTv.setTextColor(mContext.getResources().getColor(MResource.getIdByName(mContext, "color", "pay_black")));
			holder.typeTv.setTextColor(mContext.getResources().getColor(MResource.getIdByName(mContext, "color", "pay_text_font_cr")));
		}
		// Example: an entry with getMoRepymtAmt 100, getAgingTrm 12, getPerInstlRpyPcdFee 5 and
		// getPcdFeeRate 0.6 gives the texts "100元 * 百合12期" and "含手续费5元/期,费率0.6%".
		String name = mEntity.getMoRepymtAmt() + "元" + " * " + "百合"
				+ mEntity.getAgingTrm() + "期";
		String type = "含手续费" + mEntity.getPerInstlRpyPcdFee() + "元/期,费率"
				+ mEntity.getPcdFeeRate() + "%";
		holder.nameTv.setText(name);
		holder.typeTv.setText(type);

		return convertView;
	}

	/**
	 * Holds the three views of one row, so getView can rebind them without new findViewById calls.
	 */
	class ViewHolder {
		LinearLayout mCreditLl;
		TextView nameTv;
		TextView typeTv;
	}
}
