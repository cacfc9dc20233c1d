/*
 * Exercises ShowPtDevicesActivity against a PocketTV box process that StubServers runs on port
 * 4500, given two Wi-Fi networks and a log file. Setup reaches the activity the way a registered
 * user does, through MainActivity's search button, and checks the launch intent's extra
 * activity=main. Tests find a box by reopening the picker until discovery lists one, then pick it
 * to connect. Effects are checked by waiting for new text in the box log past the length it had
 * before the action.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltafen.StubServers;
import com.teltafen.utils.SessionManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The PocketTV remote against the box stand-in (java stubs/pockettv/PocketTvBox.java): UDP discovery,
 * TCP connection, keys and the box's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPtDevicesActivityTest {

	/**
	 * Read through boxLogLength and boxLogAfter. The offsets keep each check to text logged after
	 * the action under test.
	 */
	private static final File BOX_LOG = new File("target", "pockettv-box.log");

	private ShowPtDevicesActivity activity;

	@Before
	public void startBoxAndRemote() throws Exception {
		// The two networks are listed in this order, HomeNet then CafeOpen, which is what the
		// Wi-Fi test asserts.
		StubServers.ensure("stubs/pockettv/PocketTvBox.java", 4500, "--log", BOX_LOG.getPath(),
				"HomeNet,00:11:22:33:44:55,[WPA2-PSK-CCMP],-60", "CafeOpen,66:77:88:99:aa:bb,[ESS],-80");
		// a registered phone's launcher opens the remote with its Search PocketTV button
		new SessionManager(RuntimeEnvironment.getApplication()).createFirstLoginFalse("no");
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		launcher.findViewById(R.id.searchButton).performClick();
		Intent open = shadowOf(launcher).getNextStartedActivity();
		// The launcher must target this activity and say it came from "main". The remote is then
		// built from that exact intent.
		assertEquals(ShowPtDevicesActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("main", open.getStringExtra("activity"));
		activity = Robolectric.buildActivity(ShowPtDevicesActivity.class, open).setup().get();
	}

	/** The discovered box is picked from the list and the remote connects to it over TCP 4500. */
	private void connectToDiscoveredBox() throws Exception {
		ListView boxes = UiWait.until(() -> {
			// Each try opens a fresh picker dialog. An empty list is dismissed and retried after
			// 300 ms, for up to 20 s, while discovery answers arrive.
			activity.findViewById(R.id.button2).performClick();
			ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.devicesListView);
			if (list.getAdapter().getCount() == 0) {
				ShadowDialog.getLatestDialog().dismiss();
				Thread.sleep(300);
				return null;
			}
			return list;
		}, 20000);
		// Discovery found the box on the local host.
		assertEquals("127.0.0.1", boxes.getItemAtPosition(0).toString());
		// Picking the row opens the TCP connection to port 4500.
		boxes.performItemClick(null, 0, 0);
	}

	private String boxLogAfter(int offset, String expected) throws Exception {
		return UiWait.until(() -> {
			// The whole log is reread and cut at the offset, so text logged before the action
			// cannot satisfy the check. The wait lasts 10 s at most.
			String log = new String(Files.readAllBytes(BOX_LOG.toPath()), StandardCharsets.UTF_8).substring(offset);
			return log.contains(expected) ? log : null;
		}, 10000);
	}

	private static int boxLogLength() throws Exception {
		// 0 when the box has not written its log yet.
		return BOX_LOG.exists() ? new String(Files.readAllBytes(BOX_LOG.toPath()), StandardCharsets.UTF_8).length() : 0;
	}

	@Test
	public void keyPressReachesTheBoxAsLinuxKeyCode() throws Exception {
		connectToDiscoveredBox();
		int offset = boxLogLength();

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));

		// 'a' is KEY_A (30) on Linux, sent as key down then key up
		String log = boxLogAfter(offset, "key up 30");
		// The log is passed as the message so a failure shows what the box received.
		assertTrue(log, log.contains("key down 30\n"));
	}

	@Test
	public void wifiScanListsTheBoxNetworksAndConnects() throws Exception {
		connectToDiscoveredBox();
		int offset = boxLogLength();

		// Opens the box's network list, filled from the two networks the box was started with.
		activity.findViewById(R.id.ConfigPocketTvWifitxtView).performClick();

		Dialog networksDialog = ShadowDialog.getLatestDialog();
		ListView networks = (ListView) networksDialog.findViewById(R.id.devicesListView);
		ListAdapter adapter = networks.getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("HomeNet", adapter.getItem(0).toString());
		assertEquals("CafeOpen", adapter.getItem(1).toString());

		// HomeNet is picked. The password dialog that follows sends its text to the box with the
		// network name.
		networks.performItemClick(null, 0, 0);
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.passwordEditText)).setText("secret");
		password.findViewById(R.id.connectWifiButton).performClick();

		boxLogAfter(offset, "wifi connect HomeNet password secret");
	}

	@Test
	public void boxAnsweringWhileThePickerShowsIsListed() throws Exception {
		activity.findViewById(R.id.button2).performClick();
		// The picker opens before any box has answered. The list must fill while it is showing.
		ListView boxes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.devicesListView);

		// Waits up to 10 s for exactly one row.
		UiWait.until(() -> boxes.getCount() == 1, 10000);
		assertEquals("127.0.0.1", boxes.getItemAtPosition(0).toString());
	}

	@Test
	public void boxThatRefusesTheConnectionIsNotShownConnected() throws Exception {
		activity.findViewById(R.id.button2).performClick();
		ListView boxes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.devicesListView);
		// a box that answered discovery, but nothing takes its TCP connection
		((ArrayAdapter<String>) boxes.getAdapter()).insert("127.0.0.3", 0);

		boxes.performItemClick(null, 0, 0);

		// The static connection flag and the button label both must show no connection.
		assertFalse(ShowPtDevicesActivity.isRemoteConnected);
		assertFalse(((TextView) activity.findViewById(R.id.button2)).getText().toString().startsWith("Connected"));
	}

	/** Connected to a box, the user picks one that refuses: the connected box stays the one shown. */
	@Test
	public void boxThatRefusesAfterAConnectedOneLeavesTheConnectedOne() throws Exception {
		connectToDiscoveredBox();
		activity.findViewById(R.id.button2).performClick();
		ListView boxes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.devicesListView);
		((ArrayAdapter<String>) boxes.getAdapter()).insert("127.0.0.3", 0);

		// The refused pick must not replace the label of the box already connected.
		boxes.performItemClick(null, 0, 0);

		assertEquals("Connected to (127.0.0.1)  PocketTV",
				((TextView) activity.findViewById(R.id.button2)).getText().toString());
	}

	@Test
	public void twoFingerDragBeforeAnyConnectionKeepsTheScreen() {
		// Reuses the same two-finger event as the set-top box screen. With no box connected, the
		// screen must stay open.
		activity.findViewById(R.id.epgnowlineview).dispatchTouchEvent(ShowDevicesActivityTest.twoFingerMove());

		assertFalse(activity.isFinishing());
	}
}
