/*
 * Checks the remote-control HTTP server that the main screen and the launcher run on this
 * machine's address at port 9292: GET and POST commands, taps, the app list, registration sent by
 * a remote, and which screen holds the port as activities come and go. Before every test the
 * SQLiteHelper singleton is reset and the operator server is started. mainScreen builds
 * VideoController for box "box-1001-a" with the alert service bound. get sends a command as a
 * query parameter and returns the body, while thisMachine builds a peer Device pointing back here
 * for POST requests. The main looper is idled after requests, because commands take effect through
 * posts to the UI thread.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.StubServers;
import com.teltafen.controller.DNS;
import com.teltafen.controller.Device;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.utils.EmergencyAlertSystemService;
import com.teltafen.utils.SessionManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * The remote-control server on this machine's address, port 9292: the main screen's (DNS, Controller) and the
 * PocketTV launcher's (DNSRegistration, ControllerRegRemote).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	@Before
	public void freshDatabase() throws Exception {
		java.lang.reflect.Field instance = SQLiteHelper.class.getDeclaredField("dbInstance");
		instance.setAccessible(true);
		// Setting the static field to null drops the helper tied to an earlier test's application,
		// so getInstance builds a new one.
		instance.set(null, null);
		StubServers.operator();
	}

	private static ActivityController<VideoController> mainScreen() {
		Context context = RuntimeEnvironment.getApplication();
		EmergencyAlertSystemService alerts = Robolectric.setupService(EmergencyAlertSystemService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, EmergencyAlertSystemService.class), alerts.onBind(null));
		Intent start = new Intent(context, VideoController.class).putExtra("uuid", "box-1001-a");
		// The controller is returned, not the activity, so that tests can drive and end the
		// screen's lifecycle.
		return Robolectric.buildActivity(VideoController.class, start).setup();
	}

	/** A GET of /?cmd=... on this machine's port 9292; returns the body. */
	private static String get(String query) throws Exception {
		URL url = new URL("http://" + DNS.getLocalIpAddress().getHostAddress() + ":9292/?cmd=" + query);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The "\\A" delimiter matches only at the start of input, so next() returns the whole
			// body; an empty body gives "".
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	/** This machine as a peer's Device sees it (the address as its own name: no reverse lookup). */
	private static Device thisMachine() throws Exception {
		InetAddress ip = DNS.getLocalIpAddress();
		// getByAddress with a host name attached uses the address text as the name and does no
		// reverse lookup.
		return new Device("peer", InetAddress.getByAddress(ip.getHostAddress(), ip.getAddress()), 9292);
	}

	@Test
	public void commandsByGetAndPostReachTheMainScreen() throws Exception {
		ActivityController<VideoController> controller = mainScreen();
		VideoController screen = controller.get();
		View left = screen.findViewById(R.id.layoutFromLeft);

		assertEquals("OK", get("left"));
		shadowOf(Looper.getMainLooper()).idle();
		// "left" makes layoutFromLeft visible; after the hello below it is GONE.
		assertEquals(View.VISIBLE, left.getVisibility());

		// a peer's hello: POST with a JSON body
		thisMachine().sendHello();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Hello from peer", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, left.getVisibility());

		// only the launcher registers; the main screen ignores it
		get("register&a=acc-1001&p=x&host=127.0.0.1:8089");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getNextStartedActivity());

		// a film's details without a film number leave the screen running
		assertEquals("OK", get("showmpop"));
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
	}

	/** A tap (GET) and a long tap (POST, the command in its JSON body) reach view on the UI thread. */
	private static void tapAndLongTapReach(View view) throws Exception {
		List<MotionEvent> events = new ArrayList<MotionEvent>();
		List<Boolean> onUiThread = new ArrayList<Boolean>();
		view.setOnTouchListener((v, event) -> {
			onUiThread.add(Looper.myLooper() == Looper.getMainLooper());
			// obtain copies the event, since the one passed in may be recycled; add returns true,
			// which marks the event as consumed.
			return events.add(MotionEvent.obtain(event));
		});
		get("tap&v=" + view.getId() + "&x=5&y=5");
		thisMachine().connect("http://" + DNS.getLocalIpAddress().getHostAddress() + ":9292/",
				new JSONObject().put("cmd", "ltap").put("v", view.getId()).put("x", 5).put("y", 5));
		shadowOf(Looper.getMainLooper()).idle();
		// Four events, all on the UI thread: the tap's down and up, then the long tap's down and
		// up.
		assertEquals(Arrays.asList(true, true, true, true), onUiThread);
		assertEquals(events.get(0).getDownTime(), events.get(1).getDownTime());
		// The tap's up comes 100 ms after its down, and the long tap's up 2000 ms after its down.
		assertEquals(100, events.get(1).getEventTime() - events.get(1).getDownTime());
		assertEquals(events.get(2).getDownTime(), events.get(3).getDownTime());
		assertEquals(2000, events.get(3).getEventTime() - events.get(3).getDownTime());
	}

	@Test
	public void tapsReachTheMainScreenAndTheLauncherOnTheUiThread() throws Exception {
		ActivityController<VideoController> controller = mainScreen();
		tapAndLongTapReach(controller.get().findViewById(R.id.channelInfoTxt));
		controller.destroy();

		// With this device name the launcher runs its own server; dns stays null until that server
		// is set, hence the wait.
		ShadowBuild.setDevice("infinitec");
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		UiWait.until(() -> launcher.dns, 20000);
		tapAndLongTapReach(launcher.findViewById(R.id.providerLogo));
		// Stops the launcher's server after the check.
		launcher.dns.stop();
	}

	@Test
	public void appsAnswersTheInstalledAppsAsJson() throws Exception {
		ActivityController<VideoController> controller = mainScreen();
		JSONArray apps = new JSONArray(get("apps"));
		JSONObject app = apps.getJSONObject(0);
		// Exactly one installed app is listed, with its name under "n" and its package under "p".
		assertEquals(1, apps.length());
		assertEquals("Teltafen TV", app.getString("n"));
		assertEquals("com.teltafen.ui", app.getString("p"));
		controller.destroy();
	}

	@Test
	public void pocketTvRegistersWhenARemoteSendsRegister() throws Exception {
		ShadowBuild.setDevice("infinitec");
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		UiWait.until(() -> launcher.dns, 20000);

		JSONObject body = new JSONObject().put("a", "acc-1001").put("p", "7b4f1c2d9e8a6b5c4d3e2f1a0b9c8d7e")
				.put("host", "127.0.0.1:8089");
		// The command goes in the query and the credentials in the JSON body.
		thisMachine().connect("http://" + DNS.getLocalIpAddress().getHostAddress() + ":9292/?cmd=register", body);

		// the "registered" message stays 3 s before SelectDeviceActivity opens
		Intent next = UiWait.until(() -> {
			// Each poll moves the clock on by 3 s, covering the delay before the next screen
			// opens.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			return shadowOf(launcher).getNextStartedActivity();
		}, 30000);
		assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
		SessionManager session = new SessionManager(launcher);
		assertEquals("127.0.0.1:8089", session.getIpAddress());
		assertEquals("d-demo-tablet", session.getDeviceId());
		launcher.dns.stop();
	}

	@Test
	public void theMainScreenTakesThePortOverFromTheLauncher() throws Exception {
		ShadowBuild.setDevice("infinitec");
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		UiWait.until(() -> launcher.dns, 20000);
		// The launcher's server is up first; the main screen built after it is the one that
		// answers "left".
		ActivityController<VideoController> controller = mainScreen();

		get("left");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.layoutFromLeft).getVisibility());
		controller.destroy();
	}

	/**
	 * The devices screen's search runs its own server on the port and covers the main screen, whose
	 * stream stops; back on the main screen, its stream plays and the remote's commands reach it.
	 */
	@Test
	public void theMainScreenTakesThePortBackFromTheDevicesScreen() throws Exception {
		// Adds one channel so that the main screen has something to play.
		VideoControllerTest.channel(SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase(), "1", "Teltafen One");
		ActivityController<VideoController> controller = mainScreen();
		VideoController screen = controller.get();
		Player player = ((PlayerView) screen.findViewById(R.id.playerView)).getPlayer();
		screen.showDevicesView();
		ActivityController<ShowDevicesActivity> devices = Robolectric.buildActivity(ShowDevicesActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup();
		// Pausing and stopping the main screen stops playback, which shows as playWhenReady
		// turning false.
		controller.pause().stop();
		assertFalse(player.getPlayWhenReady());
		// The scan starts the devices screen's own server on the port.
		devices.get().requestScan();
		shadowOf(Looper.getMainLooper()).idle();
		// the devices screen's server skips the main screen's commands
		assertEquals("OK", get("left"));
		shadowOf(Looper.getMainLooper()).idle();

		devices.pause();
		// The main screen resumes before the devices screen stops and is destroyed, so both
		// lifecycles overlap.
		controller.restart().resume();
		devices.stop().destroy();
		assertTrue(player.getPlayWhenReady());
		assertEquals("OK", get("left"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutFromLeft).getVisibility());
		controller.destroy();
	}
}
