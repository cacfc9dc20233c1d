package com.teltafen.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.adapters.CustomChannelsListAdapter;
import com.teltafen.adapters.CustomHistoryChannelListAdapter;
import com.teltafen.adapters.CustomHistoryMoviesListAdapter;
import com.teltafen.adapters.CustomHistoryRecordingsListAdapter;
import com.teltafen.adapters.CustomRecordingsListAdapter;
import com.teltafen.adapters.ProgramGuideAdapter;
import com.teltafen.adapters.ProgramListAdapter;
import com.teltafen.adapters.ProgramListEpgGuide;
import com.teltafen.controller.DNS;
import com.teltafen.controller.Icontroller;
import com.teltafen.database.ChannelDataSource;
import com.teltafen.database.ProgramsDataSource;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.database.SearchDataSource;
import com.teltafen.exoplayer.IcomExoPlayer;
import com.teltafen.fragments.NetworkErrorFragment;
import com.teltafen.datastructures.ProgramInfo;
import com.teltafen.fragments.ProgramClickDialog;
import com.teltafen.fragments.ProgramInfoFragment;
import com.teltafen.tasks.AsyncLoadEPGData;
import com.teltafen.tasks.RefreshDataAsyncTask;
import com.teltafen.tvepg.config.Config;
import com.teltafen.tvepg.domain.EPGChannel;
import com.teltafen.tvepg.domain.EPGEvent;
import com.teltafen.tvepg.epg.EPG;
import com.teltafen.tvepg.epg.EPGData;
import com.teltafen.utils.EmergencyAlertSystemService;
import com.teltafen.utils.SessionManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

/**
 * The main TV screen: plays a channel through IcomExoPlayer in a PlayerView, with the channel list
 * on the left, the account's screens on the right, the guide on top and the history, search and
 * recordings lists at the bottom. The remote-control server (Controller) calls the public methods.
 */
