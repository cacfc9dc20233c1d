package com.teltafen.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.teltafen.utils.EmergencyAlertSystemService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the program: the launcher under Robolectric, against the operator's stand-in
 * (java stubs/operator/OperatorServer.java) and, for alerts, the box proxy's (stubs/easproxy). With
 * -Dregister=user,contract,device it fills the registration form and presses Register; each screen the
 * program opens is then started in turn, and each service start it makes is handed to its service.
 * Run: mvn -B -q test -Dtest=Launch -Dregister=demo,1001,MyPhone
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launcher() throws Exception {
		// the host's part: bound and started services are wired by hand under Robolectric
		ServiceController<EmergencyAlertSystemService> alerts = Robolectric.buildService(EmergencyAlertSystemService.class).create();
		// Robolectric does not bind services by itself: registering the created service's binder
		// here makes every bindService call from a screen reach this one instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), EmergencyAlertSystemService.class),
				alerts.get().onBind(null));
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Screen: " + screen.getClass().getName());
		String register = System.getProperty("register");
		if (register != null && !register.isEmpty()) {
			// Expects exactly "user,contract,device"; fewer than three fields throws
			// ArrayIndexOutOfBoundsException. Example: "demo,1001,MyPhone" gives demo, 1001 and
			// MyPhone.
			String[] f = register.split(",");
			((EditText) screen.findViewById(R.id.userNameeditText)).setText(f[0]);
			((EditText) screen.findViewById(R.id.contractIdEditText)).setText(f[1]);
			((EditText) screen.findViewById(R.id.deviceNameEditText)).setText(f[2]);
		}
		// an already registered phone goes on with the same button
		screen.findViewById(R.id.loadBtn).performClick();
		// At most five screens are followed. A screen that starts none within 30 s makes UiWait
		// throw, which ends the walk.
		for (int step = 0; step < 5; step++) {
			// A final copy for the lambda, because screen is reassigned below.
			final Activity current = screen;
			Intent next;
			try {
				next = UiWait.until(() -> shadowOf(current).getNextStartedActivity(), 30000);
			} catch (AssertionError timeout) {
				break;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			screen = Robolectric.buildActivity(type, next).setup().get();
			// Robolectric records a bindService as a start too: the same intent right after a start is its bind
			Intent last = null;
			for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; last = started) {
				// filterEquals(null) is false, so the first start is always handed on. A repeat is
				// the bind record and is skipped.
				if (!started.filterEquals(last)) {
					alerts.withIntent(started).startCommand(0, 1);
				}
			}
			System.out.println("Screen: " + type.getName() + " " + next.getExtras());
		}
	}
}
