/*
 * Checks how a payment starts: startPayment opens a host activity, the member check against the
 * bank front leads either to the cashier desk or to an error dialog, and the outcome reaches the
 * page as a callback string such as "ERROR 付款失败". The desk shows only the pay rows the order's
 * services turn on, so order 1 and order 3 show different rows. Cancelling at the desk and the
 * result page's countdown are checked through the same callbacks list.
 */
package com.mirolio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PayCashierDeskActivity;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.common.Common;

@RunWith(RobolectricTestRunner.class)
public class StartPaymentTest extends PayHost {

	@Test
	public void startOpensCashierDeskWithOrderAndTheRowsTheServiceCodeTurnsOn() {
		Activity host = startPayment("P20241217000001", "13500000001");
		PayCashierDeskActivity desk = next(host, PayCashierDeskActivity.class);
		assertEquals("T20241217000001", text(desk, "pay_self_pay_orderno_tv"));
		assertEquals("100.00元", text(desk, "pay_self_pay_ordersum_tv"));
		assertEquals(View.VISIBLE, view(desk, "pay_cashier_desk_pay_unionpay_ll").getVisibility());
		assertEquals(View.VISIBLE, view(desk, "pay_cashier_desk_pay_alipay_ll").getVisibility());
		assertEquals(View.VISIBLE, view(desk, "pay_cashier_desk_pay_edai_ll").getVisibility());
		assertEquals(View.VISIBLE, view(desk, "pay_cashier_desk_pay_unionpay_ll2").getVisibility());

		// order 3 turns on the balance, the card and the points only
		later();
		host = startPayment("P20241217000003", "13500000001");
		desk = next(host, PayCashierDeskActivity.class);
		assertEquals(View.GONE, view(desk, "pay_cashier_desk_pay_unionpay_ll").getVisibility());
		assertEquals(View.GONE, view(desk, "pay_cashier_desk_pay_unionpay_ll1").getVisibility());
		assertEquals(View.GONE, view(desk, "pay_cashier_desk_pay_alipay_ll").getVisibility());
		assertEquals(View.GONE, view(desk, "pay_cashier_desk_pay_edai_ll").getVisibility());
		assertEquals(View.VISIBLE, view(desk, "pay_cashier_desk_pay_unionpay_ll2").getVisibility());
	}

	@Test
	public void refusedMemberCheckShowsRetshowAndReportsFail() {
		// The member check refuses phone 13500000010; the dialog shows whatever retshow text the
		// front sends, so the test only checks that it is not empty.
		Activity host = startPayment("P20241217000001", "13500000010");
		String message = dialogMessage();
		assertTrue(message, message.length() > 0);
		// The fail callback may come after the dialog, so it is awaited.
		waitFor(() -> !callbacks().isEmpty());
		assertEquals(Arrays.asList("ERROR 付款失败"), callbacks());
		assertEquals(null, shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void orderWithoutPayServiceReportsFail() {
		// Order 4 has no pay service turned on.
		startPayment("P20241217000004", "13500000001");
		assertEquals("该商户不支持任何支付方式！", dialogMessage());
		assertEquals(Arrays.asList("ERROR 付款失败"), callbacks());
	}

	@Test
	public void unreachableBankFrontSaysConnectionTimedOut() {
		front.stop();
		startPayment("P20241217000001", "13500000001");
		// At start-up the timeout message is split over two lines, unlike the one-line form of the
		// points screens.
		assertEquals("连接超时\n请检查您的网络。", dialogMessage());
	}

	@Test
	public void memberCheckErrorPageOrAReplyShortOfTheOrderSaysSo() throws Exception {
		// a member who must log in first (9998) gets the order's amount from this reply
		replyWithout(Common.CHECKMEMBERANDBIND, "total_fee");
		Activity host = startPayment("P20241217000001", "13500000009");
		assertEquals("数据解析异常", dialogMessage());
		assertEquals(Arrays.asList("ERROR 付款失败"), callbacks());
		// No desk is started after the parse failure.
		assertEquals(null, shadowOf(host).getNextStartedActivity());

		serviceDown(Common.CHECKMEMBERANDBIND);
		assertEquals("连接超时\n请检查您的网络。", failure(() -> startPayment("P20241217000001", "13500000001")));
	}

	@Test
	public void cancelAtCashierDeskReportsCancel() {
		Activity host = startPayment("P20241217000001", "13500000001");
		PayCashierDeskActivity desk = next(host, PayCashierDeskActivity.class);
		// Back needs both the down and the up event; the desk asks before closing, so it is not
		// finishing yet.
		desk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		desk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(desk.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(desk.getString(MResource.getIdByName(desk, "string", "pay_is_cancel")),
				shadowOf(dialog).getMessage().toString());
		// Confirming the dialog reports the cancel to the page and closes the desk.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR 您取消了付款"), callbacks());
		assertTrue(desk.isFinishing());
	}

	@Test
	public void resultPageCountsDownThenReportsTheResult() {
		Activity host = startPayment("P20241217000001", "13500000001");
		next(host, PayCashierDeskActivity.class);
		// The result page reads isSuc, paymsg, outTradeNo and totalFee from its intent; isSuc "1"
		// shows the success layout.
		Intent intent = new Intent().putExtra("isSuc", "1").putExtra("paymsg", "支付成功")
				.putExtra("outTradeNo", "T20241217000001").putExtra("totalFee", "100.00");
		PayFinishActivity finish = Robolectric.buildActivity(PayFinishActivity.class,
				intent.setClass(host, PayFinishActivity.class)).setup().get();
		assertEquals(View.VISIBLE, view(finish, "self_pay_result_suc_linlay").getVisibility());
		assertEquals(View.GONE, view(finish, "self_pay_result_error_linlay").getVisibility());
		assertEquals("100.00元", text(finish, "pay_finish_price"));
		assertTrue(callbacks().isEmpty());
		// Nothing is reported until the countdown ends, which takes under eleven seconds of clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(Arrays.asList("OK 付款成功"), callbacks());
		assertTrue(finish.isFinishing());
	}
}