public class VideoController extends FragmentActivity implements Icontroller,
		ProgramClickDialog.OnFragmentInteractionListener,
		NetworkErrorFragment.NetworkErrorFragmentListener,
		EmergencyAlertSystemService.Callbacks, AsyncLoadEPGData.AsyncResponse, RefreshDataAsyncTask.AsyncResponse {

	private static final String LOG_TAG = VideoController.class.getSimpleName();

	/**
	 * Pieces of a live stream URL, in the form prefix + streamer + SMIL + channel + BCOD + uuid.
	 */
	public static final String SMIL = "/live/smil:";
	public static final String BCOD = ".smil/playlist.m3u8?bcod=";

	/**
	 * The box uuid from the launching intent, kept when an intent carries none. The adapters send
	 * it as the box cookie and the bcod parameter.
	 */
	public static String uuid;
	public static String ip;

	/**
	 * Views the guide adapters change when a program is tuned.
	 */
	public static Dialog programGuideDialog;
	public static LinearLayout fromBottomLayout;
	public static ProgressBar progressBar;
	public static TextView mChannelInfo;

	/**
	 * The screen on top, for callers that only hold a URL (playVideoFromSTB_URL).
	 */
	private static VideoController current;

	private IcomExoPlayer icomExoPlayer;
	private String currentUrl;
	/**
	 * What plays now, as ShowDevicesActivity reads it: "channel", "movie" or "recording".
	 */
	private String nowPlaying = "channel";

	private SessionManager session;
	private ChannelDataSource channelDataSource;
	private CustomChannelsListAdapter channelsAdapter;

	private LinearLayout fromLeftLayout;
	private LinearLayout fromRightLayout;
	private ListView channelsListView;
	private ListView programGuideListView;
	private EPG epg;
	private ListView bottomListView;
	private TextView bottomTitleTxt;
	private TextView alertTxt;
	private EditText searchEditTxt;
	private Dialog accountDialog;
	private Dialog movieDetailsDialog;

	/**
	 * The program picked in the search list, for ProgramClickDialog's actions: chan, channel name,
	 * streamer, title, start, end, pid, seriesid.
	 */
	private String[] selectedProgram;
	/**
	 * Position of the playing channel in the channel list, and of the row the keys are on in the
	 * open list.
	 */
	private int channelPosition;
	private int listSelection;
	/**
	 * Digits typed one after the other, tuned as one channel number once the typing stops.
	 */
	private final StringBuilder typedNumber = new StringBuilder();
	private final Runnable tuneTypedNumber = new Runnable() {
		public void run() {
			int i = channelIndex(typedNumber.toString());
			// The buffer is emptied whether or not the number is in the channel list. An unknown
			// number is dropped, and the next digits start a new number.
			typedNumber.setLength(0);
			if (i >= 0) {
				playChannel(i);
			}
		}
	};
	/**
	 * What played before a video alert, played again when the alert ends.
	 */
	private String urlBeforeAlert;
	/**
	 * Start of the program to restart, sought to once the tracks of its channel's stream are known (0: none).
	 */
	private long restartFrom;

	private EmergencyAlertSystemService easService;
	/**
	 * Announces this screen over mDNS and runs the remote-control server (Controller) on it.
	 */
	private DNS dns;
	private final ServiceConnection easConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			easService = ((EmergencyAlertSystemService.LocalBinder) service).getServiceInstance();
			easService.registerClient(VideoController.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			easService = null;
		}
	};

	/**
	 * FillDBActivity sends action "VideoController" with "epgDataUpdate" 0 when the programs were
	 * loaded again; the lists then read the new rows.
	 */
	private final BroadcastReceiver epgUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The default of -1 makes broadcasts without the extra, or with another value, leave
			// the lists alone.
			if (intent.getIntExtra("epgDataUpdate", -1) == 0) {
				channelsAdapter.changeCursor(channelDataSource.fetchChannelProgramsData());
				// The guide is rebuilt only while its dialog is open, because showEPGView also
				// shows the dialog.
				if (programGuideDialog.isShowing()) {
					showEPGView();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_controller);
		// Set before anything can play, so playVideoFromSTB_URL reaches this instance.
		current = this;

		session = new SessionManager(getApplicationContext());
		ip = session.getIpAddress();
		Bundle extras = getIntent().getExtras();
		// uuid is static, so an intent without one keeps the value from an earlier launch.
		if (extras != null && extras.getString("uuid") != null) {
			uuid = extras.getString("uuid");
		}

		progressBar = (ProgressBar) findViewById(R.id.progressBarVideo);
		mChannelInfo = (TextView) findViewById(R.id.channelInfoTxt);
		alertTxt = (TextView) findViewById(R.id.alertTxt);
		fromLeftLayout = (LinearLayout) findViewById(R.id.layoutFromLeft);
		fromRightLayout = (LinearLayout) findViewById(R.id.layoutFromRight);
		fromBottomLayout = (LinearLayout) findViewById(R.id.layoutFromBottom);
		channelsListView = (ListView) findViewById(R.id.channelsListView);
		bottomListView = (ListView) findViewById(R.id.bottomListView);
		bottomTitleTxt = (TextView) findViewById(R.id.bottomTitleTxt);
		searchEditTxt = (EditText) findViewById(R.id.searchEditTxt);

		programGuideDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		programGuideDialog.setContentView(R.layout.program_guide_ui);
		programGuideListView = (ListView) programGuideDialog.findViewById(R.id.programGuideListView);
		epg = (EPG) programGuideDialog.findViewById(R.id.epgView);
		epg.setEPGClickListener(new EPG.EPGClickListener() {
			public void onEventClicked(int channelPosition, int programPosition, EPGEvent epgEvent) {
				selectEPGEvent(epg.getEPGData().getChannel(channelPosition), epgEvent);
			}
		});
		programGuideDialog.findViewById(R.id.reloadTxt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshDataFromServer();
			}
		});

		icomExoPlayer = new IcomExoPlayer();
		icomExoPlayer.setCallback(playerCallback);
		icomExoPlayer.setPlayerView((PlayerView) findViewById(R.id.playerView));
		// a tap on the video shows the menu or hides the open panels, a swipe from the left the channels
		View mainLayout = findViewById(R.id.mainLayout);
		mainLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!hidePanels()) {
					showRightMenu();
				}
			}
		});
		mainLayout.setOnTouchListener(new OnSwipeTouchListener() {
			@Override
			public boolean onSwipeRight() {
				showLeftMenu();
				return true;
			}
		});

		channelDataSource = new ChannelDataSource(this);
		channelDataSource.open();
		Cursor channels = channelDataSource.fetchChannelProgramsData();
		channelsAdapter = new CustomChannelsListAdapter(this, R.layout.channels_listview_item, channels,
				new String[] {}, new int[] {}, uuid);
		channelsListView.setAdapter(channelsAdapter);
		channelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playChannel(position);
			}
		});

		findViewById(R.id.guideTxt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showEPGView();
			}
		});
		findViewById(R.id.programsTxt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProgramsView();
			}
		});
		findViewById(R.id.allProgramsTxt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAllProgramsView();
			}
		});
		findViewById(R.id.filmsTxt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMoviesView();
			}
		});
		findViewById(R.id.recordingsTxt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRecordingsView();
			}
		});
		findViewById(R.id.servicesTxt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showServicesView();
			}
		});
		findViewById(R.id.devicesTxt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDevicesView();
			}
		});
		findViewById(R.id.accountTxt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAccountDialog();
			}
		});

		// From API 33 a receiver can be registered as not exported. Only broadcasts from this app
		// then reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(epgUpdateReceiver, new IntentFilter("VideoController"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(epgUpdateReceiver, new IntentFilter("VideoController"));
		}

		Intent easIntent = new Intent(this, EmergencyAlertSystemService.class);
		// The service is started as well as bound. It therefore keeps running after unbindService
		// in onDestroy.
		startService(easIntent);
		bindService(easIntent, easConnection, Context.BIND_AUTO_CREATE);

		// Start on the first channel of the list.
		if (channels != null && channels.moveToFirst()) {
			playChannel(0);
		}

		// If DNS cannot be created, the screen still plays without remote control and dns stays
		// null. onRestart checks for that.
		try {
			dns = new DNS(this);
		} catch (Throwable thr) {
			thr.printStackTrace();
		}
	}

	/**
	 * Another screen covers this one: its stream stops until it is shown again.
	 */
	@Override
	protected void onStop() {
		// Paused rather than released, so onRestart can resume the same stream.
		icomExoPlayer.pause();
		super.onStop();
	}

	/**
	 * Shown again: the stream plays on and the remote-control server (which another screen's DNS
	 * may have taken) serves this screen again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		icomExoPlayer.resume();
		if (dns != null) {
			dns.getController().startServer();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(epgUpdateReceiver);
		unbindService(easConnection);
		programGuideDialog.dismiss();
		icomExoPlayer.release();
		try {
			dns.stop();
		} catch (Throwable thr) {
			thr.printStackTrace();
		}
		// Cleared only if no newer instance has taken its place. An older screen destroyed after a
		// newer one's onCreate must not null the newer one.
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	/**
	 * The URL the player was last given.
	 */
	public String getCurrentUrl() {
		return currentUrl;
	}

	/**
	 * Plays a URL from another screen (ShowDevicesActivity takes the box's channel or film) on the
	 * main screen.
	 */
	public static void playVideoFromSTB_URL(String url) {
		if (current != null) {
			current.playVideoURL(url);
		}
	}

	public void playVideoURL(String url) {
		Log.d(LOG_TAG, "playVideoURL " + url);
		currentUrl = url;
		progressBar.setVisibility(View.VISIBLE);
		// The progress bar is hidden again only when playVideo refuses the URL. Otherwise the
		// player callback hides it on ready, end or error.
		if (icomExoPlayer.playVideo(url) != IcomExoPlayer.PLAY_VIDEO_OK) {
			progressBar.setVisibility(View.GONE);
			showPopup("Cannot play " + url);
		}
	}

	/**
	 * Live URL of a channel on its streamer, as the guide adapters build it.
	 */
	private String liveUrl(String streamer, String channel) {
		return Config.getInstance().getUrlPrefix() + streamer + SMIL + channel + BCOD + uuid;
	}

	/**
	 * Plays the channel at a position of the channel list and writes it to the history.
	 */
	private void playChannel(int position) {
		// CursorAdapter.getItem moves the adapter's one cursor to the position and returns it. The
		// columns must be read before another getItem call, such as the loop in channelIndex,
		// moves it again.
		Cursor c = (Cursor) channelsAdapter.getItem(position);
		String channel = c.getString(c.getColumnIndexOrThrow("id"));
		String name = c.getString(c.getColumnIndexOrThrow("name"));
		String title = c.getString(c.getColumnIndexOrThrow("title"));
		String streamer = c.getString(c.getColumnIndexOrThrow("streamer"));
		tuneChannel(channel, name, title, streamer);
	}

	/**
	 * Position of a channel number in the channel list, or -1.
	 */
	private int channelIndex(String channel) {
		for (int i = 0; i < channelsAdapter.getCount(); i++) {
			Cursor c = (Cursor) channelsAdapter.getItem(i);
			if (channel.equals(c.getString(c.getColumnIndexOrThrow("id")))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Leaves the channel list's position and mark on a tuned channel, so UP/DOWN go on from it.
	 */
	public void markChannel(String channel) {
		int i = channelIndex(channel);
		if (i >= 0) {
			channelsAdapter.setSelectedIndex(i);
			channelPosition = i;
		}
	}

	private void tuneChannel(String channel, String name, String title, String streamer) {
		String url = liveUrl(streamer, channel);
		// img holds the channel number and extra2 the streamer. The history lists read these
		// columns back by name.
		insertSelectedItemToHistory("channel", title, url, name, channel, channel, "", streamer);
		nowPlaying = "channel";
		markChannel(channel);
		mChannelInfo.setText("Channel: " + channel + " " + name);
		mChannelInfo.setVisibility(View.VISIBLE);
		playVideoURL(url);
		showNowPlayingInfo(channel, name);
	}

	/**
	 * The program on air on the channel, in the program info panel.
	 */
	private void showNowPlayingInfo(String channel, String name) {
		Cursor c = channelDataSource.fetchChannelProgramPGRating(channel);
		// Returns on an empty cursor, leaving the info panel as it was.
		if (c == null || !c.moveToFirst()) {
			return;
		}
		ProgramInfo info = new ProgramInfo();
		info.setChannelNumber(channel);
		info.setChannelName(name);
		info.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
		// The first column of the rating cursor is taken as the programs row's _id when looking up
		// the description.
		info.setDescription(DatabaseUtils.stringForQuery(SQLiteHelper.getInstance(this).getReadableDatabase(),
				"SELECT descr FROM programs WHERE _id = ?", new String[] { c.getString(0) }));
		// start and end come back as text. A value that is not a number throws
		// NumberFormatException here.
		info.setStarttime(Long.parseLong(c.getString(c.getColumnIndexOrThrow("start"))));
		info.setEndtime(Long.parseLong(c.getString(c.getColumnIndexOrThrow("end"))));
		info.setRating(c.getString(c.getColumnIndexOrThrow("pg")));
		c.close();
		showProgramInfo(info);
	}

	public void showProgramInfo(ProgramInfo info) {
		if (!isFinishing()) {
			// commitAllowingStateLoss lets this run after onSaveInstanceState, for example when a
			// channel is tuned while the screen is stopped. isFinishing keeps it from touching a
			// screen that is going away.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
					ProgramInfoFragment.newInstance(info)).commitAllowingStateLoss();
		}
	}

	/**
	 * An event tapped in the guide view: its details in the info panel and its actions in
	 * ProgramClickDialog (the restart dialog on restart channels).
	 */
	private void selectEPGEvent(EPGChannel channel, EPGEvent event) {
		// The order of this array is the one onFragmentInteraction reads by index: 0 chan, 1 name,
		// 2 streamer, 3 title, 4 start, 5 end, 6 pid, 7 seriesid. The search list fills it in the
		// same order.
		selectedProgram = new String[] { channel.getChannelID(), channel.getName(), channel.getStreamer(),
				event.getTitle(), String.valueOf(event.getStartL()), String.valueOf(event.getEndL()), channel.getPid(), event.getSeriesid() };
		ProgramInfo info = new ProgramInfo();
		info.setChannelNumber(channel.getChannelID());
		info.setChannelName(channel.getName());
		info.setTitle(event.getTitle());
		info.setDescription(event.getDescription());
		info.setStarttime(event.getStartL());
		info.setEndtime(event.getEndL());
		info.setRating(event.getPg());
		info.setEpNo(event.getEpNo());
		info.setEpgID(event.getEpgid());
		info.setProgramImageUrl(event.getEventImageURL());
		showProgramInfo(info);
		// "RESTART" is passed only for events with restart TV; every other event gets the plain
		// guide actions.
		ProgramClickDialog.newInstance(event.getTitle(), event.hasRestartTV() ? "RESTART" : "EPG")
				.show(getSupportFragmentManager(), "program");
	}

	/**
	 * Saves what was played to the history table, in the columns the history lists read.
	 */
	private void insertSelectedItemToHistory(String category, String title, String url, String channame,
			String channumb, String img, String extra1, String extra2) {
		ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("title", title);
		values.put("url", url);
		values.put("channame", channame);
		values.put("channumb", channumb);
		values.put("img", img);
		values.put("extra1", extra1);
		values.put("extra2", extra2);
		SQLiteDatabase database = SQLiteHelper.getInstance(getApplicationContext()).getWritableDatabase();
		database.insert("history", null, values);
	}

	public void resumeVideoPlayer() {
		icomExoPlayer.resume();
	}

	public void stopVideoPlayer() {
		icomExoPlayer.pause();
	}

	public void showLeftMenu() {
		fromLeftLayout.setVisibility(View.VISIBLE);
		// Each time the channel list opens, the key position starts from the channel that plays.
		listSelection = channelPosition;
		channelsListView.setSelection(listSelection);
	}

	public void hideLeftMenu() {
		fromLeftLayout.setVisibility(View.GONE);
	}

	public void showRightMenu() {
		fromRightLayout.setVisibility(View.VISIBLE);
	}

	public void hideRightMenu() {
		fromRightLayout.setVisibility(View.GONE);
	}

	/**
	 * The guide from the programs table, one row per channel, in the dialog on top.
	 */
	public void showEPGView() {
		String[][] rows = new ProgramsDataSource(this).SelectEPGProgramsData(System.currentTimeMillis());
		programGuideListView.setAdapter(new ProgramListEpgGuide(this, rows, uuid));
		programGuideDialog.show();
		// The loaded data comes back through RefreshEPGDataFromDBFinished, because this activity
		// is passed as the response listener.
		new AsyncLoadEPGData(epg, ip, 0, uuid, this, false, this).execute();
	}

	@Override
	public void RefreshEPGDataFromDBFinished(EPGData epgData) {
		epg.setEPGData(epgData);
	}

	/**
	 * Loads the channels and programs again from the server (the guide's Reload).
	 */
	public void refreshDataFromServer() {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Reloading the TV programs...");
		// Server requests go to the box's address from the session, with the configured URL
		// prefix.
		String server = Config.getInstance().getUrlPrefix() + ip;
		new RefreshDataAsyncTask(uuid, this, progressDialog, this).execute(server + FillDBActivity.CHANNELS_ENDPOINT,
				server + FillDBActivity.PROGRAMS_ENDPOINT);
	}

	@Override
	public void RefreshEPGDataFromServerFinished(boolean success) {
		// The adapter gets a fresh cursor because the reload replaced the rows the old one read.
		// changeCursor closes the old cursor.
		channelsAdapter.changeCursor(channelDataSource.fetchChannelProgramsData());
		if (programGuideDialog.isShowing()) {
			showEPGView();
		}
		showPopup(success ? "Programs reloaded" : "Programs not reloaded");
	}

	/**
	 * The programs of the next day, one channel a row.
	 */
	public void showProgramsView() {
		bottomListView.setAdapter(new ProgramListAdapter(this, new ProgramsDataSource(this).SelectAllProgramsData(), uuid));
		bottomListView.setOnItemClickListener(null);
		showBottomList("Programs");
	}

	/**
	 * Every program of the programs table.
	 */
	public void showAllProgramsView() {
		bottomListView.setAdapter(new ProgramGuideAdapter(this,
				ProgramGuideAdapter.getListFromJsonArray(new ProgramsDataSource(this).getProgramsResults()), uuid));
		bottomListView.setOnItemClickListener(null);
		showBottomList("All programs");
	}

	public void hideTopMenu() {
		programGuideDialog.dismiss();
	}

	private void showBottomList(String title) {
		bottomTitleTxt.setText(title);
		searchEditTxt.setVisibility(View.GONE);
		fromBottomLayout.setVisibility(View.VISIBLE);
		// Each newly shown bottom list starts the key selection at its first row.
		listSelection = 0;
	}

	public void hideBottomMenu() {
		fromBottomLayout.setVisibility(View.GONE);
	}

	/**
	 * Hides the channel list, the menu and the bottom list; false when none was open.
	 */
	private boolean hidePanels() {
		// Visibility is read before the panels are hidden, so the result tells whether anything
		// was open. The tap listener uses that to open the menu when nothing was.
		boolean open = fromLeftLayout.getVisibility() == View.VISIBLE || fromRightLayout.getVisibility() == View.VISIBLE
				|| fromBottomLayout.getVisibility() == View.VISIBLE;
		hideLeftMenu();
		hideRightMenu();
		hideBottomMenu();
		return open;
	}

	/**
	 * Keys as a TV screen takes them, from its remote or the box proxy's (onRemoteControl): LEFT the
	 * channel list, RIGHT or MENU the menu, UP/DOWN move in the open list or else change the channel,
	 * CENTER picks the list's row, digits typed one after the other tune the channel of that number
	 * once the typing stops, BACK hides open panels.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only one list takes UP/DOWN/CENTER. When both are open, the channel list wins over the
		// bottom list. With neither open, count is the channel count, so UP/DOWN change the
		// channel.
		ListView list = fromLeftLayout.getVisibility() == View.VISIBLE ? channelsListView
				: fromBottomLayout.getVisibility() == View.VISIBLE ? bottomListView : null;
		int count = list != null ? list.getCount() : channelsAdapter.getCount();
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			typedNumber.append(keyCode - KeyEvent.KEYCODE_0);
			// Each digit removes the pending tune and posts it again, so the 2000 ms wait starts
			// over. Typing 1 then 2 within two seconds tunes 12, not 1. channelsListView is only
			// used here as a handler for the delayed call.
			channelsListView.removeCallbacks(tuneTypedNumber);
			channelsListView.postDelayed(tuneTypedNumber, 2000);
			return true;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			showLeftMenu();
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_MENU:
			showRightMenu();
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			int step = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
			if (list != null) {
				// Clamps to 0..count-1, so the selection stops at either end instead of wrapping.
				// With an empty list, max(0, -1) leaves it at 0.
				listSelection = Math.max(0, Math.min(count - 1, listSelection + step));
				list.setSelection(listSelection);
			} else if (count > 0) {
				// Changes channel with wrap-around. count is added first because Java's % keeps
				// the sign of a negative operand. With 10 channels, UP on position 0 gives (0 - 1
				// + 10) % 10 = 9, and DOWN on 9 gives (9 + 1 + 10) % 10 = 0.
				playChannel((channelPosition + step + count) % count);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Guards against an empty list, where count is 0. Only then does CENTER/ENTER fall
			// through to the default key handling.
			if (list != null && listSelection < count) {
				list.performItemClick(null, listSelection, list.getItemIdAtPosition(listSelection));
				return true;
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			if (hidePanels()) {
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Plays the history row clicked in the bottom list from its url column.
	 */
	private final AdapterView.OnItemClickListener playHistoryItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Cursor c = (Cursor) parent.getAdapter().getItem(position);
			// nowPlaying is set from the row's category before playing, so ShowDevicesActivity
			// sees what was picked. Only channel rows move the channel list's mark.
			nowPlaying = c.getString(c.getColumnIndexOrThrow("category"));
			playVideoURL(c.getString(c.getColumnIndexOrThrow("url")));
			if ("channel".equals(nowPlaying)) {
				markChannel(c.getString(c.getColumnIndexOrThrow("channumb")));
			}
		}
	};

	public void showHistoryView() {
		bottomListView.setAdapter(new CustomHistoryChannelListAdapter(this, R.layout.history_listview_item,
				channelDataSource.fetchChannelsHistoryList(), new String[] {}, new int[] {}));
		bottomListView.setOnItemClickListener(playHistoryItem);
		showBottomList("Channels history");
	}

	public void showHistoryRecordings() {
		bottomListView.setAdapter(new CustomHistoryRecordingsListAdapter(this, R.layout.history_listview_item,
				channelDataSource.fetchRecordingsHistoryList(), new String[] {}, new int[] {}));
		bottomListView.setOnItemClickListener(playHistoryItem);
		showBottomList("Recordings history");
	}

	public void showHistoryMovies() {
		bottomListView.setAdapter(new CustomHistoryMoviesListAdapter(this, R.layout.history_listview_item,
				channelDataSource.fetchMoviesHistoryList(), new String[] {}, new int[] {}));
		bottomListView.setOnItemClickListener(playHistoryItem);
		showBottomList("Films history");
	}

	/**
	 * Searches the programs by title as the user types; a result opens ProgramClickDialog.
	 */
	public void showSeachView() {
		new SearchDataSource(this);
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
				SearchDataSource.SearchOnProgramsData(searchEditTxt.getText().toString()),
				new String[] { "mixedName", "title" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		bottomListView.setAdapter(adapter);
		bottomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) adapter.getItem(position);
				// Must keep the same order as selectedProgram in selectEPGEvent, because
				// onFragmentInteraction reads these by index.
				String[] columns = { "chan", "name", "streamer", "title", "start", "end", "pid", "seriesid" };
				selectedProgram = new String[columns.length];
				for (int i = 0; i < columns.length; i++) {
					selectedProgram[i] = c.getString(c.getColumnIndexOrThrow(columns[i]));
				}
				ProgramClickDialog.newInstance(selectedProgram[3], "EPG").show(getSupportFragmentManager(), "program");
			}
		});
		searchEditTxt.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// changeCursor closes the previous result cursor, so each keystroke does not leave
				// a query open.
				adapter.changeCursor(SearchDataSource.SearchOnProgramsData(s.toString()));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		showBottomList("Search");
		searchEditTxt.setVisibility(View.VISIBLE);
		searchEditTxt.requestFocus();
	}

	public void hideSearchView() {
		searchEditTxt.setVisibility(View.GONE);
		hideBottomMenu();
	}

	/**
	 * Rows of the recordings table as the recordings adapter takes them. which: 0 recorded (started
	 * before now), 1 scheduled (starting later), 2 series (titles recorded more than once, one row
	 * each).
	 */
	private ArrayList<HashMap<String, Object>> recordingsList(int which) {
		new SearchDataSource(this);
		Cursor c = SearchDataSource.SearchOnRecordingsData("");
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Integer> titles = new HashMap<String, Integer>();
		long now = System.currentTimeMillis();
		while (c != null && c.moveToNext()) {
			String title = c.getString(c.getColumnIndexOrThrow("title"));
			String start = c.getString(c.getColumnIndexOrThrow("start"));
			// start is read as text and compared with System.currentTimeMillis(), so it must hold
			// epoch milliseconds. A non-numeric start throws NumberFormatException. now is taken
			// once, so every row is split against the same instant.
			boolean started = Long.parseLong(start) <= now;
			Integer seen = titles.get(title);
			titles.put(title, seen == null ? 1 : seen + 1);
			// For series, seen is the count before this row. seen == 1 therefore matches a title's
			// second row only, adding one row per title that appears at least twice. With titles
			// A, A, A, B, A is added at its second row and B is never added.
			if ((which == 0 && started) || (which == 1 && !started) || (which == 2 && seen != null && seen == 1)) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title", title);
				map.put("descr", c.getString(c.getColumnIndexOrThrow("descr")));
				map.put("start", start);
				map.put("end", c.getString(c.getColumnIndexOrThrow("end")));
				map.put("file", c.getString(c.getColumnIndexOrThrow("file")));
				list.add(map);
			}
		}
		if (c != null) {
			c.close();
		}
		return list;
	}

	private void showRecordings(int which, String title) {
		bottomListView.setAdapter(new CustomRecordingsListAdapter(this, recordingsList(which),
				R.layout.recordings_listview_item, new String[] {}, new int[] {}));
		bottomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(VideoController.this, RecordingsActivity.class);
				i.putExtra("uuid", uuid);
				startActivity(i);
			}
		});
		showBottomList(title);
	}

	public void showRecordingsView() {
		showRecordings(0, "Recordings");
	}

	public void showScheduledView() {
		showRecordings(1, "Scheduled");
	}

	public void showSeriesView() {
		showRecordings(2, "Series");
	}

	public void showMoviesView() {
		Intent i = new Intent(this, MoviesActivity.class);
		i.putExtra("uuid", uuid);
		i.putExtra("path", currentUrl);
		startActivity(i);
	}

	public void hideMoviesView() {
		hideMovieDetailsDlg();
		hideBottomMenu();
	}

	/**
	 * The provider's page in the web view, with the current stream as its preview.
	 */
	public void showServicesView() {
		Intent i = new Intent(this, ExternalWebViewActivity.class);
		i.putExtra("url", session.getUIDetails().get(SessionManager.KEY_REF));
		i.putExtra("path", currentUrl);
		i.putExtra("uuid", uuid);
		startActivity(i);
	}

	public void hideServicesView() {
		hideRightMenu();
	}

	public void showDevicesView() {
		Intent i = new Intent(this, ShowDevicesActivity.class);
		i.putExtra("uuid", uuid);
		i.putExtra("nowplaying", nowPlaying);
		startActivity(i);
	}

	public void showAccountDialog() {
		accountDialog = new Dialog(this);
		accountDialog.setContentView(R.layout.account_dlg);
		HashMap<String, String> device = session.getDeviceInfoValues();
		((TextView) accountDialog.findViewById(R.id.accountUserTxt)).setText("User: "
				+ device.get(SessionManager.KEY_FNAME) + " " + device.get(SessionManager.KEY_LNAME));
		((TextView) accountDialog.findViewById(R.id.accountDeviceTxt)).setText("Device: "
				+ device.get(SessionManager.KEY_DNAME) + " (" + uuid + ")");
		((TextView) accountDialog.findViewById(R.id.accountProviderTxt)).setText("Provider: "
				+ session.getUIDetails().get(SessionManager.KEY_TITLE));
		accountDialog.show();
	}

	/**
	 * Details of the film whose pID is given, from the movies table.
	 */
	public void openMovieDetailsDlg(int movie) {
		new SearchDataSource(this);
		Cursor c = SearchDataSource.getMovieDetailsFromSTB(String.valueOf(movie));
		if (c == null || !c.moveToFirst()) {
			showPopup("No film " + movie);
			return;
		}
		movieDetailsDialog = new Dialog(this);
		movieDetailsDialog.setContentView(R.layout.movie_details_dlg);
		((TextView) movieDetailsDialog.findViewById(R.id.movieTitleTxt)).setText(c.getString(c.getColumnIndexOrThrow("title")));
		((TextView) movieDetailsDialog.findViewById(R.id.movieGenreTxt)).setText(c.getString(c.getColumnIndexOrThrow("genre"))
				+ " " + c.getString(c.getColumnIndexOrThrow("yr")));
		((TextView) movieDetailsDialog.findViewById(R.id.moviePlotTxt)).setText(c.getString(c.getColumnIndexOrThrow("plot")));
		c.close();
		movieDetailsDialog.show();
	}

	public void hideMovieDetailsDlg() {
		if (movieDetailsDialog != null) {
			movieDetailsDialog.dismiss();
		}
	}

	public void scrollLists(int position) {
		channelsListView.setSelection(position);
		programGuideListView.setSelection(position);
	}

	public void scrollMoviesList(int position) {
		bottomListView.setSelection(position);
	}

	@Override
	public void showPopup(final String message) {
		// Callers include the recording thread and the service callbacks. The Toast is posted to
		// the UI thread, so showPopup can be called from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void notifyUser(String notification) {
		showPopup(notification);
	}

	/**
	 * Actions of ProgramClickDialog on the program picked in the guide or the search list: 0 restart
	 * (its channel from the program's start), 1 tune, 2 record, 3 and 5 series record, 4 IMDB page.
	 */
	@Override
	public void onFragmentInteraction(int action, String progType) {
		if (selectedProgram == null) {
			// selectedProgram is null until a program was picked in the guide or the search list.
			// Until then the dialog's actions do nothing.
			return;
		}
		String chan = selectedProgram[0];
		String title = selectedProgram[3];
		if (action == 0 || action == 1) {
			tuneChannel(chan, selectedProgram[1], title, selectedProgram[2]);
			hideBottomMenu();
			// This is set after tuneChannel. Tune (action 1) writes 0, so a restart still pending
			// from an earlier pick cannot seek the channel tuned now.
			restartFrom = action == 0 ? Long.parseLong(selectedProgram[4]) : 0;
		} else if (action == 2) {
			// The path is pid/start/chan/end/, taken from selectedProgram in that order, with a
			// trailing slash.
			sendRecordingRequest(Config.getInstance().getUrlPrefix() + ip + "/npvr/rec/" + selectedProgram[6] + "/"
					+ selectedProgram[4] + "/" + chan + "/" + selectedProgram[5] + "/", title);
		} else if (action == 3 || action == 5) {
			// The title is null, so no body is written and the request goes out as a GET.
			sendRecordingRequest(Config.getInstance().getUrlPrefix() + ip + "/npvr/srec/" + chan + "/"
					+ selectedProgram[7] + "/123/" + chan, null);
		} else if (action == 4) {
			Intent i = new Intent(this, ExternalWebViewActivity.class);
			// Uri.encode escapes the title so spaces and symbols are safe in the query string.
			i.putExtra("url", "http://www.imdb.com/find?q=" + Uri.encode(title));
			i.putExtra("path", currentUrl);
			i.putExtra("uuid", uuid);
			startActivity(i);
		}
	}

	/**
	 * Sends a recording request with the box cookie (a POST of the title when one is given) and
	 * shows the server's answer.
	 */
	private void sendRecordingRequest(final String request, final String title) {
		// The request runs on its own thread because Android refuses network access on the main
		// thread. The answer is shown through showPopup, which posts to the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(request).openConnection();
					connection.setRequestProperty("Cookie", "box=" + uuid);
					if (title != null) {
						// setDoOutput turns the HttpURLConnection request into a POST. Without a
						// title it stays a GET.
						connection.setDoOutput(true);
						OutputStream out = connection.getOutputStream();
						// The body is a single form field, with the title trimmed and URL-encoded
						// as UTF-8.
						out.write(("title=" + Uri.encode(title.trim())).getBytes("UTF-8"));
						out.close();
					}
					InputStream in = connection.getInputStream();
					// With "\\A" as delimiter, the whole response is read as one token. An empty
					// body has no token and shows an empty popup.
					Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
					showPopup(scanner.hasNext() ? scanner.next() : "");
					in.close();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Recording request failed: " + request, e);
					showPopup("Recording request failed");
				}
			}
		}).start();
	}

	private void removeNetworkError() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		if (f != null) {
			getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
		}
	}

	@Override
	public void onNetworkErrorFragment(boolean retry) {
		removeNetworkError();
		// Retry replays only when something was played before. The banner is removed either way.
		if (retry && currentUrl != null) {
			playVideoURL(currentUrl);
		}
	}

	@Override
	public void onNetworkErrorClose() {
		removeNetworkError();
	}

	@Override
	public void onRemoteControl(final int keyCode) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A down and an up event are both sent, so the key passes through dispatchKeyEvent
				// as a full press and reaches onKeyDown. This runs on the UI thread because
				// onKeyDown changes views.
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			}
		});
	}

	@Override
	public String activeFragmentName() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		// Returns null when the fragment container is empty.
		return f == null ? null : f.getClass().getSimpleName();
	}

	@Override
	public String OnInformationRequested(String msg) {
		// Only the video-URL request is answered; any other message gets null.
		if (EmergencyAlertSystemService.GETVIDEO_URL.equals(msg)) {
			return currentUrl;
		}
		return null;
	}

	@Override
	public void onIncomingMessage(String title, String message) {
		showPopup(title + ": " + message);
	}

	@Override
	public void onCallerIDIncoming(String title, String from, String name, String to, boolean show) {
		if (show) {
			showPopup(title + ": " + name + " " + from);
		}
	}

	@Override
	public void onEASFragmentShowAlert(final String msgTitle, final String msgBody, boolean highSeverity) {
		runOnUiThread(new Runnable() {
			public void run() {
				alertTxt.setText(msgTitle + "\n" + msgBody);
				alertTxt.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onEASFragmentHideAlert() {
		runOnUiThread(new Runnable() {
			public void run() {
				alertTxt.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onEASFragmentTuneToVideo(boolean highSeverity, final String msgBody) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Only the first URL before an alert is kept. A second video alert during the
				// first would otherwise store the alert's own URL as the one to return to.
				if (urlBeforeAlert == null) {
					urlBeforeAlert = currentUrl;
				}
				playVideoURL(msgBody);
			}
		});
	}

	@Override
	public void onEASFragmentStopVideo() {
		runOnUiThread(new Runnable() {
			public void run() {
				alertTxt.setVisibility(View.GONE);
				// Returns to the stream from before the alert and forgets it. When nothing played
				// before, the alert stream is stopped instead.
				if (urlBeforeAlert != null) {
					playVideoURL(urlBeforeAlert);
					urlBeforeAlert = null;
				} else {
					icomExoPlayer.stop();
				}
			}
		});
	}

	@Override
	public void startLogging() {
		Log.i(LOG_TAG, "remote logging asked for by the box proxy");
	}

	/**
	 * Shows the progress bar while the player buffers and the network-error banner when the stream
	 * cannot be loaded.
	 */
	private final IcomExoPlayer.IcomExoPlayerCallback playerCallback = new IcomExoPlayer.IcomExoPlayerCallback() {

		public Context getAppContext() {
			return getApplicationContext();
		}

		public void log(String _log) {
			Log.d(LOG_TAG, _log);
		}

		public void loadStarted(Double _playerTick, String _uri, long _mediaStartTimeMs) {
		}

		public void loadError(Double _playerTick, String _uri, long _elapsedRealtimeMs, long _loadDurationMs, long _bytesLoaded) {
		}

		public void loadCompleted(Double _playerTick, String _uri, long _elapsedRealtimeMs, long _loadDurationMs, long _bytesLoaded) {
		}

		public void loadCanceled(Double _playerTick, String _uri, long _elapsedRealtimeMs, long _loadDurationMs, long _bytesLoaded) {
		}

		public void loadingChanged(Double _playerTick, boolean _isLoading, long _loadTimeMs) {
		}

		public void newBitrateEstimate(Double _playerTick, long _bitrate) {
		}

		public void displayLog(String _log) {
			Log.d(LOG_TAG, _log);
		}

		public void showMessage(String _message) {
			showPopup(_message);
		}

		public void playbackStateIdle(Double _playerTick) {
		}

		public void playbackStateBuffering(Double _playerTick) {
			progressBar.setVisibility(View.VISIBLE);
		}

		public void playbackStateReady(Double _playerTick) {
			progressBar.setVisibility(View.GONE);
		}

		public void playbackStateEnded(Double _playerTick) {
			progressBar.setVisibility(View.GONE);
		}

		public void playerErrorUnknown(Double _playerTick, String _errorLog) {
			progressBar.setVisibility(View.GONE);
		}

		public void playerErrorDecoder(Double _playerTick, String _errorLog) {
			progressBar.setVisibility(View.GONE);
		}

		public void playerErrorSource(Double _playerTick, String _errorLog) {
			progressBar.setVisibility(View.GONE);
			// A source error replaces the info panel with the network-error banner. The banner
			// offers a retry, which replays currentUrl through onNetworkErrorFragment.
			if (!isFinishing()) {
				getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
						NetworkErrorFragment.newInstance("Network error", _errorLog, true)).commitAllowingStateLoss();
			}
		}

		public void playerErrorRenderer(Double _playerTick, String _errorLog) {
			progressBar.setVisibility(View.GONE);
		}

		public void playerErrorOther(Double _playerTick, String _errorLog) {
			progressBar.setVisibility(View.GONE);
		}

		public void onTracksChanged(Double _playerTick) {
			// a restart's stream reaches back restartHours from its window's start time
			long windowStart = icomExoPlayer.getWindowStartTime();
			// While the window start is C.TIME_UNSET the seek would have no reference point.
			// restartFrom is then kept, and the next tracks change tries again.
			if (restartFrom > 0 && windowStart != C.TIME_UNSET) {
				// Turns the program's start into a position inside the live window. With the
				// program starting at 1,700,000,000,000 ms and the window starting at
				// 1,699,996,400,000 ms, the seek goes to 3,600,000 ms, one hour into the window.
				// restartFrom is cleared right after, so later track changes on the same stream do
				// not seek again.
				icomExoPlayer.seekTo(restartFrom - windowStart);
				restartFrom = 0;
			}
		}
	};
}
