/*
 * Reads the categories table and the Movies table for a category tree. Top-level categories are
 * rows whose parent is -1, and children are found by their parent value. Movies are matched by a
 * substring test on their categ column, either for one category or for a list of them. open() must
 * run before the methods that use the database field. The movie lookups fetch their own readable
 * database instead.
 */
package com.teltafen.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class CategoriesDAO {
	// Database fields
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	/**
	 * Column order fixes cursor indexes: 0 id, 1 _id, 2 desc, 3 parent.
	 */
	private String[] allCategoriesColumns = { "id", "_id", "desc", "parent" };

	public CategoriesDAO(Context context) {
		dbHelper = SQLiteHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public Cursor fetchCategoriesList() {
		// The -1 parent marks a root category, so this returns only the top level.
		Cursor cursor = database.query("categories", allCategoriesColumns, "parent = -1", null,
				null, null, null);

		return cursor;
	}
	
	public Cursor fetchSubCategoriesList(String categoryID) {
		Cursor cursor = database.query("categories", allCategoriesColumns, "parent = ?",
				new String[] { String.valueOf(categoryID) }, null, null, null);

		return cursor;
	}
	
	/**
	 * The query is the same as fetchParentDescription's: the row whose id equals the argument,
	 * with all four columns.
	 */
	public Cursor fetchParentId(String idToCheck) {
		Cursor cursor = database.query("categories", allCategoriesColumns, "id = ?",
				new String[] { String.valueOf(idToCheck) }, null, null, null);

		return cursor;
	}
	
	public Cursor fetchParentDescription (String parentID){
		Cursor cursor = database.query("categories", allCategoriesColumns, "id = ?",
				new String[] { String.valueOf(parentID) }, null, null, null);

		return cursor;
	}
	
	public Cursor fetchSubCategoriesIDs(String parentID){
		// LIKE with wildcards on both sides matches any parent value that contains the text, so
		// "1" also matches "12" and "21".
		String strSQL = "select * from categories where parent like ?";
		Cursor cursor = database.rawQuery(strSQL, new String[] { "%" + parentID + "%" });
		return cursor;
	}
	
	/**
	 * Returns movies whose categ contains any of the ids. On an exception, null is returned.
	 */
	public Cursor moviesFromSubCategories(ArrayList<String> catid){
		Cursor cursor = null;

		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			StringBuilder query = new StringBuilder();
			ArrayList<String> args = new ArrayList<String>();
			
			query.append("select * from Movies where  ");
			// Each id adds one LIKE term, joined by OR except after the last. For ["3","7"] the
			// query ends with "categ like ? OR  categ like ?" and the arguments are "%3%" and
			// "%7%". An empty list leaves nothing after "where", so the query fails and null is
			// returned.
			for (int i = 0; i < catid.size(); ++i) {
				  if(i<catid.size()-1)
				      query.append("  categ  like ? OR");
				  else
					 query.append("  categ  like ?");
				  args.add("%" + catid.get(i) + "%");
				}
			query.append(";");
			Log.d("@MoviesFromSubCategories", "SQL IS: "+query.toString());
			cursor = db.rawQuery(query.toString(), args.toArray(new String[0]));
			
		} catch (Exception e) {
		}

		return cursor;
	}
	
	public Cursor moviesFromSubCategory(String categoryID){
		Cursor cursor = null;

		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String strSQL = "select * from Movies where  categ  like ?";
			// This is a substring match, so id "4" also matches a categ of "14". Any exception
			// leaves the cursor null.
			cursor = db.rawQuery(strSQL, new String[] { "%" + categoryID + "%" });
			
		} catch (Exception e) {
		}

		return cursor;
	}

}
