/*
 * Tests the member login screen and the pay-password check screen that the cashier desk opens for
 * a pay row. It covers their input checks, the bank front's replies and the screen that follows
 * each. Every test starts with pay(), which opens the desk for a phone number and presses a row
 * and the pay button. The phone decides which screen appears: 13500000008 gets the login screen
 * and 13500000007 the password check. Each test calls keyArrived on that screen before typing into
 * its edit texts. After a successful check, the row that was pressed decides what opens next.
 */
package com.mirolio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.popup.PopupCheckpwdKeyBoardActivity;
import com.mirolio.pay.activity.popup.PopupEDaiActivity;
import com.mirolio.pay.activity.popup.PopupLoginKeyBoardActivity;
import com.mirolio.pay.activity.popup.PopupPayPwdDetailsActivity;
import com.mirolio.pay.activity.popup.PopupPaySelectIModeLifeListActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.common.Common;

/** Logging in to a member account (check codes 0395/0399) and confirming the member's password (9200). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends PayHost {

	/** The cashier desk for the member, with the given row clicked and the pay button pressed. */
	static PayCashierDeskActivity pay(String platTransNo, String phoneNo, String row) {
		// The order P20241217000001 is paid from the host screen, and the desk it opens is where
		// the row and button are pressed.
		Activity host = startPayment(platTransNo, phoneNo);
		PayCashierDeskActivity desk = next(host, PayCashierDeskActivity.class);
		view(desk, row).performClick();
		view(desk, "pay_cashier_desk_pay_btn").performClick();
		return desk;
	}

	/** Presses the screen's confirm button as a second click. */
	static void confirm(Activity screen) {
		later();
		view(screen, "paymentdetails_popupwindow_surepay_btn").performClick();
	}

	/** Logs in with the user name and password, and waits for the bank front's answer. */
	static void logIn(Activity login, String userName, String password) {
		type(login, "bankcard_add_set_code_text_et2", userName);
		type(login, "bankcard_add_set_code_text_et3", password);
		confirm(login);
		answered();
	}

	static String dialog() {
		// The latest dialog is read with no waiting, so callers use it only after answered() or
		// another wait.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The class of the screen that `from` starts next. */
	static String started(Activity from) {
		// peek polls without taking the intent; get then removes it, so a second started() on the
		// same screen waits for a newer start.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void logInWithPhoneAndLoginPasswordGoesOnToPaymentDetails() {
		PayCashierDeskActivity desk = pay("P20241217000001", "13500000008", "pay_cashier_desk_pay_unionpay_ll2");
		PopupLoginKeyBoardActivity login = next(desk, PopupLoginKeyBoardActivity.class);
		assertEquals("请输入登录密码", text(login, "paymentdetails_popupwindow_title_tv"));
		keyArrived(login);
		type(login, "bankcard_add_set_code_text_et2", "13500000008");
		type(login, "bankcard_add_set_code_text_et3", "login123");
		confirm(login);
		PopupPayPwdDetailsActivity details = next(login, PopupPayPwdDetailsActivity.class);
		// The balance and amount come from the logged-in member, and the login screen finishes
		// once the details screen opens.
		assertEquals("百合易付余额（600.00）", text(details, "paymentdetails_popupwindow_banktype_tv"));
		assertEquals("100.00元", text(details, "business_consumption_tv1"));
		// buyerId carries the number of the member who logged in, not of the phone that opened the
		// desk.
		assertEquals(20008, details.getIntent().getIntExtra("buyerId", 0));
		assertEquals(1, details.getIntent().getIntExtra("resultCode", 0));
		assertTrue(login.isFinishing());
	}

	@Test
	public void confirmThePayPasswordGoesOnToPaymentDetails() {
		PayCashierDeskActivity desk = pay("P20241217000001", "13500000007", "pay_cashier_desk_pay_unionpay_ll2");
		PopupCheckpwdKeyBoardActivity check = next(desk, PopupCheckpwdKeyBoardActivity.class);
		assertEquals("请输入支付密码", text(check, "paymentdetails_popupwindow_title_tv"));
		keyArrived(check);
		type(check, "bankcard_add_set_code_text_et2", "pay123");
		confirm(check);
		PopupPayPwdDetailsActivity details = next(check, PopupPayPwdDetailsActivity.class);
		assertEquals("百合易付余额（200.00）", text(details, "paymentdetails_popupwindow_banktype_tv"));
		assertEquals(1, details.getIntent().getIntExtra("resultCode", 0));
		assertTrue(check.isFinishing());
	}

	@Test
	public void loginChecksTheUserNameAndPasswordBeforeSending() {
		PayCashierDeskActivity desk = pay("P20241217000001", "13500000008", "pay_cashier_desk_pay_unionpay_ll2");
		PopupLoginKeyBoardActivity login = next(desk, PopupLoginKeyBoardActivity.class);
		keyArrived(login);
		confirm(login);
		assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());
		// Ten digits fails the format check before any request is sent.
		type(login, "bankcard_add_set_code_text_et2", "1350000000");
		confirm(login);
		assertEquals("用户名格式 不正确！", ShadowToast.getTextOfLatestToast());
		type(login, "bankcard_add_set_code_text_et2", "13500000008");
		confirm(login);
		assertEquals("登录密码不能为空！", ShadowToast.getTextOfLatestToast());
		// Five characters is below the six-character minimum.
		type(login, "bankcard_add_set_code_text_et3", "login");
		confirm(login);
		assertEquals("登录密码长度不能低于6位！", ShadowToast.getTextOfLatestToast());
		// Input that fails a check keeps the login screen open.
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginRepliesTakeTheirBranches() {
		PayCashierDeskActivity desk = pay("P20241217000001", "13500000008", "pay_cashier_desk_pay_unionpay_ll2");
		PopupLoginKeyBoardActivity login = next(desk, PopupLoginKeyBoardActivity.class);
		keyArrived(login);
		// Each phone here stands for one member state in the test data, and each state gets its
		// own dialog.
		logIn(login, "13599999999", "login123");
		assertEquals("会员不存在,请去PC端注册或者更换其他会员登录", dialog());
		logIn(login, "13500000011", "login123");
		assertEquals("，会员暂无登录密码，请去PC端设置或者更换其他会员登录", dialog());
		logIn(login, "13500000010", "login123");
		assertEquals("会员不可用，请去PC端注册或者更换其他会员登录", dialog());
		logIn(login, "13500000005", "login123");
		assertEquals("您的支付密码已被锁定，请去电脑端找回密码或者您还可以选择其他付款方式！", dialog());
		// A wrong password shows a toast with the tries left, not a dialog.
		logIn(login, "13500000008", "login456");
		assertEquals("用户名或登录密码错误，您还可以输入2次！", ShadowToast.getTextOfLatestToast());
		logIn(login, "13500000008", "login456");
		// This is the third wrong password in a row for the same member, so the reply is the lock
		// dialog.
		logIn(login, "13500000008", "login123x");
		assertEquals("登录密码错误次数过多，已被锁定，请去电脑端找回密码！", dialog());
		assertFalse(login.isFinishing());
		// Only pressing OK on the lock dialog closes the screen, and nothing new is started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void afterLoginTheRowDecidesTheNextScreen() {
		// The points row was pressed, so after login the points screen opens.
		PayCashierDeskActivity desk = pay("P20241217000001", "13500000008", "pay_cashier_desk_pay_jifenpay_ll");
		PopupLoginKeyBoardActivity login = next(desk, PopupLoginKeyBoardActivity.class);
		keyArrived(login);
		logIn(login, "13500000008", "login123");
		// the points row goes on to the points screen, as after the password check
		next(login, PopupPaySelectIModeLifeListActivity.class);

		// a member who chooses the way to pay (flag "1") goes on to the pay-way selector
		later();
		// The same desk is reused: a new row and the pay button open a new login screen.
		view(desk, "pay_cashier_desk_pay_unionpay_ll2").performClick();
		view(desk, "pay_cashier_desk_pay_btn").performClick();
		login = next(desk, PopupLoginKeyBoardActivity.class);
		keyArrived(login);
		// This member has the pay-way flag "1", so login leads to the selector whatever row was
		// pressed.
		logIn(login, "13500000003", "login123");
		assertEquals(PopupSelectorPayWayActivity.class.getName(), started(login));

		later();
		// With the e-loan row, a successful login starts the e-loan popup.
		view(desk, "pay_cashier_desk_pay_edai_ll").performClick();
		view(desk, "pay_cashier_desk_pay_btn").performClick();
		login = next(desk, PopupLoginKeyBoardActivity.class);
		keyArrived(login);
		logIn(login, "13500000008", "login123");
		assertEquals(PopupEDaiActivity.class.getName(), started(login));
	}

	@Test
	public void passwordCheckRepliesTakeTheirBranches() {
		PayCashierDeskActivity desk = pay("P20241217000001", "13500000007", "pay_cashier_desk_pay_unionpay_ll2");
		PopupCheckpwdKeyBoardActivity check = next(desk, PopupCheckpwdKeyBoardActivity.class);
		keyArrived(check);
		confirm(check);
		assertEquals("支付密码不能为空！", ShadowToast.getTextOfLatestToast());
		// Five characters is rejected before sending, like the empty input above.
		type(check, "bankcard_add_set_code_text_et2", "pay12");
		confirm(check);
		assertEquals("支付密码长度不能低于6位！", ShadowToast.getTextOfLatestToast());
		// After a wrong password, two more confirms on the same text give the third refusal, and
		// that one locks.
		type(check, "bankcard_add_set_code_text_et2", "pay124");
		confirm(check);
		answered();
		assertEquals("支付密码错误，您还可以输入2次", dialog());
		confirm(check);
		answered();
		confirm(check);
		answered();
		assertEquals("您的支付密码已被锁定，请去电脑端找回密码或者您还可以选择其他付款方式！", dialog());
		// OK on the lock dialog closes the check screen but leaves the desk open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(check.isFinishing());
		assertFalse(desk.isFinishing());
	}

	@Test
	public void thePasswordCheckListsEachCardWithItsOwnPhoneAndOtherBanksCardsToo() throws Exception {
		// The cards of member 20007, the member behind phone 13500000007, are reshaped before the
		// desk opens so the check reads them.
		JSONArray cards = PointsTest.find(front.data.getJSONArray("members"), "memberNo", 20007).getJSONArray("cards");
		// The copy gets a second own-bank account number; the original card then gets its own
		// mobile.
		cards.put(new JSONObject(cards.getJSONObject(0).toString()).put("accountno", "6217888000000200064"));
		cards.getJSONObject(0).put("mobile", "13900000049");
		// The copy's mobile is removed, so it shows as an empty string in the list.
		cards.getJSONObject(1).remove("mobile");
		// another bank's card (acctype 1) stays: the order's service turns 银信通 on
		cards.put(new JSONObject(cards.getJSONObject(0).toString()).put("accountno", "6222660000000200043")
				.put("bankName", "示例商业银行").put("acctype", "1"));
		PayCashierDeskActivity desk = pay("P20241217000001", "13500000007", "pay_cashier_desk_pay_unionpay_ll2");
		PopupCheckpwdKeyBoardActivity check = next(desk, PopupCheckpwdKeyBoardActivity.class);
		keyArrived(check);
		type(check, "bankcard_add_set_code_text_et2", "pay123");
		confirm(check);
		// Waiting for the next screen makes sure Common.list has been filled before it is read.
		started(check);
		assertEquals("13900000049", Common.list.get(0).getMobile());
		assertEquals("", Common.list.get(1).getMobile());
		assertEquals("6222660000000200043", Common.list.get(2).getAccountno());
	}

	@Test
	public void afterThePasswordCheckTheRowDecidesTheNextScreen() {
		PayCashierDeskActivity desk = pay("P20241217000001", "13500000007", "pay_cashier_desk_pay_jifenpay_ll");
		// The points row sends the checked member to the points screen.
		PopupCheckpwdKeyBoardActivity check = next(desk, PopupCheckpwdKeyBoardActivity.class);
		keyArrived(check);
		type(check, "bankcard_add_set_code_text_et2", "pay123");
		confirm(check);
		assertEquals(PopupPaySelectIModeLifeListActivity.class.getName(), started(check));

		later();
		// With the e-loan row, a passed check starts the e-loan popup.
		view(desk, "pay_cashier_desk_pay_edai_ll").performClick();
		view(desk, "pay_cashier_desk_pay_btn").performClick();
		check = next(desk, PopupCheckpwdKeyBoardActivity.class);
		keyArrived(check);
		type(check, "bankcard_add_set_code_text_et2", "pay123");
		confirm(check);
		assertEquals(PopupEDaiActivity.class.getName(), started(check));
	}

	@Test
	public void errorPagesFromTheBankFrontCloseTheProgress() {
		PopupLoginKeyBoardActivity login = next(pay("P20241217000001", "13500000008", "pay_cashier_desk_pay_unionpay_ll2"),
				PopupLoginKeyBoardActivity.class);
		// Both screens are opened before any service is down, so only their confirm requests meet
		// the down services.
		keyArrived(login);
		later();
		PopupCheckpwdKeyBoardActivity check = next(pay("P20241217000001", "13500000007", "pay_cashier_desk_pay_unionpay_ll2"),
				PopupCheckpwdKeyBoardActivity.class);
		keyArrived(check);
		serviceDown(Common.CROSSMEMBERCHECK);
		logIn(login, "13500000008", "login123");
		serviceDown(Common.CHECKLOGINPWD);
		type(check, "bankcard_add_set_code_text_et2", "pay123");
		confirm(check);
		answered();
		// After a failed login request and a failed password check, neither screen starts
		// anything.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		assertEquals(null, shadowOf(check).getNextStartedActivity());
		// the password key: the screen says so and closes on OK
		serviceDown(Common.GETPASSWORDKEYSTR);
		later();
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", failure(() -> next(
				pay("P20241217000001", "13500000008", "pay_cashier_desk_pay_unionpay_ll2"), PopupLoginKeyBoardActivity.class)));
		later();
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", failure(() -> next(
				pay("P20241217000001", "13500000007", "pay_cashier_desk_pay_unionpay_ll2"), PopupCheckpwdKeyBoardActivity.class)));
	}
}
