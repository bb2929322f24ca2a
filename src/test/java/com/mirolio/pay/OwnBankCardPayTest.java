/*
 * Drives the own-bank card payment under Robolectric, from the cashier desk's own-bank row to
 * `LzBankPayActivity`. A member with a stored card finds it prefilled and goes straight to the SMS
 * code screen, `PayCheckNoteActivity`. A newcomer fills in the card form, sets a pay password on
 * `PaySetPayPwdKeyBoardActivity` and three security questions, then reaches a code screen that
 * registers and pays. The tests cover the order of the form's checks, routing by card type, the
 * used-card dialog, the code countdown, the error pages when a bank-front service fails, and the
 * member data the bank front holds after registration. `click` advances the clock before every tap
 * so that the fast-click guard lets it through.
 */
package com.mirolio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mirolio.pay.activity.LzBankPayActivity;
import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.PayCheckNoteActivity;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.activity.PaySetPayPwdKeyBoardActivity;
import com.mirolio.pay.activity.SetTheSecurityProblemActivity;
import com.mirolio.pay.activity.WebLoginTermsActivity;
import com.mirolio.pay.common.Common;

import bankfront.BankFront;

@RunWith(RobolectricTestRunner.class)
public class OwnBankCardPayTest extends PayHost {

	/** From the payer's cashier desk, the own-bank card row and the pay button, to the card screen. */
	static LzBankPayActivity cardScreen(String phoneNo) {
		// The phone number decides the path: 13500000009 is a member with a stored card,
		// 13600000000 a newcomer and 13600000001 the one whose card is already in use.
		PayCashierDeskActivity desk = next(startPayment("P20241217000001", phoneNo), PayCashierDeskActivity.class);
		// The own-bank row must be selected before pay, or the desk opens another flow.
		view(desk, "pay_cashier_desk_pay_unionpay_ll2").performClick();
		click(desk, "pay_cashier_desk_pay_btn");
		return next(desk, LzBankPayActivity.class);
	}

	/** Types the four card fields and submits them. */
	static void submit(LzBankPayActivity card, String bankno, String name, String idCard, String phone) {
		type(card, "pay_self_bankno_edt", bankno);
		type(card, "pay_self_name_edt", name);
		type(card, "pay_self_idcard_edt", idCard);
		type(card, "pay_self_phone_edt", phone);
		// The fields are typed in full before the single submit, so each validation case sees all
		// four values at once.
		click(card, "pay_activity_bank_pay_name_btn");
	}

	static String string(Activity activity, String name) {
		// Expected texts come from the app's own string resources by name, so they follow any
		// change to the resource text.
		return activity.getString(MResource.getIdByName(activity, "string", name));
	}

