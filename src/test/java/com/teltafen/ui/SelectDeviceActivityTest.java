/*
 * Tests SelectDeviceActivity with a session already stored. On success, the operator's box list is
 * saved to connecteddevices and FillDBActivity opens for box "box-1001-a"; on a failed answer, a
 * message mentioning a problem is shown and nothing opens. The SQLiteHelper singleton is reset
 * before each test so that queries go to this test's database.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.teltafen.StubServers;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account's boxes: /validate/log fills connecteddevices and FillDBActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class SelectDeviceActivityTest {

	/** SQLiteHelper keeps one helper per process; each test's application gets its own. */
	@Before
	public void freshDatabase() throws Exception {
		java.lang.reflect.Field instance = SQLiteHelper.class.getDeclaredField("dbInstance");
		instance.setAccessible(true);
		// With the field null, the next getInstance builds a new helper.
		instance.set(null, null);
	}

	@Test
	public void storesTheBoxesAndOpensFillDB() throws Exception {
		StubServers.operator();
		SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
		session.saveIpAddress("127.0.0.1:8089");
		session.createLoginSession("d-demo-tablet", "acc-1001", "7b4f1c2d9e8a6b5c4d3e2f1a0b9c8d7e", "");

		SelectDeviceActivity activity = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
		// The next screen opens only when the server's answer arrives, so the started activity is
		// polled for.
		Intent next = UiWait.until(() -> shadowOf(activity).getNextStartedActivity(), 30000);

		assertEquals(FillDBActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("box-1001-a", next.getStringExtra("uuid"));
		// only the set-top boxes (DEVICETYPE 1) are stored
		try (Cursor c = SQLiteHelper.getInstance(activity).getReadableDatabase()
				.rawQuery("SELECT uuid, description FROM connecteddevices ORDER BY uuid", null)) {
			// Two rows; ordered by uuid, the first is "box-1001-a" with the description "Living
			// room".
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("box-1001-a", c.getString(0));
			assertEquals("Living room", c.getString(1));
		}
		// The same answer also stores a user id in the session.
		assertEquals("su-1001", session.getUserId());
		// the list shows the boxes too
		assertEquals(2, ((android.widget.ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void aFailedAnswerIsShownAndOpensNothing() throws Exception {
		StubServers.operator();
		SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
		// a path the operator's server doesn't serve: /validate/log answers 404
		session.saveIpAddress("127.0.0.1:8089/none");
		session.createLoginSession("d-demo-tablet", "acc-1001", "7b4f1c2d9e8a6b5c4d3e2f1a0b9c8d7e", "");

		SelectDeviceActivity activity = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
		android.widget.TextView description = (android.widget.TextView) activity.findViewById(R.id.description);
		// Waits until the description text contains "problem".
		UiWait.until(() -> description.getText().toString().contains("problem"), 30000);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
