/*
 * Drives the films screen under Robolectric against a database filled by FillDBActivityTest.load
 * for one box, and checks the grid contents, live search, category drill-down, the details dialog,
 * the Play request and the media player across surface changes. Before every test, openFilms loads
 * the box's data, builds the activity with the box id and a stream path in its intent, and keeps
 * the results grid. Filtering publishes its result asynchronously, so the helpers read the grid
 * rows back as one comma-joined title string and poll until it matches. The static player helper
 * reads the screen's private media player by reflection and is open to other tests in the package.
 */
package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltafen.database.ChannelDataSource;
import com.teltafen.database.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/** Films: the grid of the movies table, search, categories, details and Play through the streamer. */
@RunWith(RobolectricTestRunner.class)
public class MoviesActivityTest {

	/**
	 * The box id given to the loader and to the screen's intent, and expected back both in the
	 * streaming URL's bcod parameter and in the intent that the back key starts.
	 */
	private static final String BOX = "box-1001-a";

	private MoviesActivity screen;
	private GridView grid;

	@Before
	public void openFilms() throws Exception {
		// Runs before the activity is built so that the screen's first query already finds the
		// box's movie rows.
		FillDBActivityTest.load(BOX);
		// as VideoController's films view starts it
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MoviesActivity.class).putExtra("uuid", BOX)
				.putExtra("path", "http://127.0.0.1:8089/hls/1.m3u8");
		// setup() runs create, start and resume, so the grid and its adapter exist by the time the
		// view is looked up.
		screen = Robolectric.buildActivity(MoviesActivity.class, start).setup().get();
		grid = (GridView) screen.findViewById(R.id.resultsGridView);
	}

	private String titles() throws Exception {
		// Idling the main looper first delivers any filter result already posted, so the rows read
		// below are current.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) grid.getItemAtPosition(i);
			// A separator goes before every title but the first, so three rows give "A, B, C" and
			// an empty grid gives "".
			b.append(b.length() == 0 ? "" : ", ").append(c.getString(c.getColumnIndexOrThrow("title")));
		}
		return b.toString();
	}

	/** The Filter runs its query on a worker thread and publishes on the main looper. */
	private void waitForTitles(String expected) throws Exception {
		// Each poll calls titles(), which idles the looper and rereads the rows, so a result
		// published since the last poll is seen; the wait gives up after 10000 ms.
		UiWait.until(() -> expected.equals(titles()), 10000);
	}

	private void clickCategory(ListView list, String desc) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) list.getItemAtPosition(i);
			if (desc.equals(c.getString(c.getColumnIndexOrThrow("desc")))) {
				// A null view still reaches the list's item click listener with the row's position
				// and id.
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// Failing here keeps a missing or renamed category from passing unnoticed as a click on
		// nothing.
		throw new AssertionError("no category " + desc);
	}

	@Test
	public void gridSearchAndCategoriesShowTheFilms() throws Exception {
		// The expected order is the cursor's order, not alphabetical order.
		assertEquals("Harbour Lights, Fast Lane, Little Fox", titles());
		android.view.View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("Price: EUR 3.99", ((TextView) first.findViewById(R.id.priceTextView)).getText().toString());

		// live search on title, plot, actors and directors
		EditText search = (EditText) screen.findViewById(R.id.providerEditTxt);
		// None of the three titles contains "race", so this match has to come from one of the
		// other searched fields.
		search.setText("race");
		waitForTitles("Fast Lane");
		search.setText("G. Director");
		waitForTitles("Little Fox");
		search.setText("");
		waitForTitles("Harbour Lights, Fast Lane, Little Fox");

		// a category shows its films and lists its subcategories; the label leads back
		ListView categories = (ListView) screen.findViewById(R.id.controlslistview);
		// Two top-level categories at first; after Drama the list holds only its one subcategory,
		// and the label click brings back the two.
		assertEquals(2, categories.getAdapter().getCount());
		clickCategory(categories, "Drama");
		waitForTitles("Harbour Lights, Little Fox");
		assertEquals("< Drama", ((TextView) screen.findViewById(R.id.textViewContols)).getText().toString());
		assertEquals(1, categories.getAdapter().getCount());
		clickCategory(categories, "Family");
		waitForTitles("Little Fox");
		// The label, now reading "< Drama", leads back up: all three films and both top-level
		// categories return.
		screen.findViewById(R.id.textViewContols).performClick();
		waitForTitles("Harbour Lights, Fast Lane, Little Fox");
		assertEquals(2, categories.getAdapter().getCount());

		// back returns to the main screen with the box
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key starts VideoController instead of only finishing, so the target and box id
		// are read from the started intent.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoController.class.getName(), next.getComponent().getClassName());
		assertEquals(BOX, next.getStringExtra("uuid"));
	}

	@Test
	public void playAsksTheStreamerAndOpensTheStream() throws Exception {
		// Position 0 is Harbour Lights, the first grid row in the first test.
		grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Harbour Lights", ((TextView) details.findViewById(R.id.channelInfotextView)).getText().toString());
		assertEquals("Director: C. Director", ((TextView) details.findViewById(R.id.imdbInfoTxt)).getText().toString());

		// In the details dialog searchButton acts as Play; the stream URL arrives through a
		// request, so the started activity is polled for.
		details.findViewById(R.id.searchButton).performClick();
		Intent view = UiWait.until(() -> shadowOf(screen).getNextStartedActivity(), 10000);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The expected URL is built from the operator host and port, a smil name tied to the film,
		// and the box id as bcod.
		String stream = "http://127.0.0.1:8089/vod/smil:harbour.smil/playlist.m3u8?s=127.0.0.1:8089&bcod=" + BOX;
		assertEquals(stream, view.getDataString());

		// the films history lists the film played
		Cursor history = new ChannelDataSource(screen).fetchMoviesHistoryList();
		assertTrue(history.moveToFirst());
		assertEquals("Harbour Lights", history.getString(history.getColumnIndexOrThrow("title")));
		assertEquals("Drama", history.getString(history.getColumnIndexOrThrow("genre")));
		assertEquals("m1.png", history.getString(history.getColumnIndexOrThrow("img")));
		assertEquals(1, history.getCount());
		history.close();
	}

	/** A film whose trailer link is empty opens its details like any other. */
	@Test
	public void filmWithoutATrailerOpensItsDetails() throws Exception {
		// Written straight through the shared helper, so the activity's next query sees the
		// emptied trailer link.
		SQLiteHelper.getInstance(screen).getWritableDatabase().execSQL("UPDATE movies SET trlurl = '' WHERE title = 'Harbour Lights'");
		((EditText) screen.findViewById(R.id.providerEditTxt)).setText("Harbour");
		// Narrowing the search to one title puts the changed film at position 0 before the click.
		waitForTitles("Harbour Lights");
		grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
		assertEquals("Harbour Lights", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.channelInfotextView)).getText().toString());
	}

	/** The surface gone and back: the player made for the old surface is released, a new one plays. */
	@Test
	public void surfaceDestroyedReleasesItsPlayer() throws Exception {
		// Created, destroyed, then created again: by the second creation the first player has to
		// be released already.
		screen.surfaceCreated(null);
		MediaPlayer first = player(screen);
		screen.surfaceDestroyed(null);
		screen.surfaceCreated(null);
		// In ShadowMediaPlayer, END is the state that follows release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertNotSame(first, player(screen));
	}

	/** The screen's mMediaPlayer (this screen's or ExternalWebViewActivity's). */
	static MediaPlayer player(Object screen) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so mMediaPlayer has to be
		// declared there and not inherited.
		Field f = screen.getClass().getDeclaredField("mMediaPlayer");
		f.setAccessible(true);
		return (MediaPlayer) f.get(screen);
	}
}