	static void toastIs(String expected) {
		// Waits instead of asserting at once, because some toasts come only after the bank front
		// answers on its own threads.
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The result page the code screen opens shows the panel, and after its countdown the page gets the callback. */
	static void resultIs(PayCheckNoteActivity note, String panel, String callback) {
		PayFinishActivity finish = next(note, PayFinishActivity.class);
		assertEquals(View.VISIBLE, view(finish, panel).getVisibility());
		// The result page hands the callback to the page only after its countdown, so the looper
		// is run 11 seconds ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(Arrays.asList(callback), callbacks());
	}

	@Test
	public void memberPaysByPrefilledCardWithSmsCode() {
		LzBankPayActivity card = cardScreen("13500000009");
		assertEquals("本行借记卡支付", text(card, "pay_self_title_name_tx"));
		assertEquals("100.00元", text(card, "pay_self_pay_ordersum_tv"));
		assertEquals("T20241217000001", text(card, "pay_self_pay_orderno_tv"));
		// Card number, name and phone are prefilled masked from the member's stored card.
		assertEquals("6217 **** **** ***0 056", text(card, "pay_self_bankno_edt"));
		assertEquals("*九", text(card, "pay_self_name_edt"));
		assertEquals("135****0009", text(card, "pay_self_phone_edt"));
		// A member already has a pay password, so the row for setting one stays hidden.
		assertEquals(View.GONE, view(card, "pay_set_pay_pwd_rl1").getVisibility());
		// Submitting without typing works because the prefilled card is used.
		click(card, "pay_activity_bank_pay_name_btn");
		PayCheckNoteActivity note = next(card, PayCheckNoteActivity.class);
		assertEquals("100.00元", text(note, "pa_input_code_price"));
		// Here `front.smsCodes` is keyed by phone number, not by card.
		type(note, "pay_input_code_edt", front.smsCodes.get("13500000009"));
		click(note, "pay_self_pay_ok");
		resultIs(note, "self_pay_result_suc_linlay", "OK 付款成功");
	}

	/** A newcomer's card, pay password and security questions: the code screen that registers and pays. */
	static PayCheckNoteActivity newcomerCodeScreen() {
		LzBankPayActivity card = cardScreen("13600000000");
		// A newcomer sees the pay-password row, which holds the agreement checkbox.
		assertEquals(View.VISIBLE, view(card, "pay_set_pay_pwd_rl1").getVisibility());
		submit(card, "6217888000000200064", "马一", "620102199612121116", "13600000000");
		PaySetPayPwdKeyBoardActivity pwd = next(card, PaySetPayPwdKeyBoardActivity.class);
		assertEquals(string(pwd, "pay_set_pay_pwd_title"), text(pwd, "pay_self_title_name_tx"));
		// The password screen asks the bank front for a key, so typing must wait until it has
		// arrived.
		keyArrived(pwd);
		type(pwd, "pay_set_pay_pwd_loginpassword_et", "abc123");
		type(pwd, "pay_set_pay_pwd_password_again_et", "abc123");
		click(pwd, "pay_set_pay_pwd_btn");
		SetTheSecurityProblemActivity questions = next(pwd, SetTheSecurityProblemActivity.class);
		// Fills in three question and answer pairs, numbered 1 to 3 in the view ids.
		for (int i = 1; i <= 3; i++) {
			type(questions, "set_the_security_problem_question" + i + "_et", "问题" + i);
			type(questions, "set_the_security_problem_answer" + i + "_et", "答案" + i);
		}
		click(questions, "set_the_security_problem_btn");
		// The code screen is started from the password screen, not from the questions screen.
		return next(pwd, PayCheckNoteActivity.class);
	}

	@Test
	public void newcomerRegistersByOwnBankCardAndPays() throws Exception {
		PayCheckNoteActivity note = newcomerCodeScreen();
		type(note, "pay_input_code_edt", front.smsCodes.get("13600000000"));
		click(note, "pay_self_pay_ok");
		resultIs(note, "self_pay_result_suc_linlay", "OK 付款成功");

		// the new member has the pay password and the questions, and the card is bound and paid from
		JSONArray members = front.data.getJSONArray("members");
		// The newly registered member is the last entry in the bank front's members.
		JSONObject member = members.getJSONObject(members.length() - 1);
		assertEquals("13600000000", member.getString("phoneNo"));
		assertEquals("abc123", member.getString("payPwd"));
		assertEquals("答案3", member.getJSONArray("questions").getJSONObject(2).getString("answer"));
		// The bound card's balance after the 100.00 payment shows that the card was also debited.
		assertEquals("2900.00", member.getJSONArray("cards").getJSONObject(0).getString("balance"));
	}

	@Test
	public void termsTextOpensTheBindingTerms() {
		LzBankPayActivity card = cardScreen("13600000000");
		// The terms text opens the agreement page in a web view, and its cancel button closes that
		// page.
		click(card, "pay_set_pay_pwd_poster_text2");
		WebLoginTermsActivity terms = next(card, WebLoginTermsActivity.class);
		assertEquals("https://epay.example/pwdcontrol/pages/pwd/protocol.html",
				shadowOf((WebView) view(terms, "webview_goodlist")).getLastLoadedUrl());
		view(terms, "paymentdetails_popupwindow_cancel").performClick();
		assertTrue(terms.isFinishing());
	}

	@Test
	public void scanningKeepsTheCardImagesInTheAppsOwnFolder() {
		LzBankPayActivity card = cardScreen("13600000000");
		// With both permissions granted, tapping the scan icon starts the scanner directly.
		shadowOf(card.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
		click(card, "ac_scan_card_iv");
		Intent scan = shadowOf(card).getNextStartedActivity();
		// Both the trimmed and the original card image paths lie under the app's private files
		// directory.
		assertTrue(scan.getStringExtra("EXTRA_KEY_GET_TRIMED_IMG").startsWith(card.getFilesDir().getPath()));
		assertTrue(scan.getStringExtra("EXTRA_KEY_GET_ORIGINAL_IMG").startsWith(card.getFilesDir().getPath()));
	}

	@Test
	public void cardFormChecksInOrderThenTheCardTypeRoutes() {
		LzBankPayActivity card = cardScreen("13600000000");
		// Checks run in this order: card number, name, ID empty, ID format (16 digits refused),
		// phone empty, phone length (10 digits refused), then the agreement.
		submit(card, "", "", "", "");
		toastIs(string(card, "pay_input_bank_null"));
		submit(card, "6217888000000200064", "", "", "");
		toastIs(string(card, "pay_input_name_null"));
		submit(card, "6217888000000200064", "马一", "", "");
		toastIs(string(card, "pay_input_id_card_null"));
		submit(card, "6217888000000200064", "马一", "6201021996121211", "");
		toastIs("身份证号格式不正确！");
		submit(card, "6217888000000200064", "马一", "620102199612121116", "");
		toastIs(string(card, "pay_input_bank_phone_null"));
		submit(card, "6217888000000200064", "马一", "620102199612121116", "1360000000");
		toastIs(string(card, "pay_phone_form_length_error"));
		((CheckBox) view(card, "pay_set_pay_pwd_checkBox_cb")).setChecked(false);
		submit(card, "6217888000000200064", "马一", "620102199612121116", "13600000000");
		// Unticking the agreement checkbox stops an otherwise valid form.
		toastIs("您还未同意注册《百合易付绑定协议》，请先同意注册《百合易付绑定协议》");
		((CheckBox) view(card, "pay_set_pay_pwd_checkBox_cb")).setChecked(true);

		// the card type: own credit card, other bank's card, a number that is no card
		submit(card, "6258880000200015", "马一", "620102199612121116", "13600000000");
		toastIs("暂不支持本行信用卡！");
		submit(card, "6222660000000200019", "马一", "620102199612121116", "13600000000");
		toastIs("暂不支持该卡！");
		submit(card, "6217888000000200065", "马一", "620102199612121116", "13600000000");
		toastIs("卡号有误，请核对后重新输入！");
		// the holder check: a wrong phone is refused
		submit(card, "6217888000000200064", "马一", "620102199612121116", "13600000009");
		toastIs("手机号与银行预留手机号不符！");
		// None of the refusals opened another screen.
		assertEquals(null, shadowOf(card).getNextStartedActivity());
	}

	@Test
	public void usedCardAsksBeforeGoingOnAndPayPasswordRulesHold() {
		LzBankPayActivity card = cardScreen("13600000001");
		submit(card, "6217888000000200080", "林二", "620102199005181029", "13500000002");
		// The card's details are already in use, and the dialog's negative button goes on to the
		// password screen anyway.
		assertEquals("该卡相关信息已被使用，继续操作，将不会添加到您的卡列表中！", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		PaySetPayPwdKeyBoardActivity pwd = next(card, PaySetPayPwdKeyBoardActivity.class);
		keyArrived(pwd);
		// Each case is password, confirmation and expected toast. Emptiness, length, and the
		// digits-plus-letters rule are checked for the first password before the confirmation, and
		// matching is checked last.
		String[][] cases = {
				{"", "", "支付密码不能为空！"},
				{"abc123", "", "确认支付密码不能为空！"},
				{"abc12", "abc123", "支付密码长度不能低于6位！"},
				{"abc123", "abc12", "确认支付密码长度不能低于6位！"},
				{"123456", "123456", "支付密码请使用数字加字母的组合形式，长度为6-14位！"},
				{"abc123", "abcdef", "确认支付密码请使用数字加字母的组合形式，长度为6-14位！"},
				{"abc123", "abc124", "两次输入密码不一致！"}};
		for (String[] c : cases) {
			type(pwd, "pay_set_pay_pwd_loginpassword_et", c[0]);
			type(pwd, "pay_set_pay_pwd_password_again_et", c[1]);
			click(pwd, "pay_set_pay_pwd_btn");
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(null, shadowOf(pwd).getNextStartedActivity());
	}

	@Test
	public void codeScreenChecksTheCodeKeepsItsCountdownAndFailsOnAWrongCode() {
		LzBankPayActivity card = cardScreen("13500000009");
		click(card, "pay_activity_bank_pay_name_btn");
		PayCheckNoteActivity note = next(card, PayCheckNoteActivity.class);
		// The code screen starts its countdown on entry, so the get-code button is not clickable
		// yet.
		assertFalse(view(note, "pay_self_pay_code").isClickable());
		click(note, "pay_self_pay_ok");
		assertEquals(string(note, "pay_input_code_null"), ShadowToast.getTextOfLatestToast());
		type(note, "pay_input_code_edt", "12345");
		click(note, "pay_self_pay_ok");
		assertEquals("短信验证码格式不正确！", ShadowToast.getTextOfLatestToast());
		// the countdown goes on to its end, and a new code can be asked for
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(string(note, "pay_get_code_btn"), text(note, "pay_self_pay_code"));
		assertTrue(view(note, "pay_self_pay_code").isClickable());
		// The first code is kept before a new one is asked for; once replaced it no longer pays,
		// and the screen goes to the failure page.
		String first = front.smsCodes.get("13500000009");
		click(note, "pay_self_pay_code");
		answered();
		// the first code no longer pays; a wrong code ends in the failure page
		type(note, "pay_input_code_edt", first);
		click(note, "pay_self_pay_ok");
		resultIs(note, "self_pay_result_error_linlay", "ERROR 付款失败");
	}

	@Test
	public void errorPagesFromTheBankFrontCloseTheProgressAndSaySo() throws Exception {
		// the card screen: card type, SMS code, card check; the password screen's key
		LzBankPayActivity card = cardScreen("13500000009");
		// Each `serviceDown` replaces one service for the rest of this front's life. Some services
		// answer with a "check your order" message and others with a two-line network message.
		serviceDown(Common.QUERYCARDTYPE);
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", failure(() -> click(card, "pay_activity_bank_pay_name_btn")));
		// A fresh front drops the replaced service, so the next service can fail on its own.
		front = freshFront();
		serviceDown(Common.SENDCODENO);
		assertEquals("连接超时\n请检查您的网络。", failure(() -> click(card, "pay_activity_bank_pay_name_btn")));
		LzBankPayActivity used = cardScreen("13600000001");
		serviceDown(Common.VALIDATECARDINFO);
		assertEquals("连接超时\n请检查您的网络。", failure(() -> submit(used, "6217888000000200080", "林二",
				"620102199005181029", "13500000002")));
		front = freshFront();
		// The service fails before the newcomer reaches the password screen, whose key request is
		// made while it opens, so `failure` wraps the `next` call.
		serviceDown(Common.GETPASSWORDKEYSTR);
		LzBankPayActivity newcomer = cardScreen("13600000000");
		submit(newcomer, "6217888000000200064", "马一", "620102199612121116", "13600000000");
		assertEquals("连接超时,请检查您的网络。请查看订单详情!",
				failure(() -> next(newcomer, PaySetPayPwdKeyBoardActivity.class)));

		// the code screen: pay, a new code
		front = freshFront();
		LzBankPayActivity member = cardScreen("13500000009");
		click(member, "pay_activity_bank_pay_name_btn");
		PayCheckNoteActivity note = next(member, PayCheckNoteActivity.class);
		serviceDown(Common.PAYNUMBERNO);
		type(note, "pay_input_code_edt", front.smsCodes.get("13500000009"));
		assertEquals("连接超时,支付产生异常。请查看订单详情!", failure(() -> click(note, "pay_self_pay_ok")));
		// Ends the code screen's countdown so that the get-code button can be tapped again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		serviceDown(Common.SENDCODENO);
		assertEquals("连接超时\n请检查您的网络。", failure(() -> click(note, "pay_self_pay_code")));

		// the newcomer's code screen: register and pay
		front = freshFront();
		PayCheckNoteActivity register = newcomerCodeScreen();
		// The newcomer's code screen uses a registration service to pay, distinct from the
		// member's pay service.
		serviceDown(Common.MEMBERREGSANDBIND);
		type(register, "pay_input_code_edt", front.smsCodes.get("13600000000"));
		assertEquals("连接超时,支付产生异常。请查看订单详情!", failure(() -> click(register, "pay_self_pay_ok")));
	}

	@Test
	public void leavingTheCardScreenWhileItWaitsClosesTheProgress() {
		LzBankPayActivity card = cardScreen("13500000009");
		// Wraps the real card-type service with a one-second delay, so the progress dialog is
		// still showing when the screen is paused.
		Map<String, BankFront.Service> services = ReflectionHelpers.getField(front, "services");
		BankFront.Service cardInfo = services.get(Common.QUERYCARDTYPE);
		services.put(Common.QUERYCARDTYPE, (bankFront, msgreq) -> {
			Thread.sleep(1000);
			return cardInfo.handle(bankFront, msgreq);
		});
		click(card, "pay_activity_bank_pay_name_btn");
		Dialog progress = ShadowDialog.getLatestDialog();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(card);
		// Pausing the screen closes its progress dialog even though the request is still under
		// way.
		assertFalse(progress.isShowing());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(card);
		// After resuming, the same button works again and the flow reaches the code screen.
		click(card, "pay_activity_bank_pay_name_btn");
		next(card, PayCheckNoteActivity.class);
	}
}
