/*
 * Checks the third-party routes from the cashier desk: UnionPay and Alipay push the order to the
 * bank front and turn the SDK's outcome into a callback to the page, WeChat stops at a missing-app
 * dialog, and a credit-instalment order checks the member before showing its single row. Tests
 * open the desk with startPayment or startCreditPayment, tap a row and pay through pay, then read
 * the pushed order in front.data through order, along with the toasts and the callbacks list.
 * UnionPay results are fed back with receiveResult, and Alipay result strings are posted straight
 * to the desk's private mHandler.
 */
package com.mirolio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.popup.PopupAddBankCardNumberActivity;
import com.mirolio.pay.activity.popup.PopupSelectorPayWayActivity;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.entity.UserParam;
import com.mirolio.pay.util.Utils;
import com.unionpay.UPPayStandInActivity;

import io.dcloud.common.DHInterface.ActivityWebview;
import plugin.PayRes;

/** 云闪付、微信、支付宝（收银台下单）与信用卡分期订单的会员验证 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyPayTest extends PayHost {

	private JSONObject order(String platTransNo) throws Exception {
		// Scans the front's orders array; a missing number fails the test with that number as the
		// message, where PointsTest.find would return null.
		for (int i = 0; i < front.data.getJSONArray("orders").length(); i++) {
			JSONObject order = front.data.getJSONArray("orders").getJSONObject(i);
			if (platTransNo.equals(order.getString("platTransNo"))) {
				return order;
			}
		}
		throw new AssertionError(platTransNo);
	}

	/** 收银台上点一行，再点“支付” */
	private static void pay(PayCashierDeskActivity desk, String row) {
		view(desk, row).performClick();
		view(desk, "pay_cashier_desk_pay_btn").performClick();
	}

	/** 收银台为结果打开的云闪付页面 */
	private static Intent unionPayStarted(Activity desk) {
		// The desk starts the SDK only after the push reply, so the wait covers that round trip;
		// getNextStartedActivity then consumes the intent, so a later call sees the next start.
		waitFor(() -> shadowOf(desk).peekNextStartedActivity() != null);
		Intent intent = shadowOf(desk).getNextStartedActivity();
		assertEquals(UPPayStandInActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void unionPayPushesTheOrderAndReportsTheSdkResult() throws Exception {
		PayCashierDeskActivity desk = next(startPayment("P20241217000001", "13500000001"), PayCashierDeskActivity.class);
		pay(desk, "pay_cashier_desk_pay_unionpay_ll");
		Intent started = unionPayStarted(desk);
		// tn carries the serial number the front stored on the order when it was pushed, and mode
		// must be "00".
		assertEquals(order("P20241217000001").getString("pushTranNo"), started.getStringExtra("tn"));
		assertEquals("00", started.getStringExtra("mode"));

		// Built straight from the started intent with no user action, the SDK's result is
		// forwarded as it is, and the desk treats it as a failure.
		UPPayStandInActivity sdk = Robolectric.buildActivity(UPPayStandInActivity.class, started).setup().get();
		shadowOf(desk).receiveResult(started, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
		assertTrue(ShadowToast.showedToast("支付失败！"));
		assertEquals(Arrays.asList("ERROR 付款失败"), callbacks());
		assertTrue(desk.isFinishing());
	}

	@Test
	public void weChatPaySaysTheAppIsNotInstalled() throws Exception {
		PayCashierDeskActivity desk = next(startPayment("P20241217000001", "13500000001"), PayCashierDeskActivity.class);
		pay(desk, "pay_cashier_desk_pay_unionpay_ll1");
		assertEquals("微信客户端未安装，请选择其他支付方式!", dialogMessage());
		assertTrue(callbacks().isEmpty());
		assertFalse(desk.isFinishing());
		// No pushTranNo shows that the order was never pushed.
		assertFalse(order("P20241217000001").has("pushTranNo"));
	}

	@Test
	public void alipayPushesTheOrderAndReportsItUnpaid() throws Exception {
		PayCashierDeskActivity desk = next(startPayment("P20241217000001", "13500000001"), PayCashierDeskActivity.class);
		pay(desk, "pay_cashier_desk_pay_alipay_ll");
		waitFor(() -> !callbacks().isEmpty());
		assertEquals(Arrays.asList("ERROR 付款失败"), callbacks());
		// Alipay reports a failure here, and the order was pushed with its outTradeNo
		// T20241217000001 as the serial number.
		assertTrue(ShadowToast.showedToast("支付失败"));
		assertTrue(desk.isFinishing());
		assertEquals("T20241217000001", order("P20241217000001").getString("pushTranNo"));
	}

	@Test
	public void pushOrderProcessingReportsCancelAndARefusalShowsRetshow() throws Exception {
		// 处理中的订单：7000 报 cancel，收银台关闭
		PayCashierDeskActivity desk = next(startPayment("P20241217000007", "13500000001"), PayCashierDeskActivity.class);
		pay(desk, "pay_cashier_desk_pay_unionpay_ll");
		waitFor(() -> !callbacks().isEmpty());
		assertEquals(Arrays.asList("ERROR 您取消了付款"), callbacks());
		assertTrue(desk.isFinishing());

		// 收银台打开后订单已在别处付款：拒绝时提示 retshow，收银台留着
		later();
		desk = next(startPayment("P20241217000001", "13500000001"), PayCashierDeskActivity.class);
		// The order is marked paid in the front after the desk opened, so each later push is
		// refused.
		order("P20241217000001").put("payStatus", "1");
		pay(desk, "pay_cashier_desk_pay_alipay_ll");
		waitFor(() -> ShadowToast.showedToast("该订单已支付，请勿重复支付！"));
		// The count is kept so that the second refusal is known to show a new toast, not the first
		// one again.
		int toasts = ShadowToast.shownToastCount();
		later();
		pay(desk, "pay_cashier_desk_pay_unionpay_ll");
		waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
		assertEquals("该订单已支付，请勿重复支付！", ShadowToast.getTextOfLatestToast());
		// The single callback is the cancel from order 7 earlier in this test; the refusals add
		// none and leave the desk open.
		assertEquals(1, callbacks().size());
		assertFalse(desk.isFinishing());
	}

	@Test
	public void creditCardOrderChecksTheMemberAndShowsOnlyTheCreditRow() {
		// 商户 App 传 payType "0008"：有卡的会员进入支付方式选择
		PayCashierDeskActivity desk = next(startCreditPayment("P20241217000002", "13500000001"),
				PayCashierDeskActivity.class);
		// Of the desk's pay rows checked here, only the credit row shows for this order.
		assertEquals(View.VISIBLE, view(desk, "pay_cashier_desk_pay_credit_ll").getVisibility());
		for (String row : new String[] { "unionpay_ll", "unionpay_ll1", "unionpay_ll2", "alipay_ll", "jifenpay_ll",
				"edai_ll" }) {
			assertEquals(row, View.GONE, view(desk, "pay_cashier_desk_pay_" + row).getVisibility());
		}
		// Common.list holds this member's cards, three here; with cards the pay button opens the
		// pay way selector, and with none the add-card screen with isCredit true.
		assertEquals(3, Common.list.size());
		view(desk, "pay_cashier_desk_pay_btn").performClick();
		assertEquals(PopupSelectorPayWayActivity.class.getName(),
				shadowOf(desk).getNextStartedActivity().getComponent().getClassName());

		// 还没有卡的会员进入添加信用卡
		later();
		desk = next(startCreditPayment("P20241217000002", "13500000002"), PayCashierDeskActivity.class);
		assertEquals(0, Common.list.size());
		view(desk, "pay_cashier_desk_pay_btn").performClick();
		Intent intent = shadowOf(desk).getNextStartedActivity();
		assertEquals(PopupAddBankCardNumberActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isCredit", false));
		assertTrue(callbacks().isEmpty());
	}

	@Test
	public void creditCardMemberCheckErrorPageOrAReplyShortOfTheOrderSaysSo() throws Exception {
		// a member who must log in first (9998) gets the order's amount from this reply
		replyWithout(Common.CHECKMEMBERANDBIND, "total_fee");
		Activity host = startCreditPayment("P20241217000002", "13500000009");
		assertEquals("数据解析异常", dialogMessage());
		assertEquals(Arrays.asList("ERROR 付款失败"), callbacks());
		assertEquals(null, shadowOf(host).getNextStartedActivity());

		serviceDown(Common.CHECKMEMBERANDBIND);
		assertEquals("连接超时\n请检查您的网络。", failure(() -> startCreditPayment("P20241217000002", "13500000001")));
	}

	/** 信用卡分期商户的 App：与 PGPlugintest 相同的参数，加 payType "0008" */
	static Activity startCreditPayment(String platTransNo, String phoneNo) {
		// A bare Activity is the host that Utils.GoPayPlugin starts from, with the UserParam and a
		// PayRes carrying callback ID cb1.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		UserParam user = new UserParam();
		user.setPlatTransNo(platTransNo);
		user.setBankName("示例银行");
		user.setMemberNo("");
		user.setPhoneNo(phoneNo);
		user.setIv("YOUR_IV");
		user.setSecretKey("YOUR_SECRET_KEY");
		user.setAppId("YOUR_APP_ID");
		user.setUuid("uuid-1");
		user.setLoginTag("11");
		user.setPayTypeCode("1");
		user.setNotifyTag("0");
		user.setModeType("00");
		user.setHttpUrl("https://epay.example/wscommon/ESB/DBF/COMMONFRONT/common");
		user.setTranchannel("012");
		// This payType is what limits the desk to the credit row in the tests above.
		user.setPayType("0008");
		PayRes res = new PayRes();
		res.setCallBackID("cb1");
		res.setpWebview(new ActivityWebview(host));
		Utils.GoPayPlugin(host, user, res);
		return host;
	}

	@Test
	public void sdkResultsMapToThePageResults() throws Exception {
		// 云闪付：没有结果时收银台留着，再点支付用同一流水号；success、cancel 原样报给页面
		PayCashierDeskActivity desk = next(startPayment("P20241217000001", "13500000001"), PayCashierDeskActivity.class);
		pay(desk, "pay_cashier_desk_pay_unionpay_ll");
		Intent first = unionPayStarted(desk);
		// A cancelled result with no data keeps the desk open, and paying again reuses the first
		// push's tn.
		shadowOf(desk).receiveResult(first, Activity.RESULT_CANCELED, null);
		assertFalse(desk.isFinishing());
		later();
		view(desk, "pay_cashier_desk_pay_btn").performClick();
		Intent second = unionPayStarted(desk);
		assertEquals(first.getStringExtra("tn"), second.getStringExtra("tn"));
		// pay_result "success" reports OK 付款成功 and closes the desk.
		shadowOf(desk).receiveResult(second, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		assertTrue(ShadowToast.showedToast("支付成功！"));
		assertEquals(Arrays.asList("OK 付款成功"), callbacks());
		assertTrue(desk.isFinishing());

		later();
		desk = next(startPayment("P20241217000001", "13500000001"), PayCashierDeskActivity.class);
		pay(desk, "pay_cashier_desk_pay_unionpay_ll");
		Intent third = unionPayStarted(desk);
		// Callbacks add up across the test, so the cancel follows the earlier success.
		shadowOf(desk).receiveResult(third, Activity.RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
		assertTrue(ShadowToast.showedToast("您取消了支付"));
		assertEquals(Arrays.asList("OK 付款成功", "ERROR 您取消了付款"), callbacks());

		// 支付宝的结果串：9000 成功，8000 确认中（bing），其余失败
		Field field = PayCashierDeskActivity.class.getDeclaredField("mHandler");
		field.setAccessible(true);
		Handler sdk = (Handler) field.get(desk);
		sdk.obtainMessage(1, "resultStatus={9000};memo={};result={success=\"true\"}").sendToTarget();
		sdk.obtainMessage(1, "resultStatus={8000};memo={正在处理中};result={}").sendToTarget();
		sdk.obtainMessage(1, "resultStatus={4000};memo={系统繁忙，请稍后再试};result={}").sendToTarget();
		// The three messages add three callbacks: 9000 reports success, 8000 reports OK with the
		// processing text, and 4000 reports a failure.
		waitFor(() -> callbacks().size() == 5);
		assertEquals(Arrays.asList("OK 付款成功", "ERROR 您取消了付款", "OK 付款成功", "OK 您的订单正在处理中", "ERROR 付款失败"),
				callbacks());
		assertTrue(ShadowToast.showedToast("支付结果确认中"));
	}

	@Test
	public void anErrorPageForThePushedOrderClosesTheProgressAndSaysSo() {
		PayCashierDeskActivity desk = next(startPayment("P20241217000001", "13500000001"), PayCashierDeskActivity.class);
		// With the push service down, both UnionPay and Alipay must give the timeout message, with
		// later() between the two tries.
		serviceDown(Common.UPPORDERNO);
		assertEquals("连接超时\n请检查您的网络。", failure(() -> pay(desk, "pay_cashier_desk_pay_unionpay_ll")));
		later();
		assertEquals("连接超时\n请检查您的网络。", failure(() -> pay(desk, "pay_cashier_desk_pay_alipay_ll")));
	}
}
