/*
 * Shows a list of strings, one text row each, and reports a tap to the owner by sending a Message
 * to the Handler passed in. The Message has what = 1 and carries the tapped position under the key
 * "selIndex". setList swaps in new data and refreshes the list.
 */
package com.mirolio.pay.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;

import java.util.ArrayList;
import java.util.List;

public class OptionsAdapter extends BaseAdapter{
	
	private ArrayList<String> list= new ArrayList<String>();
	private Activity activity = null;
	private Handler handler;
	
	public OptionsAdapter(Activity act,Handler handler,List<String> list){
		this.activity = act;
		this.handler = handler;
		// The cast needs an ArrayList; any other List implementation throws ClassCastException
		// here.
		this.list = (ArrayList<String>) list;
	}
	
	public void setList(ArrayList<String> data){
		this.list = data;
		// Triggers the ListView to rebind rows against the new data.
		this.notifyDataSetChanged();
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

	class ViewHolder{
		private TextView textView;
		private Button ibtnDel;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		if(view == null){
			viewHolder = new ViewHolder();
			LayoutInflater flater = LayoutInflater.from(activity);
			view = flater.inflate(MResource.getIdByName(activity, "layout", "ui_login_option_item"), null);
			viewHolder.textView = (TextView)view.findViewById(MResource.getIdByName(activity,"id","login_option_item_text"));
			view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)view.getTag();
		}
		
		viewHolder.textView.setText(list.get(position));
		// The listener is set again on every bind, so a recycled row reports its current position
		// rather than the one it was inflated for.
		viewHolder.textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				// The receiving handler reads the index from "selIndex" and tells this message
				// apart by what == 1.
				bundle.putInt("selIndex", position);
				msg.setData(bundle);
                msg.what = 1;
                handler.sendMessage(msg);
			}
		});
		
		return view;
	}
}
