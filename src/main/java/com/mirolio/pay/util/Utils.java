/*
 * Gathers the plugin's shared helpers around static state. GoPayPlugin stores the result callback,
 * key, IV, API address and OCR key before starting the member check, so it must run before any
 * page sends a request. Pages register in activityList through addActivity; exitActivity and
 * backToCashierDesk finish them, and the dialog helpers use these to end the flow, with
 * reportAndExit calling the result callback first. isFastClick keeps one click time for all pages,
 * and legalColors remembers text colors for inputTextIsLegal. The date, mask, input and amount
 * helpers keep no static state.
 */
package com.mirolio.pay.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.activity.LzBankPayActivity;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.entity.UserParam;

/**
 * 插件公共工具：插件入口、页面管理、防重复点击、提示框与Toast、日期、掩码与输入格式化、金额格式化。
 */
public class Utils {

	/** 插件打开的页面，exitActivity 时全部关闭 */
	private static List<Activity> activityList = new LinkedList<Activity>();

	/** 两次点击的最小间隔（毫秒） */
	private static final int MIN_CLICK_DELAY_TIME = 1000;
	/**
	 * Shared across every page and button, so an accepted click anywhere blocks clicks everywhere
	 * for the next second.
	 */
	private static long lastClickTime;
	/**
	 * Needed because lastClickTime starts at 0; without it, a first click less than a second after
	 * boot by elapsedRealtime would be rejected.
	 */
	private static boolean hasClicked = false;

	/** inputTextIsLegal 变红前输入框原来的文字颜色 */
	private static Map<EditText, ColorStateList> legalColors = new WeakHashMap<EditText, ColorStateList>();

	private Utils() {
	}

	/*************************** 插件入口 ***************************/

	/**
	 * 启动支付插件：保存结果回调，设置报文加解密的密钥与向量、接口地址和卡识别appKey，
	 * 把商户参数放进 Bundle，然后发起会员检查（payType 为 "0008" 信用卡分期时用 CheckMemberCreditCard）。
	 *
	 * @param activity 宿主页面
	 * @param user     商户参数
	 * @param callback 支付结果回调（success、fail、cancel、bing）
	 */
	public static void GoPayPlugin(Activity activity, UserParam user, PayResultCallback callback) {
		// The callback, the cipher key and IV, and TESTPAYAPI are read by reportAndExit,
		// UXUNMSGEncrypt and AsyncHttpUtils, so they are set before the member check below is
		// constructed.
		PayCashierDeskActivity.mCallback = callback;
		UXUNMSGEncrypt.getInstance().init(user.getSecretKey(), user.getIv());
		Common.TESTPAYAPI = user.getHttpUrl();
		Common.APP_KEY_OCR = user.getAppKeyOCR();

		// All values go into a fresh Bundle as given, nulls included, and the Bundle is handed to
		// the member check under these keys.
		Bundle bundle = new Bundle();
		bundle.putString("platTransNo", user.getPlatTransNo());// 交易流水
		bundle.putString("phoneNo", user.getPhoneNo());
		bundle.putString("uuid", user.getUuid());
		bundle.putString("memberNo", user.getMemberNo());
		bundle.putString("bindMemberNo", user.getBindMemberNo());
		bundle.putString("payTypeCode", user.getPayTypeCode());
		bundle.putString("loginTag", user.getLoginTag());
		bundle.putString("notifyTag", user.getNotifyTag());
		bundle.putString("tranchannel", user.getTranchannel());
		bundle.putString("appId", user.getAppId());
		bundle.putString("modeType", user.getModeType());
		bundle.putString("pointRate", user.getPointRate());// 积分比例
		bundle.putString("bankName", user.getBankName());
		bundle.putStringArray("payTypeArray", user.getPayTypeArray());
		bundle.putString("payTypeCredit", user.getPayType());// 0008：信用卡分期

		// A null payType does not match "0008" and takes the ordinary member check.
		if ("0008".equals(user.getPayType())) {
			new CheckMemberCreditCard(activity, bundle);
		} else {
			new CheckMember(activity, bundle);
		}
	}

	/*************************** 页面管理 ***************************/

