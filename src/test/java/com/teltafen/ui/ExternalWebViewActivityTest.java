package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.teltafen.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		ExternalWebViewActivity screen = Robolectric.buildActivity(ExternalWebViewActivity.class, start).setup().get();

		WebView web = (WebView) screen.findViewById(R.id.webview);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		ListView sites = (ListView) screen.findViewById(R.id.controlslistview);
		assertEquals(9, sites.getAdapter().getCount());
		assertEquals("Local News", sites.getAdapter().getItem(0));

		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoController.class.getName(), next.getComponent().getClassName());
		assertEquals("box-1001-a", next.getStringExtra("uuid"));
	}
}
