/*
 * Drives the other-bank card payment end to end under Robolectric. `open` walks a host page
 * through the cashier desk and the pay-way selector to `PasswordKeyBoardBank` and waits for its
 * password key; the tests then type codes and passwords through `pay` and `askCode` and check
 * toasts, dialogs, the finish screen and the page callbacks. Each test gets a fresh bank front
 * from `PayHost`, and tests edit its data or replace its services to reach refusals and error
 * pages. Every click is preceded by `later()` so that the screens' fast-click guard lets it
 * through.
 */
package com.mirolio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PasswordKeyBoardBank;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.activity.UPPayWebDredgeActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.common.Common;

/** Pay with another bank's card: SMS code and pay password (PasswordKeyBoardBank). */
@RunWith(RobolectricTestRunner.class)
public class OtherBankCardPayTest extends PayHost {

	/**
	 * The card the selector lists as ending in 0015; it is also the key under which
	 * `front.smsCodes` holds the code sent for it.
	 */
	static final String CARD = "4366660000200015";

	/** Cashier desk → pay → pay-way selector → the card ending in `tail` → sure; waits for the password key. */
	static PasswordKeyBoardBank open(String order, String phone, String tail) {
		Activity host = startPayment(order, phone);
		PayCashierDeskActivity desk = next(host, PayCashierDeskActivity.class);
		view(desk, "pay_cashier_desk_pay_btn").performClick();
		PopupSelectorPayWayActivity selector = next(desk, PopupSelectorPayWayActivity.class);
		// Every row whose label contains "尾号" plus the tail gets its checkbox clicked, so several
		// matching rows would each be clicked.
		ViewGroup list = (ViewGroup) view(selector, "select_bankcard_list_popup_title_lv");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(id(selector, "selector_bankcard_list_item_tv"))).getText().toString()
					.contains("尾号" + tail)) {
				row.findViewById(id(selector, "pay_set_pay_pwd_checkBox_cb")).performClick();
			}
		}
		// Runs the work the checkbox clicks posted before the sure button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		later();
		view(selector, "paymentdetails_popupwindow_surepay_btn").performClick();
		PasswordKeyBoardBank bank = next(selector, PasswordKeyBoardBank.class);
		// The key must be in the screen's bundle before `pay` is called, and `keyArrived` also
		// checks that the key reached no log.
		keyArrived(bank);
		return bank;
	}

	/** Types the code and the password and taps pay. */
	static void pay(Activity bank, String code, String password) {
		((TextView) view(bank, "bankcard_add_set_code_text_et2")).setText(code);
		((TextView) view(bank, "other_bank_pay_et2")).setText(password);
		// Advancing the clock here lets repeated `pay` calls, as in the validation loop, each pass
		// the fast-click guard.
		later();
		view(bank, "bankcard_add_set_code_next_btn").performClick();
	}

	/** Taps "get code" and waits for the bank front's answer. */
	static void askCode(Activity bank) {
		later();
		view(bank, "pay_self_pay_code").performClick();
		// Relies on the progress dialog that this click showed, so it is only valid while no other
		// request is under way.
		answered();
	}

	/**
	 * Resolves an id by resource name, for looking inside a list row rather than the whole
	 * Activity.
	 */
	static int id(Activity activity, String name) {
		return MResource.getIdByName(activity, "id", name);
	}

	@Test
	public void paysWithSmsCodeAndPayPasswordFromThePayWaySelector() {
		PasswordKeyBoardBank bank = open("P20241217000001", "13500000003", "0015");
		assertEquals(CARD, text(bank, "bankcard_add_set_code_text_et0"));
		// The reserved phone is masked to its first three and last four digits: 13500000003
		// becomes 135****0003.
		assertEquals("135****0003", text(bank, "bankcard_add_set_code_text_et"));
		askCode(bank);
		// Once the bank front answers, the code button turns into a countdown label.
		assertEquals("剩余59秒", text(bank, "pay_self_pay_code"));
		pay(bank, front.smsCodes.get(CARD), "pay123");
		PayFinishActivity finish = next(bank, PayFinishActivity.class);
		assertEquals("100.00元", text(finish, "pay_finish_price"));
		// The finish screen hands the result to the page only after its countdown, so the looper
		// is run 11 seconds ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(Arrays.asList("OK 付款成功"), callbacks());
	}

	@Test
	public void aCardWithoutAPhoneNumberShowsNoneNotTheNumberOfTheCardBeforeIt() throws Exception {
		// Gives this card a mobile number and takes it from card ...027, so a stale value from the
		// previous card would show up in the phone field.
		JSONArray cards = PointsTest.find(front.data.getJSONArray("members"), "memberNo", 20003).getJSONArray("cards");
		PointsTest.find(cards, "accountno", CARD).put("mobile", "13900000015");
		PointsTest.find(cards, "accountno", "6222660000000200027").remove("mobile");
		PasswordKeyBoardBank bank = open("P20241217000001", "13500000003", "0027");
		assertEquals("", text(bank, "bankcard_add_set_code_text_et"));
	}

	@Test
	public void checksCodeAndPasswordBeforePaying() throws Exception {
		PasswordKeyBoardBank bank = open("P20241217000001", "13500000003", "0015");
		// Each case is code, password and expected toast. The code is checked before the password,
		// and a 5-character value is refused in both.
		String[][] cases = { { "", "pay123", "短信校验码不能为空！" }, { "12345", "pay123", "短信校验码格式不正确！" },
				{ "123456", "", "支付密码不能为空！" }, { "123456", "pay12", "支付密码长度不能低于6位！" } };
		for (String[] c : cases) {
			pay(bank, c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(bank).getNextStartedActivity());
		// `optString` falls back to "0" when no status was written, so this passes both when the
		// order is untouched and when it is explicitly unpaid.
		assertEquals("0", front.data.getJSONArray("orders").getJSONObject(0).optString("payStatus", "0"));
	}

	@Test
	public void wrongCodeClearsPasswordAndWrongPasswordsLockIt() {
		PasswordKeyBoardBank bank = open("P20241217000001", "13500000003", "0015");
		// a code typed before asking for one, then a wrong code: 0010 restores the button and clears the password
		pay(bank, "123456", "pay123");
		answered();
		assertEquals("短信验证码错误，请重新获取", ShadowToast.getTextOfLatestToast());
		askCode(bank);
		String code = front.smsCodes.get(CARD);
		// Makes a code that differs only in its first digit: 123456 becomes 923456, and 923456
		// becomes 023456.
		pay(bank, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1), "pay123");
		answered();
		assertEquals("短信验证码错误，请重新获取", ShadowToast.getTextOfLatestToast());
		Button codeBtn = (Button) view(bank, "pay_self_pay_code");
		assertEquals("获取验证码", codeBtn.getText().toString());
		// After a wrong code the button goes back to its grey, clickable "get code" state.
		assertEquals(0xFF999999, codeBtn.getCurrentTextColor());
		assertTrue(codeBtn.isClickable());
		assertEquals("", text(bank, "other_bank_pay_et2"));
		// wrong pay password: 1030 twice, then 0311 locked
		pay(bank, code, "pay124");
		answered();
		// Two tries remain after the first wrong password; the third wrong try brings the lock
		// dialog.
		assertEquals("支付密码错误，您还可以输入2次", dialogMessage());
		pay(bank, code, "pay124");
		answered();
		pay(bank, code, "pay124");
		answered();
		assertEquals("您的支付密码已被锁定，您还可以选择其他付款方式！", dialogMessage());
		assertNull(shadowOf(bank).getNextStartedActivity());
	}

	@Test
	public void smsRefusedForCardWithNumberChangeInProgress() {
		// Card ...027 is the one the bank front treats as having a number change in progress.
		PasswordKeyBoardBank bank = open("P20241217000001", "13500000003", "0027");
		askCode(bank);
		assertEquals("该卡开通（号码更换）未完成，暂不能支付", ShadowToast.getTextOfLatestToast());
		// The refusal leaves the button without a countdown.
		assertEquals("获取验证码", text(bank, "pay_self_pay_code"));
	}

	@Test
	public void acceptedButPendingPaymentReportsProcessing() {
		// This order is accepted but left pending, so the error panel shows while the callback
		// still reports OK.
		PasswordKeyBoardBank bank = open("P20241217000006", "13500000003", "0015");
		askCode(bank);
		pay(bank, front.smsCodes.get(CARD), "pay123");
		PayFinishActivity finish = next(bank, PayFinishActivity.class);
		assertEquals(View.VISIBLE, view(finish, "self_pay_result_error_linlay").getVisibility());
		assertEquals("支付已受理，处理中，请稍后查询支付结果", text(finish, "pay_finish_error_msg"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(Arrays.asList("OK 您的订单正在处理中"), callbacks());
	}

	@Test
	public void changeNumberOpensBankPageThenQueryOpenTellsTheState() throws Exception {
		PasswordKeyBoardBank bank = open("P20241217000001", "13500000003", "0015");
		later();
		view(bank, "bankcard_add_set_code_btn_send").performClick();
		UPPayWebDredgeActivity web = next(bank, UPPayWebDredgeActivity.class);
		// The pay screen closes itself when it hands over to the bank page.
		assertTrue(bank.isFinishing());
		WebView page = (WebView) view(web, "uppay_web_webview");
		// The bank page is loaded as inline HTML, and the card number is carried in a value
		// attribute.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("value=\"" + CARD + "\""));
		// back on the pay screen with UPPayFlag: the change is still in progress
		Intent again = new Intent(web.getIntent()).setClass(web, PasswordKeyBoardBank.class).putExtra("UPPayFlag", true);
		bank = Robolectric.buildActivity(PasswordKeyBoardBank.class, again).setup().get();
		answered();
		assertEquals("号码更换操作正在处理中，请重新选择支付方式！", dialogMessage());
		// once the bank has the new number (member 20003, card 4366660000200015), the screen shows it and can pay
		front.data.getJSONArray("members").getJSONObject(2).getJSONArray("cards").getJSONObject(1).put("isOpen", "0");
		bank = Robolectric.buildActivity(PasswordKeyBoardBank.class, again).setup().get();
		keyArrived(bank);
		assertEquals("135****0003", text(bank, "bankcard_add_set_code_text_et"));
		askCode(bank);
		pay(bank, front.smsCodes.get(CARD), "pay123");
		next(bank, PayFinishActivity.class);
	}

	@Test
	public void errorPagesFromTheBankFrontCloseTheProgressAndSaySo() {
		PasswordKeyBoardBank bank = open("P20241217000001", "13500000003", "0015");
		// `failure` waits until `DownLoadDialog` has dropped its progress dialog and then returns
		// the alert's message.
		serviceDown(Common.GETSMSTOKEN);
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", failure(() -> {
			later();
			view(bank, "pay_self_pay_code").performClick();
		}));
		// The failed request leaves the code button without a countdown.
		assertEquals("获取验证码", text(bank, "pay_self_pay_code"));
		serviceDown(Common.CONSUMETOKEN);
		// Paying goes through `CONSUMETOKEN`, which gives the same message when it answers with an
		// error page.
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", failure(() -> pay(bank, "123456", "pay123")));
	}
}