	/**
	 * 记录插件打开的页面（顺带去掉已经结束的页面）
	 */
	public static void addActivity(Activity activity) {
		// Walks backwards so that removing by index does not skip the next entry. Only pages that
		// are finishing are dropped, and a page already listed is not added twice.
		for (int i = activityList.size() - 1; i >= 0; i--) {
			if (activityList.get(i).isFinishing()) {
				activityList.remove(i);
			}
		}
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	/**
	 * 关闭插件打开的所有页面
	 */
	public static void exitActivity() {
		// Copying first lets the list be cleared before any page is finished, so it is empty when
		// the loop ends.
		List<Activity> list = new ArrayList<Activity>(activityList);
		activityList.clear();
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 回到收银台：关闭收银台之上的插件页面；收银台已经不在时用 bundle 重新打开收银台
	 */
	private static void backToCashierDesk(Activity activity, Bundle bundle) {
		// The desk counts only if it is listed and not finishing. Otherwise, when a bundle is
		// given, a new desk is started from activity before anything is finished.
		boolean hasDesk = false;
		for (Activity a : activityList) {
			if (a instanceof PayCashierDeskActivity && !a.isFinishing()) {
				hasDesk = true;
			}
		}
		// With no live desk and a null bundle, nothing is opened, and every listed page is still
		// finished.
		if (!hasDesk && bundle != null) {
			Intent intent = new Intent(activity, PayCashierDeskActivity.class);
			intent.putExtras(bundle);
			activity.startActivity(intent);
		}
		// Iterates a copy because entries are removed from activityList inside the loop; desk
		// entries stay listed.
		List<Activity> list = new ArrayList<Activity>(activityList);
		for (Activity a : list) {
			if (!(a instanceof PayCashierDeskActivity)) {
				activityList.remove(a);
				if (!a.isFinishing()) {
					a.finish();
				}
			}
		}
		// activity is finished last, whether or not it was registered, so the page that showed the
		// dialog closes too.
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	/**
	 * 防止重复点击：距上次有效点击不足1秒时返回 true
	 */
	public static synchronized boolean isFastClick() {
		long time = SystemClock.elapsedRealtime();
		// An accepted click at 5000 ms blocks one at 5600. One at 6000 passes, since 1000 is not
		// below the limit. Rejected clicks do not move lastClickTime.
		if (hasClicked && time - lastClickTime < MIN_CLICK_DELAY_TIME) {
			return true;
		}
		hasClicked = true;
		lastClickTime = time;
		return false;
	}

	/**
	 * 关闭软键盘
	 */
	public static void closeKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		// Without a focused view the decor view is used, because hiding the keyboard needs a
		// window token.
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/*************************** 提示框 ***************************/

	private static boolean canShow(Activity activity) {
		// Dialog helpers return without showing anything when the Activity is null or already
		// finishing.
		return activity != null && !activity.isFinishing();
	}

	private static void reportAndExit(String result) {
		// The callback runs before the pages are closed; a null callback goes straight to
		// exitActivity.
		if (PayCashierDeskActivity.mCallback != null) {
			PayCashierDeskActivity.mCallback.payResult(result);
		}
		exitActivity();
	}

	/**
	 * 提示框：点击 okText 后执行 onOk（为空时只关闭）；cancelText 不为空时另有一个只关闭提示框的按钮；
	 * cancelable 为 false 时返回键不能关闭
	 */
	private static void showDialog(Activity activity, String msg, String okText, final Runnable onOk,
			String cancelText, boolean cancelable) {
		if (!canShow(activity)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle("提示")
				.setMessage(msg)
				.setCancelable(cancelable)
				.setPositiveButton(okText, onOk == null ? null : new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onOk.run();
					}
				});
		// The negative button has no listener and only dismisses; passing null for cancelText
		// gives a single-button dialog.
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, null);
		}
		builder.show();
	}

	/**
	 * 一般提示，确定后关闭提示框
	 */
	public static void promptDialog(Activity activity, String msg) {
		showDialog(activity, msg, "确定", null, null, true);
	}

	/**
	 * 错误提示（密码错误、网络超时等），确定后留在当前页面
	 */
	public static void pwdErrorDialog(Activity activity, String msg) {
		promptDialog(activity, msg);
	}

	/**
	 * 支付密码被锁定：确定后回到收银台选择其他付款方式
	 */
	public static void pwdErrorReturnDialog(final Activity activity, String msg, final Bundle bundle) {
		// Not cancelable, so the back key cannot skip the return to the cashier desk.
		showDialog(activity, msg, "确定", () -> backToCashierDesk(activity, bundle), null, false);
	}

