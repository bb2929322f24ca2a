/*
 * Runs one payment start from a host Activity under Robolectric and prints what the payment pages
 * show. The test reads up to three space-separated values and passes them to PayHost.startPayment.
 * It then waits until the host has either started another Activity or raised an alert dialog. A
 * started Intent is replayed into a PayCashierDeskActivity, and the order number, amount and each
 * visible payment row are read through MResource ids; otherwise the dialog message is printed.
 * Whatever PayHost.callbacks() returns is printed last in either case.
 */
package com.mirolio.pay;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PayCashierDeskActivity;

/**
 * The host's part, and no more: a plain host Activity calls PluginTestFunction with the arguments of
 * -Dexample.args="platTransNo phoneNo uuid", against the stand-in bank front already running (README), and
 * prints what the cashier desk shows and any page callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

	@Test
	public void run() {
		// The split is on a single space, so a missing value becomes "" below and two adjacent
		// spaces yield an empty argument.
		String[] args = System.getProperty("example.args", "P20241217000001 13500000001 uuid-1").split(" ");
		Activity host = PayHost.startPayment(args[0], args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "");
		PayHost.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		// getNextStartedActivity consumes the Intent that the peek above only inspected; null
		// means no Activity was started, so the dialog branch runs.
		Intent intent = shadowOf(host).getNextStartedActivity();
		if (intent != null) {
			Activity desk = Robolectric.buildActivity(PayCashierDeskActivity.class, intent).setup().get();
			System.out.println("cashier desk: order " + text(desk, "pay_self_pay_orderno_tv") + ", amount "
					+ text(desk, "pay_self_pay_ordersum_tv"));
			for (String row : new String[] { "unionpay_ll2", "unionpay_ll", "unionpay_ll1", "alipay_ll", "jifenpay_ll",
					"credit_ll", "edai_ll" }) {
				View view = desk.findViewById(MResource.getIdByName(desk, "id", "pay_cashier_desk_pay_" + row));
				if (view.getVisibility() == View.VISIBLE) {
					System.out.println("  row: " + texts((ViewGroup) view));
				}
			}
		} else {
			System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		for (String callback : PayHost.callbacks()) {
			System.out.println("page callback: " + callback);
		}
	}

	private static String text(Activity activity, String id) {
		return ((TextView) activity.findViewById(MResource.getIdByName(activity, "id", id))).getText().toString();
	}

	/**
	 * Walks the group depth first, appending each TextView's text and a space, so a row holding
	 * "A" and a nested group with "B" gives "A B ".
	 */
	private static String texts(ViewGroup group) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				sb.append(((TextView) child).getText()).append(' ');
			} else if (child instanceof ViewGroup) {
				sb.append(texts((ViewGroup) child));
			}
		}
		return sb.toString();
	}
}
