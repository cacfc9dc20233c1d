/*
 * Runs read queries against the database from SQLiteHelper and returns the results as cursors or a
 * string array. The constructor stores the shared helper in a static field, so the static search
 * methods depend on at least one instance having been built first. Until then the helper is null,
 * and those methods catch the resulting exception and return null. Only fetchLastBroadcast uses
 * the instance's database field, which open() fills. Every returned cursor is left open for the
 * caller to close.
 */
package com.teltafen.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class SearchDataSource {
	
	
    /**
     * Static and overwritten by each constructor call; because getInstance returns the singleton,
     * every write stores the same object.
     */
    private static SQLiteHelper dbHelper;

	private  SQLiteDatabase database;

	private String[] allHistoryChannelColumns = { SQLiteHelper.HISTORY_COL_ID,
			SQLiteHelper.HISTORY_COL_CATEGORY,
			SQLiteHelper.HISTORY_COL_TITLE,
			SQLiteHelper.HISTORY_COL_URL,
			SQLiteHelper.HISTORY_COL_CHANNEL_NAME,
			SQLiteHelper.HISTORY_COL_CHANNEL_NUMBER,
			SQLiteHelper.HISTORY_COL_CHANNEL_IMAGE,
			SQLiteHelper.HISTORY_COL_EXTRA_1,
			SQLiteHelper.HISTORY_COL_EXTRA_2 };

    public SearchDataSource(Context context) {
        dbHelper = SQLiteHelper.getInstance(context);
    }

	 public void open() throws SQLException {
		 
		    database = dbHelper.getWritableDatabase();
		 
		  }
	  
	  /**
	   * Closes the shared singleton helper, which also closes its database for every other user;
	   * fetchLastBroadcast reopens it through open() when it finds the database closed.
	   */
	  public void close() {
		 
	    dbHelper.close();
	    
	  }

	public String[][] SelectAllMoviesData() {

		String strSQL="";
		String[][] strData=null;
		try
		{

			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// Movies resolves to the movies table because SQLite table names ignore case.
			strSQL="select thumb, title, plot, genre, link, streamer from Movies;";

			Cursor cursor = db.rawQuery(strSQL, null);

			// looping through all rows and adding to list
			if (cursor != null && cursor.moveToFirst()) {

				// The array is sized as rows by the six selected columns, and the loop copies
				// thumb, title, plot and genre into indexes 0 to 3. With no rows, strData stays
				// null and null is returned. A null cursor makes close() throw, which the catch
				// also turns into null.
				strData = new String[cursor.getCount()][cursor.getColumnCount()];
				int i=0;

				do{

					strData[i][0] =cursor.getString(0);
					strData[i][1] =cursor.getString(1);
					strData[i][2] =cursor.getString(2);
					strData[i][3] =cursor.getString(3);

					i++;

				}while (cursor.moveToNext());

			}
			cursor.close();

		}
		catch(Exception Ex)
		{
			return null;
		}

		return strData;
	}



	public Cursor SelectAllData() {

		String strSQL="";
		Cursor cursor = null;
		try
		{

			SQLiteDatabase db = dbHelper.getReadableDatabase();

			strSQL="select * from Movies;";

			cursor = db.rawQuery(strSQL, null);

		}
		catch(Exception Ex)
		{}

		return cursor;
	}

	public Cursor fetchLastBroadcast() {

		// open() must have run once before this call, because a null database field throws here;
		// the isOpen check only covers reopening after close().
		if (!database.isOpen())
			open();

		// The limit is carried in the orderBy argument, which gives ORDER BY _id DESC limit 1.
		// With autoincrement keys, that picks the most recently inserted row whose category is
		// 'channel'.
		Cursor cursor = database.query(SQLiteHelper.TABLE_HISTORY, allHistoryChannelColumns,
				SQLiteHelper.HISTORY_COL_CATEGORY +" = 'channel'", null, null, null,
				SQLiteHelper.HISTORY_COL_ID + " DESC limit 1");

		return cursor;
	}

	// searching movies
	public static Cursor SearchOnMoviesData(String keyword) {

		String strSQL="";
		Cursor cursor = null;
		try
		{

			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// Each '%'||?||'%' wraps the bound keyword, so "war" becomes the pattern %war%. The
			// same argument is bound four times because each placeholder needs its own value.
			// Wildcards in the keyword are not escaped, and String.valueOf turns a null keyword
			// into the text "null".
			strSQL="select * from Movies where " +
					"title like '%'||?||'%' "+
					" or plot like '%'||?||'%'"+
					" or actors like '%'||?||'%'"+
					" or directors like '%'||?||'%'"+
					";";

			String arg = String.valueOf(keyword);
			cursor = db.rawQuery(strSQL, new String[] {arg, arg, arg, arg});

		}
		catch(Exception Ex)
		{}

		return cursor;
	}
	
	
public static Cursor SearchOnChannelsData(String keyword) {
		
		String strSQL="";
		Cursor cursor = null;
		try
		{

			SQLiteDatabase db = dbHelper.getReadableDatabase();

			strSQL="select * from Channels where " +
				   "name like '%'||?||'%';";

			cursor = db.rawQuery(strSQL, new String[] {String.valueOf(keyword)});

		}
		catch(Exception Ex)
		{}

		return cursor;
	}
	
	public static Cursor SearchOnRecordingsData(String keyword) {
		
		String strSQL="";
		Cursor cursor = null;
		try
		{

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// prodid is selected twice, the second time under the alias channelname.
			strSQL="select recordings._id, prodid, title, descr, start, end, file, prodid as channelname from recordings " +
					" where title like '%'||?||'%' "+" or descr like '%'||?||'%';";

			String arg = String.valueOf(keyword);
			cursor = db.rawQuery(strSQL, new String[] {arg, arg});

			// getCount forces the query to run here, so a query error surfaces inside the try and
			// yields null.
			System.out.println("SearchOnRecordingsData: " + strSQL + " size: " + cursor.getCount());
		  

		}
		catch(Exception Ex)
		{
			cursor = null;
		}

		return cursor;
	}

    public static Cursor SearchOnProgramsData(String keyword) {
		
		String strSQL="";
		Cursor cursor = null;
		try
		{

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The inner join leaves out programs whose chan matches no channels.id. mixedName
			// joins chan and the channel name with a space, so "5" and "News" give "5 News".
			// progtime treats start as milliseconds, so 3600000 becomes 3600 seconds before it is
			// converted to local time.
			strSQL="select Programs._id, title, descr, chan, chan ||' ' ||channels.name as mixedName, datetime(start/1000, 'unixepoch', 'localtime') as progtime, " +
					"seriesid, channels.name, channels.streamer, start, end, ptyp, channels.pgid, cat, epNo, channels.pid " +
					"from Programs inner join Channels on Programs.chan = Channels.id where title like '%'||?||'%' ;";

			cursor = db.rawQuery(strSQL, new String[] {String.valueOf(keyword)});
		  

		}
		catch(Exception Ex)
		{}

		return cursor;
	}
	
	
    public static Cursor SearchOnAllDataForCategory (String keyword) {
    	String strSQL="";
    	
		Cursor cursor = null;
		try
		{
			
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			strSQL="select * from Movies where categ like '%'||?||'%';";
			
			Log.d("SearchOnAllDataForCategory", "SQL: "+strSQL);
			
			cursor = db.rawQuery(strSQL, new String[] {String.valueOf(keyword)});
		  
	
		}
		catch(Exception Ex)
		{}
		
		return cursor;
    	
    }
    
    
    public static Cursor moviesFromSubCategoriesID(ArrayList<String> catid) {
    	Cursor cursor = null;
    	try
		{
			
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
		StringBuilder sql = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		
		sql.append("select * from Movies where  ");
		
		// Builds one LIKE per category id, joined with OR; for ["3","7"] the two placeholders are
		// bound to "3" and "7". Matching is by substring, so "3" also matches a categ containing
		// "13". An empty list leaves "where ;", whose syntax error is caught and returns null.
		for(int i =0; i < catid.size(); i++)
		{
			if(i < catid.size() -1)
			{
				sql.append("  categ  like '%'||?||'%' OR");
			}
			else
			{
				sql.append("  categ  like '%'||?||'%'");
			}
			args.add(String.valueOf(catid.get(i)));
		}
		
		sql.append(";");
		Log.d("MoviesFromSubCategories", "SQL: "+sql.toString());
		cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));
	
		}
		catch(Exception Ex)
		{}
    	
		return cursor;

    	}
    
    public static Cursor getMovieDetailsFromSTB(String movieId)
    {
    	String strSQL="";
		Cursor cursor = null;
		try
		{
			
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			// Matches pID exactly, unlike the LIKE searches above.
			strSQL="select * from Movies where pID = ?;";
			
			Log.d("getMovieDetailsFromSTB", "SQL: "+strSQL);
			
			cursor = db.rawQuery(strSQL, new String[] {String.valueOf(movieId)});
		  
	
		}
		catch(Exception Ex)
		{}
		
		return cursor;
    }
    
}
