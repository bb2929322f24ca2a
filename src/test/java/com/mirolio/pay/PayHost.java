package com.mirolio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import bankfront.BankFront;
import io.dcloud.common.DHInterface.ActivityWebview;
import plugin.PGPlugintest;

/** The host's part in the tests: the stand-in bank front, a host Activity and the page's callbacks. */
public final class PayHost {

	private static BankFront front;
	private static int tests;

	/** Starts the bank front anew from its data file, and moves the clock past any click of an earlier test. */
	public static BankFront freshFront() throws Exception {
		if (front != null) {
			front.stop();
		}
		front = BankFront.start();
		ShadowSystemClock.advanceBy(Duration.ofHours(++tests));
		return front;
	}

	/** Lets a second click pass the screens' fast-click guard. */
	public static void later() {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
	}

	/** Runs the main looper until the condition holds (the bank front answers on its own threads). */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** What a page does: PluginTestFunction on a plain host Activity. */
	public static Activity startPayment(String platTransNo, String phoneNo) {
		return startPayment(platTransNo, phoneNo, "uuid-1");
	}

	public static Activity startPayment(String platTransNo, String phoneNo, String uuid) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new PGPlugintest().PluginTestFunction(new ActivityWebview(host),
				new JSONArray().put("cb1").put(platTransNo).put(phoneNo).put(uuid));
		return host;
	}

	/** Waits for the screen that `from` starts next, checks its class and opens it. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The page callbacks handed back so far, as "STATUS message". */
	public static List<String> callbacks() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JSUtil")) {
			String msg = item.msg;
			String status = msg.substring(msg.indexOf("status=") + 7, msg.indexOf(" message="));
			lines.add(status + " " + msg.substring(msg.indexOf("message=") + 8, msg.indexOf(" keep=")));
		}
		return lines;
	}
}
