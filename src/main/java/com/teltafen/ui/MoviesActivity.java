/*
 * Searches a local movie catalogue, narrows it by category, shows a chosen movie's details, and
 * hands playback of the movie or its trailer to an external video viewer. Typed text, category
 * taps, the category label and a right swipe all go through the results adapter's filter. Its
 * query provider picks the text query or the category query from the one-shot fromCategories flag.
 * A grid tap stores linkURL, trailerLinkURL and the request URL resp in fields, then opens a
 * details dialog. That dialog's play and trailer buttons start a task that GETs resp with a box
 * cookie, keeps the reply in resultJson, and then builds the playlist URL on the UI thread. A
 * SurfaceView preview plays the intent's path from surfaceCreated, and the player is released on
 * surface loss, on completion, on the back key and on destroy.
 */
package com.teltafen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.adapters.CustomCategoriesListAdapter;
import com.teltafen.database.CategoriesDAO;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.database.SearchDataSource;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Acts as its own surface callback, media player listener and click listener for the preview
 * surface, so player events come back to the methods below rather than to separate listener
 * objects.
 */
@SuppressLint("NewApi")
public class MoviesActivity extends Activity implements OnClickListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener {

	private int topValue;
	private int leftValue;
	private int width;
	private int height;
	private GestureDetector gesturedetector = null;
	String top = "";
	String left = "";
	String w = "";
	String h = "";

	public static final String BCOD = ".smil/playlist.m3u8?bcod=";
	public static final String SMIL = "/live/smil:";
	public static final String HTTP = "http://";

	/**
	 * When true, a click on the preview surface shrinks the player back to 300x200 at left 50, top
	 * 15; when false, the same click opens the stream in an external viewer.
	 */
	private boolean isFullScreen;
	private boolean isPlayerVisible;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Comes from the launching intent's "path" extra; surfaceCreated plays it in the preview, and
	 * a click on the surface can hand it to an external viewer.
	 */
	private String streamUrlPath;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Log lines from media setup are tagged with VideoController's simple name, not this class's.
	 */
	private static final String LOG_TAG = VideoController.class.getSimpleName();
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private int mVideoWidth;
	private int mVideoHeight;
	private LinearLayout ll;
	private FrameLayout rl;
	private ImageView frameImg;
	private ImageView moveImg;
	View.OnTouchListener gestureListener;
	/**
	 * Opened once in onCreate and then serves both the top-level category cursor and the
	 * sub-category cursors for the side list.
	 */
	private static CategoriesDAO datasource;
	private ListView mMovieCategoriesListView;
	private VideoView mVideoView;
	private TextView mCategoriesLbl;
	private ProgressBar progressBar;
	private Cursor mCategoriesCursor;
	private Cursor mSubCategoriesCursor;
	/**
	 * Holds the id of the category tapped last; the label click compares it with "-1".
	 */
	private String categoryIndex;
	private FrameLayout flContainer;
	/**
	 * One-shot flag read by the filter's query provider. It is set just before a category filter,
	 * cleared after every query, and also cleared on a right swipe, so the next typed text runs
	 * the text search again.
	 */
	private boolean fromCategories;
	private LinearLayout fromRightLayout;
	private SessionManager session;
	/**
	 * Static server address taken from the session; it feeds both the poster image URLs and resp.
	 */
	private static String ip;
	private EditText mSearchEditTxt;
	private GridView mGridView;
	private HttpResponse httpResponse;
	/**
	 * Raw body of the last streamer reply. It is written on the task's background thread and read
	 * in onPostExecute, where it takes the place that ip holds in resp.
	 */
	private String resultJson;
	/**
	 * Built on each grid tap as urlPrefix + ip + "/getStreamer/vod/" + linkURL; the movie task and
	 * the trailer task both request this same URL.
	 */
	private String resp;
	/**
	 * Replaced by a new, empty list on every onCreate and passed to VideoController when back is
	 * pressed.
	 */
	private static ArrayList<HashMap<String, String>> historyMoviesList;
	private String linkURL;
	private String trailerLinkURL;
	private LinearLayout main;
	private HashMap<String, String> historyMovie;
	private String param;
	/**
	 * Static box id from the intent. It is sent as the "box" cookie, as the bcod query value in
	 * playlist URLs, and back to VideoController.
	 */
	private static String uuid;
	private ContactListCursorAdapter cursorAdapter;
	private String keyword;
	/**
	 * Read from Config once, when the field is initialised; every server URL built here starts
	 * with it.
	 */
	private String urlPrefix = Config.getInstance().getUrlPrefix();
	Handler handler;

