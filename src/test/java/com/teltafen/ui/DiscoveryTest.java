package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltafen.controller.DNS;

import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceEventImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** mDNS on this machine's address: the PocketTV launcher's DNSRegistration and a peer's own JmDNS. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

	/**
	 * The service type the launcher and the peer both register and browse.
	 */
	private static final String TYPE = "_fscdna._tcp.local.";

	@Test
	public void launcherAndPeerFindEachOthersService() throws Exception {
		// Both sides use this one address, so the launcher must report it as the peer's ip.
		InetAddress address = DNS.getLocalIpAddress();
		try (JmDNS peer = JmDNS.create(address, "peer-phone")) {
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("__k", "Peer phone");
			properties.put("__o", "Android");
			peer.registerService(ServiceInfo.create(TYPE, "Peer phone", 9393, 0, 0, properties));

			// Set before the activity is built; the test then expects the launcher to create
			// launcher.dns.
			ShadowBuild.setDevice("infinitec");
			MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
			UiWait.until(() -> launcher.dns, 20000);
			// Runs the main-looper tasks that startup posted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

			// the launcher lists the peer by name and address
			HashMap<String, String> found = UiWait.until(() -> {
				for (HashMap<String, String> device : launcher.dns.getDeviceDetails()) {
					if ("Peer phone".equals(device.get("name"))) {
						return device;
					}
				}
				return null;
			}, 30000);
			assertEquals(address.getHostAddress(), found.get("ip"));
			assertTrue(launcher.dns.getDeviceManager().getDeviceNames().contains("Peer phone"));

			// the peer finds the launcher's service on the server's port
			ServiceInfo launcherService = UiWait.until(() -> {
				for (ServiceInfo info : peer.list(TYPE, 200)) {
					// The launcher's service is expected on port 9292, the server's port.
					if (info.getPort() == 9292) {
						return info;
					}
				}
				return null;
			}, 30000);
			// "robolectric" is Robolectric's default device model.
			assertEquals("robolectric", launcherService.getPropertyString("__k"));

			// a new service type, announced as JmDNS does: with no info
			launcher.dns.serviceTypeAdded(new ServiceEventImpl((JmDNSImpl) peer, "_other._tcp.local.", "", null));

			// the peer leaves: the launcher no longer lists it
			peer.unregisterAllServices();
			UiWait.until(() -> {
				for (HashMap<String, String> device : launcher.dns.getDeviceDetails()) {
					if ("Peer phone".equals(device.get("name"))) {
						return false;
					}
				}
				return true;
			}, 30000);
			// Stopped while the peer is still open; the try block closes the peer after this.
			launcher.dns.stop();
		}
	}
}
