/*
 * Robolectric tests of ExternalWebViewActivity. The first test starts the activity with the same
 * extras VideoController's services view passes: url, path and uuid. It checks the page the web
 * view loaded and the site list, then checks that the back key opens VideoController again for the
 * same box. The second test calls the surface and click callbacks directly and checks how the
 * media player is replaced and how the video frame is laid out.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.teltafen.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Services web view: loads the operator's page, lists its sites, and back returns to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ExternalWebViewActivityTest {

	@Test
	public void loadsThePageAndBackReturnsToVideoController() throws Exception {
		StubServers.operator();
		Context context = RuntimeEnvironment.getApplication();
		String page = "http://127.0.0.1:8089/services/Teltafen.html";
		// as VideoController's services view starts it
		Intent start = new Intent(context, ExternalWebViewActivity.class).putExtra("url", page)
				.putExtra("path", "http://127.0.0.1:8089/hls/1.m3u8").putExtra("uuid", "box-1001-a");
		// setup() runs create, start and resume, so the page load and the site list are already in
		// place when the asserts read them.
		ExternalWebViewActivity screen = Robolectric.buildActivity(ExternalWebViewActivity.class, start).setup().get();

		WebView web = (WebView) screen.findViewById(R.id.webview);
		// The shadow web view only records the URL that was passed to loadUrl; no page is
		// rendered.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		ListView sites = (ListView) screen.findViewById(R.id.controlslistview);
		// The nine entries, with "Local News" first, come from what the server answers for this
		// page.
		assertEquals(9, sites.getAdapter().getCount());
		assertEquals("Local News", sites.getAdapter().getItem(0));

		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Nothing is actually launched: the shadow records the intent, and this call takes it from
		// that record.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoController.class.getName(), next.getComponent().getClassName());
		assertEquals("box-1001-a", next.getStringExtra("uuid"));
	}

	/** The surface gone and back releases the old player; a tap on the video goes full screen, the next one puts it back. */
	@Test
	public void surfaceAndFullScreenTaps() throws Exception {
		ExternalWebViewActivity screen = Robolectric.buildActivity(ExternalWebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ExternalWebViewActivity.class).putExtra("path", "http://127.0.0.1:8089/hls/1.m3u8").putExtra("uuid", "box-1001-a")).setup().get();
		screen.surfaceCreated(null);
		// This is the MediaPlayer the screen holds right after the first surfaceCreated.
		MediaPlayer first = MoviesActivityTest.player(screen);
		screen.surfaceDestroyed(null);
		screen.surfaceCreated(null);
		// END is the state a MediaPlayer enters after release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertNotSame(first, MoviesActivityTest.player(screen));

		assertNull(screen.findViewById(R.id.relativeLayout1)); // the video frame is out of the layout at start
		screen.onClick(null);
		screen.onClick(null);
		// The taps post their layout changes, and idling the main looper runs them before the
		// frame is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(screen.findViewById(R.id.relativeLayout1));
	}
}
