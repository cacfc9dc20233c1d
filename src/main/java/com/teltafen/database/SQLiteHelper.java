/*
 * Defines the schema of one SQLite database file and hands out a single shared open-helper for it.
 * Other code uses the column-name constants to build queries against the seven tables, and these
 * constants mirror the literal CREATE TABLE strings. The platform calls onCreate the first time
 * the file is opened. It calls onUpgrade when the stored version is lower than DATABASE_VERSION,
 * and that method drops every table and then rebuilds the empty schema through onCreate, so no
 * stored rows survive an upgrade. Callers get the helper only through getInstance, which keeps one
 * instance in a static field.
 */
package com.teltafen.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This is a Class to Create and Manage Database.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
	public static final String TAG = "SQLiteHelper";
    
    /** The variable for Database Name */
	public static final String DATABASE_NAME = "ianywhere.db";
	
	/** The variable for Database Version */
	public static final int DATABASE_VERSION = 14;
    
	/** The variable for channels table */
	public static final String TABLE_CHANNELS = "channels";
	/** The variable for categories table */
	public static final String TABLE_CATEGORIES = "categories";
	/** The variable for movies table */
	public static final String TABLE_MOVIES = "movies";
	/** The variable for programs table */
	public static final String TABLE_PROGRAMS = "programs";
	
	/** The variable for recordings table */
	public static final String TABLE_RECORDINGS = "recordings";

	public static final String TABLE_HISTORY = "history";

	public static final String TABLE_CONNECTED_DEVICES = "connecteddevices";

	/**
	 * Each table has its own autoincrement _id key, separate from the text id that arrives with
	 * the data, and programs.chan is joined against this text id rather than _id. The CREATE
	 * strings below spell the column names literally instead of using these constants, so renaming
	 * a constant does not rename a column, and the two must be edited together.
	 */
	public static final String CHANNEL_COL_ID = "_id";
	public static final String CHANNEL_COL_CHAN_ID = "id";
	public static final String CHANNEL_COL_CHAN_SID = "sid";
	public static final String CHANNEL_COL_CHAN_PGID = "pgid";
	public static final String CHANNEL_COL_CHAN_STREAMER = "streamer";
	public static final String CHANNEL_COL_CHAN_MENC = "menc";
	public static final String CHANNEL_COL_CHAN_NAME = "name";
	public static final String CHANNEL_COL_CHAN_PID = "pid";
	public static final String CHANNEL_COL_CHAN_URL = "url";
	public static final String CHANNEL_COL_CHAN_ENC = "enc";
	
	
	public static final String CATEGORIE_COL_ID = "_id";
	public static final String CATEGORIE_COL_CAT_ID = "id";
	public static final String CATEGORIE_COL_DESC = "desc";
	public static final String CATEGORIE_COL_PARENT = "parent";
	
	
	public static final String MOVIE_COL_ID = "_id";
	public static final String MOVIE_COL_MOVIE_ID = "id";
	public static final String MOVIE_COL_TITLE = "title";
	public static final String MOVIE_COL_RENT = "rent";
	public static final String MOVIE_COL_IX = "ix";
	public static final String MOVIE_COL_NPG = "npg";
	public static final String MOVIE_COL_LST = "lst";
	public static final String MOVIE_COL_DUR = "dur";
	public static final String MOVIE_COL_YR = "yr";
	public static final String MOVIE_COL_GENRE = "genre";
	public static final String MOVIE_COL_TRLURL = "trlurl";
	public static final String MOVIE_COL_CATEG = "categ";
	public static final String MOVIE_COL_THUMB = "thumb";
	/**
	 * The column is spelled pID, and since SQLite matches column names regardless of case, a query
	 * written with pid reaches the same column.
	 */
	public static final String MOVIE_COL_PID = "pID";
	public static final String MOVIE_COL_SPID = "spid";
	public static final String MOVIE_COL_DIRECTORS = "directors";
	public static final String MOVIE_COL_NEW = "new";
	public static final String MOVIE_COL_SPIDALT = "spidalt";
	public static final String MOVIE_COL_RESELLING = "reselling";
	public static final String MOVIE_COL_ACTORS = "actors";
	public static final String MOVIE_COL_IPG = "ipg";
	public static final String MOVIE_COL_SID = "sid";
	public static final String MOVIE_COL_COST = "cost";
	public static final String MOVIE_COL_LINK = "link";
	public static final String MOVIE_COL_STREAMER = "streamer";
	public static final String MOVIE_COL_MCAT = "mcat";
	public static final String MOVIE_COL_PG = "pg";
	public static final String MOVIE_COL_PLOT = "plot";
	public static final String MOVIE_COL_COIN = "coin";
	
	
	public static final String PROGRAM_COL_ID = "_id";
	public static final String PROGRAM_COL_CHAN = "chan";
	public static final String PROGRAM_COL_CAT = "cat";
	public static final String PROGRAM_COL_PGID = "pgid";
	public static final String PROGRAM_COL_NPG = "npg";
	public static final String PROGRAM_COL_SERIESID = "seriesid";
	public static final String PROGRAM_COL_PID = "pid";
	public static final String PROGRAM_COL_EPNO = "epNo";
	public static final String PROGRAM_COL_TITLE = "title";
	public static final String PROGRAM_COL_PG = "pg";
	/**
	 * start and end are declared text, but the program search divides start by 1000 and formats it
	 * with 'unixepoch', so the values are read as epoch milliseconds.
	 */
	public static final String PROGRAM_COL_START = "start";
	public static final String PROGRAM_COL_PTYP = "ptyp";
	public static final String PROGRAM_COL_FR = "fr";
	public static final String PROGRAM_COL_DESC = "descr";
	public static final String PROGRAM_COL_EPGID = "epgid";
	public static final String PROGRAM_COL_END = "end";
	
	
	
	
	
	public static final String RECORDINGS_COL_ID = "_id";
	public static final String RECORDINGS_COL_PRODID = "prodid";
	public static final String RECORDINGS_COL_TITLE = "title";
	public static final String RECORDINGS_COL_DESCR = "descr";
	public static final String RECORDINGS_COL_START = "start";
	public static final String RECORDINGS_COL_END = "end";
	public static final String RECORDINGS_COL_FILE = "file";
	public static final String RECORDINGS_COL_SERIES_ID = "serid";
	public static final String RECORDINGS_COL_IMAGE_URL = "image";
	
	
	public static  final  String HISTORY_COL_ID = "_id";
	public static  final  String HISTORY_COL_CATEGORY = "category";
	public static  final  String HISTORY_COL_TITLE = "title";
	public static  final  String HISTORY_COL_URL = "url";
	public static  final  String HISTORY_COL_CHANNEL_NAME = "channame";
	public static  final  String HISTORY_COL_CHANNEL_NUMBER = "channumb";
	public static  final  String HISTORY_COL_CHANNEL_IMAGE = "img";
	public static  final  String HISTORY_COL_EXTRA_1 = "extra1";
	public static  final  String HISTORY_COL_EXTRA_2 = "extra2";
	/**
	 * No CREATE string declares rowid, because it names SQLite's implicit row key; in history that
	 * key holds the same value as _id, since _id is an integer primary key.
	 */
	public static  final  String HISTORY_COL_ROWID = "rowid";

	/**
	 * Holds the one helper returned by getInstance; it is null until the first call and is never
	 * cleared.
	 */
	private static SQLiteHelper dbInstance = null;
	
	/**
	 * Create table query for channels.
	 */
	private static final String CREATE_TABLE_CHANNELS = "CREATE TABLE channels (" +
			"_id integer primary key autoincrement, " +
			"id text, " +
			"sid text, " +
			"pgid text, " +
			"streamer text, " +
			"menc text, " +
			"name text, " +
			"pid text, " +
			"url text, " +
			"enc text" +
			");";
	
	/**
	 * Create table query for categories.
	 */
	private static final String CREATE_TABLE_CATEGORIES = "CREATE TABLE categories (" +
			"_id integer primary key autoincrement, " +
			"id text, " +
			"desc text, " +
			"parent text" +
			");";
	
	/**
	 * Create table query for movies.
	 */
	private static final String CREATE_TABLE_MOVIES = "CREATE TABLE movies (" +
			"_id integer primary key autoincrement, " +
			"genre text, " +
			"streamer text, " +
			"npg text, " +
			"link text, " +
			"ipg text, " +
			"categ text, " +
			"plot text, " +
			"id text, " +
			"title text, " +
			"pID text, " +
			"mcat text, " +
            "rent text, " +
            "actors text, " +
            "reselling text, " +
            "sid text, " +
            "spid text, " +
            "spidalt text, " +
            "coin text, " +
			"ix text, " +
			"trlurl text, " +
			"cost text, " +
			"lst text, " +
			"new text, " +
			"pg text, " +
			"dur text, " +
			"yr text, " +
			"directors text, " +
			"thumb text" +
			");";
	
	/**
	 * Create table query for programs.
	 */
	private static final String CREATE_TABLE_PROGRAMS = "CREATE TABLE programs (" +
			"_id integer primary key autoincrement, " +
			"chan text, " +
			"cat text, " +
			"pgid text, " +
			"npg text, " +
			"seriesid text, " +
			"pid text, " +
			"epNo text, " +
			"title text, " +
			"pg text, " +
			"start text, " +
			"ptyp text, " +
			"fr text, " +
			"descr text, " +
			"epgid text, " +
			"end text" +
			");";

	/**
	 * Create table query for recordings
	 */

	private static final String CREATE_TABLE_RECORDINGS = "CREATE TABLE recordings (" +
			"_id integer primary key autoincrement, " +
			"prodid text, " +
			"title text, " +
			"descr text, " +
			"start text, " +
			"end text, " +
			"file text" +
			");";

	/**
	 * Rows are told apart by the free-text category column, and the search code reads the newest
	 * row whose category is 'channel'.
	 */
	private static final String CREATE_TABLE_HISTORY = "CREATE TABLE history (" +
			"_id integer primary key autoincrement, " +
			"category text, " +
			"title text, " +
			"url text, " +
			"channame text, " +
			"channumb text, " +
			"img text, " +
			"extra1 text, " +
			"extra2 text" +
			");";

	/**
	 * No constant above names these columns; TABLE_CONNECTED_DEVICES is the only constant that
	 * refers to this table.
	 */
	private static final String CREATE_TABLE_CONNECTED_DEVICES = "CREATE TABLE connecteddevices (" +
			" _id integer primary key autoincrement, " +
			" assetid  text, " +
			"status text, " +
			"stbid text, " +
			"description text, " +
			"devicetype text, " +
			"uuid text" +
			");";


	
	/**
	 * Private, so instances come only from getInstance; the null argument selects the default
	 * cursor factory.
	 */
	private SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot each build a helper. The application
	 * context is kept instead of the caller's, so holding the singleton does not keep an activity
	 * alive, and the context passed on later calls is ignored.
	 */
	public static synchronized SQLiteHelper getInstance(Context context){
		if (dbInstance == null) {
			dbInstance = new SQLiteHelper(context.getApplicationContext());
		}
		return dbInstance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The seven statements run in order inside one try block, so if one fails the rest are
		// skipped and the error is only printed; if channels fails, for example, none of the six
		// later tables exist. Because the exception is caught here, the platform still records the
		// new version and will not run onCreate again on the next open.
		try {
			db.execSQL(CREATE_TABLE_CHANNELS);
			Log.d("CREATE TABLE", "Table CHANNELS created successfully.");
			
			db.execSQL(CREATE_TABLE_CATEGORIES);
			Log.d("CREATE TABLE", "Table CATEGORIES created successfully.");
			
			db.execSQL(CREATE_TABLE_MOVIES);
			Log.d("CREATE TABLE", "Table MOVIES created successfully.");
			
			db.execSQL(CREATE_TABLE_PROGRAMS);
			Log.d("CREATE TABLE", "Table PROGRAMS created successfully.");

			db.execSQL(CREATE_TABLE_RECORDINGS);
			Log.d("CREATE TABLE", "Table RECORDINGS created successfully.");

			db.execSQL(CREATE_TABLE_HISTORY);
			Log.d("CREATE TABLE", "Table HISTORY created successfully.");

			db.execSQL(CREATE_TABLE_CONNECTED_DEVICES);
			Log.d("CREATE TABLE", "Table CONNECTEDDEVICES created successfully.");

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores both version numbers: an upgrade from any older version drops all seven tables and
	 * rebuilds them, so cached data has to be fetched again. Raising DATABASE_VERSION is what
	 * triggers this on existing files. Lowering it reaches SQLiteOpenHelper's default onDowngrade,
	 * which this class does not override and which throws.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", recreating the Database");
	        
        // IF EXISTS lets each drop succeed even when that table is absent from the file.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MOVIES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROGRAMS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDINGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONNECTED_DEVICES);

        Log.d("UPGRADE TABLES", "All Tables Upgraded to latest Version Successfully.");
        
        // Recreation has to come after all the drops, because the CREATE statements have no IF NOT
        // EXISTS and would fail on a table that still exists.
        onCreate(db);
	}

	
}
