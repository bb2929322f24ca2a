/*
 * Backs a ListView of point accounts in which the user selects one row with a radio button and
 * types how many points to exchange. Input in the selected row is checked against that row's scale
 * string "a:b", and the converted amount is written into the row's label. getView inflates and
 * binds each row once, then setListener wires a click on the row's checkRl plus a touch listener
 * and a TextWatcher on its edit field. The click handler, the watcher and checkInteger share
 * selectInt, selectOldInt, accontInt, itemIndex and errorType, and they reach row views through
 * mListView, so setmListView must be called before any row is clicked. A validation error is shown
 * as a toast 1.5 seconds after the last failing edit, posted through the static mHandler.
 */
package com.mirolio.pay.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.entity.TgBusinessEntity;
import com.mirolio.pay.util.Arith;
import com.mirolio.pay.util.ExtendedEditText;
import com.mirolio.pay.util.Utils;

import java.util.HashMap;
import java.util.List;

public class IntegralExchangeAlrealyListAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    private Activity activity;

    private List<TgBusinessEntity> list;// 收银台列表

    private ListView mListView;		//用来定位可见的Item
    
    /**
     * Checked state per row, keyed by the entity's custId. The caller's map is stored as given and
     * handed back by getSubjectItemMap. getView unboxes the entry for each row, so every custId in
     * list needs an entry.
     */
    private HashMap<String, Boolean> mAMap;

    /**
     * Filled by checkRatio from the entity being validated; checkInteger reads index 0 as points
     * and index 1 as the converted amount right after checkRatio has run.
     */
    private String[] scaleParts = null;
    /**
     * updateThread reads this when the delayed toast fires, so the value at that moment decides
     * which message appears.
     */
    private int errorType = -1;		//错误类型：-1正确，0不是兑换比例的倍数，1积分余额不足
    /**
     * Integer part of scaleParts[0], set by checkRatio and shown in the "multiple of" toast.
     */
    private int ratio;		//多少积分兑换 多少元	默认前面的积分
    
    static final long TIME = 1500L;		//定时器时间

    /**
     * Position of the row whose edit field was last touched; the watcher acts only when this
     * equals selectInt.
     */
    private int accontInt = 0;		//text监听标示状态
    /**
     * Position of the row last clicked, taken from checkRl's tag; getEditInteger and getPosInt
     * read it.
     */
    private int itemIndex=0;		//当前点击的item
    private int selectInt = -1;		//存储选中ID
    private int selectOldInt = -1;		//存储前一次选中ID
    boolean firstFlag = false;			//是否第一次默认点击

    private String integralss;  


    /**
     * 是否可以兑换余额
     */
    private boolean exFlag = true;

    TgBusinessEntity entity = null;
    /**
     * Holder of the row most recently inflated in getView; setListener and EditChangedListener
     * capture it at once because the next inflation replaces it.
     */
    ViewHolder viewHolder = null;

	  
    public IntegralExchangeAlrealyListAdapter(Activity activity,
            List<TgBusinessEntity> list,HashMap<String, Boolean> map) {
        super();
        this.activity = activity;
        mLayoutInflater = LayoutInflater.from(activity);
        this.list = list;
        this.mAMap = map;
        // The map is kept by reference, not copied, so clicks update the caller's map.
        createHandler();
    }
    
    /**
     * Static, so every adapter instance shares one handler; each construction replaces it.
     */
    public static Handler mHandler;
	Runnable updateThread;
	/***
	 * 自动延时返回事件处理
	 */
	@SuppressLint("HandlerLeak")
	public void createHandler() {
		// Messages are ignored; the handler serves only as the queue that updateThread is posted
		// to.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
		// Shows the toast matching errorType (nothing when it is -1), then drops any further
		// pending copies of itself.
		updateThread = new Runnable() {
			public void run() {
				if (errorType == 0) {	//兑换异常 不能整除
					Utils.showToast(activity,
							"输入积分必须是" + ratio + "的倍数", Toast.LENGTH_LONG); //积分不是兑换比例的倍数时弹窗
				}else if(errorType == 1) {	//积分异常 大于可用积分
					Utils.showToast(activity,
							"积分余额不足！", Toast.LENGTH_LONG); // 如果积分超过可用积分
				}
				cancelAutoBack();
			}
		};
	}

	public void cancelAutoBack() {
		mHandler.removeCallbacks(updateThread);
	}
	
	public void reAutoBack() {
		// Callers cancel before reposting, which debounces the toast: three bad edits within 1.5 s
		// produce one toast, 1.5 s after the last.
		mHandler.postDelayed(updateThread, TIME);// 1.5s后启动线程
	}
	
	public ListView getmListView() {
		return mListView;
	}

	public void setmListView(ListView mListView) {
		this.mListView = mListView;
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

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		// Data, tag and listeners are set only when a row view is inflated; a recycled view keeps
		// them, and only its radio button is refreshed below.
		if (null == view) {
			viewHolder = new ViewHolder();
			view = mLayoutInflater.inflate(MResource.getIdByName(activity,"layout",
					"activity_popup_pay_select_ingeral_exchange_edit_item1"),
					null);
			// logo
			viewHolder.logoImg = (ImageView) view
					.findViewById(MResource.getIdByName(activity,"id",
							"activity_popup_pay_select_ingeral_mode_logo_iv"));
			// 支付方式名称
			viewHolder.nameTv = (TextView) view
					.findViewById(MResource.getIdByName(activity,"id",
							"activity_popup_pay_select_ingeral_mode_name_tv"));
			
			//余额：xx分
			viewHolder.balanceTv = (TextView) view
					.findViewById(MResource.getIdByName(activity,"id",
							"conversion_ratio_tv"));
			//兑换金额 xx
			viewHolder.exchangeEt = (ExtendedEditText) view
					.findViewById(MResource.getIdByName(activity,"id",
							"activity_popup_pay_select_ingeral_mode_edit_et"));
			//兑换积分：xx百合积分
			viewHolder.integralTv = (TextView) view
					.findViewById(MResource.getIdByName(activity,"id",
							"activity_popup_pay_select_ingeral_mode_edit_tv"));
			viewHolder.checkRl = (RelativeLayout) view
					.findViewById(MResource.getIdByName(activity,"id",
							"pay_add_bankcard_popup_idcard_rl0"));
			viewHolder.cBok = (RadioButton) view
					.findViewById(MResource.getIdByName(activity, "id",
							"pay_set_pay_pwd_checkBox_cb"));
			setDatas(viewHolder,pos);
			view.setTag(viewHolder);
			// The click handler reads this tag back as itemIndex.
			viewHolder.checkRl.setTag(pos);
			setListener(pos);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.cBok.setChecked(mAMap.get(list.get(pos).getCustId()));
		return view;
	}
	
	private void setListener(final int pos){
		// The row's own holder: the viewHolder field moves on to each row bound after this one.
		final ViewHolder holder = viewHolder;
		viewHolder.checkRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: row 2 was selected earlier and row 2 is clicked again. The loop finds
				// map[2] true at x == itemIndex, so flag becomes false, every entry is cleared,
				// and selectInt ends at -1, which deselects the row. Clicking row 3 instead clears
				// row 2 and toggles row 3 on.
				itemIndex=(Integer) v.getTag();
				boolean flag = true;
				if(selectOldInt != -1){		//之前有过点击，清理未点击状态
					String[] interStrings = getDefaultInteValue(list.get(itemIndex));
					// updateView with true ignores its string and restores selectOldInt's row to
					// that row's scale defaults; firstFlag keeps this from happening on the very
					// first click.
					if(true == mAMap.get(list.get(selectOldInt).getCustId()) && firstFlag){
						updateView(selectOldInt,interStrings[1],true);
					}
					for(int x=0;x<list.size();x++){
						if(true == mAMap.get(list.get(x).getCustId())){
							if(true == mAMap.get(list.get(x).getCustId()) && x == itemIndex){
								//itemIndex表示当前点击状态
								updateView(selectOldInt,interStrings[1],true);
								flag = false;
							}
							mAMap.put(list.get(x).getCustId(), false);
						}
					}
				}
				// The holder captured for this row is toggled, and the result becomes the map
				// entry, so the radio button and the map agree.
				if(flag){		//无清除标示，则点击可选
					holder.cBok.toggle();
					mAMap.put(list.get(itemIndex).getCustId(), holder.cBok.isChecked());			
					selectInt = itemIndex;
				}else{
					selectInt = -1;
				}
				// Radio buttons are synced first, then the label is recomputed from the clicked
				// row's current text.
				updateListView(itemIndex,selectOldInt);			//更新UI
				checkInteger(list.get(itemIndex), "0",getInteger(itemIndex), itemIndex);
				firstFlag = true;
			}
		});
		viewHolder.exchangeEt.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Records this row as the one being typed into; returning false lets the edit
				// field handle the touch normally.
				ExtendedEditText edittext = (ExtendedEditText) v;
				edittext.setCursorVisible(true);
				accontInt = pos;
				v.setFocusableInTouchMode(true);
				v.requestFocus();
				return false;
			}
		});
		// Each inflated row gets its own watcher, bound to its own edit field.
		viewHolder.exchangeEt.addTextChangedListener(new EditChangedListener());
	}
	
	/**
	 * 获取输入的积分，设置兑换的金额
	 * 
	 */
	private void checkInteger(TgBusinessEntity entity, String emptyValue,String val, int pos) {
		// A value of "0" is skipped entirely: no label update, and errorType keeps its previous
		// value. An empty value is replaced by emptyValue ("0" from both callers) and written to
		// the label.
		if (!val.equals("0")) {
			if ("".equals(val) || val.length() == 0) {
				val = emptyValue;
			} else {	//自动校准积分账户
				if (!checkRatio(Double.parseDouble(val), entity)) {
					errorType = 0;
					cancelAutoBack();
					reAutoBack();
					return;
				}
				
				// Points above the entity's balance set errorType 1 and restart the toast timer.
				if (!(Double.parseDouble(val) <= Double.parseDouble(entity.getBalance()))) {
					errorType = 1;
					cancelAutoBack();		//清理定时器
					reAutoBack();			//从新执行定时器
					return;
				}
				// Worked example with scale "100:1" and input "300": 300 % 100 is 0; 300 * 1 =
				// 300; 300 / 100 = 3; the label shows 3. The (int) cast below drops any fraction.
				double v = Arith.mul(Double.parseDouble(val),
						Double.parseDouble(scaleParts[1]));
				
				double v1 = Arith.div(v,
						Double.parseDouble(scaleParts[0]));
				
				val = (int)v1 + "";
				// Clearing the error means a toast still pending from an earlier bad edit fires
				// but shows nothing.
				errorType = -1;
			}
			
			updateView(pos,val,false);
		}
	}
	
	/**
	 * 校验积分
	 */
	private boolean checkRatio(double val, TgBusinessEntity entity){
		// With a ratio of 0, val % 0 is NaN, so the check returns false and input is reported as
		// not a multiple. Example: 250 % 100 = 50, which also fails.
		scaleParts = entity.getScale().split(":");
		ratio = (int) Double.parseDouble(scaleParts[0]);
		double v = val % ratio;
		return v == 0.0;
	}


	/**
	 * Runs before setListener in getView, so presetting the edit text does not reach the watcher.
	 */
	private void setDatas(ViewHolder holder, int pos){
		TgBusinessEntity entity = list.get(pos);
		String logo = entity.getLogo();
		String[] interStrings = getDefaultInteValue(entity);
		Picasso.with(activity).load(logo).into(holder.logoImg);
		holder.nameTv.setText(entity.getSimpleName());	//名字
		holder.balanceTv.setText(entity.getBalance() + "分");
		// The edit field starts with the scale's first part and the label with its second.
		holder.exchangeEt.setText(interStrings[0]);
		integralss = interStrings[0];
		holder.integralTv.setText("积分=" + interStrings[1]+ "百合积分");
	
	}
	
	/***
	 * 返回默认输入的积分数组
	 */
	private String[] getDefaultInteValue(TgBusinessEntity entity){
		String[] interStrings = null;
		// Example: "100:1" gives ["100","1"]; an empty scale gives ["0","0"].
		if(!TextUtils.isEmpty(entity.getScale()))	{	//积分转换比例
			interStrings = entity.getScale().split(":");
		}else{
			interStrings = "0:0".split(":");
		}
		return interStrings;
	}


    public HashMap<String, Boolean>  getSubjectItemMap() {
        return mAMap;
    }

    public class ViewHolder {
        //logo、名称、余额
        ImageView logoImg;
        TextView nameTv,balanceTv;
        ExtendedEditText exchangeEt;
        TextView integralTv;//编辑积分
        RadioButton cBok;
        RelativeLayout checkRl;
    }
    
    //更新指定Item的积分显示
	public void updateView(int itemIndex,String str,boolean flag) {

		// Maps a list position to a visible child: with first visible position 3, item 5 is child
		// 2. The item must be on screen.
		int visibleFirstPosi = mListView.getFirstVisiblePosition();
		View view = mListView.getChildAt(itemIndex - visibleFirstPosi);

		TextView text = (TextView) view.findViewById(MResource.getIdByName(
				activity, "id",
				"activity_popup_pay_select_ingeral_mode_edit_tv"));
		TextView text1 = (TextView) view.findViewById(MResource.getIdByName(
						activity, "id", "conversion_ratio_tv"));

		ExtendedEditText edittext = (ExtendedEditText) view.findViewById(MResource.getIdByName(
				activity, "id",
				"activity_popup_pay_select_ingeral_mode_edit_et"));
		//清除状态，使用缺省值
		if(flag){
			String[] interStrings = getDefaultInteValue(list.get(itemIndex));
			text.setText("积分=" + interStrings[1] + "百合积分");
			edittext.setText(interStrings[0]);
		}else{
			text.setText("积分=" + str + "百合积分");
		}
	
	}
	
	// UI更改RadioButton：position为当前点击位置，oldPosition为之前选中的位置
	private void updateListView(int position , int oldPosition){
		// 获取到当前listview的第一个view
		int visibleFirstPosi = mListView.getFirstVisiblePosition();
		// First click ever: the row at index mAMap.size() - 1 has its radio button synced from the
		// map, then the click is handled as a same-position click.
		if (oldPosition == -1) {		//之前没有点击
			if (!mAMap.get(list.get(mAMap.size() - 1).getCustId())) { // 如果为false需要通知数据
				RadioButton lastRb = (RadioButton) mListView.getChildAt(mAMap.size() - 1 - visibleFirstPosi).findViewById(MResource.getIdByName(activity, "id", "pay_set_pay_pwd_checkBox_cb"));
				lastRb.setChecked(mAMap.get(list.get(mAMap.size() - 1).getCustId()));
			}
			this.selectOldInt = position; 
			oldPosition = position;
		} 
		//同一个位置没有改变
		if(position == oldPosition){
			// Same row: its radio button just mirrors its map entry.
			RadioButton rb = (RadioButton) mListView.getChildAt(position - visibleFirstPosi).findViewById(MResource.getIdByName(activity, "id", "pay_set_pay_pwd_checkBox_cb"));
			rb.setChecked(mAMap.get(list.get(position).getCustId()));
		} else {
			// Different row: both radio buttons are synced, and the clicked row becomes
			// selectOldInt.
			RadioButton oldRb = (RadioButton) mListView.getChildAt(oldPosition - visibleFirstPosi).findViewById(MResource.getIdByName(activity, "id", "pay_set_pay_pwd_checkBox_cb"));
			oldRb.setChecked(mAMap.get(list.get(oldPosition).getCustId()));
			RadioButton rb = (RadioButton) mListView.getChildAt(position - visibleFirstPosi).findViewById(MResource.getIdByName(activity, "id", "pay_set_pay_pwd_checkBox_cb"));
			rb.setChecked(mAMap.get(list.get(position).getCustId()));
			this.selectOldInt = position;
		}
		//获取当前点击的输入框
		ExtendedEditText edittext = (ExtendedEditText) mListView.getChildAt(position - visibleFirstPosi).findViewById(MResource.getIdByName(activity, "id", "activity_popup_pay_select_ingeral_mode_edit_et"));
		// Focuses the clicked row's edit field so typing goes straight to it.
		edittext.setFocusable(true);
		edittext.requestFocus();
		edittext.setCursorVisible(true);
		edittext.setFocusableInTouchMode(true);
	}
	
	//获取指定位置输入的积分
	private String getInteger(int pos){
		// 获取到当前listview的第一个view
		int visibleFirstPosi = mListView.getFirstVisiblePosition();
		// Reads the trimmed text of a visible row's edit field.
		ExtendedEditText edittext = (ExtendedEditText) mListView.getChildAt(pos - visibleFirstPosi).findViewById(MResource.getIdByName(activity, "id", "activity_popup_pay_select_ingeral_mode_edit_et"));
        return edittext.getText().toString().trim();
	}
	//获取选中输入内容
	public String getEditInteger(){
		// Uses the last clicked row even if that click deselected it; ifCheck tells whether a row
		// is currently selected.
		return getInteger(itemIndex);
	}
	//获取选中位置
	public int getPosInt(){
		return itemIndex;
	}
	
	public boolean ifCheck(){
		// selectInt is -1 after a deselecting click and before any selecting one.
		if(selectInt != -1){
			return true;
		}
		return false;
	}
	
	// 监听text改变
	class EditChangedListener implements TextWatcher {
		// The field this watcher is added to, taken while viewHolder is still its row's holder.
		private final ExtendedEditText exchangeEt = viewHolder.exchangeEt;

		/**
		 * The length filter blocks leading zeros: text starting with "0" is limited to one
		 * character, so "0" cannot grow into "05". Any other text may reach 12 characters.
		 */
		@Override
		public void afterTextChanged(Editable s) {

			// 拿到当前的需要变化的TEXT
			
			String text = s.toString();
			
			// 只处理当前选中并正在输入的Item
			
			if(selectInt != -1 && selectInt == accontInt && exFlag){
				
				if(!"".equals(text) && text.length() == 1){ // 只有一位
					// 拿到第一个的值
					if("0".equals(text)){
						exchangeEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								1) });
					}else{
						exchangeEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								12) });
					}
				}else if (!"".equals(text) && ("" + text.charAt(0)).equals("0")) {
					exchangeEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							1) });
				} else {
					exchangeEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							12) });
				}
				
				// Validation uses selectInt's entity and writes the result to accontInt's row;
				// these are the same, as checked above.
				checkInteger(list.get(selectInt),"0", text, accontInt);
				
			}
		}

		/**
		 * Only the final text matters, so both earlier callbacks are left empty.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

}
