/*
 * Drives the e-loan payment under Robolectric. The path runs from the cashier desk's e-loan row
 * into the credit popup, then to the payment details with card, term and rate, then to the
 * pay-password keyboard and the finish screen. The static helpers chain in that order: each one
 * clicks through one screen and returns the activity it started, so a test can begin at any depth.
 * Tests edit the JSON in the inherited front.data before or between steps to change what the
 * screens get back. Each serviceDown call, given a Common service constant, is followed by a check
 * of the timeout text that the screen shows.
 */
package com.mirolio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.mirolio.pay.activity.AgreementMainFragmentActivity;
import com.mirolio.pay.activity.EdaiPersonalCreditableAgreementActivity;
import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PasswordKeyBoardEDai;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.activity.WebEDaiPaysActivity;
import com.mirolio.pay.activity.popup.PopupAddBankCardNumberActivity;
import com.mirolio.pay.activity.popup.PopupEDaiActivity;
import com.mirolio.pay.activity.popup.PopupPayDetailsActivity;
import com.mirolio.pay.common.Common;

@RunWith(RobolectricTestRunner.class)
public class ELoanTest extends PayHost {

	/** The e-loan row and the pay button of the cashier desk: the credit popup. */
	static PopupEDaiActivity credit(String phoneNo) {
		// Every call starts a new payment of order P20241217000001 for the phone and waits for the
		// desk before clicking through, so earlier screens from the same test stay as they were.
		return credit(next(startPayment("P20241217000001", phoneNo), PayCashierDeskActivity.class));
	}

	/**
	 * This overload takes a desk that is already open, so a test can change front.data after the
	 * desk has loaded and before the popup's queries run.
	 */
	static PopupEDaiActivity credit(PayCashierDeskActivity desk) {
		// The row is selected before the pay button is pressed; the popup that opens is the one
		// for the selected row.
		view(desk, "pay_cashier_desk_pay_edai_ll").performClick();
		view(desk, "pay_cashier_desk_pay_btn").performClick();
		return next(desk, PopupEDaiActivity.class);
	}

	/** 陈一's credit popup, Next: the payment details with the rate of the first term. */
	static PopupPayDetailsActivity details() {
		PopupEDaiActivity popup = credit("13500000001");
		// The score label ends with the full-width colon until the credit answer fills it in, so
		// this wait keeps Next from being pressed before the popup has its data.
		waitFor(() -> !text(popup, "ac_edai_integral_tv").endsWith("："));
		later();
		view(popup, "bankcard_add_set_code_next_btn").performClick();
		PopupPayDetailsActivity details = next(popup, PopupPayDetailsActivity.class);
		// The rate text stays empty until the rate query for the first term has answered.
		waitFor(() -> text(details, "ac_popup_pay_card_rate_tv").length() > 0);
		return details;
	}

	/** The payment details, agreement ticked, confirm: the pay password, typed, and pay. */
	static PasswordKeyBoardEDai pay(String password) {
		PopupPayDetailsActivity details = details();
		view(details, "ac_popup_pay_card_aggrement_ckb").performClick();
		later();
		view(details, "bankcard_add_set_code_next_btn").performClick();
		PasswordKeyBoardEDai keyboard = next(details, PasswordKeyBoardEDai.class);
		// Typing and confirming go through type(), so a test can retype on the same keyboard after
		// a refused reply.
		type(keyboard, password);
		return keyboard;
	}

	static void type(PasswordKeyBoardEDai keyboard, String password) {
		((android.widget.EditText) view(keyboard, "bankcard_add_set_code_text_et2")).setText(password);
		later();
		view(keyboard, "bankcard_add_set_code_next_btn").performClick();
	}

