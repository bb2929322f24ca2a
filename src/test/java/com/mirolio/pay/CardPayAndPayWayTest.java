/*
 * Drives payments at the cashier desk under Robolectric: by pay password with the default card,
 * with another card or the balance picked in the selector, and by credit-card instalments. It also
 * covers the password and balance rules and the messages shown when a bank front service is down.
 * bankRow opens the desk and taps pay; the screen that follows is the details screen or the
 * selector, depending on the member. pay, card, toast and dialog wrap the common actions, and
 * member and order scan the bank front's JSON data in front.data. Because the flow writes to that
 * same data, tests check balances and order state there after paying.
 */
package com.mirolio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.activity.PasswordKeyBoard;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.activity.popup.PopupPayPwdDetailsActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;

/**
 * Inherits the start, navigation and view helpers, front, callbacks, serviceDown, failure,
 * keyNotLogged and later from PayHost.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPayAndPayWayTest extends PayHost {

	/** The cashier desk as the start path opens it, with the bank row chosen and the pay button tapped. */
	static PayCashierDeskActivity bankRow(Activity host) {
		PayCashierDeskActivity desk = next(host, PayCashierDeskActivity.class);
		view(desk, "pay_cashier_desk_pay_unionpay_ll2").performClick();
		click(desk, "pay_cashier_desk_pay_btn");
		return desk;
	}

	/** Types the pay password and taps 确定 on the password screen. */
	static void pay(PasswordKeyBoard keyboard, String password) {
		((EditText) view(keyboard, "bankcard_add_set_code_text_et2")).setText(password);
		click(keyboard, "bankcard_add_set_code_next_btn");
	}

	/** Ticks the checkbox of a card row of the selector. */
	static void card(PopupSelectorPayWayActivity selector, int row) {
		ViewGroup list = (ViewGroup) view(selector, "select_bankcard_list_popup_title_lv");
		// Clicks the checkbox inside the row, not the row itself.
		list.getChildAt(row).findViewById(MResource.getIdByName(selector, "id", "pay_set_pay_pwd_checkBox_cb")).performClick();
		// Idles the main looper so work posted by the click has run before the caller reads state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next toast after the action. */
	static String toast(Runnable action) {
		// Resetting first makes the null wait end only on a toast raised by this action.
		ShadowToast.reset();
		action.run();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The message of the next dialog after the action. */
	static String dialog(Runnable action) {
		// Resetting first makes the message read afterwards come from a dialog raised by this
		// action.
		ShadowAlertDialog.reset();
		action.run();
		return dialogMessage();
	}

	/**
	 * Scans the members in front.data linearly for memberNo; returns null when none matches.
	 */
	JSONObject member(int memberNo) throws Exception {
		JSONArray members = front.data.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).getInt("memberNo") == memberNo) {
				return members.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Scans the orders in front.data by platTransNo, returning null when none matches.
	 */
	JSONObject order(String platTransNo) throws Exception {
		JSONArray orders = front.data.getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			if (orders.getJSONObject(i).getString("platTransNo").equals(platTransNo)) {
				return orders.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void payByPayPasswordWithTheDefaultCard() throws Exception {
		Activity host = startPayment("P20241217000001", "13500000001");
		PopupPayPwdDetailsActivity details = next(bankRow(host), PopupPayPwdDetailsActivity.class);
		// The details screen shows the phone masked and the order amount.
		assertEquals("135****0001", text(details, "business_consumption_tv"));
		assertEquals("100.00元", text(details, "business_consumption_tv1"));
		assertEquals("兰州银行 借记卡(0015)", text(details, "paymentdetails_popupwindow_banktype_tv"));
		click(details, "paymentdetails_popupwindow_surepay_btn");

		PasswordKeyBoard keyboard = next(details, PasswordKeyBoard.class);
		assertEquals("请输入支付密码", text(keyboard, "pay_self_title_name_tx"));
		pay(keyboard, "pay123");
		PayFinishActivity finish = next(keyboard, PayFinishActivity.class);
		keyNotLogged(keyboard);
		assertEquals(View.VISIBLE, view(finish, "self_pay_result_suc_linlay").getVisibility());
		assertEquals("支付成功", text(finish, "pay_finish_error_msg"));
		// The default card's balance reads 4900.00 after the 100.00 order.
		assertEquals("4900.00", member(20001).getJSONArray("cards").getJSONObject(0).getString("balance"));
		// The order's payStatus "1" means paid.
		assertEquals("1", order("P20241217000001").getString("payStatus"));

		// 11 seconds lets the delayed result callback fire, giving exactly one entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(Arrays.asList("OK 付款成功"), callbacks());
	}

	@Test
	public void choosePayWayFromTheDetailsScreen() throws Exception {
		Activity host = startPayment("P20241217000001", "13500000001");
		PopupPayPwdDetailsActivity details = next(bankRow(host), PopupPayPwdDetailsActivity.class);
		click(details, "paymentdetails_popupwindow_rl3");
		PopupSelectorPayWayActivity selector = next(details, PopupSelectorPayWayActivity.class);
		assertEquals("订单信息：示例商城-有机牛奶2箱", text(selector, "pay_selector_add_bankcard_popup_ordermsg_tv"));
		assertEquals("￥100.00", text(selector, "pay_selector_add_bankcard_money_tv"));
		assertEquals("300.00元", text(selector, "pay_selector_add_bankcard_popup_balance_tv"));
		// Row 1 of the list is the credit card with last four digits 0015.
		assertEquals("兰州银行  信用卡 (尾号0015)", rowText(((ViewGroup) view(selector,
				"select_bankcard_list_popup_title_lv")).getChildAt(1), "selector_bankcard_list_item_tv"));

		card(selector, 1);
		click(selector, "paymentdetails_popupwindow_surepay_btn");
		PasswordKeyBoard keyboard = next(selector, PasswordKeyBoard.class);
		pay(keyboard, "pay123");
		PayFinishActivity finish = next(keyboard, PayFinishActivity.class);
		assertEquals(View.VISIBLE, view(finish, "self_pay_result_suc_linlay").getVisibility());
		JSONObject payment = order("P20241217000001").getJSONObject("payment");
		// The order records the card ticked in row 1.
		assertEquals("6258880000200015", payment.getString("cardNo"));
		assertEquals("19900.00", member(20001).getJSONArray("cards").getJSONObject(1).getString("balance"));
	}

	/** A credit-card order comes from a merchant app that passes payType "0008"; opens its instalment grid. */
	private PopupSelectorPayWayActivity instalments(String platTransNo) {
		Activity host = ThirdPartyPayTest.startCreditPayment(platTransNo, "13500000012");
		PayCashierDeskActivity desk = next(host, PayCashierDeskActivity.class);
		// The credit row is shown only for this credit-card order.
		assertEquals(View.VISIBLE, view(desk, "pay_cashier_desk_pay_credit_ll").getVisibility());
		click(desk, "pay_cashier_desk_pay_btn");
		PopupSelectorPayWayActivity selector = next(desk, PopupSelectorPayWayActivity.class);
		AdapterView<?> grid = (AdapterView<?>) view(selector, "pay_select_list_credit_card_gv");
		// Waits until the grid holds all three instalment terms.
		waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 3);
		return selector;
	}

	@Test
	public void creditCardInstalments() throws Exception {
		PopupSelectorPayWayActivity selector = instalments("P20241217000002");
		AdapterView<?> grid = (AdapterView<?>) view(selector, "pay_select_list_credit_card_gv");
		// The figures fit a 1200.00 order: 400.00 a period plus a 9.00 fee, and 9.00 is 0.75% of
		// 1200.00.
		assertEquals("409.00元 * 百合3期", rowText(grid.getChildAt(0), "credit_card_item_name_tv"));
		assertEquals("含手续费9.00元/期,费率0.75%", rowText(grid.getChildAt(0), "credit_card_item_type_tv"));
		assertEquals(View.GONE, view(selector, "pay_select_list_ll").getVisibility());

		card(selector, 0);
		// A ticked card with no term chosen is refused.
		assertEquals("请选择信用卡分期方式！", toast(() -> click(selector, "paymentdetails_popupwindow_surepay_btn")));
		// Position 1 is the term the order then records as 6 payments.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		click(selector, "paymentdetails_popupwindow_surepay_btn");
		PasswordKeyBoard keyboard = next(selector, PasswordKeyBoard.class);
		pay(keyboard, "pay123");
		next(keyboard, PayFinishActivity.class);
		JSONObject payment = order("P20241217000002").getJSONObject("payment");
		assertEquals("6", payment.getString("numOfPayment"));
		assertEquals("6258880000200049", payment.getString("cardNo"));

		// a second instalment order in the same run shows its own figures, not the first order's
		later();
		// Copies the first order under a new number with total 1888.88, marked unpaid.
		front.data.getJSONArray("orders").put(new JSONObject(order("P20241217000002").toString())
				.put("platTransNo", "P20241217000010").put("total_fee", "1888.88").put("payStatus", "0"));
		AdapterView<?> second = (AdapterView<?>) view(instalments("P20241217000010"), "pay_select_list_credit_card_gv");
		// 1888.88 / 3 rounds to 629.63, and the fee at 0.75% rounds to 14.17, giving 643.80, so
		// the terms come from this order's total.
		assertEquals("643.80元 * 百合3期", rowText(second.getChildAt(0), "credit_card_item_name_tv"));
	}

	@Test
	public void passwordChecksWrongAndLockedPassword() throws Exception {
		Activity host = startPayment("P20241217000001", "13500000001");
		PopupPayPwdDetailsActivity details = next(bankRow(host), PopupPayPwdDetailsActivity.class);
		click(details, "paymentdetails_popupwindow_surepay_btn");
		PasswordKeyBoard keyboard = next(details, PasswordKeyBoard.class);
		// a password that fails the check is not sent
		assertEquals("支付密码不能为空！", toast(() -> pay(keyboard, "")));
		// The empty and length checks run before anything is sent.
		assertEquals("支付密码长度不能低于6位！", toast(() -> pay(keyboard, "pay12")));
		// A wrong password leaves two attempts and sets the member's pwdErrors to 1.
		assertEquals("支付密码错误，您还可以输入2次", dialog(() -> pay(keyboard, "pay124")));
		assertNull(shadowOf(keyboard).getNextStartedActivity());
		assertEquals(1, member(20001).getInt("pwdErrors"));
		// optString defaults to "0", so an order without payStatus also counts as unpaid.
		assertEquals("0", order("P20241217000001").optString("payStatus", "0"));

		// a locked pay password is refused even when right
		host = startPayment("P20241217000001", "13500000005");
		details = next(bankRow(host), PopupPayPwdDetailsActivity.class);
		click(details, "paymentdetails_popupwindow_surepay_btn");
		PasswordKeyBoard locked = next(details, PasswordKeyBoard.class);
		// This member's password is locked, so even the right one is refused and the balance stays
		// at 500.00.
		assertEquals("您的支付密码已被锁定，您还可以选择其他付款方式！", dialog(() -> pay(locked, "pay123")));
		assertEquals("500.00", member(20005).getString("balance"));
	}

	@Test
	public void errorPagesFromTheBankFrontCloseTheProgressAndSaySo() throws Exception {
		Activity host = startPayment("P20241217000001", "13500000001");
		PopupPayPwdDetailsActivity details = next(bankRow(host), PopupPayPwdDetailsActivity.class);
		// With PAYNUMBERNO down, the keyboard's pay fails.
		serviceDown(Common.PAYNUMBERNO);
		click(details, "paymentdetails_popupwindow_surepay_btn");
		PasswordKeyBoard keyboard = next(details, PasswordKeyBoard.class);
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", failure(() -> pay(keyboard, "pay123")));

		// With GETPASSWORDKEYSTR down, a fresh keyboard's pay also fails.
		serviceDown(Common.GETPASSWORDKEYSTR);
		click(details, "paymentdetails_popupwindow_surepay_btn");
		PasswordKeyBoard again = next(details, PasswordKeyBoard.class);
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", failure(() -> pay(again, "pay123")));

		// password-free within its limit: the details screen pays itself
		PopupPayPwdDetailsActivity exempt = next(bankRow(startPayment("P20241217000006", "13500000002")),
				PopupPayPwdDetailsActivity.class);
		assertEquals("连接超时,请检查您的网络。请查看订单详情!",
				failure(() -> click(exempt, "paymentdetails_popupwindow_surepay_btn")));
		// and from the pay-way selector with the balance ticked
		click(exempt, "paymentdetails_popupwindow_rl3");
		PopupSelectorPayWayActivity selector = next(exempt, PopupSelectorPayWayActivity.class);
		// Ticks the balance as the pay way.
		view(selector, "pay_set_pay_pwd_checkBox_cb").performClick();
		assertEquals("连接超时,请检查您的网络。请查看订单详情!",
				failure(() -> click(selector, "paymentdetails_popupwindow_surepay_btn")));
		// a credit-card order's instalment terms
		serviceDown(Common.CHECKNUMOFPAYMENT);
		PayCashierDeskActivity desk = next(ThirdPartyPayTest.startCreditPayment("P20241217000002", "13500000012"),
				PayCashierDeskActivity.class);
		click(desk, "pay_cashier_desk_pay_btn");
		// The instalment terms fail when the selector opens, with the line-break form of the
		// message.
		assertEquals("连接超时\n请检查您的网络。", failure(() -> next(desk, PopupSelectorPayWayActivity.class)));
	}

	@Test
	public void balanceRulesAndReplies() throws Exception {
		// balance short of the order: the details screen refuses at once
		Activity host = startPayment("P20241217000001", "13500000012");
		PopupPayPwdDetailsActivity short1 = next(bankRow(host), PopupPayPwdDetailsActivity.class);
		// The member's balance of 50.00 is below the 100.00 order, so the button refuses before
		// any screen opens.
		assertEquals("百合易付余额（50.00）", text(short1, "paymentdetails_popupwindow_banktype_tv"));
		assertEquals("您的余额不足，请选择其他支付方式！",
				toast(() -> click(short1, "paymentdetails_popupwindow_surepay_btn")));
		assertNull(shadowOf(short1).getNextStartedActivity());

		// password-free above its limit: 0870 asks for the password, then the balance pays
		host = startPayment("P20241217000003", "13500000002");
		PopupPayPwdDetailsActivity details = next(bankRow(host), PopupPayPwdDetailsActivity.class);
		click(details, "paymentdetails_popupwindow_surepay_btn");
		PasswordKeyBoard keyboard = next(details, PasswordKeyBoard.class);
		pay(keyboard, "pay123");
		next(keyboard, PayFinishActivity.class);
		// The balance goes from 1000.00 to 700.00 after paying the order's 300.00.
		assertEquals("700.00", member(20002).getString("balance"));
		assertEquals("300.00", order("P20241217000003").getJSONObject("payment").getString("balanceAmount"));

		// password-free within its limit pays at once; 7000 (accepted, pending) reports processing
		host = startPayment("P20241217000006", "13500000002");
		details = next(bankRow(host), PopupPayPwdDetailsActivity.class);
		click(details, "paymentdetails_popupwindow_surepay_btn");
		// Within the limit, the details screen goes straight to the finish screen with no
		// keyboard.
		PayFinishActivity finish = next(details, PayFinishActivity.class);
		// A pending reply (7000) shows the error panel, not the success one.
		assertEquals(View.VISIBLE, view(finish, "self_pay_result_error_linlay").getVisibility());
		// 66.00 is taken, going from 700.00 to 634.00.
		assertEquals("634.00", member(20002).getString("balance"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(Arrays.asList("OK 付款成功", "OK 您的订单正在处理中"), callbacks());
	}

	@Test
	public void selectorRefusesWhatCannotPay() throws Exception {
		Activity host = startPayment("P20241217000001", "13500000003");
		PopupSelectorPayWayActivity selector = next(bankRow(host), PopupSelectorPayWayActivity.class);
		// This member's selector lists three rows.
		assertEquals(3, ((ViewGroup) view(selector, "select_bankcard_list_popup_title_lv")).getChildCount());
		// Nothing is ticked yet.
		assertEquals("请选择支付方式！", toast(() -> click(selector, "paymentdetails_popupwindow_surepay_btn")));
		view(selector, "pay_set_pay_pwd_checkBox_cb").performClick();
		assertEquals("使用账户余额支付：20.00元", text(selector, "integral_hint_tv0"));
		// The balance of 20.00 cannot cover the 100.00 order.
		assertEquals("余额不足，不能完成支付！", toast(() -> click(selector, "paymentdetails_popupwindow_surepay_btn")));
		// Tapping the add-card row while the balance is ticked is refused as a mixed payment.
		assertEquals("暂不支持余额加银行卡的混合支付方式！", toast(() -> click(selector, "paymentdetails_popupwindow_rl3")));

		// a card unticks the balance; the bank front finds the card short of the order
		card(selector, 0);
		assertEquals(false, ((CompoundButton) view(selector, "pay_set_pay_pwd_checkBox_cb")).isChecked());
		click(selector, "paymentdetails_popupwindow_surepay_btn");
		PasswordKeyBoard keyboard = next(selector, PasswordKeyBoard.class);
		// The card holds 50.00 against the 100.00 order, so the bank front refuses it and the
		// balance is unchanged.
		assertEquals("卡内可用余额不足，请选择其他支付方式", dialog(() -> pay(keyboard, "pay123")));
		assertEquals("50.00", member(20003).getJSONArray("cards").getJSONObject(0).getString("balance"));
	}

	static String rowText(View parent, String id) {
		// Resolves the id by name in the parent's own context, so it works for any row or grid
		// cell.
		return ((TextView) parent.findViewById(MResource.getIdByName(parent.getContext(), "id", id))).getText()
				.toString();
	}
}
