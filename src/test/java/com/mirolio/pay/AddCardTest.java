/*
 * Drives the add-bank-card flow under Robolectric and checks each screen's local checks and the
 * bank front's replies. The flow runs from the cashier desk through the pay-way selector to the
 * card number, holder, credit-card and SMS-code screens. addCard starts a payment for a member
 * with no default card and keeps the selector's controller in a field, so a later test can pause
 * and resume it after a card is bound. Tests read the SMS code the bank front issued from
 * front.smsCodes, keyed by the seqid extra. Binding results are checked in the static Common.list,
 * Common.oSSList and the selector's beSelectedData, and failure paths are reached by swapping
 * Common.TESTPAYAPI or calling serviceDown.
 */
package com.mirolio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.UPPayWebActivity;
import com.mirolio.pay.activity.popup.PopupAddBankCardActivity;
import com.mirolio.pay.activity.popup.PopupAddBankCardNumberActivity;
import com.mirolio.pay.activity.popup.PopupAddBankCardSendCodeActivity;
import com.mirolio.pay.activity.popup.PopupAddCreditCardActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.activity.popup.PopupWebAddBankCardActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.entity.BankCardEntity;

/**
 * Inherits from PayHost the unqualified helpers used here (startPayment, next, click, type, text,
 * view, waitFor, failure, serviceDown, answered) and the front whose smsCodes the tests read.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCardTest extends PayHost {

	/** 吴三's cards in the bank's records: a debit card and a credit card (expiry 12/29, CVN2 246) not yet bound */
	static final String DEBIT = "6217888000000200106", CREDIT = "6258880000200056";

	/**
	 * Kept as a controller rather than the activity so that, after a card is bound, its lifecycle
	 * can be driven again with pause().resume(); only addCard sets it.
	 */
	private ActivityController<PopupSelectorPayWayActivity> selector;

	/** Clicks and returns the text of the toast that follows (a local check's or the bank front's answer). */
	static String clickForToast(Activity activity, String id) {
		// Resetting first makes the wait below end on the toast this click raises, not one left
		// over from an earlier step.
		ShadowToast.reset();
		click(activity, id);
		// Polls instead of reading at once, because the bank front's answer can arrive after click
		// returns.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// A custom toast view is a ViewGroup whose child at index 1 holds the message; a toast
		// without one is read as plain text.
		View custom = ShadowToast.getLatestToast().getView();
		return custom instanceof ViewGroup ? ((TextView) ((ViewGroup) custom).getChildAt(1)).getText().toString()
				: ShadowToast.getTextOfLatestToast();
	}

	/** 吴三 has no default card: the desk's bank row opens the selector, whose add-card row opens the card number screen. */
	PopupAddBankCardNumberActivity addCard() {
		Activity host = startPayment("P20241217000001", "13500000003");
		PayCashierDeskActivity desk = next(host, PayCashierDeskActivity.class);
		click(desk, "pay_cashier_desk_pay_unionpay_ll2");
		click(desk, "pay_cashier_desk_pay_btn");
		// peek leaves the intent queued, so getNextStartedActivity below still consumes it.
		waitFor(() -> shadowOf(desk).peekNextStartedActivity() != null);
		// The selector is built by hand from the desk's intent, not through next, so that its
		// controller can be kept in the field.
		selector = Robolectric.buildActivity(PopupSelectorPayWayActivity.class,
				shadowOf(desk).getNextStartedActivity()).setup();
		click(selector.get(), "paymentdetails_popupwindow_rl3");
		return next(selector.get(), PopupAddBankCardNumberActivity.class);
	}

	/**
	 * The class passed as next is the screen the test expects the card's type to open: DEBIT leads
	 * to PopupAddBankCardActivity, CREDIT to PopupAddCreditCardActivity, and the open-and-pay card
	 * to UPPayWebActivity.
	 */
	static <T extends Activity> T cardNumber(PopupAddBankCardNumberActivity num, String number, Class<T> next) {
		type(num, "pay_add_bankcard_popup_bankcard_et", number);
		click(num, "paymentdetails_popupwindow_surepay_btn");
		return next(num, next);
	}

	/** The credit card screen's expiry dialog: steps month and year to the given values, then OK. */
	static void pickExpiry(PopupAddCreditCardActivity credit, String month, String year) {
		click(credit, "pay_add_bankcard_popup_validity_tv");
		// Read right after the click with no wait, so the dialog must be open by then.
		View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		// At most 12 presses, so a month that never shows stops the loop instead of spinning, and
		// the caller's assertion on the result reports it.
		for (int i = 0; i < 12 && !month.equals(text(dialog, "month_tv")); i++) {
			dialog.findViewById(MResource.getIdByName(credit, "id", "month_add_btn")).performClick();
		}
		// The year is bounded the same way at 50 presses: for 2029 it presses until year_tv reads
		// "2029".
		for (int i = 0; i < 50 && !year.equals(text(dialog, "year_tv")); i++) {
			dialog.findViewById(MResource.getIdByName(credit, "id", "year_add_btn")).performClick();
		}
		// OK writes the choice back to the screen as MM/YY; for "12" and "2029" that is "12/29".
		dialog.findViewById(MResource.getIdByName(credit, "id", "register_dialog_rbtn_ok")).performClick();
	}

	@Test
	public void cardNumberIsSpacedAndItsTypeOpensTheDebitHolderScreen() {
		PopupAddBankCardNumberActivity num = addCard();
		// The scan-card icon is hidden on this screen.
		assertEquals(View.GONE, view(num, "ac_popup_scan_card_iv").getVisibility());
		type(num, "pay_add_bankcard_popup_bankcard_et", DEBIT);
		// The field groups digits in fours as they are typed: 19 digits become 4+4+4+4+3.
		assertEquals("6217 8880 0000 0200 106", text(num, "pay_add_bankcard_popup_bankcard_et"));
		click(num, "paymentdetails_popupwindow_surepay_btn");
		PopupAddBankCardActivity add = next(num, PopupAddBankCardActivity.class);
		// The bankno extra carries the digits without the display spaces, and cardType "0" marks a
		// debit card.
		assertEquals(DEBIT, add.getIntent().getStringExtra("bankno"));
		assertEquals("0", add.getIntent().getStringExtra("cardType"));
	}

	@Test
	public void debitHolderCheckSendsTheSmsCodeAndOpensTheCodeScreen() {
		PopupAddBankCardActivity add = cardNumber(addCard(), DEBIT, PopupAddBankCardActivity.class);
		EditText name = (EditText) view(add, "pay_add_bankcard_popup_name_et");
		// The holder's name, ID number and phone are prefilled from the member's record.
		assertEquals("吴三", name.getText().toString());
		// A null key listener means the name field cannot be edited from the keyboard.
		assertNull(name.getKeyListener());
		assertEquals(add.getResources().getColor(MResource.getIdByName(add, "color", "pay_set_pwd_hint_text_color")),
				name.getCurrentTextColor());
		assertEquals("620102197811231036", text(add, "pay_add_bankcard_popup_idcard_et"));
		// The phone keeps its first three and last four digits, with the middle masked.
		assertEquals("135 **** 0003", text(add, "pay_add_bankcard_popup_phone_et"));
		assertTrue(((CheckBox) view(add, "pay_add_bankcard_popup_checkBox_cb")).isChecked());
		click(add, "paymentdetails_popupwindow_surepay_btn");
		PopupAddBankCardSendCodeActivity code = next(add, PopupAddBankCardSendCodeActivity.class);
		assertEquals("请输入手机号135****0003收到的短信校验码", text(code, "bankcard_add_set_code_hint_text_tv1"));
		// The code screen's seqid extra is the key under which the front stored the code it sent.
		assertTrue(front.smsCodes.containsKey(code.getIntent().getStringExtra("seqid")));
	}

	@Test
	public void creditHolderPicksExpiryAndCvn2ThenTheCodeBindsTheCard() {
		PopupAddBankCardNumberActivity num = addCard();
		PopupAddCreditCardActivity credit = cardNumber(num, CREDIT, PopupAddCreditCardActivity.class);
		assertEquals("吴三", text(credit, "pay_add_bankcard_popup_name_et"));
		pickExpiry(credit, "12", "2029");
		assertEquals("12/29", text(credit, "pay_add_bankcard_popup_validity_tv"));
		type(credit, "pay_add_bankcard_popup_numb_et", "246");
		click(credit, "paymentdetails_popupwindow_surepay_btn");
		PopupAddBankCardSendCodeActivity code = next(credit, PopupAddBankCardSendCodeActivity.class);
		type(code, "bankcard_add_set_code_text_et", front.smsCodes.get(code.getIntent().getStringExtra("seqid")));
		assertEquals("银行卡添加成功", clickForToast(code, "bankcard_add_set_code_next_btn"));
		// A successful binding finishes the code, credit and number screens together.
		assertTrue(code.isFinishing() && credit.isFinishing() && num.isFinishing());
		BankCardEntity card = Common.list.get(Common.list.size() - 1);
		assertEquals(CREDIT, card.getAccountno());
		// Credit cards are stored with card type "1", against "0" for debit.
		assertEquals("1", card.getCardtype());
		// In these tests the debit card lands in oSSList and the credit card does not.
		assertFalse(Common.oSSList.contains(card));
	}

	@Test
	public void smsCodeBindsTheDebitCardAndTheSelectorPreselectsIt() {
		PopupAddBankCardNumberActivity num = addCard();
		PopupAddBankCardActivity add = cardNumber(num, DEBIT, PopupAddBankCardActivity.class);
		click(add, "paymentdetails_popupwindow_surepay_btn");
		PopupAddBankCardSendCodeActivity code = next(add, PopupAddBankCardSendCodeActivity.class);
		type(code, "bankcard_add_set_code_text_et", front.smsCodes.get(code.getIntent().getStringExtra("seqid")));
		assertEquals("银行卡添加成功", clickForToast(code, "bankcard_add_set_code_next_btn"));
		assertTrue(code.isFinishing() && add.isFinishing() && num.isFinishing());
		BankCardEntity card = Common.list.get(Common.list.size() - 1);
		assertEquals(DEBIT, card.getAccountno());
		assertTrue(Common.oSSList.contains(card));
		// back on the selector, the new card's row is the one checked
		selector.pause().resume();
		// Idles one second so work posted by the resume has filled the list before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ViewGroup cardList = (ViewGroup) view(selector.get(), "select_bankcard_list_popup_title_lv");
		// The new card is expected in the last row of the list.
		View row = cardList.getChildAt(cardList.getChildCount() - 1);
		assertEquals("兰州银行  借记卡 (尾号0106)", text(row, "selector_bankcard_list_item_tv"));
		assertTrue(((CheckBox) row.findViewById(MResource.getIdByName(row.getContext(), "id", "pay_set_pay_pwd_checkBox_cb")))
				.isChecked());
		assertEquals(card, PopupSelectorPayWayActivity.beSelectedData.get(0));
	}

	@Test
	public void agreementPageIsDerivedFromThePlugInsApiAddress() {
		PopupAddBankCardActivity add = cardNumber(addCard(), DEBIT, PopupAddBankCardActivity.class);
		click(add, "pay_add_bankcard_popup_poster_text2");
		PopupWebAddBankCardActivity web = next(add, PopupWebAddBankCardActivity.class);
		// The agreement page takes the scheme and host of TESTPAYAPI and swaps the path for the
		// protocol page.
		assertEquals("https://epay.example/pwdcontrol/pages/pwd/protocol.html", loaded(web));
		// the rule for the port: 18085 (the test mode's address) is kept, any other is dropped
		String api = Common.TESTPAYAPI;
		try {
			// The port is 18085, so it stays in the page address.
			Common.TESTPAYAPI = "http://etest.example:18085/wscommon/ESB/DBF/COMMONFRONT/common";
			assertEquals("http://etest.example:18085/pwdcontrol/pages/pwd/protocol.html", loaded(web(add)));
			// Port 8443 is dropped, leaving the bare host.
			Common.TESTPAYAPI = "https://epay.example:8443/wscommon/ESB/DBF/COMMONFRONT/common";
			assertEquals("https://epay.example/pwdcontrol/pages/pwd/protocol.html", loaded(web(add)));
		} finally {
			Common.TESTPAYAPI = api;
		}
	}

	/**
	 * Builds a fresh agreement activity, so it reads TESTPAYAPI as it stands at setup.
	 */
	static PopupWebAddBankCardActivity web(Activity from) {
		return Robolectric.buildActivity(PopupWebAddBankCardActivity.class,
				new Intent(from, PopupWebAddBankCardActivity.class)).setup().get();
	}

	static String loaded(Activity web) {
		// Returns the last URL the WebView shadow recorded as loaded.
		return shadowOf((WebView) view(web, "webview_goodlist")).getLastLoadedUrl();
	}

	@Test
	public void cardNumberChecksAndTheCardTypeBranches() {
		PopupAddBankCardNumberActivity num = addCard();
		// The empty check runs before any request goes out.
		assertEquals("银行卡号不能为空！", clickForToast(num, "paymentdetails_popupwindow_surepay_btn"));
		// 15 digits fail the local format check.
		type(num, "pay_add_bankcard_popup_bankcard_et", "621788800000020");
		assertEquals("请输入正确格式的卡号！", clickForToast(num, "paymentdetails_popupwindow_surepay_btn"));
		// the bank front's refusals: a wrong check digit, then a card of no bank it knows
		type(num, "pay_add_bankcard_popup_bankcard_et", "6217888000000200107");
		// This number differs from DEBIT only in its last digit.
		assertEquals("卡号有误，请核对后重新输入！", clickForToast(num, "paymentdetails_popupwindow_surepay_btn"));
		type(num, "pay_add_bankcard_popup_bankcard_et", "9999990000000014");
		click(num, "paymentdetails_popupwindow_surepay_btn");
		// An unsupported bank is answered by a dialog, not a toast.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("暂不支持该银行卡，请更换其他银行卡！",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No screen is started after the refusal.
		assertNull(shadowOf(num).getNextStartedActivity());
		// another bank's card on an order with UnionPay open-and-pay: the page the bank front returns
		UPPayWebActivity page = cardNumber(num, "6222660000000200043", UPPayWebActivity.class);
		String html = page.getIntent().getStringExtra("htmlStr");
		// The page must show the order's amount and the card's last four digits.
		assertTrue(html, html.contains("金额：100.00元") && html.contains("尾号0043"));
	}

	@Test
	public void holderChecksAndTheBanksRefusals() {
		PopupAddBankCardNumberActivity num = addCard();
		PopupAddBankCardActivity add = cardNumber(num, DEBIT, PopupAddBankCardActivity.class);
		((CheckBox) view(add, "pay_add_bankcard_popup_checkBox_cb")).setChecked(false);
		// The agreement box is checked before the phone.
		assertEquals("您还未同意《服务协议》，请先同意《服务协议》", clickForToast(add, "paymentdetails_popupwindow_surepay_btn"));
		((CheckBox) view(add, "pay_add_bankcard_popup_checkBox_cb")).setChecked(true);
		type(add, "pay_add_bankcard_popup_phone_et", "");
		// The phone checks run in order: empty, then length, then a match against the bank's
		// record.
		assertEquals("手机号不能为空！", clickForToast(add, "paymentdetails_popupwindow_surepay_btn"));
		// Only ten digits, one short of the required eleven.
		type(add, "pay_add_bankcard_popup_phone_et", "1350000000");
		assertEquals("银行预留手机号为11位！", clickForToast(add, "paymentdetails_popupwindow_surepay_btn"));
		// Eleven digits, but not the member's 13500000003.
		type(add, "pay_add_bankcard_popup_phone_et", "13500000009");
		assertEquals("手机号与银行预留手机号不符！", clickForToast(add, "paymentdetails_popupwindow_surepay_btn"));
		// a card the bank has on record as lost
		add = cardNumber(num, "6217888000000200098", PopupAddBankCardActivity.class);
		assertEquals("该银行卡已挂失，请联系发卡行！", clickForToast(add, "paymentdetails_popupwindow_surepay_btn"));
		// the credit card's own fields
		PopupAddCreditCardActivity credit = cardNumber(num, CREDIT, PopupAddCreditCardActivity.class);
		// Expiry is checked before CVN2.
		assertEquals("信用卡有效期不能为空！", clickForToast(credit, "paymentdetails_popupwindow_surepay_btn"));
		pickExpiry(credit, "12", "2029");
		assertEquals("卡背面三位数字不能为空！", clickForToast(credit, "paymentdetails_popupwindow_surepay_btn"));
		// Two digits fail the length check.
		type(credit, "pay_add_bankcard_popup_numb_et", "24");
		assertEquals("卡背面三位数字位数不正确！", clickForToast(credit, "paymentdetails_popupwindow_surepay_btn"));
		// The bank holds 246 for this card, so 247 is refused.
		type(credit, "pay_add_bankcard_popup_numb_et", "247");
		assertEquals("信用卡有效期或卡背面三位数字有误！", clickForToast(credit, "paymentdetails_popupwindow_surepay_btn"));
		assertNull(shadowOf(credit).getNextStartedActivity());
	}

	@Test
	public void smsCodeChecksResendAndAnAlreadyBoundCard() {
		PopupAddBankCardNumberActivity num = addCard();
		// The card count is taken first, to show below that no card was added.
		int cards = Common.list.size();
		PopupAddBankCardActivity add = cardNumber(num, "6217888000000200023", PopupAddBankCardActivity.class);
		click(add, "paymentdetails_popupwindow_surepay_btn");
		PopupAddBankCardSendCodeActivity code = next(add, PopupAddBankCardSendCodeActivity.class);
		String sent = front.smsCodes.get(code.getIntent().getStringExtra("seqid"));
		assertEquals("短信校验码不能为空！", clickForToast(code, "bankcard_add_set_code_next_btn"));
		type(code, "bankcard_add_set_code_text_et", "12345");
		assertEquals("短信校验码格式不正确！", clickForToast(code, "bankcard_add_set_code_next_btn"));
		// Picks a six-digit code that is sure to differ from the one sent.
		type(code, "bankcard_add_set_code_text_et", sent.equals("000000") ? "111111" : "000000");
		assertEquals("短信校验码错误，请重新输入！", clickForToast(code, "bankcard_add_set_code_next_btn"));
		// 60 s countdown, then the resend sends a new code
		TextView resend = (TextView) view(code, "bankcard_add_set_code_btn_send");
		assertTrue(resend.getText().toString(), resend.getText().toString().endsWith("秒后重发"));
		assertFalse(resend.isClickable());
		// 61 seconds runs past the 60-second countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(code.getString(MResource.getIdByName(code, "string", "pay_get_code_btn")), resend.getText().toString());
		assertTrue(resend.isClickable());
		resend.performClick();
		answered();
		// the card is already the member's: shown, not added again
		type(code, "bankcard_add_set_code_text_et", front.smsCodes.get("13500000003"));
		assertEquals("该银行卡已绑定，无需重复添加！", clickForToast(code, "bankcard_add_set_code_next_btn"));
		assertTrue(code.isFinishing() && add.isFinishing() && num.isFinishing());
		// The list keeps its size: the already-bound card is not added again.
		assertEquals(cards, Common.list.size());
	}

	@Test
	public void errorPagesFromTheBankFrontCloseTheProgressAndSaySo() {
		PopupAddBankCardNumberActivity num = addCard();
		PopupAddBankCardActivity add = cardNumber(num, DEBIT, PopupAddBankCardActivity.class);
		click(add, "paymentdetails_popupwindow_surepay_btn");
		PopupAddBankCardSendCodeActivity code = next(add, PopupAddBankCardSendCodeActivity.class);
		PopupAddCreditCardActivity credit = cardNumber(num, CREDIT, PopupAddCreditCardActivity.class);
		pickExpiry(credit, "12", "2029");
		type(credit, "pay_add_bankcard_popup_numb_et", "246");
		// These card screens report a timeout with a line break, unlike the comma form that the
		// open-and-pay and card-type paths show below.
		String timedOut = "连接超时\n请检查您的网络。";
		// Each serviceDown call is followed by the actions that reach that service.
		serviceDown(Common.ADDMEMBERACCCARD);
		type(code, "bankcard_add_set_code_text_et", front.smsCodes.get(code.getIntent().getStringExtra("seqid")));
		assertEquals(timedOut, failure(() -> click(code, "bankcard_add_set_code_next_btn")));
		serviceDown(Common.SENDCODENO);
		// Runs out the countdown so the resend button is clickable again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(timedOut, failure(() -> view(code, "bankcard_add_set_code_btn_send").performClick()));
		assertEquals(timedOut, failure(() -> click(add, "paymentdetails_popupwindow_surepay_btn")));
		assertEquals(timedOut, failure(() -> click(credit, "paymentdetails_popupwindow_surepay_btn")));
		serviceDown(Common.VALIDATECARDINFO);
		assertEquals(timedOut, failure(() -> click(add, "paymentdetails_popupwindow_surepay_btn")));
		assertEquals(timedOut, failure(() -> click(credit, "paymentdetails_popupwindow_surepay_btn")));
		serviceDown(Common.OPENANDCONSUMETOKEN);
		// The open-and-pay and card-type queries fail with the order-details message.
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", failure(() -> {
			type(num, "pay_add_bankcard_popup_bankcard_et", "6222660000000200043");
			click(num, "paymentdetails_popupwindow_surepay_btn");
		}));
		serviceDown(Common.QUERYCARDTYPE);
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", failure(() -> {
			type(num, "pay_add_bankcard_popup_bankcard_et", DEBIT);
			click(num, "paymentdetails_popupwindow_surepay_btn");
		}));
		// None of the failures opened a further screen from the number screen.
		assertNull(shadowOf(num).getNextStartedActivity());
	}
}
