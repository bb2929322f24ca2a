/*
 * Drives the points payment screens end to end under Robolectric against the bank front held in
 * front, checking screen text, toasts, dialogs, callbacks and the balances the front records
 * afterwards. Each test opens the cashier desk for an order and a phone number, picks the points
 * row, and follows each screen a click starts through next. Replies arrive asynchronously, so
 * lists and texts are awaited with waitFor. The static helpers drive the main looper so queued
 * work runs before each check, and tapOnce wraps a click with later() and idling. Tests that
 * change balances read them back through member and account, which search front.data's JSON.
 */
package com.mirolio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.mirolio.pay.activity.PasswordKeyBoard;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.activity.popup.PopupPayIntegralAccountBoundActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIModeLifeListActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIModeListActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIntegraAccreditListActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIntegraExchangeActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayBaiHeActivity;
import com.mirolio.pay.common.Common;

import bankfront.BankFront;

@RunWith(RobolectricTestRunner.class)
public class PointsTest extends PayHost {

	/** The row of a list at a position, once the list has that many rows. */
	static View row(Activity activity, String listId, int position) {
		ListView list = (ListView) view(activity, listId);
		// getChildCount counts only rows already laid out, so the wait is for position + 1 rows;
		// position 2 waits until three rows exist.
		waitFor(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	static void idle() {
		// Runs only work already due on the main looper without moving the clock, so delayed posts
		// stay pending.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		// Only the latest toast is read, so callers check right after the action that shows one;
		// an older toast with the same text would also pass.
		return ShadowToast.getTextOfLatestToast();
	}

	/** The message of the next dialog shown after `before` (null: any). */
	static String dialogAfter(AlertDialog before) {
		// Compares by identity, so passing the dialog seen before a tap waits for a new one even
		// when its message is identical, as in the repeated timeout checks.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Picasso hands the logo over in batches after a short delay, so the clock moves on while waiting. */
	static void waitForLogo(ImageView logo) {
		waitFor(() -> {
			// Each poll moves the clock 200 ms so the delayed image delivery can run; a plain idle
			// would never reach it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return logo.getDrawable() != null;
		});
	}

	/** The cashier desk's points row and pay button, then the points screen with the accounts loaded. */
	static PopupPaySelectIModeLifeListActivity pointsScreen(String platTransNo, String phoneNo) {
		// Ticking the points row selects it, and the pay button then opens the points list screen,
		// which loaded waits on until its accounts have arrived.
		PayCashierDeskActivity desk = next(startPayment(platTransNo, phoneNo), PayCashierDeskActivity.class);
		view(desk, "pay_cashier_desk_pay_jifenpay_ll").performClick();
		view(desk, "pay_cashier_desk_pay_btn").performClick();
		return loaded(next(desk, PopupPaySelectIModeLifeListActivity.class));
	}

	/** A points screen once its accounts are shown. */
	static <T extends Activity> T loaded(T points) {
		// The count text starts with "(" only once the accounts reply has filled it, e.g. "(8000".
		waitFor(() -> text(points, "activity_popup_pay_select_ingeral_mode_num_tv").startsWith("("));
		return points;
	}

	/** A click past the fast-click guard, after anything already due on the screen. */
	static void tapOnce(View view) {
		// later() comes first, and the idles before and after flush queued work so that anything
		// the click posts has run when the caller reads a toast or a field.
		later();
		idle();
		view.performClick();
		idle();
	}

	/** An item of the bank front's data: the first of `list` whose `key` is `value`. */
	static JSONObject find(JSONArray list, String key, Object value) throws Exception {
		// Compares as strings through optString, so an int memberNo such as 20002 matches a string
		// field; an item without the key gives an empty string. Returns null when nothing matches,
		// so member or account chained on a miss throws NullPointerException.
		for (int i = 0; i < list.length(); i++) {
			if (String.valueOf(value).equals(list.getJSONObject(i).optString(key))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	JSONObject member(int memberNo) throws Exception {
		// Reads the live JSON the bank front serves, so a test can check balances after a payment
		// or change them before a screen loads.
		return find(front.data.getJSONArray("members"), "memberNo", memberNo);
	}

	JSONObject account(int memberNo, String custId) throws Exception {
		return find(member(memberNo).getJSONArray("pointAccounts"), "custId", custId);
	}

	@Test
	public void payWithThePointsOfTwoAccounts() throws Exception {
		// Order 1 totals 100.00; member 20002's top account BH0001 holds 8000 points shown as
		// 80.00, so this account counts 100 points to a yuan.
		PopupPaySelectIModeLifeListActivity life = pointsScreen("P20241217000001", "13500000002");
		assertEquals("订单信息：示例商城-有机牛奶2箱", text(life, "pay_selector_add_bankcard_popup_ordermsg_tv"));
		assertEquals("百合积分(元)", text(life, "activity_popup_pay_select_ingeral_mode_name_tv"));
		assertEquals("(8000", text(life, "activity_popup_pay_select_ingeral_mode_num_tv"));
		assertEquals("80.00", text(life, "activity_popup_pay_select_ingeral_mode_money_tv"));
		// the top account is chosen and filled with what it can pay
		assertEquals("80.00", text(life, "activity_popup_pay_select_ingeral_mode_edit_et"));
		waitForLogo((ImageView) view(life, "activity_popup_pay_select_ingeral_mode_logo_iv"));
		View air = row(life, "activity_popup_pay_select_integral_mode_lv", 0);
		assertEquals("示例航空(元)", text(air, "activity_popup_pay_select_ingeral_mode_name_tv"));
		assertEquals("30.00", text(air, "activity_popup_pay_select_ingeral_mode_money_tv"));
		// the other account is filled with the rest
		tapOnce(view(air, "activity_popup_pay_select_ingeral_mode_cb_lay"));
		assertEquals("20.00", text(air, "activity_popup_pay_select_ingeral_mode_edit_et"));
		tapOnce(view(life, "paymentdetails_popupwindow_surepay_btn"));
		PayFinishActivity finish = next(life, PayFinishActivity.class);
		assertEquals(View.VISIBLE, view(finish, "self_pay_result_suc_linlay").getVisibility());
		// The result page reports to the callback only after its countdown, so eleven seconds of
		// clock are run first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(Arrays.asList("OK 付款成功"), callbacks());
		// BH0001 goes from 8000 to 0, and AIR001 from 3000 to 1000 once the 20.00 is taken at 100
		// points to a yuan.
		assertEquals("0", account(20002, "BH0001").getString("balance"));
		assertEquals("1000", account(20002, "AIR001").getString("balance"));
	}

	@Test
	public void pointsWithTheBalanceTakeTheRestFromTheBalance() throws Exception {
		PopupPaySelectIModeLifeListActivity life = pointsScreen("P20241217000001", "13500000002");
		// the cash screen confirmed with nothing chosen leaves the points screen as it was
		String before = text(life, "pay_add_bankcard_popup_integral_select_cash_tv");
		cashScreen(life, false);
		assertEquals(before, text(life, "pay_add_bankcard_popup_integral_select_cash_tv"));
		// Ticking the balance on the cash screen makes the points screen name the balance as the
		// payer of the rest.
		cashScreen(life, true);
		assertEquals("使用余额支付", text(life, "pay_add_bankcard_popup_integral_select_cash_tv"));
		tapOnce(view(life, "paymentdetails_popupwindow_surepay_btn"));
		next(life, PayFinishActivity.class);
		// The 20.00 the 80.00 of points cannot cover comes off the member's balance, which then
		// reads 980.00.
		assertEquals("980.00", member(20002).getString("balance"));
		assertEquals("0", account(20002, "BH0001").getString("balance"));
	}

	/** Opens the cash screen for the rest of the order, ticks the balance or nothing, confirms and hands back its result. */
	private static void cashScreen(PopupPaySelectIModeLifeListActivity life, boolean balance) {
		// Called as in tapOnce, so the cash row's click right after the previous tap is not
		// dropped.
		later();
		view(life, "pay_add_bankcard_popup_money").performClick();
		// Peeked before next consumes the started intent, because receiveResult looks up the
		// request by this intent.
		IntentForResult request = shadowOf(life).peekNextStartedActivityForResult();
		PopupSelectorPayWayBaiHeActivity cash = next(life, PopupSelectorPayWayBaiHeActivity.class);
		if (balance) {
			view(cash, "pay_set_pay_pwd_checkBox_cb").performClick();
		}
		tapOnce(view(cash, "paymentdetails_popupwindow_surepay_btn"));
		// The cash screen must finish with a result, and the shadow does not deliver it by itself,
		// so receiveResult hands it to the points screen.
		assertTrue(cash.isFinishing());
		shadowOf(life).receiveResult(request.intent, shadowOf(cash).getResultCode(), shadowOf(cash).getResultIntent());
	}

	@Test
	public void pointsErrorPagesAndAPayReplyShortOfAKeySaySo() throws Exception {
		PayCashierDeskActivity desk = next(startPayment("P20241217000001", "13500000002"), PayCashierDeskActivity.class);
		view(desk, "pay_cashier_desk_pay_jifenpay_ll").performClick();
		view(desk, "pay_cashier_desk_pay_btn").performClick();
		PopupPaySelectIModeLifeListActivity life = loaded(next(desk, PopupPaySelectIModeLifeListActivity.class));
		// the top account and the rest from the airline's, as payWithThePointsOfTwoAccounts
		tapOnce(view(row(life, "activity_popup_pay_select_integral_mode_lv", 0), "activity_popup_pay_select_ingeral_mode_cb_lay"));
		// With retshow removed from the pay reply, the screen reports a parse error in a dialog.
		replyWithout(Common.PAYNUMBERNO, "retshow");
		tapOnce(view(life, "paymentdetails_popupwindow_surepay_btn"));
		assertEquals("数据解析异常。请查看订单详情!", dialogAfter(null));

		serviceDown(Common.PAYNUMBERNO);
		// The last dialog is kept so that dialogAfter waits for a new one even though the timeout
		// text repeats.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tapOnce(view(life, "paymentdetails_popupwindow_surepay_btn"));
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", dialogAfter(before));

		// The accounts query fails as the desk reopens the points screen, so the timeout dialog
		// shows on a screen with no accounts loaded.
		serviceDown(Common.QUERYUNIONPOINTS);
		before = ShadowAlertDialog.getLatestAlertDialog();
		click(desk, "pay_cashier_desk_pay_btn");
		next(desk, PopupPaySelectIModeLifeListActivity.class);
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", dialogAfter(before));
	}

	@Test
	public void pointsMoneyWhereTheDecimalPointIsAComma() throws Exception {
		// The old default is restored in finally, so the German locale does not leak into the
		// other tests.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// 12345 points must read 123.45 with a dot even where the default locale writes a
			// decimal comma.
			account(20002, "BH0001").put("balance", "12345");
			PopupPaySelectIModeLifeListActivity life = pointsScreen("P20241217000001", "13500000002");
			assertEquals("123.45", text(life, "activity_popup_pay_select_ingeral_mode_money_tv"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void pointsAmountRules() {
		// order 3 is a group order: points may pay 50.00 of its 300.00
		PopupPaySelectIModeLifeListActivity life = pointsScreen("P20241217000003", "13500000002");
		// The top account's field starts at the 50.00 cap for this order, not at its balance.
		EditText top = (EditText) view(life, "activity_popup_pay_select_ingeral_mode_edit_et");
		assertEquals("50.00", top.getText().toString());
		// 50.00 of points cannot cover 300.00, so confirm is refused with a toast.
		tapOnce(view(life, "paymentdetails_popupwindow_surepay_btn"));
		assertEquals("选择金额不足以支付订单金额！", toast());
		// The amount is checked as it is typed: 60 is over the 50.00 cap at once.
		top.setText("60");
		assertEquals("输入金额已超过积分支付金额上限!", toast());
		top.setText("90");
		// The balance check for 90 shows only after a delay, so 1.5 s of clock run before the
		// toast is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("积分余额不足", toast());
		tapOnce(view(life, "paymentdetails_popupwindow_surepay_btn"));
		assertEquals("积分余额不足!", toast());
		// without the top account: nothing chosen, then the other accounts, one at a time
		((CompoundButton) view(life, "pay_set_pay_pwd_checkBox_cb")).setChecked(false);
		tapOnce(view(life, "paymentdetails_popupwindow_surepay_btn"));
		assertEquals("您还未选择支付方式！", toast());
		View air = row(life, "activity_popup_pay_select_integral_mode_lv", 0);
		View mall = row(life, "activity_popup_pay_select_integral_mode_lv", 1);
		// Ticking the mall row alone fills it with 10.00.
		tapOnce(view(mall, "activity_popup_pay_select_ingeral_mode_cb_lay"));
		assertEquals("10.00", text(mall, "activity_popup_pay_select_ingeral_mode_edit_et"));
		// Ticking the airline row then unticks the mall row and sets it to 0.00, so only one of
		// these accounts is chosen at a time; the airline gets its 30.00.
		tapOnce(view(air, "activity_popup_pay_select_ingeral_mode_cb_lay"));
		assertTrue(((CompoundButton) view(air, "pay_set_pay_pwd_checkBox_cb")).isChecked());
		assertFalse(((CompoundButton) view(mall, "pay_set_pay_pwd_checkBox_cb")).isChecked());
		assertEquals("30.00", text(air, "activity_popup_pay_select_ingeral_mode_edit_et"));
		assertEquals("0.00", text(mall, "activity_popup_pay_select_ingeral_mode_edit_et"));
	}

	@Test
	public void pointsBesideACardFromThePayWaySelector() throws Exception {
		// The member with phone 13500000003 has an own-bank card ending 0023 as the first row and
		// another bank's card at row 2.
		PayCashierDeskActivity desk = next(startPayment("P20241217000001", "13500000003"), PayCashierDeskActivity.class);
		view(desk, "pay_cashier_desk_pay_unionpay_ll2").performClick();
		view(desk, "pay_cashier_desk_pay_btn").performClick();
		PopupSelectorPayWayActivity selector = next(desk, PopupSelectorPayWayActivity.class);
		later();
		// From the selector, points open PopupPaySelectIModeListActivity, which returns its choice
		// as a result instead of paying.
		view(selector, "pay_add_bankcard_popup_integral_rl1").performClick();
		IntentForResult request = shadowOf(selector).peekNextStartedActivityForResult();
		PopupPaySelectIModeListActivity points = loaded(next(selector, PopupPaySelectIModeListActivity.class));
		// 60.00 of the order's 100.00 is offered from points.
		assertEquals("60.00", text(points, "activity_popup_pay_select_ingeral_mode_edit_et"));
		tapOnce(view(points, "paymentdetails_popupwindow_surepay_btn"));
		assertTrue(points.isFinishing());
		shadowOf(selector).receiveResult(request.intent, shadowOf(points).getResultCode(),
				shadowOf(points).getResultIntent());
		// The selector shows the chosen points both as money and as points: 6000 points for 60.00.
		assertEquals("60.00（6000.00积分）元", text(selector, "pay_add_bankcard_popup_integral_lzbank_tv1"));
		assertEquals("6000分", text(selector, "pay_selector_add_bankcard_popup_integral_tv"));
		// the own-bank savings card pays the rest
		ListView cards = (ListView) view(selector, "select_bankcard_list_popup_title_lv");
		waitFor(() -> cards.getChildCount() > 0);
		CompoundButton own = (CompoundButton) view(cards.getChildAt(0), "pay_set_pay_pwd_checkBox_cb");
		assertTrue(text(cards.getChildAt(0), "selector_bankcard_list_item_tv").contains("0023"));
		// another bank's card is refused beside points and leaves no card chosen
		own.performClick();
		idle();
		// Another bank's card beside points is refused, and the refusal also unticks the own-bank
		// card, so beSelectedData ends empty.
		view(cards.getChildAt(2), "pay_set_pay_pwd_checkBox_cb").performClick();
		assertEquals("暂不支持非本行卡加积分的混合支付方式！", toast());
		idle();
		assertFalse(own.isChecked());
		assertTrue(PopupSelectorPayWayActivity.beSelectedData.isEmpty());
		// Points alone give 60.00 of 100.00, so confirm is refused until the own-bank card is
		// ticked again.
		tapOnce(view(selector, "paymentdetails_popupwindow_surepay_btn"));
		assertEquals("所消费积分金额与订单金额不符，不能完成支付！", toast());
		own.performClick();
		idle();
		tapOnce(view(selector, "paymentdetails_popupwindow_surepay_btn"));
		PasswordKeyBoard keyboard = next(selector, PasswordKeyBoard.class);
		((EditText) view(keyboard, "bankcard_add_set_code_text_et2")).setText("pay123");
		tapOnce(view(keyboard, "bankcard_add_set_code_next_btn"));
		next(keyboard, PayFinishActivity.class);
		JSONObject payment = find(front.data.getJSONArray("orders"), "platTransNo", "P20241217000001")
				.getJSONObject("payment");
		// The front records the points as custId=points and the card's share as 100.00 - 60.00 =
		// 40.00.
		assertEquals("BH0001=6000.0", payment.getString("unionInfo"));
		assertEquals("40.00", payment.getString("cardAmount"));
	}

	@Test
	public void exchangeMerchantPoints() throws Exception {
		PopupPaySelectIModeLifeListActivity life = pointsScreen("P20241217000001", "13500000002");
		tapOnce(view(life, "integral_account_exchange_btn"));
		PopupPaySelectIntegraExchangeActivity exchange = next(life, PopupPaySelectIntegraExchangeActivity.class);
		View air = row(exchange, "already_accredit_list_lv0", 0);
		assertEquals("示例航空", text(air, "activity_popup_pay_select_ingeral_mode_name_tv"));
		// The airline row shows its 3000 points and a starting amount of 2.
		assertEquals("3000分", text(air, "conversion_ratio_tv"));
		assertEquals("2", text(air, "activity_popup_pay_select_ingeral_mode_edit_et"));
		view(air, "pay_add_bankcard_popup_idcard_rl0").performClick();
		((EditText) view(air, "activity_popup_pay_select_ingeral_mode_edit_et")).setText("1000");
		// 1000 airline points convert to 500 of the top account's points, two to one.
		assertEquals("积分=500百合积分", text(air, "activity_popup_pay_select_ingeral_mode_edit_tv"));
		tapOnce(view(exchange, "paymentdetails_popupwindow_surepay_btn"));
		// Confirming closes both the points and the exchange screens and opens a fresh points
		// screen, so later checks read from again.
		PopupPaySelectIModeLifeListActivity again = loaded(next(exchange, PopupPaySelectIModeLifeListActivity.class));
		assertEquals("兑换成功", toast());
		assertTrue(life.isFinishing() && exchange.isFinishing());
		// The top account shows 8000 + 500 = 8500 and the airline 3000 - 1000 = 2000.
		assertEquals("(8500", text(again, "activity_popup_pay_select_ingeral_mode_num_tv"));
		assertEquals("(2000", text(row(again, "activity_popup_pay_select_integral_mode_lv", 0),
				"activity_popup_pay_select_ingeral_mode_num_tv"));
	}

	@Test
	public void exchangeRules() throws Exception {
		PopupPaySelectIModeLifeListActivity life = pointsScreen("P20241217000001", "13500000002");
		tapOnce(view(life, "integral_account_exchange_btn"));
		PopupPaySelectIntegraExchangeActivity exchange = next(life, PopupPaySelectIntegraExchangeActivity.class);
		View air = row(exchange, "already_accredit_list_lv0", 0);
		View mall = row(exchange, "already_accredit_list_lv0", 1);
		View sure = view(exchange, "paymentdetails_popupwindow_surepay_btn");
		tapOnce(sure);
		assertEquals("您还未选择积分兑换商户！", toast());
		// the second merchant, then the first
		view(mall, "pay_add_bankcard_popup_idcard_rl0").performClick();
		// Ticking the first merchant after the second unticks the second, so one merchant is
		// exchanged at a time.
		view(air, "pay_add_bankcard_popup_idcard_rl0").performClick();
		assertTrue(((CompoundButton) view(air, "pay_set_pay_pwd_checkBox_cb")).isChecked());
		assertFalse(((CompoundButton) view(mall, "pay_set_pay_pwd_checkBox_cb")).isChecked());
		EditText points = (EditText) view(air, "activity_popup_pay_select_ingeral_mode_edit_et");
		// Each pair is an amount typed into the same field and the toast it must give: an odd
		// amount, one below the 200 minimum, and one above the 3000 balance.
		String[][] refused = { {"1001", "输入积分必须是2的倍数"}, {"100", "兑换积分小于最小兑换积分（200分）"},
				{"4000", "您的积分余额不足！"} };
		for (String[] amount : refused) {
			points.setText(amount[0]);
			tapOnce(sure);
			assertEquals(amount[1], toast());
		}
		// a leading 0 takes no more digits
		points.setText("0");
		points.setText("05");
		// The field keeps "0" when a digit follows the leading zero.
		assertEquals("0", points.getText().toString());
		// A valid amount is set again first, so the next case trips only the limit rule.
		points.setText("2");
		// above the maximum it asks first, and the bank front refuses
		points.setText("2400");
		tapOnce(sure);
		assertEquals("您所兑换的积分已超过限制，将接受人工审核，是否继续操作？", dialogAfter(null));
		// Even the negative button sends the request; the front refuses it, a new points screen
		// opens, and the airline's 3000 points stay unchanged.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		next(exchange, PopupPaySelectIModeLifeListActivity.class);
		assertEquals("您所兑换的积分已超过限制，请联系管理员！", toast());
		assertEquals("3000", account(20002, "AIR001").getString("balance"));
		// no merchant to exchange with: the confirm button says so
		later();
		// The member with phone 18600000013 has no merchant to exchange with, so the list reports
		// 暂无数据！ instead of rows.
		life = pointsScreen("P20241217000001", "18600000013");
		tapOnce(view(life, "integral_account_exchange_btn"));
		PopupPaySelectIntegraExchangeActivity none = next(life, PopupPaySelectIntegraExchangeActivity.class);
		waitFor(() -> "暂无数据！".equals(toast()));
		tapOnce(view(none, "paymentdetails_popupwindow_surepay_btn"));
		assertEquals("您还未选择积分兑换商户！", toast());
	}

	@Test
	public void bindAPointsAccount() throws Exception {
		PopupPaySelectIModeLifeListActivity life = pointsScreen("P20241217000001", "13500000002");
		tapOnce(view(life, "integral_account_bound_btn"));
		PopupPaySelectIntegraAccreditListActivity merchants = next(life, PopupPaySelectIntegraAccreditListActivity.class);
		ListView list = (ListView) view(merchants, "activity_popup_pay_select_integral_mode_list_lv");
		View mobile = row(merchants, "activity_popup_pay_select_integral_mode_list_lv", 0);
		// Only one merchant is offered for binding to this member.
		assertEquals(1, list.getCount());
		assertEquals("中国移动", text(mobile, "integral_mode_list_item_name_tv"));
		later();
		list.performItemClick(mobile, 0, 0);
		PopupPayIntegralAccountBoundActivity bind = next(merchants, PopupPayIntegralAccountBoundActivity.class);
		assertEquals("中国移动", text(bind, "integral_account_bound_logo_tv0"));
		EditText phone = (EditText) view(bind, "integral_account_bound_phone_edt");
		// The phone field is filled with the masked number and drawn in the grey 0xFF999999.
		assertEquals("135****0002", phone.getText().toString());
		assertEquals(0xFF999999, phone.getCurrentTextColor());
		tapOnce(view(bind, "integral_account_bound_code_time_ll"));
		// The code sent is read from front.smsCodes, keyed by the full number, once the send has
		// reached the front.
		waitFor(() -> front.smsCodes.containsKey("13500000002"));
		// After a send the button's label counts down the seconds until a code may be requested
		// again.
		assertTrue(text(bind, "integral_account_bound_code_time_tv").endsWith("秒后重新发送"));
		((EditText) view(bind, "integral_account_bound_code_edt")).setText(front.smsCodes.get("13500000002"));
		tapOnce(view(bind, "paymentdetails_popupwindow_surepay_btn"));
		PopupPaySelectIModeLifeListActivity again = loaded(next(bind, PopupPaySelectIModeLifeListActivity.class));
		assertEquals("绑定成功！", toast());
		// Success finishes the bind screen, the merchant list and the old points screen, and opens
		// a fresh points screen.
		assertTrue(bind.isFinishing() && merchants.isFinishing() && life.isFinishing());
		// The new account is the third row: 20000 points shown as 100.00, so each account converts
		// at its own rate, not at a fixed 100 to a yuan.
		View added = row(again, "activity_popup_pay_select_integral_mode_lv", 2);
		assertEquals("中国移动(元)", text(added, "activity_popup_pay_select_ingeral_mode_name_tv"));
		assertEquals("(20000", text(added, "activity_popup_pay_select_ingeral_mode_num_tv"));
		assertEquals("100.00", text(added, "activity_popup_pay_select_ingeral_mode_money_tv"));
	}

	@Test
	public void bindRefusesOtherCarriersAndWrongCodes() throws Exception {
		// a China Unicom number may not bind China Mobile's points; other merchants need no carrier
		PopupPaySelectIModeLifeListActivity life = pointsScreen("P20241217000001", "18600000013");
		tapOnce(view(life, "integral_account_bound_btn"));
		PopupPaySelectIntegraAccreditListActivity merchants = next(life, PopupPaySelectIntegraAccreditListActivity.class);
		ListView list = (ListView) view(merchants, "activity_popup_pay_select_integral_mode_list_lv");
		View mobile = row(merchants, "activity_popup_pay_select_integral_mode_list_lv", 0);
		later();
		list.performItemClick(mobile, 0, 0);
		// The carrier check refuses before any screen opens, so no activity has been started.
		assertEquals("您的手机号不是移动号码，请更换其他商户进行绑定！", dialogAfter(null));
		AlertDialog carrier = ShadowAlertDialog.getLatestAlertDialog();
		assertNull(shadowOf(merchants).peekNextStartedActivity());
		later();
		// Row 1, the airline, has no carrier rule and opens the bind screen.
		list.performItemClick(row(merchants, "activity_popup_pay_select_integral_mode_list_lv", 1), 1, 1);
		PopupPayIntegralAccountBoundActivity bind = next(merchants, PopupPayIntegralAccountBoundActivity.class);
		assertEquals("示例航空", text(bind, "integral_account_bound_logo_tv0"));
		View getCode = view(bind, "integral_account_bound_code_time_ll");
		View sure = view(bind, "paymentdetails_popupwindow_surepay_btn");
		EditText code = (EditText) view(bind, "integral_account_bound_code_edt");
		tapOnce(sure);
		assertEquals("请先获得验证码！", toast());
		// no answer: the user may ask again at once
		front.stop();
		tapOnce(getCode);
		// dialogAfter(carrier) waits for a dialog other than the carrier one.
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", dialogAfter(carrier));
		// A failed send starts no countdown: the label asks to fetch again and the button stays
		// clickable.
		assertEquals("重新获取验证码", text(bind, "integral_account_bound_code_time_tv"));
		assertTrue(getCode.isClickable());
		// front is reassigned, so smsCodes is read from the running instance and not from the
		// stopped one.
		front = BankFront.start();
		tapOnce(getCode);
		waitFor(() -> front.smsCodes.containsKey("18600000013"));
		// Five digits fail the format check before anything is sent.
		code.setText("12345");
		tapOnce(sure);
		assertEquals("短信验证码格式不正确！", toast());
		// Takes a six-digit code that differs from the one sent, so the front answers wrong code
		// and the bind screen stays open.
		code.setText(front.smsCodes.get("18600000013").equals("000000") ? "111111" : "000000");
		tapOnce(sure);
		waitFor(() -> "短信验证码错误，请重新输入！".equals(toast()));
		assertFalse(bind.isFinishing());
	}

	@Test
	public void errorPagesFromTheBankFrontCloseTheProgressAndSaySo() throws Exception {
		String timedOut = "连接超时,请检查您的网络。请查看订单详情!";
		PopupPaySelectIModeLifeListActivity life = pointsScreen("P20241217000001", "13500000002");
		tapOnce(view(life, "integral_account_bound_btn"));
		PopupPaySelectIntegraAccreditListActivity merchants = next(life, PopupPaySelectIntegraAccreditListActivity.class);
		later();
		((ListView) view(merchants, "activity_popup_pay_select_integral_mode_list_lv"))
				.performItemClick(row(merchants, "activity_popup_pay_select_integral_mode_list_lv", 0), 0, 0);
		PopupPayIntegralAccountBoundActivity bind = next(merchants, PopupPayIntegralAccountBoundActivity.class);
		serviceDown(Common.SENDPHONECODE);
		// Each failure(...) around a call whose service is down must yield the timeout text; after
		// a failed send the label goes back to asking again.
		assertEquals(timedOut, failure(() -> tapOnce(view(bind, "integral_account_bound_code_time_ll"))));
		assertEquals("重新获取验证码", text(bind, "integral_account_bound_code_time_tv"));
		serviceDown(Common.ADDUNIONPOINTACC);
		((EditText) view(bind, "integral_account_bound_code_edt")).setText("123456");
		assertEquals(timedOut, failure(() -> tapOnce(view(bind, "paymentdetails_popupwindow_surepay_btn"))));
		// With the accounts query down, the failure shows up as the bind list opens.
		serviceDown(Common.QUERYUNIONPOINTS);
		assertEquals(timedOut, failure(() -> {
			tapOnce(view(life, "integral_account_bound_btn"));
			next(life, PopupPaySelectIntegraAccreditListActivity.class);
		}));
		// exchange: the charge, then the merchants' list
		tapOnce(view(life, "integral_account_exchange_btn"));
		PopupPaySelectIntegraExchangeActivity exchange = next(life, PopupPaySelectIntegraExchangeActivity.class);
		View air = row(exchange, "already_accredit_list_lv0", 0);
		view(air, "pay_add_bankcard_popup_idcard_rl0").performClick();
		((EditText) view(air, "activity_popup_pay_select_ingeral_mode_edit_et")).setText("1000");
		// The charge fails on confirm; after that, the merchants query fails when exchange is
		// opened again.
		serviceDown(Common.POINTCHARGE);
		assertEquals(timedOut, failure(() -> tapOnce(view(exchange, "paymentdetails_popupwindow_surepay_btn"))));
		serviceDown(Common.QUERYTGCUSTLIST);
		assertEquals(timedOut, failure(() -> {
			tapOnce(view(life, "integral_account_exchange_btn"));
			next(life, PopupPaySelectIntegraExchangeActivity.class);
		}));
	}
}