	static String dialogAfter(AlertDialog before) {
		// The dialog is compared by identity with the one that was latest before the action, so a
		// new dialog with the same message as the last still ends the wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Adds the months to today and formats as yyyyMMdd; Calendar clamps the day to the month's
	 * end, so from a 31 January, date(1) gives the last day of February.
	 */
	static String date(int months) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, months);
		return new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
	}

	/**
	 * Returns the stored entry of eloan.credits itself, so a put on it changes what later answers
	 * read, as in state "1" or a lower cmprhCrLmt.
	 */
	JSONObject credit(int index) throws Exception {
		return front.data.getJSONObject("eloan").getJSONArray("credits").getJSONObject(index);
	}

	@Test
	public void creditCheckShowsScoreAndLimitsAndTheProductExplanation() {
		PopupEDaiActivity popup = credit("13500000001");
		assertEquals("百合e贷", text(popup, "paymentdetails_popupwindow_title_tv"));
		assertEquals("订单金额：￥100.00", text(popup, "ac_edai_pay_order_amount_tv"));
		waitFor(() -> !text(popup, "ac_edai_integral_tv").endsWith("："));
		assertEquals("百合信用分 ：720.00", text(popup, "ac_edai_integral_tv"));
		assertEquals("百合e贷最高可用额度 ：100,000.00", text(popup, "ac_edai_total_amount_tv"));
		assertEquals("可用额度 ：5,000.00", text(popup, "ac_edai_usable_amount_tv"));
		assertEquals("固定额度 ：20,000.00", text(popup, "ac_edai_fixed_amount_tv"));

		later();
		view(popup, "ac_popup_hint_edai_aggrement_tv").performClick();
		AgreementMainFragmentActivity explain = next(popup, AgreementMainFragmentActivity.class);
		assertEquals("百合e贷产品说明", text(explain, "pay_self_title_name_tx"));
		// The product text is compared with the string resource that MResource finds by name, so
		// the test follows the resource rather than a copy of its text.
		assertEquals(explain.getString(MResource.getIdByName(explain, "string", "hint_explain_tv")),
				text(explain, "ac_product_description_hint_content_tv"));
	}

	@Test
	public void creditCheckBranches() throws Exception {
		// no credit yet (吴三): the customer-info check opens the e-loan web page
		PopupEDaiActivity popup = credit("13500000003");
		// This phone has no credit entry yet, so the popup opens the web page and finishes itself.
		next(popup, WebEDaiPaysActivity.class);
		assertTrue(popup.isFinishing());

		// credit abnormal: the customer-info check says so and closes
		later();
		// Adds a credits entry with state "2" for an id number; after that, the same phone gets
		// the abnormal toast and the popup closes.
		front.data.getJSONObject("eloan").getJSONArray("credits")
				.put(new JSONObject().put("idNo", "620102197811231036").put("state", "2"));
		PopupEDaiActivity abnormal = credit("13500000003");
		waitFor(abnormal::isFinishing);
		assertEquals("信用分或可用额度查询异常", ShadowToast.getTextOfLatestToast());

		// no own-bank savings card left: 1111 leads to the add-card flow with startInt 1
		later();
		PayCashierDeskActivity desk = next(startPayment("P20241217000001", "13500000003"), PayCashierDeskActivity.class);
		// Sets status "1" on the first card of the third member, the one behind this phone, on the
		// desk that is already open; with that card gone, the popup starts the add-card screen.
		front.data.getJSONArray("members").getJSONObject(2).getJSONArray("cards").getJSONObject(0).put("status", "1");
		PopupEDaiActivity noCard = credit(desk);
		Intent addCard = waitStarted(noCard);
		assertEquals(PopupAddBankCardNumberActivity.class.getName(), addCard.getComponent().getClassName());
		assertEquals(1, addCard.getIntExtra("startInt", 0));

		// an application under review: 7000 reports cancel
		later();
		// State "1" on the first credit entry marks the application as under review; the popup
		// then closes and the host gets the cancel callback.
		credit(0).put("state", "1");
		PopupEDaiActivity review = credit("13500000001");
		waitFor(review::isFinishing);
		assertEquals(Arrays.asList("ERROR 您取消了付款"), callbacks());
	}

	static Intent waitStarted(Activity activity) {
		// peek leaves the intent in place while polling; the final get takes it off the queue, so
		// a later check sees only newer starts.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void loanDetailsTakeCardAndTermFromThePickersAndNeedTheAgreement() throws Exception {
		// The toString round trip gives an independent copy of the default card with another
		// account number and isdefault "0", so the picker has two rows.
		JSONObject second = new JSONObject(front.data.getJSONArray("members").getJSONObject(0).getJSONArray("cards")
				.getJSONObject(0).toString()).put("accountno", "6217888000000200064").put("isdefault", "0");
		front.data.getJSONArray("members").getJSONObject(0).getJSONArray("cards").put(second);
		PopupPayDetailsActivity details = details();
		assertEquals("付款详情", text(details, "paymentdetails_popupwindow_title_tv"));
		assertEquals("订单金额：￥100.00", text(details, "ac_edai_pay_order_amount_tv"));
		// The default card is shown first, with the last four digits of its account number.
		assertEquals("兰州银行 借记卡 (0015)", text(details, "ac_popup_pay_card_tv"));
		assertEquals("3个月", text(details, "ac_popup_pay_card_repayment_time_tv"));
		assertEquals("5.00‰", text(details, "ac_popup_pay_card_rate_tv"));
		assertEquals(date(0) + "-" + date(3), text(details, "ac_popup_pay_card_date_tv"));

		// the card picker: its arrow points up while open, the other card is taken
		later();
		view(details, "ac_popup_pay_card_ll").performClick();
		assertArrow(details, "ac_popup_pay_card_iv", "top");
		assertArrow(details, "ac_popup_pay_card_repayment_time_iv", "bottom");
		// Item 1 is the added card; idling the main looper lets the dialog's click and dismissal
		// run before the arrow and text are read.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrow(details, "ac_popup_pay_card_iv", "bottom");
		assertEquals("兰州银行 借记卡 (0064)", text(details, "ac_popup_pay_card_tv"));

		// the term picker: 12 months asks the rate again
		later();
		view(details, "ac_popup_pay_card_repayment_time_ll").performClick();
		assertArrow(details, "ac_popup_pay_card_repayment_time_iv", "top");
		// Item 2 is the 12-month term; choosing it sends a new rate query, so the wait is on the
		// changed rate and not on a non-empty field.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> text(details, "ac_popup_pay_card_rate_tv").equals("4.50‰"));
		assertEquals("12个月", text(details, "ac_popup_pay_card_repayment_time_tv"));
		assertEquals(date(0) + "-" + date(12), text(details, "ac_popup_pay_card_date_tv"));

		later();
		view(details, "bankcard_add_set_code_next_btn").performClick();
		assertEquals("您还未同意上述协议!", ShadowToast.getTextOfLatestToast());
		// Without the agreement ticked, Next only shows the toast and starts nothing.
		assertNull(shadowOf(details).getNextStartedActivity());
		view(details, "ac_popup_pay_card_aggrement_ckb").performClick();
		later();
		view(details, "bankcard_add_set_code_next_btn").performClick();
		Intent password = shadowOf(details).getNextStartedActivity();
		assertEquals(PasswordKeyBoardEDai.class.getName(), password.getComponent().getClassName());
		// The keyboard's intent carries the card and term chosen in the pickers, not the defaults
		// shown at first.
		assertEquals("6217888000000200064", password.getStringExtra("cardNo"));
		assertEquals("12", password.getStringExtra("trmMo"));
	}

	/**
	 * The check compares the resource id the arrow's drawable was built from with the id MResource
	 * finds for the name "top" or "bottom".
	 */
	static void assertArrow(Activity activity, String id, String drawable) {
		ImageView arrow = (ImageView) view(activity, id);
		assertEquals(MResource.getIdByName(activity, "drawable", drawable),
				shadowOf(arrow.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void agreementsAreFilledInFromTheLoanDetails() throws Exception {
		// the first term is no longer offered: the rate query fails, the contract shows "XX" for the rate and dates
		PopupEDaiActivity popup = credit("13500000001");
		waitFor(() -> !text(popup, "ac_edai_integral_tv").endsWith("："));
		// With terms set to "6^12" after the popup has loaded, the default 3-month term is no
		// longer offered, so the rate query on the details screen fails with the toast.
		front.data.getJSONObject("eloan").put("terms", "6^12");
		later();
		view(popup, "bankcard_add_set_code_next_btn").performClick();
		PopupPayDetailsActivity details = next(popup, PopupPayDetailsActivity.class);
		waitFor(() -> "借款期限不可用，请重新选择".equals(ShadowToast.getTextOfLatestToast()));
		later();
		view(details, "ac_popup_pay_card_aggrement_tv").performClick();
		String content = text(next(details, AgreementMainFragmentActivity.class), "ac_product_description_hint_content_tv");
		// With no rate answer, the contract keeps the amount and the 3-month term but puts X
		// placeholders for the dates and the rate.
		assertTrue(content, content.contains("1．本合同额度金额为100.00元，额度期限为3个月，自XXXXXXXXXX至XXXXXXXXXX止。"));
		assertTrue(content, content.contains("贷款月利率为XX‰（"));

		later();
		view(details, "ac_popup_pay_card_repayment_time_ll").performClick();
		// Item 1 here is the 6-month term, as the contract text below shows; the rate field then
		// fills from a successful query.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> text(details, "ac_popup_pay_card_rate_tv").length() > 0);
		later();
		view(details, "ac_popup_pay_card_aggrement_tv").performClick();
		AgreementMainFragmentActivity contract = next(details, AgreementMainFragmentActivity.class);
		assertEquals("信用贷款申请", text(contract, "pay_self_title_name_tx"));
		assertEquals("借款人（乙方）：陈一", text(contract, "loan_b_name_tv"));
		assertEquals("身份证号码：620102198503121016", text(contract, "loan_b_idno_tv"));
		assertEquals("联系电话：13500000001", text(contract, "loan_b_phone_tv"));
		content = text(contract, "ac_product_description_hint_content_tv");
		// The contract begins with the hint_agreement_tv0 resource, followed by the first clause;
		// its dates run from date(0) to date(6) for the 6-month term.
		assertTrue(content, content.startsWith(contract.getString(MResource.getIdByName(contract, "string", "hint_agreement_tv0"))
				+ "1．本合同额度金额为100.00元，额度期限为6个月，自" + date(0) + "至" + date(6) + "止。"));
		assertTrue(content, content.contains("贷款月利率为4.80‰（"));
		assertTrue(content, content.contains("账户名：陈一；开户行名称：兰州银行；账号：6217888000000200015。"));

		later();
		view(details, "ac_popup_pay_card_personal_aggrement_tv").performClick();
		AgreementMainFragmentActivity authorization = next(details, AgreementMainFragmentActivity.class);
		assertEquals("陈一", text(authorization, "authorize_name_tv"));
		assertEquals("620102198503121016", text(authorization, "authorize_id_tv"));
		assertEquals("13500000001", text(authorization, "authorize_phone_tv"));
		String today = new SimpleDateFormat("yyyy年MM月dd日").format(new Date());
		assertEquals(today, text(authorization, "authorize_date_tv"));
		// the same authorization on its own screen
		EdaiPersonalCreditableAgreementActivity alone = Robolectric.buildActivity(
				EdaiPersonalCreditableAgreementActivity.class, authorization.getIntent()).setup().get();
		assertEquals("陈一", text(alone, "authorize_name_tv"));
		assertEquals(today, text(alone, "authorize_date_tv"));
	}

	@Test
	public void payWithThePayPasswordLowersTheLimitAndReportsSuccess() throws Exception {
		PasswordKeyBoardEDai keyboard = pay("pay123");
		assertEquals("请输入支付密码", text(keyboard, "pay_self_title_name_tx"));
		PayFinishActivity finish = next(keyboard, PayFinishActivity.class);
		keyNotLogged(keyboard);
		assertEquals("100.00元", text(finish, "pay_finish_price"));
		// The first credit entry starts with 5,000.00 available, as the credit popup test shows;
		// paying the 100.00 order leaves 4900.00.
		assertEquals("4900.00", credit(0).getString("cmprhCrLmt"));
		assertEquals("1", front.data.getJSONArray("orders").getJSONObject(0).getString("payStatus"));
		// The main looper is moved 11 seconds ahead so its delayed tasks run before the callbacks
		// are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(Arrays.asList("OK 付款成功"), callbacks());
	}

	@Test
	public void payReplyBranchesAndPasswordChecks() throws Exception {
		// empty: the check stops it, nothing is sent
		PasswordKeyBoardEDai keyboard = pay("");
		// The empty password is stopped on the screen, so the same keyboard stays open for the
		// next tries.
		waitFor(() -> "支付密码不能为空！".equals(ShadowToast.getTextOfLatestToast()));

		// the amount over the e-loan limit: 01102
		credit(0).put("cmprhCrLmt", "50.00");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		type(keyboard, "pay123");
		assertEquals("百合e贷可用额度不足，请选择其他支付方式", dialogAfter(before));

		// wrong password: 1030 says so and stays; the third time in a row locks it: 0311
		before = ShadowAlertDialog.getLatestAlertDialog();
		type(keyboard, "pay999");
		assertEquals("支付密码错误，您还可以输入2次", dialogAfter(before));
		before = ShadowAlertDialog.getLatestAlertDialog();
		type(keyboard, "pay999");
		dialogAfter(before);
		before = ShadowAlertDialog.getLatestAlertDialog();
		type(keyboard, "pay999");
		assertEquals("您的支付密码已被锁定，您还可以选择其他付款方式！", dialogAfter(before));
		assertNull(shadowOf(keyboard).getNextStartedActivity());
		// optString with "0" covers an order with no payStatus key, so the check holds whether the
		// key was never written or was written as "0".
		assertEquals("0", front.data.getJSONArray("orders").getJSONObject(0).optString("payStatus", "0"));
	}

	@Test
	public void errorPagesFromTheBankFrontCloseTheProgressAndSaySo() throws Exception {
		serviceDown(Common.GETPASSWORDKEYSTR);
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", failure(() -> pay("pay123")));
		// the payment: the hint closes and the result page opens
		front = freshFront();
		serviceDown(Common.ELOANHANDLING);
		PasswordKeyBoardEDai keyboard = pay("pay123");
		next(keyboard, PayFinishActivity.class);
		assertEquals("连接超时,请检查您的网络。请查看订单详情!", ShadowToast.getTextOfLatestToast());

		// the payment details' rate
		front = freshFront();
		// The details and credit popups show the timeout with a line break, while the password key
		// and the payment use the one-line text above.
		String timedOut = "连接超时\n请检查您的网络。";
		PopupEDaiActivity popup = credit("13500000001");
		waitFor(() -> !text(popup, "ac_edai_integral_tv").endsWith("："));
		serviceDown(Common.QUERYLOANRATE);
		later();
		view(popup, "bankcard_add_set_code_next_btn").performClick();
		assertEquals(timedOut, failure(() -> next(popup, PopupPayDetailsActivity.class)));
		// the credit popup's queries: the member's accounts, the credit marks, the customer's credit
		serviceDown(Common.QUERYCREDITCUSTINFO);
		later();
		assertEquals(timedOut, failure(() -> credit("13500000003")));
		serviceDown(Common.QUERYXYMARK);
		later();
		assertEquals(timedOut, failure(() -> credit("13500000001")));
		serviceDown(Common.CHECKACCOUNTRES);
		later();
		assertEquals(timedOut, failure(() -> credit("13500000001")));
	}
}