	/**
	 * 错误提示，确定后关闭当前页面
	 */
	public static void ErrorClossDialog(final Activity activity, String msg) {
		// Not cancelable, so the dialog can only be left through the button, which finishes
		// activity.
		showDialog(activity, msg, "确定", () -> activity.finish(), null, false);
	}

	/**
	 * 支付过程中连接异常或状态不明的提示，确定后关闭当前页面
	 */
	public static void SocketErrorClossDialog(Activity activity, String msg) {
		ErrorClossDialog(activity, msg);
	}

	/**
	 * 取消支付确认框（提示语为字符串资源）
	 */
	public static void cacelPayDialog(Activity activity, int msgId) {
		if (!canShow(activity)) {
			return;
		}
		cacelPayDialog(activity, activity.getString(msgId));
	}

	/**
	 * 取消支付确认框：确定后回调 "cancel" 并关闭插件所有页面
	 */
	public static void cacelPayDialog(Activity activity, String msg) {
		exitPayDialog(activity, msg, "cancel");
	}

	/**
	 * 退出确认框：确定后回调 result 并关闭插件所有页面
	 */
	public static void exitPayDialog(Activity activity, String msg, final String result) {
		// Cancelable, and the second button only dismisses, so the user can back out and stay on
		// the page.
		showDialog(activity, msg, "确定", () -> reportAndExit(result), "取消", true);
	}

	/**
	 * 未设置支付密码：可选本行银行卡支付（打开 LzBankPayActivity）或选择其它支付方式（留在收银台）
	 */
	public static void payLzBankDialog(final Activity activity, String msg, final Bundle bundle) {
		// The extras are copied into the new Intent only when a bundle is given; the other button
		// only dismisses and leaves the current page as it is.
		showDialog(activity, msg, "银行卡支付", () -> {
			Intent intent = new Intent(activity, LzBankPayActivity.class);
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			activity.startActivity(intent);
		}, "其它支付方式", true);
	}

	/*************************** Toast ***************************/

