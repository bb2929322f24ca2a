/*
 * Adapts a list of point-account entities to rows showing a logo loaded with Picasso and a short
 * name. The balance followed by "分" is added only when the Flag passed to the constructor is true.
 * getView inflates a row and its ViewHolder once, then binds the logo and name on every call, so a
 * recycled row shows the entity at its current position.
 */
package com.mirolio.pay.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;

import java.util.List;

public class IntegralExchangeListAdapter extends BaseAdapter {

	private final LayoutInflater mLayoutInflater;
	private Activity activity;
	private List<IntegralConvertSelectEntitiy> list;// 收银台列表
	/**
	 * Fixed at construction; decides whether balances are written at all.
	 */
	private boolean Flag = false;

	public IntegralExchangeListAdapter(Activity activity,
			List<IntegralConvertSelectEntitiy> list, boolean Flag) {
		super();
		this.activity = activity;
		mLayoutInflater = LayoutInflater.from(activity);
		this.list = list;
		this.Flag = Flag;
	}

	@Override
	public int getCount() {
		// A null or empty list yields zero rows.
		if (null != list && list.size() > 0) {
			return list.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int pos) {
		// Returns the position itself, not the entity.
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	class ViewHolder {
		// logo、名称、余额
		ImageView logoImg;
		TextView nameTv, balanceTv;
	}

	@Override
	public View getView(int pos, View view, ViewGroup arg2) {
		ViewHolder holder = null;
		if (null == view) {
			holder = new ViewHolder();
			view = mLayoutInflater.inflate(MResource.getIdByName(activity,"layout",
					"activity_popup_pay_select_integral_mode_list_item"), null);
			// logo
			holder.logoImg = (ImageView) view
					.findViewById(MResource.getIdByName(activity,"id",
							"integral_mode_list_item_logo_iv"));
			// 支付方式名称
			holder.nameTv = (TextView) view.findViewById(MResource.getIdByName(activity,"id",
					"integral_mode_list_item_name_tv"));
			// 支付方式余额
			holder.balanceTv = (TextView) view
					.findViewById(MResource.getIdByName(activity,"id",
							"integral_mode_list_item_balance_tv"));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Binding happens outside the inflate branch, so recycled views are refreshed with this
		// position's entity.
		IntegralConvertSelectEntitiy entity = list.get(pos);
		String logo = entity.getLogo();
		Picasso.with(activity).load(logo).into(holder.logoImg);
		holder.nameTv.setText(entity.getSimpleName());
		// When Flag is false, the balance view keeps whatever text the layout gives it.
		if (Flag) {
			holder.balanceTv.setText(entity.getBalance() + "分");
		}
		return view;
	}

}
