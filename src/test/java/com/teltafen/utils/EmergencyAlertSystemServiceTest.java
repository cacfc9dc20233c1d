/*
 * Checks emergency alerts end to end. Setup fills Config with the alert server's host, port, FIPS
 * code, title, box id and MAC, builds a VideoController, and waits until the EAS proxy reports a
 * connection carrying that box id and MAC. Tests push messages through the proxy's control port
 * with send, and read its status and reply lines to count pings and connections or to find command
 * replies. An alert whose FIPS matches 12345 must show in alertTxt as the configured title, a
 * newline, then its text. The static service outlives each test, while every test's
 * VideoController is destroyed in @After.
 */
package com.teltafen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.StubServers;
import com.teltafen.database.DatabaseTest;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;
import com.teltafen.ui.VideoController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import fenvonia.StbSocketCommunicator;
import fenvonia.objects.ResponseObject;

/**
 * Emergency alerts reach the main screen: VideoController starts EmergencyAlertSystemService and binds
 * it (Robolectric hands bindService the service set here and only records startService, so the intent
 * VideoController started is given to the service's onStartCommand); the service then talks to
 * stubs/easproxy/EasProxy.java. fenvonia keeps one connection per process, so the tests share one started
 * service, and each test's VideoController registers with it.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyAlertSystemServiceTest {

	/**
	 * The service's connection port; the proxy also takes control requests on CONTROL_PORT.
	 */
	private static final int BOX_PORT = 1988;
	private static final int CONTROL_PORT = 1989;
	private static ServiceController<EmergencyAlertSystemService> service;

	private ActivityController<VideoController> controller;
	private VideoController screen;
	private TextView alertTxt;

	@Before
	public void startVideoController() throws Exception {
		StubServers.ensure("stubs/easproxy/EasProxy.java", BOX_PORT, "" + BOX_PORT, "" + CONTROL_PORT);
		StubServers.operator();
		DatabaseTest.freshDatabase(RuntimeEnvironment.getApplication());
		// the values the config load (RetrieveConfigAsyncTask) and registration put into Config
		Config config = Config.getInstance();
		config.setEAS_address("127.0.0.1");
		config.setEAS_port(BOX_PORT);
		// Alerts sent with 12345 match this code; 54321 in alertForAnotherFipsIsNotShown does not.
		config.setEAS_fips(12345);
		// Becomes the first line of every alert shown, before the newline.
		config.setEAS_title("Emergency Alert Test");
		config.setStbID("stb-4711");
		config.setMacAddress("00:11:22:33:44:55");
		// Only the first test creates and starts the service; later tests reuse it and only bind
		// to it.
		boolean first = service == null;
		if (first) {
			service = Robolectric.buildService(EmergencyAlertSystemService.class).create();
		}
		ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), EmergencyAlertSystemService.class);
		// Every test hands bindService the same service's binder, so each new VideoController
		// registers with the one running service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, service.get().onBind(null));
		controller = Robolectric.buildActivity(VideoController.class).setup();
		screen = controller.get();
		alertTxt = (TextView) screen.findViewById(R.id.alertTxt);
		// The intent VideoController started is taken off the recorded queue each time, so the
		// assertion sees this test's start request.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(component, started.getComponent());
		if (first) {
			// Only the first start is delivered (flags 0, startId 1), so the service connects
			// once.
			service.withIntent(started).startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// connInit carries the stbId and MAC set above, e.g. stb-4711/00:11:22:33:44:55, showing
		// the service has connected with this Config.
		until(() -> proxy("status").get(0).contains("connInit=stb-4711/00:11:22:33:44:55"));
	}

	@After
	public void closeVideoController() {
		// Runs the activity's full teardown so the next test's VideoController is the only live
		// screen; the static service stays.
		controller.pause().stop().destroy();
	}

	@Test
	public void alertForThisFipsShowsItsTextOnTheMainScreen() throws Exception {
		// Command type 4 carries alerts. The fifth field, 12345, matches the configured FIPS.
		send(4, 0, "S1|1|T|H|12345|ALERT|Tornado warning for the county");
		until(() -> alertTxt.getVisibility() == View.VISIBLE);
		// Shown as the configured title, a newline, then the alert text.
		assertEquals("Emergency Alert Test\nTornado warning for the county", alertTxt.getText().toString());
	}

	@Test
	public void alertForAnotherFipsIsNotShown() throws Exception {
		send(4, 0, "S2|1|T|H|54321|ALERT|Tornado warning elsewhere");
		// A non-event cannot be awaited, so the looper is idled 30 times at 100 ms, about 3 s,
		// before checking that the text stayed hidden.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals(View.GONE, alertTxt.getVisibility());
	}

	@Test
	public void pingAndPongKeepTheConnection() throws Exception {
		// Read first, so the wait below counts only pings sent after the shorter timeout is set.
		int pings = count("pings");
		// the pinger sends a ping every half read timeout; shorten it from 5 minutes to 2 seconds
		new StbSocketCommunicator("127.0.0.1", BOX_PORT, new ResponseObject(), null, null).setReadTimeOut(4000);
		// At a 4000 ms read timeout, one ping every half timeout gives a ping about every 2 s. Two
		// new pings take about 4 s.
		until(() -> count("pings") >= pings + 2);
		// Pings answered on the same connection mean the service never reconnected.
		assertEquals(1, count("connections"));
	}

	@Test
	public void commandReplyReachesProxyWithItsAsynchTypeId() throws Exception {
		// Command type 1 with asynchTypeId 4711. The reply must carry the same id back.
		send(1, 4711, "action;tp;kc 38");
		awaitReply("asynchTypeId=4711 object=KEYCODE_DPAD_UP handled. Active fragment is " + VideoController.class);
	}

	@Test
	public void multiPartAlertIsShownWhole() throws Exception {
		// Parts are numbered 3, 2, 1 and arrive 300 ms apart. The trailing spaces in the parts
		// give the spaces in the joined text.
		send(4, 0, "M1|3|T|L|12345|ALERT|Flood warning ");
		Thread.sleep(300);
		send(4, 0, "M1|2|T|L|12345|ALERT|until 6 PM ");
		Thread.sleep(300);
		send(4, 0, "M1|1|T|L|12345|ALERT|for the valley");
		until(() -> alertTxt.getVisibility() == View.VISIBLE);
		assertEquals("Emergency Alert Test\nFlood warning until 6 PM for the valley", alertTxt.getText().toString());
	}

	@Test
	public void stateWideVideoAlertPlaysItsVideoAndEndPlaysTheChannelAgain() throws Exception {
		PlayerView view = (PlayerView) screen.findViewById(R.id.playerView);
		String channel = "http://127.0.0.1:8089/live/smil:1.smil/playlist.m3u8?bcod=box-1001-a";
		screen.playVideoURL(channel);
		// 12000 is the whole state of county 12345
		String video = "http://127.0.0.1:8089/hls/eas.m3u8";
		// A video alert whose text is the video URL. Its area field lists two codes split by "$".
		send(4, 0, "V1|1|V|H|99999$12000|ALERT|" + video);
		// Waits until the alert video is both the screen's URL and loaded by the player.
		until(() -> video.equals(screen.getCurrentUrl()) && !view.getPlayer().getCurrentTimeline().isEmpty());
		assertEquals(video, view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
		// The end message must bring back the channel that played before the alert.
		send(4, 0, "E1|1|E|H|12345|ALERT ENDED");
		until(() -> channel.equals(view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString()));
		assertEquals(channel, screen.getCurrentUrl());
	}

	@Test
	public void alertAfterACommandOverTheSizeLimitIsShown() throws Exception {
		// 300 × 1024 = 307200 characters of 'x', sent as one command that exceeds the size limit.
		char[] tooLong = new char[300 * 1024];
		Arrays.fill(tooLong, 'x');
		send(1, 0, new String(tooLong));
		// Being shown afterwards proves the oversized command did not stop alert handling.
		send(4, 0, "S3|1|T|H|12345|ALERT|Flood warning for the county");
		until(() -> alertTxt.getVisibility() == View.VISIBLE);
		assertEquals("Emergency Alert Test\nFlood warning for the county", alertTxt.getText().toString());
	}

	@Test
	public void interruptedWriteAndCloseKeepTheInterrupt() throws Exception {
		LockableDataOutputStream stream = new LockableDataOutputStream(new ByteArrayOutputStream());
		Thread.currentThread().interrupt();
		try {
			// Interrupted beforehand, the write must throw InterruptedException instead of
			// writing.
			stream.write(new byte[] {1}, 0, 1);
			fail("write went on although interrupted");
		} catch (InterruptedException expected) {
		}
		boolean[] interrupted = new boolean[1];
		// close runs on its own thread, which sets its own interrupt flag first, keeping the test
		// thread's state apart.
		Thread closer = new Thread(() -> {
			Thread.currentThread().interrupt();
			try {
				stream.close();
			} catch (IOException e) {
			}
			interrupted[0] = Thread.currentThread().isInterrupted();
		});
		// A daemon thread, and join waits 5 s at most, so a close that blocks cannot hang the run.
		closer.setDaemon(true);
		closer.start();
		closer.join(5000);
		assertFalse(closer.isAlive());
		// close must leave the thread's interrupt flag set.
		assertTrue(interrupted[0]);
	}

	/** Runs the main looper until the condition holds (30 s at most). */
	private static void until(Callable<Boolean> condition) throws Exception {
		// Unlike UiWait, this checks the condition before idling and puts the proxy's status in
		// the failure message.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("condition not met; proxy: " + proxy("status"), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private void send(int commandType, int asynchTypeId, String text) throws Exception {
		// The proxy answers a send with the single line "sent".
		assertEquals("sent", proxy("send " + commandType + " " + asynchTypeId + " " + text).get(0));
	}

	private int count(String name) throws Exception {
		// Status is one line of space-separated name=value fields, e.g. "pings=3" gives 3 for
		// count("pings").
		for (String field : proxy("status").get(0).split(" ")) {
			if (field.startsWith(name + "=")) {
				return Integer.parseInt(field.substring(name.length() + 1));
			}
		}
		// A field absent from the status fails the test, naming that field.
		throw new AssertionError(name);
	}

	private void awaitReply(String start) throws Exception {
		until(() -> proxy("replies").stream().anyMatch(reply -> reply.startsWith(start)));
	}

	/** One request to the proxy's control port; the answer's lines ("replies" ends with "end"). */
	private static List<String> proxy(String request) throws Exception {
		// One new socket per request. The PrintWriter auto-flushes on println, so the request goes
		// out at once.
		try (Socket s = new Socket("127.0.0.1", CONTROL_PORT)) {
			new PrintWriter(s.getOutputStream(), true).println(request);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			List<String> lines = new ArrayList<String>();
			String line = in.readLine();
			// For "replies", lines are collected until "end" or end of stream.
			while (line != null && request.equals("replies") && !line.equals("end")) {
				lines.add(line);
				line = in.readLine();
			}
			// Any other request yields only its first line, which is null if the proxy closed
			// without answering.
			if (!request.equals("replies")) {
				lines.add(line);
			}
			return lines;
		}
	}
}
