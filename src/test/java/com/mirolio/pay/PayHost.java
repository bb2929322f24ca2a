package com.mirolio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.util.DownLoadDialog;

import bankfront.BankFront;
import io.dcloud.common.DHInterface.ActivityWebview;
import plugin.PGPlugintest;

/**
 * The host's part in the tests: the stand-in bank front (fresh for each test), a host Activity, the page's
 * callbacks, and what a user does on a screen.
 */
public abstract class PayHost {

	private static BankFront running;
	/** the latest clock time of the tests so far (the clock starts anew in each test) */
	private static long clock;

	protected BankFront front;

	@Before
	public void startBankFront() throws Exception {
		front = freshFront();
	}

	@After
	public void stopBankFront() {
		front.stop();
		clock = Math.max(clock, SystemClock.elapsedRealtime());
	}

	/** Starts the bank front anew from its data file, and moves the clock past any click of an earlier test. */
	public static BankFront freshFront() throws Exception {
		if (running != null) {
			running.stop();
		}
		running = BankFront.start();
		clock = Math.max(clock, SystemClock.elapsedRealtime()) + Duration.ofHours(1).toMillis();
		ShadowSystemClock.advanceBy(Duration.ofMillis(clock - SystemClock.elapsedRealtime()));
		return running;
	}

	/** From now on the bank front fails this service: it answers an error page (not JSON), as a gateway does. */
	void serviceDown(String service) {
		Map<String, BankFront.Service> services = ReflectionHelpers.getField(front, "services");
		services.put(service, (bankFront, msgreq) -> {
			throw new IllegalStateException(service + " is down");
		});
	}

	/** From now on the bank front answers this service without `key` in its reply's msgrsp. */
	void replyWithout(String service, String key) {
		Map<String, BankFront.Service> services = ReflectionHelpers.getField(front, "services");
		BankFront.Service real = services.get(service);
		services.put(service, (bankFront, msgreq) -> {
			JSONObject reply = real.handle(bankFront, msgreq);
			reply.getJSONObject(reply.keys().next()).getJSONObject("msgrsp").remove(key);
			return reply;
		});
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

	static View view(Activity activity, String id) {
		return activity.findViewById(MResource.getIdByName(activity, "id", id));
	}

	static View view(View parent, String id) {
		return parent.findViewById(MResource.getIdByName(parent.getContext(), "id", id));
	}

	static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	static String text(View parent, String id) {
		return ((TextView) view(parent, id)).getText().toString();
	}

	static void type(Activity activity, String id, String text) {
		((TextView) view(activity, id)).setText(text);
	}

	/** A click that passes the screens' fast-click guard. */
	static void click(Activity activity, String id) {
		later();
		view(activity, id).performClick();
	}

	/**
	 * Waits until the progress dialog that the action just done showed is gone: the bank front has answered
	 * that request. Another screen's answer closes the same shared progress dialog, so this is only for
	 * actions taken while no other request is under way.
	 */
	static void answered() {
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	/** Waits until the screen holds the password key it asked the bank front for (a new keyId in its bundle). */
	static void keyArrived(Activity screen) {
		String carried = screen.getIntent().getStringExtra("keyId");
		waitFor(() -> {
			String keyId = ((Bundle) ReflectionHelpers.getField(screen, "bundle")).getString("keyId");
			return keyId != null && !keyId.equals(carried);
		});
		keyNotLogged(screen);
	}

	/** The password key that the screen holds was written to no log. */
	static void keyNotLogged(Activity screen) {
		String keystr = ((Bundle) ReflectionHelpers.getField(screen, "bundle")).getString("keystr");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.tag + " " + item.msg, (item.tag + item.msg).contains(keystr));
		}
	}

	/**
	 * Does the action, waits until the screen closed the progress dialog (the bank front answered, even while the
	 * action was still opening the screen) and returns the message of the dialog that follows.
	 */
	static String failure(Runnable action) {
		ShadowAlertDialog.reset();
		action.run();
		waitFor(() -> ReflectionHelpers.getStaticField(DownLoadDialog.class, "dialog") == null);
		return dialogMessage();
	}

	static String dialogMessage() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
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
