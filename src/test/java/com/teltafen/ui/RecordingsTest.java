/*
 * Opens the main screen for a box loaded by FillDBActivityTest.load, shows its recordings view,
 * and checks the listed rows, the row click that starts RecordingsActivity with the box id, and
 * the adapter's updateData. The alert service is built and registered for binding before the
 * activity is built, so a bind made during setup receives its binder.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltafen.adapters.CustomRecordingsListAdapter;
import com.teltafen.utils.EmergencyAlertSystemService;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recordings: the main screen's recordings view lists the recordings table; a row opens RecordingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

	@Test
	public void recordingsViewListsTheRecordings() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent start = FillDBActivityTest.load("box-1001-a");
		EmergencyAlertSystemService alerts = Robolectric.setupService(EmergencyAlertSystemService.class);
		// Registers the service's binder under its component name, so a bindService call for this
		// component is answered with this binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, EmergencyAlertSystemService.class), alerts.onBind(null));
		VideoController screen = Robolectric.buildActivity(VideoController.class, start).setup().get();

		screen.showRecordingsView();
		ListView list = (ListView) screen.findViewById(R.id.bottomListView);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		String title = ((TextView) row.findViewById(R.id.textViewTime)).getText().toString();
		// The title is padded with spaces ahead of whatever follows it, so only the prefix is
		// compared; the message shows the full text if the check fails.
		assertTrue(title, title.startsWith("The Long Film     "));
		assertEquals("A film in the afternoon.", ((TextView) row.findViewById(R.id.tuneTxt)).getText().toString());

		// Clearing first drops any activities started during setup, so the next one read is the
		// one the row click started.
		shadowOf(screen).clearNextStartedActivities();
		list.performItemClick(row, 1, list.getItemIdAtPosition(1));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(RecordingsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("box-1001-a", next.getStringExtra("uuid"));

		// updateData shows the new list
		CustomRecordingsListAdapter adapter = (CustomRecordingsListAdapter) list.getAdapter();
		// An empty list leaves zero rows, which shows that updateData replaces the data instead of
		// appending to it.
		adapter.updateData(new ArrayList<HashMap<String, Object>>());
		assertEquals(0, adapter.getCount());
	}
}