	/**
	 * Builds the whole screen only when a network is active, in this order: search grid and its
	 * adapter, category list, filter provider, grid click handling, swipe detection, the preview
	 * player and the drag handle. Nothing here starts network requests; they start only from the
	 * buttons in the details dialog.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.results_from_search_ui);
		isPlayerVisible = true;
		isFullScreen = false;
		frameImg = (ImageView) findViewById(R.id.imageViewPause);
		moveImg = (ImageView) findViewById(R.id.yellowImageView);

		fromCategories = false;
		flContainer = (FrameLayout) findViewById(R.id.flContainer);
		fromRightLayout = (LinearLayout) findViewById(R.id.layoutFromRight);

		session = new SessionManager(getApplicationContext());
		ip = session.getIpAddress();

		// Without a network only the toast is shown; the lists, grid, player and handlers are not
		// set up at all.
		if (!isOnline()) {

			Toast.makeText(getApplicationContext(),
					"Please enable your network connection",
					Toast.LENGTH_LONG).show();

		} else {

			Intent intent = getIntent();
			uuid = intent.getExtras().getString("uuid");

			progressBar = (ProgressBar) findViewById(R.id.progressBarThumb);
			// Stays visible until startVideoPlayback hides it once the preview has been prepared.
			progressBar.setVisibility(ProgressBar.VISIBLE);

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				streamUrlPath = extras.getString("path");

				mSearchEditTxt = (EditText) findViewById(R.id.providerEditTxt);
				mCategoriesLbl = (TextView) findViewById(R.id.textViewContols);

				 historyMoviesList = new ArrayList<HashMap<String, String>>();

				// The instance is not kept; the searches below are called statically on the class.
				new SearchDataSource(MoviesActivity.this);
			
				// Seeds the grid with the text search for whatever the search box holds when the
				// screen is created.
				Cursor mCursor = SearchDataSource.SearchOnMoviesData(mSearchEditTxt.getText().toString());
				
				// Ties the cursor's deactivation and requery to this activity's lifecycle.
				startManagingCursor(mCursor);

				// Columns are mapped to view ids by position: title to titleprogTxtView, genre to
				// categoryTxtView, plot to descriptionTxtView. The adapter below also binds these
				// fields itself.
				String[] cols = new String[] { "title", "genre", "plot" };
				int[] viewIds = new int[] { R.id.titleprogTxtView,
						R.id.categoryTxtView, R.id.descriptionTxtView };
				cursorAdapter = new ContactListCursorAdapter(this, R.layout.movie_grid_item,
						mCursor, cols, viewIds);

				// Only afterTextChanged acts. Each edit filters the grid by the box's full text,
				// and because fromCategories is false at that point, the query is the text search.
				mSearchEditTxt.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {

						cursorAdapter.getFilter().filter(s.toString());
					}
				});

				mMovieCategoriesListView = (ListView) findViewById(R.id.controlslistview);
				// Must be opened before the fetch calls below and in the click handlers.
				datasource = new CategoriesDAO(getApplicationContext());
				datasource.open();
				mCategoriesCursor = datasource.fetchCategoriesList();
				startManagingCursor(mCategoriesCursor);

				// The list shows each row's "desc" column. The same adapter instance later swaps
				// between top-level and sub-category cursors.
				final CustomCategoriesListAdapter adapter = new CustomCategoriesListAdapter(
						this, R.layout.movies_categories_listview_item,
						mCategoriesCursor, new String[] { "desc" },
						new int[] { R.id.channelInfotextView });

				mMovieCategoriesListView.setAdapter(adapter);

				mMovieCategoriesListView
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View v, int position, long id) {

								Object object = mMovieCategoriesListView
										.getItemAtPosition(position);

								fromCategories = true;

								// The adapter hands back its cursor already moved to the tapped
								// row, so the columns read next belong to that category.
								Cursor cursor = (Cursor) mMovieCategoriesListView
										.getItemAtPosition(position);
								String desc = cursor.getString(cursor
										.getColumnIndexOrThrow("desc"));

								String parentId = cursor.getString(cursor
										.getColumnIndexOrThrow("id"));

								// Filters the results grid by the category's id, which the movies'
								// categ column lists. Through the flag set above, this runs
								// SearchOnAllDataForCategory.
								cursorAdapter.getFilter().filter(parentId);

								Log.d("xxxxx", "PARENT_ID:  " + parentId);

								// The list then drills one level down: the tapped id's
								// sub-categories replace the current cursor, and the label turns
								// into "< desc" as the way back.
								mSubCategoriesCursor = datasource
										.fetchSubCategoriesList(parentId);

								categoryIndex = parentId;

								mCategoriesLbl.setText("< " + desc);
								mMovieCategoriesListView.invalidateViews();
								adapter.changeCursor(mSubCategoriesCursor);
								mMovieCategoriesListView.setAdapter(adapter);
								adapter.notifyDataSetChanged();

							}
						});

				// Whatever categoryIndex holds, the click restores the top-level category list,
				// resets the label to "Categories", and filters the grid with "" so it runs the
				// text search on an empty string.
				mCategoriesLbl.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						if ("-1".equalsIgnoreCase(categoryIndex)) {

								mMovieCategoriesListView.invalidateViews();
									
									mCategoriesCursor = datasource
											.fetchCategoriesList();
									adapter.changeCursor(mCategoriesCursor);
									mMovieCategoriesListView
											.setAdapter(adapter);
									adapter.notifyDataSetChanged();
									mCategoriesLbl.setText("Categories");
							
									cursorAdapter.getFilter().filter("");				
							

						} else {

							mMovieCategoriesListView.invalidateViews();
							mCategoriesCursor = datasource.fetchCategoriesList();
							adapter.changeCursor(mCategoriesCursor);
							mMovieCategoriesListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							mCategoriesLbl.setText("Categories");
							cursorAdapter.getFilter().filter("");						
						}

					}
				});

				// The grid shares cursorAdapter with the search box, so every filter result
				// replaces what the grid shows.
				mGridView = (GridView) findViewById(R.id.resultsGridView);

				mGridView.setAdapter(cursorAdapter);

				cursorAdapter
						.setFilterQueryProvider(new FilterQueryProvider() {

							@Override
							public Cursor runQuery(CharSequence constraint) {
								// The constraint is the typed text, a category id, or ""
								// from a reset.
								String partialValue = constraint.toString();
								Cursor c = null;

								// For example, a category tap with id "12" sets the flag, so "12"
								// goes to SearchOnAllDataForCategory. A typed "alien" arrives with
								// the flag false and goes to SearchOnMoviesData.
								if (fromCategories) {

									c = SearchDataSource
											.SearchOnAllDataForCategory(partialValue);

								} else {

									c = SearchDataSource
											.SearchOnMoviesData(partialValue);
								}

								// Cleared after every query so that a category id is used as such
								// only once.
								fromCategories = false;

								return c;

							}
						});

				// Reads every column by name with getColumnIndexOrThrow, so a result cursor
				// missing any of these columns throws here before the dialog opens.
				mGridView.setOnItemClickListener(new OnItemClickListener() {

				

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id1) {

						Cursor cursor = (Cursor) mGridView.getItemAtPosition(position);

						
						String movieLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));

						String movieTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));

						String movieId = cursor.getString(cursor.getColumnIndexOrThrow("id"));

						String sid = cursor.getString(cursor.getColumnIndexOrThrow("sid"));
	
						String spid = cursor.getString(cursor.getColumnIndexOrThrow("spid"));
						
						String img = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
						
						String plots = cursor.getString(cursor.getColumnIndexOrThrow("plot"));
						
						String actors = cursor.getString(cursor.getColumnIndexOrThrow("actors"));
						
						String cost = cursor.getString(cursor.getColumnIndexOrThrow("cost"));
						
						String genre = cursor.getString(cursor.getColumnIndexOrThrow("genre"));
						
						String directors = cursor.getString(cursor.getColumnIndexOrThrow("directors"));
						
						String trailer = cursor.getString(cursor.getColumnIndexOrThrow("trlurl"));
						
					
 							// Keeps everything before the last dot, so "films/alien.mp4" becomes
 							// "films/alien"; the extension is added back later as ".smil". A link
 							// without a dot (or empty) stays as it is.
 							linkURL = movieLink.replaceFirst("\\.[^.]*$", "");
 							// The trailer link is trimmed by the same rule as the movie link.
 							trailerLinkURL=trailer.replaceFirst("\\.[^.]*$", "");
						
						Toast.makeText(getApplicationContext(), linkURL, Toast.LENGTH_SHORT).show();							
							
								
								// Only the movie link goes into the request, so the trailer button
								// asks the server with this same URL.
								resp = urlPrefix+ ip + "/getStreamer/vod/"+ linkURL;

							
							

						// Each tap builds a new full-screen translucent dialog that holds only
						// this movie's values.
						final Dialog dialog = new Dialog(MoviesActivity.this,
								android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

						dialog.setContentView(R.layout.movie_details_ui);
					
						ImageView closeImg = (ImageView) dialog
								.findViewById(R.id.imageViewPause);

						ImageView img_view = (ImageView) dialog.findViewById(R.id.imageViewCloses);
						
						if (img_view != null) {
							// For example, spid "3", sid "7" and thumb "a.jpg" give urlPrefix + ip
							// + "/vodImages/3/7/a.jpg"; movie10_1 is the placeholder drawable.
							UrlImageViewHelper.setUrlDrawable(img_view, urlPrefix + ip + "/vodImages/"+spid+"/"+ sid + "/" + img, R.drawable.movie10_1);

						}
						
						TextView title = (TextView) dialog.findViewById(R.id.channelInfotextView);
						title.setText(movieTitle);
						
						TextView category = (TextView) dialog.findViewById(R.id.tuneTxt);
						category.setText(genre);
						
						TextView price = (TextView) dialog.findViewById(R.id.recordTxt);
						// The dialog always prefixes "$", while the grid cells use the row's coin
						// column as the sign.
						price.setText("Price:$ "+cost);
						
						TextView cast = (TextView) dialog.findViewById(R.id.seriesRecTxt);
						cast.setText("Actors: "+actors);
						
						TextView director = (TextView) dialog.findViewById(R.id.imdbInfoTxt);
						director.setText("Director: "+directors);
						
						TextView plot = (TextView) dialog.findViewById(R.id.textView6);
						plot.setText(plots);
						
						closeImg.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();

							}
						});

						
							TextView playButton = (TextView) dialog
									.findViewById(R.id.searchButton);

							// Play records the movie in history, starts the streamer request and
							// closes the dialog at once; the viewer opens later from the task's
							// onPostExecute.
							playButton.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									Log.d("MOVIES", "ON PLAYBUTTON CLICK");

									// With a streamer reply S, linkURL "films/alien" and uuid U,
									// this gives urlPrefix + S +
									// "/vod/smil:films/alien.smil/playlist.m3u8?s=S&bcod=U". S
									// here is whatever an earlier request left in resultJson,
									// since the new request starts only afterwards.
									String path = urlPrefix + resultJson + "/vod/"
											+ "smil:" + linkURL + ".smil" + "/playlist.m3u8?s="
											+ resultJson + "&bcod=" + uuid;

									// channumb is stored as a single space for movies.
									insertSelectedItemToHistory("movie",
											movieTitle, path, movieId, " ", img, spid,sid);
							
									
										// Each click needs a new task object, because an AsyncTask
										// can be executed only once.
										new RequestResponseAsyncTask().execute();

									
									dialog.dismiss();
								}
							});

						
							TextView extrasButton = (TextView) dialog
									.findViewById(R.id.button2);

							extrasButton.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									
									
								
									
								}
							});

						

													
							TextView imdbButton = (TextView) dialog
									.findViewById(R.id.button3);

							// The inner dialog reuses the name dialog, so the details dialog stays
							// open underneath while the IMDb page is shown.
							imdbButton.setOnClickListener(new OnClickListener() {

								@SuppressLint("SetJavaScriptEnabled")
								@Override
								public void onClick(View v) {

									final Dialog dialog = new Dialog(
											MoviesActivity.this,
											android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

									LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

									View layout1 = layoutInflater.inflate(
											R.layout.imdb_dialog, null);

									dialog.setContentView(layout1);

									dialog.setTitle("IMDB");

									ImageView dialogButton = (ImageView) layout1
											.findViewById(R.id.closeButton);

									WebView webView = (WebView) layout1
											.findViewById(R.id.webView);

									// MyBrowser keeps links followed on the IMDb page inside this
									// WebView.
									webView.setWebViewClient(new MyBrowser());

									webView.getSettings().setLoadsImagesAutomatically(true);

									webView.getSettings().setJavaScriptEnabled(true);

									webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

									// The title is URL-encoded so that spaces and characters such
									// as & do not break the search query.
									webView.loadUrl("http://www.imdb.com/find?q="
											+ Uri.encode(movieTitle));

									dialogButton
											.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {

													dialog.dismiss();

												}
											});

									dialog.show();

								}
							});

							
								TextView trailerButton = (TextView) dialog.findViewById(R.id.button4);
								// The dialog closes right away; the task keeps running and opens
								// the viewer when its request finishes.
								trailerButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										new RequestTrailerResponseAsyncTask().execute();
											dialog.dismiss();
									}
								});
						
						dialog.show();

					}
				});

				// Swipes are detected on flContainer. Its touch listener returns true, so the
				// container consumes every touch whether or not a fling is recognised.
				gesturedetector = new GestureDetector(
						new MoviesGestureListener());

				flContainer.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						gesturedetector.onTouchEvent(event);
						return true;
					}
				});

				// The arguments are top 15, left 50, width 300 and height 200, the same size and
				// margins onClick restores when leaving full screen.
				preparePlayer(15, 50, 300, 200);

				// Dragging frameImg moves rl. On press, the finger and rl positions are recorded;
				// on each move, rl is placed at the start position plus the finger's offset from
				// the press. For example, a press at x 40 with rl at x 100, then a move event at x
				// 55, puts rl at x 115.
				frameImg.setOnTouchListener(new View.OnTouchListener() {

					PointF DownPT = new PointF(); // Record Mouse Position When
													// Pressed Down
					PointF StartPT = new PointF(); // Record Start Position of
													// 'img'

					@SuppressLint("NewApi")
					@Override
					public boolean onTouch(final View v, MotionEvent event) {
						final int eid = event.getAction();
						
						if (eid == MotionEvent.ACTION_DOWN) {
							DownPT.x = event.getX();
							DownPT.y = event.getY();
							
							
							StartPT = new PointF(rl.getX(),
									rl.getY());
							
						} else if (eid == MotionEvent.ACTION_MOVE) {
							PointF mv = new PointF(event.getX() - DownPT.x,
									event.getY() - DownPT.y);
							
							rl.setX((int) (StartPT.x + mv.x));
							rl.setY((int) (StartPT.y + mv.y));
							// StartPT is refreshed after every move, so the next offset from
							// DownPT is added to the new position rather than the one at press
							// time.
							StartPT = new PointF(rl.getX(),
									rl.getY());
							
						}
						
						return true;
					}
				});
			}

		}

	}

	/**
	 * Stores one history row. The movie code passes the movie id as channame (the films history
	 * joins it on movies.id), the poster name as img, and spid and sid as extra1 and extra2.
	 */
	private void insertSelectedItemToHistory(String category,
			String title, String url, String channame,
			String channumb, String img, String extra1, String extra2) {
		// The helper is shared through getInstance; the writable database it returns is not closed
		// here.
		SQLiteHelper sl = SQLiteHelper
				.getInstance(getApplicationContext());
		sl.getWritableDatabase();
		SQLiteDatabase db = sl.getWritableDatabase();

		ContentValues value = new ContentValues();
		value.put("category", category);
		value.put("title", title);
		value.put("url", url);
		value.put("channame", channame);
		value.put("channumb", channumb);
		value.put("img", img);
		value.put("extra1", extra1);
		value.put("extra2", extra2);

		// insert reports a failed row by returning -1, not by throwing, so the catch mainly sees
		// other exceptions. endTransaction in finally commits only if setTransactionSuccessful was
		// reached.
		db.beginTransaction();
		try {
			db.insert("history", null, value);

			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
			// Error in between database transaction
			Log.e("ClearHistory", "Error", e);

		} finally {
			if (db != null) {
				db.endTransaction();
			}

		}
	}