	/**
	 * 居中显示的Toast
	 */
	public static void ToastCenter(Context context, String msg) {
		if (context == null) {
			return;
		}
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 普通Toast，duration 为 Toast.LENGTH_SHORT / Toast.LENGTH_LONG
	 */
	public static void showToast(Context context, String msg, int duration) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, msg, duration).show();
	}

	/**
	 * 带成功图标、居中显示的Toast
	 */
	public static void showToastImg(Activity activity, String msg) {
		if (activity == null) {
			return;
		}
		// Sizes are given in dp and scaled by density: at density 2.0 the padding is 32 px, the
		// corner radius 16 px and the gap above the text 16 px.
		float density = activity.getResources().getDisplayMetrics().density;
		int padding = (int) (16 * density);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor("#CC000000"));
		background.setCornerRadius(8 * density);
		layout.setBackgroundDrawable(background);

		ImageView imageView = new ImageView(activity);
		imageView.setImageResource(android.R.drawable.checkbox_on_background);
		layout.addView(imageView);

		TextView textView = new TextView(activity);
		textView.setText(msg);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(0, (int) (8 * density), 0, 0);
		layout.addView(textView);

		Toast toast = new Toast(activity.getApplicationContext());
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/*************************** 日期与流水 ***************************/

	private static String formatNow(String pattern) {
		// A new formatter is built per call, so no SimpleDateFormat instance is shared between
		// callers; Locale.CHINA fixes the locale the pattern is formatted in.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
	}

	/**
	 * 当前时间 yyyyMMddHHmmss（报文头 trandatetime、银联 txnTime）
	 */
	public static String GetNowDateTime() {
		return formatNow("yyyyMMddHHmmss");
	}

	/**
	 * 当前日期 yyyy-MM-dd（页面显示）
	 */
	public static String GetNowDate() {
		return formatNow("yyyy-MM-dd");
	}

	/**
	 * 当前日期 yyyy年MM月dd日（授权书落款日期）
	 */
	public static String GetNowDate1() {
		return formatNow("yyyy年MM月dd日");
	}

	/**
	 * 当前日期 yyyyMMdd（贷款发放日 hpnDt）
	 */
	public static String GetNewDate() {
		return formatNow("yyyyMMdd");
	}

	/**
	 * 请求流水号：时间到毫秒加6位随机数
	 */
	public static String getReqsn() {
		// 17 timestamp digits plus 6 random digits give 23 digits; two calls in the same
		// millisecond differ only in the random part.
		StringBuilder sb = new StringBuilder(formatNow("yyyyMMddHHmmssSSS"));
		Random random = new Random();
		for (int i = 0; i < 6; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * 设备号 ANDROID_ID
	 */
	public static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/*************************** 银行卡 ***************************/

	/**
	 * 本行储蓄卡：acctype 为 "0"（本行卡）且 cardtype 为 "0"（借记卡）的卡
	 */
	public static ArrayList<BankCardEntity> getOneselfSavings(ArrayList<BankCardEntity> list) {
		// Returns a new list, which is empty for a null input; the input is not modified, and null
		// entries are skipped.
		ArrayList<BankCardEntity> savings = new ArrayList<BankCardEntity>();
		if (list == null) {
			return savings;
		}
		for (BankCardEntity entity : list) {
			if (entity != null && "0".equals(entity.getAcctype())
					&& "0".equals(entity.getCardtype())) {
				savings.add(entity);
			}
		}
		return savings;
	}

	/*************************** 掩码 ***************************/

	private static String stars(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append('*');
		}
		return sb.toString();
	}

	/**
	 * 保留前 head 位和后 tail 位，其余替换为*，长度不变；太短时只保留后 tail 位
	 */
	private static String mask(String str, int head, int tail) {
		if (str == null) {
			return "";
		}
		int length = str.length();
		if (length == 0) {
			return "";
		}
		// When the string is too short to keep both ends, the head is dropped. If the tail would
		// then cover everything, it shrinks to length - 1 so at least one star remains. With head
		// 4 and tail 4, "6228480012345678" gives "6228********5678", "12345678" gives "****5678",
		// "abc" gives "*bc" and "7" gives "*".
		if (length <= head + tail) {
			head = 0;
			if (length <= tail) {
				tail = length - 1;
			}
		}
		return str.substring(0, head) + stars(length - head - tail)
				+ str.substring(length - tail);
	}

	/**
	 * 每 4 位加一个空格
	 */
	private static String addSpaceEvery4(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			// A space goes before every index that is a multiple of 4 except 0; for example,
			// "1234567890" gives "1234 5678 90".
			if (i > 0 && i % 4 == 0) {
				sb.append(' ');
			}
			sb.append(str.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * 卡号掩码：保留前4位和后4位，每4位一组，如 6228 **** **** 1234
	 */
	public static String getBankCardStr(String cardNo) {
		if (TextUtils.isEmpty(cardNo)) {
			return "";
		}
		// Spaces are removed before masking and added back after, and the groups follow positions
		// rather than the kept tail. A 19-digit number ending in 1234 gives "6228 **** **** ***1
		// 234".
		return addSpaceEvery4(mask(cardNo.replace(" ", ""), 4, 4));
	}

	/**
	 * 卡号后4位
	 */
	public static String getBankCard(String cardNo) {
		if (TextUtils.isEmpty(cardNo)) {
			return "";
		}
		String str = cardNo.replace(" ", "");
		return str.length() > 4 ? str.substring(str.length() - 4) : str;
	}

	/**
	 * 姓名掩码：只显示最后一个字，如 *三
	 */
	public static String getNameStr(String name) {
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		// Works on chars, not mask: "张三" gives "*三", and a one-character name becomes a single
		// star.
		if (name.length() == 1) {
			return "*";
		}
		return stars(name.length() - 1) + name.substring(name.length() - 1);
	}

	/**
	 * 证件号掩码：保留前4位和后4位，长度不变
	 */
	public static String getIdCardStr(String idNo) {
		if (TextUtils.isEmpty(idNo)) {
			return "";
		}
		return mask(idNo.replace(" ", ""), 4, 4);
	}

	/**
	 * 手机号掩码：保留前3位和后4位，如 138****5678（11位号码仍为11位）
	 */
	public static String getMobileString(String mobile) {
		if (TextUtils.isEmpty(mobile)) {
			return "";
		}
		// With head 3 and tail 4, "13812345678" gives "138****5678". Seven characters or fewer
		// lose the head, so "1234567" gives "***4567".
		return mask(mobile.replace(" ", ""), 3, 4);
	}

	/**
	 * 手机号掩码（账户显示），同 getMobileString
	 */
	public static String getMobile(String mobile) {
		return getMobileString(mobile);
	}

	/*************************** 输入格式化 ***************************/

	/**
	 * 输入框自动加空格：卡号每4位一组
	 */
	public static void bankCardNumAddSpace(EditText editText) {
		editText.addTextChangedListener(new SpaceTextWatcher(editText, false));
	}

	/**
	 * 输入框自动加空格：手机号按 3-4-4 分组
	 */
	public static void phoneNoAddSpace(EditText editText) {
		editText.addTextChangedListener(new SpaceTextWatcher(editText, true));
	}

	/**
	 * 输入时重新排列空格，光标保持在原来的字符之后
	 */
	private static class SpaceTextWatcher implements TextWatcher {

		private final EditText editText;
		private final boolean phone;
		/**
		 * Set while this watcher rewrites the text, because the replace call fires
		 * afterTextChanged again on this same watcher.
		 */
		private boolean formatting = false;

		SpaceTextWatcher(EditText editText, boolean phone) {
			this.editText = editText;
			this.phone = phone;
		}

		private String format(String raw) {
			if (!phone) {
				return addSpaceEvery4(raw);
			}
			// Phone numbers get a space before indices 3 and 7 only: "13812345678" gives "138 1234
			// 5678", and digits past the eleventh stay in the last group.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < raw.length(); i++) {
				if (i == 3 || i == 7) {
					sb.append(' ');
				}
				sb.append(raw.charAt(i));
			}
			return sb.toString();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (formatting) {
				return;
			}
			String text = s.toString();
			String formatted = format(text.replace(" ", ""));
			// Returning when nothing would change leaves the cursor where the user put it.
			if (formatted.equals(text)) {
				return;
			}
			// 光标前的非空格字符数
			int cursor = editText.getSelectionEnd();
			// getSelectionEnd is -1 without a selection, and the cursor is then treated as being
			// at the end.
			if (cursor < 0 || cursor > text.length()) {
				cursor = text.length();
			}
			// Counting only the non-spaces before the cursor lets the cursor be restored after
			// spaces move. Typing a fifth digit into "1234" gives "12345", with 5 characters
			// before the cursor. The loop below then stops after the "5" in "1234 5", at position
			// 6.
			int charsBefore = 0;
			for (int i = 0; i < cursor; i++) {
				if (text.charAt(i) != ' ') {
					charsBefore++;
				}
			}
			formatting = true;
			s.replace(0, s.length(), formatted);
			formatting = false;
			String now = s.toString();
			int position = 0;
			int count = 0;
			while (position < now.length() && count < charsBefore) {
				if (now.charAt(position) != ' ') {
					count++;
				}
				position++;
			}
			if (position <= editText.getText().length()) {
				editText.setSelection(position);
			}
		}
	}

	/**
	 * 小数点个数（大于1即不是合法金额）
	 */
	public static int countDecimalPoints(String str) {
		if (str == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '.') {
				count++;
			}
		}
		return count;
	}

	/**
	 * 输入框有效无效提示：金额不合法（只有"."或多个小数点）时文字变红，合法时恢复原来的颜色
	 */
	public static void inputTextIsLegal(EditText editText, String str) {
		if (editText == null) {
			return;
		}
		// "12.5" and "" are legal, while ".", "1.2.3" and a null string count as illegal and turn
		// red.
		boolean legal = str != null && !".".equals(str) && countDecimalPoints(str) <= 1;
		if (legal) {
			// The color saved when the field first turned red is restored and forgotten; a field
			// that was never red keeps its current color.
			ColorStateList colors = legalColors.remove(editText);
			if (colors != null) {
				editText.setTextColor(colors);
			}
		} else {
			// Only the first change to red saves the color, so repeated illegal input never stores
			// red as the original.
			if (!legalColors.containsKey(editText)) {
				legalColors.put(editText, editText.getTextColors());
			}
			editText.setTextColor(Color.RED);
		}
	}

	/*************************** 金额格式化 ***************************/

	/**
	 * 保留两位小数（四舍五入），如 12.5 → "12.50"，可再解析为数字
	 */
	public static String setStr(double money) {
		// BigDecimal.valueOf uses the double's shortest decimal form, so 2.675 rounds to "2.68".
		// toPlainString writes 1.0E7 as "10000000.00", without an exponent.
		return BigDecimal.valueOf(money).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * 金额显示：千分位并保留两位小数，如 100000.0 → "100,000.00"
	 */
	public static String setMoneyStr(double money) {
		// US symbols give a comma for grouping and a point for decimals on any device locale; for
		// example, 1234.565 gives "1,234.57" with HALF_UP.
		DecimalFormat format = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.US));
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(BigDecimal.valueOf(money));
	}

}
