package com.teltafen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.teltafen.StubServers;
import com.teltafen.tvepg.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import fenvonia.StbSocketCommunicator;
import fenvonia.objects.ResponseObject;

/**
 * Drives EmergencyAlertSystemService against stubs/easproxy/EasProxy.java the way VideoController does:
 * start the service, bind it and register the screen as its Callbacks. fenvonia keeps one connection
 * per process, so the tests share one started service.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyAlertSystemServiceTest {

	private static final int BOX_PORT = 1988;
	private static final int CONTROL_PORT = 1989;
	private static EmergencyAlertSystemService service;

	private AlertScreen screen;

	/** Records the calls the service makes on the main screen. */
	public static class AlertScreen extends Activity implements EmergencyAlertSystemService.Callbacks {
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

		public void onRemoteControl(int keyCode) { calls.add("key " + keyCode); }
		public String activeFragmentName() { return null; }
		public String OnInformationRequested(String msg) { return null; }
		public void onIncomingMessage(String title, String message) { calls.add("message " + title + "|" + message); }
		public void onCallerIDIncoming(String title, String from, String name, String to, boolean show) { calls.add("caller " + from); }
		public void onEASFragmentShowAlert(String msgTitle, String msgBody, boolean highSeverity) { calls.add("alert " + msgTitle + "|" + msgBody + "|" + highSeverity); }
		public void onEASFragmentHideAlert() { calls.add("hide"); }
		public void onEASFragmentTuneToVideo(boolean highSeverity, String msgBody) { calls.add("tune " + highSeverity + "|" + msgBody); }
		public void onEASFragmentStopVideo() { calls.add("stop"); }
		public void startLogging() { calls.add("startLogging"); }
	}

	@Before
	public void startAndBind() throws Exception {
		StubServers.ensure("stubs/easproxy/EasProxy.java", BOX_PORT, "" + BOX_PORT, "" + CONTROL_PORT);
		// the values the config load (RetrieveConfigAsyncTask) and registration put into Config
		Config config = Config.getInstance();
		config.setEAS_address("127.0.0.1");
		config.setEAS_port(BOX_PORT);
		config.setEAS_fips(12345);
		config.setEAS_title("Emergency Alert Test");
		config.setStbID("stb-4711");
		config.setMacAddress("00:11:22:33:44:55");
		if (service == null) {
			service = Robolectric.buildService(EmergencyAlertSystemService.class).create().startCommand(0, 1).get();
		}
		screen = Robolectric.buildActivity(AlertScreen.class).get();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmergencyAlertSystemService.class);
		((EmergencyAlertSystemService.LocalBinder) service.onBind(intent)).getServiceInstance().registerClient(screen);
		long end = System.currentTimeMillis() + 30000;
		while (!proxy("status").get(0).contains("connInit=stb-4711/00:11:22:33:44:55")) {
			if (System.currentTimeMillis() > end) {
				fail("no connInit at the proxy: " + proxy("status"));
			}
			Thread.sleep(200);
		}
	}

	@Test
	public void alertForThisFipsReachesCallbacksWithTitleAndText() throws Exception {
		send(4, 0, "S1|1|T|H|12345|ALERT|Tornado warning for the county");
		assertEquals("alert Emergency Alert Test|Tornado warning for the county|true", next());
	}

	@Test
	public void alertForAnotherFipsDoesNotReachCallbacks() throws Exception {
		send(4, 0, "S2|1|T|H|54321|ALERT|Tornado warning elsewhere");
		assertNull(screen.calls.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void pingAndPongKeepTheConnection() throws Exception {
		int pings = count("pings");
		// the pinger sends a ping every half read timeout; shorten it from 5 minutes to 2 seconds
		new StbSocketCommunicator("127.0.0.1", BOX_PORT, new ResponseObject(), null, null).setReadTimeOut(4000);
		long end = System.currentTimeMillis() + 20000;
		while (count("pings") < pings + 2) {
			assertTrue("no pings: " + proxy("status"), System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		assertEquals(1, count("connections"));
		send(1, 31, "action;tp;kc 40");
		assertEquals("key " + KeyEvent.KEYCODE_DPAD_DOWN, next());
	}

	@Test
	public void commandReplyReachesProxyWithItsAsynchTypeId() throws Exception {
		send(1, 4711, "action;tp;kc 38");
		assertEquals("key " + KeyEvent.KEYCODE_DPAD_UP, next());
		awaitReply("asynchTypeId=4711 object=KEYCODE_DPAD_UP handled. Active fragment is " + AlertScreen.class);
	}

	@Test
	public void multiPartAlertIsShownWhole() throws Exception {
		send(4, 0, "M1|3|T|L|12345|ALERT|Flood warning ");
		Thread.sleep(300);
		send(4, 0, "M1|2|T|L|12345|ALERT|until 6 PM ");
		Thread.sleep(300);
		send(4, 0, "M1|1|T|L|12345|ALERT|for the valley");
		assertEquals("alert Emergency Alert Test|Flood warning until 6 PM for the valley|false", next());
	}

	@Test
	public void stateWideVideoAlertTunesAndEndStops() throws Exception {
		// 12000 is the whole state of county 12345
		send(4, 0, "V1|1|V|H|99999$12000|ALERT|http://127.0.0.1:8089/eas/alert.m3u8");
		assertEquals("tune true|http://127.0.0.1:8089/eas/alert.m3u8", next());
		send(4, 0, "E1|1|E|H|12345|ALERT ENDED");
		assertEquals("stop", next());
	}

	@Test
	public void remoteOutputSendsTheLibraryLogLinesBack() throws Exception {
		send(1, 12, "remoteout_on");
		assertEquals("startLogging", next());
		awaitReply("asynchTypeId=10 object=[");
		send(1, 12, "remoteout_off");
	}

	private String next() throws InterruptedException {
		return screen.calls.poll(10, TimeUnit.SECONDS);
	}

	private void send(int commandType, int asynchTypeId, String text) throws Exception {
		assertEquals("sent", proxy("send " + commandType + " " + asynchTypeId + " " + text).get(0));
	}

	private int count(String name) throws Exception {
		for (String field : proxy("status").get(0).split(" ")) {
			if (field.startsWith(name + "=")) {
				return Integer.parseInt(field.substring(name.length() + 1));
			}
		}
		throw new AssertionError(name);
	}

	private void awaitReply(String start) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (String reply : proxy("replies")) {
				if (reply.startsWith(start)) {
					return;
				}
			}
			Thread.sleep(200);
		}
		fail("no reply starting with " + start + " in " + proxy("replies"));
	}

	/** One request to the proxy's control port; the answer's lines ("replies" ends with "end"). */
	private static List<String> proxy(String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", CONTROL_PORT)) {
			new PrintWriter(s.getOutputStream(), true).println(request);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			List<String> lines = new ArrayList<String>();
			String line = in.readLine();
			while (line != null && request.equals("replies") && !line.equals("end")) {
				lines.add(line);
				line = in.readLine();
			}
			if (!request.equals("replies")) {
				lines.add(line);
			}
			return lines;
		}
	}
}
