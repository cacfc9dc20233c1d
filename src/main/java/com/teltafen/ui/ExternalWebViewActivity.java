/*
 * Shows a web page in a WebView next to a draggable video panel, rl, and a slide-in list of
 * shortcut sites. onCreate reads the intent extras: path feeds the VideoView through playVideoURL
 * and, once the SurfaceView's surface exists, a MediaPlayer that surfaceCreated, playVideo,
 * onPrepared and startVideoPlayback bring to playback; url chooses the first page. The MediaPlayer
 * is created per surface and released when the surface is destroyed, when playback completes, on
 * Back and in onDestroy. Flings on the container show or hide the list panel, a button toggles rl,
 * and surface clicks switch between a small box and full width.
 */
package com.teltafen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.teltafen.adapters.ImageAndTextAdapter;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("NewApi")
public class ExternalWebViewActivity extends Activity implements
		SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnErrorListener, View.OnClickListener {

	String top = "";
	String left = "";
	String w = "";
	String h = "";
	private static final int STREAM_VIDEO = 5;
	private static final String LOG_TAG = ExternalWebViewActivity.class
			.getSimpleName();

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private int mVideoWidth;
	private int mVideoHeight;
	private MediaPlayer mMediaPlayer = null;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private FrameLayout rl;
	private ImageView frameImg;
	private ImageView moveImg;
	/**
	 * Mirrors whether rl is shown; flipped by the toggle button and set back to true when leaving
	 * full screen.
	 */
	private boolean isPlayerVisible;
	private VideoView mVideoView;
	/**
	 * Selects which branch onClick takes: true means the next surface click restores the small
	 * player.
	 */
	private boolean isFullScreen;
	private LinearLayout ll;

	private int leftValue;
	private int topValue;

	private int height;

	private int width;
	private LinearLayout main;
	private FrameLayout flContainer;
	private ListView mServicesListView;
	private LinearLayout fromRightLayout;
	private TextView pageTitleTxtView;

	String uuid;
	Handler handler;
	View.OnTouchListener gestureListener;
	private GestureDetector gesturedetector = null;
	private WebView webView;
	private String streamUrlPath;

	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature must run before setContentView or the window throws; the action bar calls
		// are only made from API 14 up.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			this.getWindow().requestFeature(android.view.Window.FEATURE_ACTION_BAR);
			getActionBar().hide();
		}
		setContentView(R.layout.external_webview);
		isPlayerVisible = true;
		isFullScreen = false;

		webView = (WebView) findViewById(R.id.webview);
		frameImg = (ImageView) findViewById(R.id.imageViewPause);
		moveImg = (ImageView) findViewById(R.id.yellowImageView);
		pageTitleTxtView = (TextView) findViewById(R.id.pageTitleTxvView);
		mVideoView = (VideoView) findViewById(R.id.servicesVideoView);
		progressBar = (ProgressBar) findViewById(R.id.progressBarThumb);

		// Show the loading progress
		progressBar.setVisibility(View.VISIBLE);

		Bundle extras = getIntent().getExtras();

		// All further wiring happens only when the intent has extras; without them the layout and
		// spinner show but no player, page, listeners or list are set up.
		if (extras != null) {
			String urlValue = extras.getString("url");
			// The same path feeds the VideoView here and, later through surfaceCreated, the
			// separate MediaPlayer drawing on the SurfaceView.
			streamUrlPath = extras.getString("path");

			// Begin the media stream
			playVideoURL(streamUrlPath);

			Log.i(LOG_TAG, "Bundle Extras - URL: " + urlValue + ", "
					+ "video path: " + streamUrlPath);

			if (urlValue != null) {
				webView.loadUrl(urlValue);
			} else {
				webView.loadUrl("http://www.google.com");
			}

			flContainer = (FrameLayout) findViewById(R.id.flContainer);
			fromRightLayout = (LinearLayout) findViewById(R.id.layoutFromRight);
			main = (LinearLayout) findViewById(R.id.mainLayout);

			final Intent intent = getIntent();
			// uuid is handed back to VideoController by both the previous button and the Back key.
			uuid = intent.getExtras().getString("uuid");

			// Force links and redirects to open in the WebView instead of in a
			// browser
			webView.setWebViewClient(new HelloWebViewClient());

			// Registers the surface callback here, so the MediaPlayer is only started once the
			// surface exists.
			preparePlayer(15, 50, 300, 200);

			// Drags rl with the finger: ACTION_DOWN stores the touch point and rl's position, and
			// each ACTION_MOVE places rl at that stored position plus the offset from the down
			// point, then stores the new position. Example: down at (10,10) with rl at (100,200),
			// a move to (30,15) gives offset (20,5), puts rl at (120,205) and stores that as the
			// next start. DownPT stays at the first touch for the whole gesture.
			frameImg.setOnTouchListener(new android.view.View.OnTouchListener() {
				PointF DownPT = new PointF(); // Record Mouse Position When Pressed Down
				PointF StartPT = new PointF(); // Record Start Position of
													// the player

				@Override
				@SuppressLint("NewApi")
				public boolean onTouch(View v, MotionEvent event) {
					int eid = event.getAction();
					switch (eid) {
					case MotionEvent.ACTION_DOWN:
						DownPT.x = event.getX();
						DownPT.y = event.getY();
						StartPT = new PointF(rl.getX(), rl.getY());
						break;
					case MotionEvent.ACTION_MOVE:
						PointF mv = new PointF(event.getX() - DownPT.x,
								event.getY() - DownPT.y);
						rl.setX((int) (StartPT.x + mv.x));
						rl.setY((int) (StartPT.y + mv.y));
						StartPT = new PointF(rl.getX(), rl.getY());
						break;
					case MotionEvent.ACTION_UP:
						break;
					}
					// Returning true, including for ACTION_DOWN, keeps the later move events of
					// this gesture coming to this listener.
					return true;
				}
			});

			// Previous
			ImageView backBtn = (ImageView) findViewById(R.id.btnprev);
			// Opens VideoController with the uuid without finishing this activity or releasing the
			// player.
			backBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(),
							VideoController.class);
					i.putExtra("uuid", uuid);
					startActivity(i);
				}
			});

			Button toggleBtn = (Button) findViewById(R.id.btnpause);
			toggleBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (isPlayerVisible) {
						rl.setVisibility(View.INVISIBLE);
						isPlayerVisible = false;
					} else {
						rl.setVisibility(View.VISIBLE);
						isPlayerVisible = true;
					}

				}
			});

			// Used for fling or gesture interactions with the webpage
			this.gesturedetector = new GestureDetector(
					new WebMenuGestureListener());
			flContainer.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					// Every touch on the container goes to the gesture detector, and returning
					// true keeps the rest of the gesture here so flings can be recognised.
					ExternalWebViewActivity.this.gesturedetector
							.onTouchEvent(event);
					return true;
				}

			});

			mServicesListView = (ListView) findViewById(R.id.controlslistview);

			final Context ctx = getApplicationContext();
			Resources res = ctx.getResources();
			String[] servicesCaptionsArray = res
					.getStringArray(R.array.services_captions);
			TypedArray servicesIconsArray = res.obtainTypedArray(R.array.services_icons);

			ArrayList<String> optionsList = new ArrayList<String>(
					Arrays.asList(res.getStringArray(R.array.control_captions)));
			System.out.println("optionsList: " + optionsList.toString());

			ArrayList<String> iconsList = new ArrayList<String>(
					Arrays.asList(res.getStringArray(R.array.control_icons)));
			System.out.println("iconsList: " + iconsList.toString());
			// Set up our adapter
			ImageAndTextAdapter controlsAdapter = new ImageAndTextAdapter(ctx,
					R.layout.controls_listview_item, optionsList, iconsList);

			// The list shows control_captions with control_icons; the click handler below matches
			// on those caption strings.
			mServicesListView.setAdapter(controlsAdapter);

			mServicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long id) {
					// Selection is by exact, case-sensitive caption text, so a caption not listed
					// here, or renamed in the resources, loads nothing.
					Object o = mServicesListView.getItemAtPosition(position);
					String selection = o.toString();
					if (selection.equals("Local News")) {
						webView.loadUrl("http://www.google.com");
					} else if (selection.equals("Weather")) {
						webView.loadUrl("http://www.weather.com");
					} else if (selection.equals("Movie Info")) {
						webView.loadUrl("http://www.imdb.com");
					} else if (selection.equals("Facebook")) {
						webView.loadUrl("http://www.facebook.com");
					} else if (selection.equals("Twitter")) {
						webView.loadUrl("http://www.twitter.com");
					} else if (selection.equals("Google Maps")) {
						webView.loadUrl("http://maps.google.com\ufffd?");
					} else if (selection.equals("Wikipedia")) {
						webView.loadUrl("http://www.wikipedia.com");
					} else if (selection.equals("YouTube")) {
						webView.loadUrl("http://www.youtube.com");
					} else if (selection.equals("Sports")) {
						webView.loadUrl("http://yahoo.sports.com");
					}
				}
			});

		}
	}

	/**
	 * Hooks this activity to the SurfaceView as its surface callback and click handler, so
	 * surfaceCreated starts playback and surface clicks switch size; it also shows rl and removes
	 * it from ll.
	 */
	private void preparePlayer(int top, int left, int w, int h) {
		mSurfaceView = (SurfaceView) findViewById(R.id.surface);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.setOnClickListener(this);
		mSurfaceView.setOnTouchListener(gestureListener);
		ll = (LinearLayout) findViewById(R.id.linear);
		rl = (FrameLayout) findViewById(R.id.relativeLayout1);
		rl.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
		params.leftMargin = left;
		params.topMargin = top;
		ll.removeView(rl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press acts, not auto-repeats; it releases the player, resets state
		// and opens VideoController, and returning true stops the default Back handling from
		// finishing the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			releaseMediaPlayer();
			doCleanUp();
			Intent i = new Intent(getApplicationContext(), VideoController.class);
			i.putExtra("uuid", uuid);
			startActivity(i);

			return true;

		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each new surface gets a fresh MediaPlayer, paired with the release in surfaceDestroyed.
		playVideo(streamUrlPath);
	}

	private void playVideo(String url) {
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setScreenOnWhilePlaying(true);

			mMediaPlayer.setDataSource(url);

			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			mMediaPlayer.setOnPreparedListener(this);
			// prepareAsync returns at once; onPrepared then calls startVideoPlayback when the
			// stream is ready.
			mMediaPlayer.prepareAsync();

			// Set listeners
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnSeekCompleteListener(this);
			mMediaPlayer.setOnErrorListener(this);
		} catch (Throwable t) {
			// Any failure is only logged; mMediaPlayer may then hold an unprepared player, which
			// releaseMediaPlayer still releases.
			Log.e(LOG_TAG, "Exception in media prep", t);
		}
	}

	/**
	 * Must run only after the player is prepared, since start on an unprepared MediaPlayer is an
	 * illegal state; it also shows rl and hides the spinner.
	 */
	private void startVideoPlayback() {
		mSurfaceHolder.setSizeFromLayout();
		rl.setVisibility(View.VISIBLE);
		mMediaPlayer.start();

		// Hide the progress bar
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// surfaceCreated plays again on the new surface
		releaseMediaPlayer();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false marks the error as unhandled, so MediaPlayer then calls onCompletion,
		// which releases the player.
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The player is released after playback ends or fails; a new one is made only when a
		// surface is created again.
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		startVideoPlayback();
	}

	@Override
	public void onClick(View arg0) {
		// A click on the surface leaves full screen by re-adding rl at 300x200, 50 left and 15
		// top. Otherwise it widens the VideoView to the display width, which is full screen.
		if (isFullScreen) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, 200);
			params.leftMargin = 50;
			params.topMargin = 15;
			// rl is removed first so addView never receives it while ll still holds it; addView
			// rejects a view that already has a parent.
			ll.removeView(rl);
			ll.addView(rl, params);
			rl.setLayoutParams(params);
			isFullScreen = false;
			isPlayerVisible = true;
		} else {
			WindowManager wm = (WindowManager) mVideoView.getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int displayWidth = display.getWidth();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// setMargins sets left to the video's current width, but the lines below reset left to
			// 0, leaving margins of 0 left, 0 top, 5 right and 20 bottom, with the width set to
			// the display width.
			params.setMargins(mVideoView.getWidth(), 0, 5, 20);
			params.gravity = Gravity.RIGHT;
			params.leftMargin = 0;
			params.width = displayWidth;
			mVideoView.setLayoutParams(params);
			mVideoView.requestLayout();
			isFullScreen = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseMediaPlayer();
		doCleanUp();
	}

	/**
	 * The null check lets Back, surfaceDestroyed and onDestroy each call this in any order; after
	 * the first, later calls do nothing.
	 */
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Resets the video size and readiness fields to their starting values.
	 */
	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	public void playVideoURL(String path) {
		// A null or empty path only shows a toast and starts nothing.
		if (path == null || path.isEmpty()) {
			// Tell the user to provide a media file URL.
			Toast.makeText(this,
					"Please edit VideoViewDemo Activity, "
							+ "and set path variable to your media file URL/path",
					Toast.LENGTH_LONG).show();
		} else {
			// A playing VideoView is stopped before the new URI is set; both branches then start
			// from position 0 once prepared, and only the branch for an idle VideoView hides the
			// spinner in its callback.
			if (mVideoView.isPlaying()) {
				mVideoView.stopPlayback();
				mVideoView.setVideoURI(Uri.parse(path));
				mVideoView.requestFocus();
				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mediaPlayer) {
						mVideoView.start();
						mVideoView.seekTo(0);
					}
				});
			} else {
				mVideoView.setVideoURI(Uri.parse(path));
				mVideoView.requestFocus();
				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mediaPlayer) {
						mVideoView.start();
						mVideoView.seekTo(0);
						
						// Hide the progress bar
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	class WebMenuGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MAX_OFF_PATH = 100;

		private static final int SWIPE_MIN_DISTANCE = 20;
		private static final int SWIPE_THRESHOLD_VELOCITY = 100;

		/**
		 * dX is end minus start horizontally, so a negative dX is a leftward fling. A fling counts
		 * only with under 100 px vertical drift, at least 100 px/s horizontal speed and at least
		 * 20 px horizontal travel. Example: start (300,400), end (250,430), vx -800 gives dY -30
		 * and dX -50, passing all three tests, so onSwipeLeft runs and true is returned; failing
		 * any test returns false.
		 */
		public boolean onFling(MotionEvent en, MotionEvent ex, float vx,
				float vy) {
			float dY = en.getY() - ex.getY();
			float dX = ex.getX() - en.getX();
			if ((Math.abs(dY) < SWIPE_MAX_OFF_PATH)
					&& (Math.abs(vx) >= SWIPE_THRESHOLD_VELOCITY)
					&& (Math.abs(dX) >= SWIPE_MIN_DISTANCE)) {
				if (dX < 0)
					onSwipeLeft();
				else
					onSwipeRight();

				return true;
			}
			return false;
		}

		public void onSwipeLeft() {
			// Runs only when the panel is GONE, so repeat swipes do not replay the slide-in.
			if (fromRightLayout.getVisibility() == View.GONE) {
				Animation fadeInAnimation = AnimationUtils
						.loadAnimation(ExternalWebViewActivity.this,
								R.anim.right_to_left);
				fromRightLayout.startAnimation(fadeInAnimation);
				fromRightLayout.setVisibility(View.VISIBLE);
			}

		}

		public void onSwipeRight() {
			// Mirror of onSwipeLeft: only a visible panel is animated out and hidden.
			if (fromRightLayout.getVisibility() == View.VISIBLE) {
				Animation fadeInAnimation = AnimationUtils
						.loadAnimation(ExternalWebViewActivity.this,
								R.anim.right_to_left_dismiss);
				fromRightLayout.startAnimation(fadeInAnimation);
				fromRightLayout.setVisibility(View.GONE);
			}
		}

	}

	// WebViewClient subclass loads all hyperlinks in the existing WebView
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells WebView the app handled the URL, after loading it here itself.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Used to set the view title for the web page currently being shown
			pageTitleTxtView.setText(view.getTitle());
		}
	}

}
