/*
 * Exercises device registration on the three launcher activities against a local operator server
 * started before every test, and also covers deep-link validation, the device-limit flow, the
 * encoding of sent credentials, the crash handler and password storage. Most tests either fill the
 * form or pass a link, then wait for the next started activity and read the stored session back
 * through SessionManager. launch clears the "ipreferences" preferences so that each launcher
 * starts unregistered. answering runs a throwaway HTTP server on a free port that records each raw
 * query, so a test can check exactly what was sent.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltafen.StubServers;
import com.teltafen.utils.SessionManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The launcher's registration against the operator's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@Before
	public void startOperator() throws Exception {
		// Runs before each test so that registration and validation requests have a server that
		// answers them.
		StubServers.operator();
	}

	/** Fills the form with a new device name, presses Register, returns the screen it opens. */
	private static Intent register(Activity activity, String user, String contract, String device) throws Exception {
		((EditText) activity.findViewById(R.id.userNameeditText)).setText(user);
		((EditText) activity.findViewById(R.id.contractIdEditText)).setText(contract);
		((EditText) activity.findViewById(R.id.deviceNameEditText)).setText(device);
		activity.findViewById(R.id.loadBtn).performClick();
		// Waits up to 30 s, because the next activity starts only after the request's answer has
		// arrived.
		return UiWait.until(() -> shadowOf(activity).getNextStartedActivity(), 30000);
	}

	private static void assertRegistered(Activity activity, Intent next) {
		assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
		SessionManager session = new SessionManager(activity);
		// The session holds the operator address; among the user details, "a" is the account and
		// "d" a device id beginning "d-".
		assertEquals("127.0.0.1:8089", session.getIpAddress());
		assertEquals("acc-1001", session.getUserDetails().get("a"));
		assertTrue(session.getUserDetails().get("d").startsWith("d-"));
		// Only checks that a value is present, not what it is.
		assertNotNull(session.isFirstConnection());
	}

	@Test
	public void newPhoneRegistersAndReachesSelectDevice() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// System.nanoTime makes the device name new on each run.
		Intent next = register(activity, "demo", "1001", "Phone " + System.nanoTime());
		assertRegistered(activity, next);

		// once registered, the launcher shows the start screen and goes straight on
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(again.findViewById(R.id.searchButton));
		again.findViewById(R.id.loadBtn).performClick();
		assertEquals(SelectDeviceActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tvScreensRegisterToo() throws Exception {
		Activity tv = Robolectric.buildActivity(MainTVActivity.class).setup().get();
		assertRegistered(tv, register(tv, "demo", "1001", "TV " + System.nanoTime()));
		// Clearing the preferences makes the next launcher unregistered, so it shows the form
		// again.
		tv.getSharedPreferences("ipreferences", 0).edit().clear().commit();
		Activity obredorTv = Robolectric.buildActivity(com.obredor.ui.MainTVActivity.class).setup().get();
		assertRegistered(obredorTv, register(obredorTv, "demo", "1001", "Box TV " + System.nanoTime()));
	}

	@Test
	public void deepLinkValidatesDirectly() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://127.0.0.1:8089/?a=acc-1001&p=7b4f1c2d9e8a6b5c4d3e2f1a0b9c8d7e"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
		// The link's query carries the account and key, so no form is filled in.
		Intent next = UiWait.until(() -> shadowOf(activity).getNextStartedActivity(), 30000);
		assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("d-demo-tablet", new SessionManager(activity).getDeviceId());
	}

	@Test
	public void deviceLimitShowsRegisteredDevicesAndDeleteRemovesOne() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.userNameeditText)).setText("full");
		((EditText) activity.findViewById(R.id.contractIdEditText)).setText("2002");
		((EditText) activity.findViewById(R.id.deviceNameEditText)).setText("New phone");
		// Account "full" on contract 2002 is answered with the devices already registered, not
		// with the next screen.
		activity.findViewById(R.id.loadBtn).performClick();

		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerDevices);
		// The spinner becomes visible only once the device list has arrived.
		UiWait.until(() -> spinner.getVisibility() == View.VISIBLE, 30000);
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("Old phone", spinner.getAdapter().getItem(0));
		assertTrue(((TextView) activity.findViewById(R.id.deleteInfotextView)).getText().toString()
				.contains("maximum number of devices"));

		// Selects the second of the two listed devices; idling lets the selection reach the screen
		// before Delete is pressed.
		spinner.setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		activity.findViewById(R.id.buttonDelete).performClick();
		// The spinner hides again after the delete request succeeds.
		UiWait.until(() -> spinner.getVisibility() == View.INVISIBLE, 30000);
		assertEquals("Device deleted succesfully.", ShadowToast.getTextOfLatestToast());

		// the freed place lets the new phone register
		((EditText) activity.findViewById(R.id.contractIdEditText)).setText("2002");
		Intent next = register(activity, "full", "2002", "New phone");
		assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
	}

	/** The three launchers, each on a fresh (unregistered) session, opened with the given intent. */
	@SuppressWarnings("unchecked")
	private static final Class<? extends Activity>[] LAUNCHERS = new Class[] {
			MainActivity.class, MainTVActivity.class, com.obredor.ui.MainTVActivity.class };

	private static Activity launch(Class<? extends Activity> type, Intent intent) {
		// Clearing "ipreferences" before the build leaves the session with no address or login.
		RuntimeEnvironment.getApplication().getSharedPreferences("ipreferences", 0).edit().clear().commit();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** An operator stand-in on a free port that answers every request with body and keeps each raw query. */
	private static HttpServer answering(String body, List<String> queries) throws Exception {
		// Port 0 lets the system pick a free port, read back later through getAddress().getPort();
		// a backlog of 0 uses the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// getRawQuery keeps the percent-encoding, so the recorded text is exactly what the
			// client sent; it is null for a request without a query.
			queries.add(exchange.getRequestURI().getRawQuery());
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The content length is the byte count of the UTF-8 body, not its character count.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void linkWithoutPortStoresTheHostAloneAndAFailedValidateDoesNotCrash() throws Exception {
		for (Class<? extends Activity> type : LAUNCHERS) {
			// nothing listens on port 80: the validate request fails
			Activity activity = launch(type, new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/?a=acc-1001&p=x")));
			assertEquals(type.getName(), "127.0.0.1", new SessionManager(activity).getIpAddress());
			CountDownLatch drained = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs tasks one at a time in submission order, so by the time this
			// countDown runs, the AsyncTasks queued before it have finished.
			AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
			assertTrue(drained.await(30, TimeUnit.SECONDS));
			// The extra pause gives an error raised after the task time to reach the log before
			// the check.
			Thread.sleep(500);
			assertTrue(type.getName(), ShadowLog.getLogsForTag("uncaughtException : ").isEmpty());
		}
	}

	@Test
	public void validateAnswerWithoutProviderStillRegisters() throws Exception {
		// The answer has a "d" device id but no "provider" key.
		HttpServer server = answering("{\"d\":\"d-plain\"}", new CopyOnWriteArrayList<String>());
		try {
			for (Class<? extends Activity> type : LAUNCHERS) {
				Activity activity = launch(type, new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/?a=acc-1001&p=x")));
				Intent next = UiWait.until(() -> shadowOf(activity).getNextStartedActivity(), 30000);
				assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(type.getName(), "d-plain", new SessionManager(activity).getDeviceId());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void boxRegistrationSendsItsCredentialsEncoded() throws Exception {
		List<String> queries = new CopyOnWriteArrayList<String>();
		// A CopyOnWriteArrayList, because the server's thread adds entries while the test thread
		// reads them.
		HttpServer server = answering("{\"d\":\"d-box\",\"provider\":{}}", queries);
		try {
			for (Class<? extends Activity> type : LAUNCHERS) {
				queries.clear();
				Activity activity = launch(type, null);
				// Looked up by name on each launcher type and invoked reflectively, since the
				// three classes are used here only as Activity.
				type.getMethod("registerDevice", String.class, String.class, String.class)
						.invoke(activity, "acc 1001", "p&q", "127.0.0.1:" + server.getAddress().getPort());
				Intent next = UiWait.until(() -> {
					// Each poll moves the main looper's clock on by 3 s, so posts delayed by up to
					// that much run.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
					return shadowOf(activity).getNextStartedActivity();
				}, 30000);
				assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
				// Exactly one request: the space is form-encoded as "+" and the "&" as "%26", so
				// the values cannot split the query.
				assertEquals(type.getName(), "[a=acc+1001&p=p%26q]", queries.toString());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void crashHandlerEndsTheProcess() throws Exception {
		for (Class<? extends Activity> type : new Class[] { MainActivity.class, com.obredor.ui.MainTVActivity.class }) {
			// Clears the record so that a kill from the previous launcher does not count.
			ShadowProcess.clearKilledProcesses();
			launch(type, null);
			// Calls the default handler that was installed during launch, as an uncaught crash
			// would.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new NullPointerException());
			assertTrue(type.getName(), ShadowProcess.wasKilled(Process.myPid()));
		}
	}

	@Test
	public void storedPasswordIsNoPlainText() {
		new SessionManager(RuntimeEnvironment.getApplication()).createPassword("secret");
		String stored = RuntimeEnvironment.getApplication().getSharedPreferences("ipreferences", 0).getString("password", null);
		assertFalse("secret".equals(stored));
		// The stored value equals hashPassword of the same input, so a later check can hash the
		// entered text and compare the results.
		assertEquals(SessionManager.hashPassword("secret"), stored);
	}
}