	/**
	 * Returns false when no network is active, because getActiveNetworkInfo then yields null; a
	 * network still connecting counts as online.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * super.onBackPressed already finishes the activity; it then opens VideoController with the
	 * history list as "movies_history".
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		Intent i = new Intent(this, VideoController.class);
		i.putExtra("movies_history", historyMoviesList);
		startActivity(i);
		MoviesActivity.this.finish();

	}

	/**
	 * Registers this activity as the surface callback, so playback starts only once surfaceCreated
	 * fires. It then shows rl and removes it from ll.
	 */
	private void preparePlayer(int top, int left, int w, int h) {

		mSurfaceView = (SurfaceView) findViewById(R.id.surface);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// Push-buffer surfaces were needed by older MediaPlayer versions; newer platforms set this
		// type automatically and ignore the call.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mSurfaceView.setOnClickListener(this);
		mSurfaceView.setOnTouchListener(gestureListener);

		ll = (LinearLayout) findViewById(R.id.linear);
		rl = (FrameLayout) findViewById(R.id.relativeLayout1);

		rl.setVisibility(RelativeLayout.VISIBLE);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
		params.leftMargin = left;
		params.topMargin = top;

		ll.removeView(rl);

	}

	/**
	 * Only the first back press (repeat count 0) is handled: it stops the preview, resets the
	 * state fields and opens VideoController with the uuid. It returns true so the system does no
	 * default back handling, and this activity is not finished here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			releaseMediaPlayer();
			doCleanUp();
			Intent i = new Intent(getApplicationContext(),
					VideoController.class);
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

	/**
	 * Every new surface starts a fresh player for streamUrlPath, matching surfaceDestroyed, which
	 * releases the player when the surface goes away.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		playVideo(streamUrlPath);
	}

	/**
	 * prepareAsync returns at once, and onPrepared later calls startVideoPlayback. The prepared
	 * listener is set before preparation starts so that callback is not missed. Any failure during
	 * setup is only logged, and mMediaPlayer keeps the partly set up player.
	 */
	private void playVideo(String url) {
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setDataSource(url);

			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnSeekCompleteListener(this);
			mMediaPlayer.setOnErrorListener(this);
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Exception in media prep", t);

		}

	}

	/**
	 * Runs only from onPrepared, so the player is ready to start. The progress bar is hidden only
	 * after playback begins.
	 */
	private void startVideoPlayback() {
		mSurfaceHolder.setSizeFromLayout();
		rl.setVisibility(RelativeLayout.VISIBLE);
		mMediaPlayer.start();
		progressBar.setVisibility(ProgressBar.INVISIBLE);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// surfaceCreated plays again on the new surface
		releaseMediaPlayer();
	}

	/**
	 * Returning false makes MediaPlayer call onCompletion next, which then releases the player.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {

	}

	/**
	 * Releases the field's player, not the mp argument, and nulls it so that later
	 * releaseMediaPlayer calls do nothing.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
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

	/**
	 * Clicks on the preview surface. In full screen, rl goes back into ll at 300x200, left 50, top
	 * 15; removeView comes first because a view that already has a parent cannot be added again.
	 * Otherwise the stream opens in an external viewer as video/3gpp.
	 */
	@Override
	public void onClick(View view) {

		if (isFullScreen) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					300, 200);
			params.leftMargin = 50;
			params.topMargin = 15;

			ll.removeView(rl);
			ll.addView(rl, params);
			rl.setLayoutParams(params);
			isFullScreen = false;
			isPlayerVisible = true;

		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(streamUrlPath), "video/3gpp");
			startActivity(i);
		}

	}

	/**
	 * Releases the player even if the surface callbacks have not done so yet.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseMediaPlayer();
		doCleanUp();
	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Distances are in pixels and velocity in pixels per second. A fling counts as horizontal only
	 * if it moves at least 20 px sideways, at 100 px/s or more, and drifts less than 100 px
	 * vertically.
	 */
	class MoviesGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 20;
		private static final int SWIPE_MAX_OFF_PATH = 100;
		private static final int SWIPE_THRESHOLD_VELOCITY = 100;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			float dX = e2.getX() - e1.getX();
			float dY = e1.getY() - e2.getY();
			boolean result = false;

			// For example, a fling from x 300 to x 250 with 10 px of vertical drift and velocityX
			// -800 passes all three checks. Since dX is -50, it calls onSwipeLeft.
			if (Math.abs(dY) < SWIPE_MAX_OFF_PATH && Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY && Math.abs(dX) >= SWIPE_MIN_DISTANCE) {
				if (dX < 0) {
					onSwipeLeft();
				} else {
					onSwipeRight();
				}
				result = true;
			}

			return result;
		}

		/**
		 * Slides the side panel in, but only when it is hidden, so repeated left swipes do not
		 * replay the animation.
		 */
		public void onSwipeLeft() {
			Toast.makeText(getApplicationContext(), "<---", Toast.LENGTH_SHORT).show();

			if (fromRightLayout.getVisibility() == LinearLayout.GONE) {
				Animation fadeInAnimation = AnimationUtils.loadAnimation(MoviesActivity.this, R.anim.right_to_left);
				fromRightLayout.startAnimation(fadeInAnimation);
				fromRightLayout.setVisibility(LinearLayout.VISIBLE);
			}
		}

		/**
		 * Hides the panel only when it is visible, but always clears the category flag and resets
		 * the grid to the text search on "".
		 */
		public void onSwipeRight() {
			Toast.makeText(getApplicationContext(), "--->",Toast.LENGTH_SHORT).show();
			if (fromRightLayout.getVisibility() == LinearLayout.VISIBLE) {
				Animation fadeInAnimation = AnimationUtils.loadAnimation(MoviesActivity.this, R.anim.right_to_left_dismiss);
				fromRightLayout.startAnimation(fadeInAnimation);
				fromRightLayout.setVisibility(LinearLayout.GONE);
			}

			fromCategories = false;
			cursorAdapter.getFilter().filter("");
		}
	}

	/**
	 * Resets the video size and readiness flags; it does not touch the player itself.
	 */
	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	/**
	 * doInBackground runs the GET to resp off the UI thread and returns null. onPostExecute then
	 * builds the playlist URL from resultJson and linkURL on the UI thread and starts the viewer.
	 */
	private class RequestResponseAsyncTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPostExecute(String result) {

			
			// If the request failed or had no entity, resultJson keeps its earlier value, and a
			// null one is written as "null" by string concatenation.
			String path = urlPrefix + resultJson + "/vod/"
					+ "smil:" + linkURL + ".smil" + "/playlist.m3u8?s=" + resultJson
					+ "&bcod=" + uuid;
			Log.d("VOD", "VOD URL -> " + path);

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(path),
					"video/3gpp");
			startActivity(i);

		}

		@Override
		protected String doInBackground(Void... params) {
			postInitData();
			return null;
		}

		public void postInitData() {

			JSONObject json = new JSONObject();
			HttpClient httpclient = Utilities.getNewHttpClient();
			HttpGet httpget = new HttpGet(resp);
			// The box id travels as a cookie named "box" as well as in the playlist URL's bcod
			// parameter.
			httpget.addHeader("Cookie","box="+uuid);

			try {

				httpResponse = httpclient.execute(httpget);
				HttpEntity entity = httpResponse.getEntity();

				if (entity != null) {
					InputStream instream = entity.getContent();

					// The whole reply body is kept as one string and placed verbatim in the
					// playlist URL.
					resultJson = Utilities.convertStreamToString(instream);
					Log.d("JSON", "JSON Result -> " + resultJson);
					instream.close();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();

			}

		}
	}

	/**
	 * Makes the same request as the movie task, to the same resp, but the playlist URL uses
	 * trailerLinkURL instead of linkURL.
	 */
	private class RequestTrailerResponseAsyncTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPostExecute(String result) {

			
			String path = urlPrefix + resultJson + "/vod/"
					+ "smil:" + trailerLinkURL + ".smil" + "/playlist.m3u8?s=" + resultJson
					+ "&bcod=" + uuid;
			Log.d("VOD", "VOD URL -> " + path);

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(path),
					"video/3gpp");
			startActivity(i);

		}

		@Override
		protected String doInBackground(Void... params) {
			postInitData();
			return null;
		}

		public void postInitData() {

			JSONObject json = new JSONObject();
			HttpClient httpclient = Utilities.getNewHttpClient();
			HttpGet httpget = new HttpGet(resp);
			httpget.addHeader("Cookie", "box="+uuid);

			try {

				httpResponse = httpclient.execute(httpget);
				HttpEntity entity = httpResponse.getEntity();

				if (entity != null) {
					InputStream instream = entity.getContent();

					resultJson = Utilities.convertStreamToString(instream);
					Log.d("JSON", "JSON Result -> " + resultJson);
					instream.close();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();

			}

		}
	}

	/**
	 * Loads every followed link in the same WebView and returns true, so the system browser is
	 * never opened.
	 */
	private class MyBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Fills grid cells itself instead of relying on the from/to mapping. It adds the price line
	 * (coin and cost) and the poster image, and replaces a plot stored as "null".
	 */
	public class ContactListCursorAdapter extends SimpleCursorAdapter {

		private Context context;
		private int layout;

		public ContactListCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.context = context;
			this.layout = layout;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// getCursor() is the cursor CursorAdapter passes in, already moved to the row being
			// built.
			Cursor c = getCursor();

			final LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(layout, parent, false);

			int titleCol = c.getColumnIndex("title");
			String title = c.getString(titleCol);
			
			int genreCol = c.getColumnIndex("genre");
			String genre = c.getString(genreCol);
			
			int descriptionCol = c.getColumnIndex("plot");
			String description = c.getString(descriptionCol);
			
			int imgCol = c.getColumnIndex("thumb");
			String img = c.getString(imgCol);
			
			int spidCol = c.getColumnIndex("spid");
			String spid = c.getString(spidCol);
			
			int sidCol = c.getColumnIndex("sid");
			String sid = c.getString(sidCol);
			
			// The coin column is shown before the cost: coin "$" with cost "4.99" displays "Price:
			// $ 4.99".
			int signCol = c.getColumnIndex("coin");
			String sign = c.getString(signCol);
			
			int costCol = c.getColumnIndex("cost");
			String cost = c.getString(costCol);

			TextView title_text = (TextView) v.findViewById(R.id.titleprogTxtView);
			if (title_text != null) {
				title_text.setText(title);
			}

			TextView genre_text = (TextView) v.findViewById(R.id.categoryTxtView);
			if(genre_text != null){
				genre_text.setText(genre);
			}
			
			TextView description_text = (TextView) v.findViewById(R.id.descriptionTxtView);
			if(description_text != null){
				
				// Rows whose plot holds the text "null" get a fixed message instead.
				if(description.equals("null")){
				description_text.setText("No description provided for that movie.");
	
				} else {
					description_text.setText(description);

				}
			}
			
			TextView price_text = (TextView) v.findViewById(R.id.priceTextView);
			if(price_text != null){
				price_text.setText("Price: "+sign+" "+cost);
			}

			ImageView img_view = (ImageView) v.findViewById(R.id.movieImgView);
			if (img_view != null) {
				// Uses the same poster URL scheme as the details dialog, with movie10_1 as the
				// placeholder.
				UrlImageViewHelper.setUrlDrawable(img_view, urlPrefix + ip
						+ "/vodImages/"+spid+"/" + sid + "/" + img, R.drawable.movie10_1);

			}

			return v;
		}

		/**
		 * CursorAdapter calls bindView for recycled views and also right after newView, so a new
		 * cell is filled twice with the same values.
		 */
		@Override
		public void bindView(View v, Context context, Cursor c) {

			int titleCol = c.getColumnIndex("title");
			String title = c.getString(titleCol);
			
			int genreCol = c.getColumnIndex("genre");
			String genre = c.getString(genreCol);
			
			int descriptionCol = c.getColumnIndex("plot");
			String description = c.getString(descriptionCol);
			
			int imgCol = c.getColumnIndex("thumb");
			String img = c.getString(imgCol);
			
			int spidCol = c.getColumnIndex("spid");
			String spid = c.getString(spidCol);
			
			int sidCol = c.getColumnIndex("sid");
			String sid = c.getString(sidCol);
			
			int signCol = c.getColumnIndex("coin");
			String sign = c.getString(signCol);
			
			int costCol = c.getColumnIndex("cost");
			String cost = c.getString(costCol);

			TextView title_text = (TextView) v.findViewById(R.id.titleprogTxtView);
			if (title_text != null) {
				title_text.setText(title);
			}

			TextView genre_text = (TextView) v.findViewById(R.id.categoryTxtView);
			if(genre_text != null){
				genre_text.setText(genre);
			}
			
			TextView description_text = (TextView) v.findViewById(R.id.descriptionTxtView);
			if(description_text != null){
				
				if(description.equals("null")){
				description_text.setText("No description provided for that movie.");
	
				} else {
					description_text.setText(description);

				}
			}
			
			TextView price_text = (TextView) v.findViewById(R.id.priceTextView);
			if(price_text != null){
				price_text.setText("Price: "+sign+" "+cost);
			}

			ImageView img_view = (ImageView) v.findViewById(R.id.movieImgView);
			if (img_view != null) {
				UrlImageViewHelper.setUrlDrawable(img_view, urlPrefix + ip
						+ "/vodImages/"+spid+"/" + sid + "/" + img, R.drawable.movie10_1);

			}

		}

	}

}
