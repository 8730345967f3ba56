/*
 * Wraps one SQLite database holding a single table of entries, each with a text, an optional
 * author and a favorite flag. On first open, the helper creates the table and fills it from the
 * raw "source" resource, one row per non-empty line. Callers must call open before any query or
 * update and call close when done. The read methods return raw cursors that callers close.
 * getDBData sets the favorites-first order by which the list and the pager both number their
 * entries.
 */
package com.quarobex.timemanagementtips;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class DB {

    private static final String DB_NAME = "myDB"; 
    private static final int DB_VERSION = 1;
    private static final String DB_TABLE = "mytable";       
    public static final String COLUMN_TXT = "txt";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_FAV = "fav";
    public static final String COLUMN_ID = "_id";
        
    /**
     * fav holds 0 or 1 as written by onCreate, setFav and ClearFavs; _id is the key setFav
     * targets.
     */
    private static final String DB_CREATE =
        "create table " + DB_TABLE + " (" +
        COLUMN_ID + " integer primary key autoincrement," +
        COLUMN_AUTHOR + " text," +
        COLUMN_TXT + " text," +
        COLUMN_FAV + " integer" +
        ");";
            
    private final Context mCtx;
    private DBHelper mDBHelper;
    private SQLiteDatabase mDB;
    
    public DB(Context ctx) {
        mCtx = ctx;
    }
    
    public void open() {
        mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);

        // getWritableDatabase runs DBHelper.onCreate when the database does not exist yet, so the
        // first open also imports the resource.
        mDB = mDBHelper.getWritableDatabase();
    }    

    public void close() {
        // Closing the helper closes mDB; before open, mDBHelper is null and nothing happens.
        if (mDBHelper!=null) mDBHelper.close();
    }
    
    public Cursor getABC() {
        // COLLATE NOCASE makes DISTINCT treat "a" and "A" as one letter, so each appears once,
        // under the name "letter" that ListActivity reads.
        String sqlQuery = "select DISTINCT (substr(" + COLUMN_TXT + ",1,1) COLLATE NOCASE) AS \"letter\" from " + DB_TABLE + " ORDER BY \"letter\" ASC";
                
        return mDB.rawQuery(sqlQuery, null);
    }    
    
    // Favorites first, then alphabetically
    public Cursor getDBData() {
    	// The CASE maps fav = 1 to 0 and everything else to 1, so favorites sort first; within
    	// each group, text sorts case-insensitively.
    	String sqlQuery = "select * from " + DB_TABLE +" ORDER BY case " + COLUMN_FAV + " WHEN 1 THEN 0 ELSE 1 END, " + COLUMN_TXT + "  COLLATE NOCASE ASC";
    	
    	return mDB.rawQuery(sqlQuery, null);
    }
    
    public void setFav(Integer val, Integer _id) {
        ContentValues cv = new ContentValues();        
        cv.put(COLUMN_FAV, val);        
        // Only the row with this _id changes.
        mDB.update(DB_TABLE, cv, "_id = ?", new String[] {_id.toString()});
    }    
      
    public void ClearFavs() {
        ContentValues cv = new ContentValues();        
        cv.put(COLUMN_FAV, 0);        
        // Resets every favorite in one update.
        mDB.update(DB_TABLE,  cv, COLUMN_FAV + " = ?", new String[] {"1"});
    }   
    
    public boolean hasFavs() {
    	String sqlQuery = "select count(" + COLUMN_ID + ") from " + DB_TABLE + " WHERE " + COLUMN_FAV + " = 1";
    	Cursor mCount= mDB.rawQuery(sqlQuery, null);
    	
    	// count() without GROUP BY always returns one row, so moveToFirst succeeds even on an
    	// empty table.
    	mCount.moveToFirst();
    	int count= mCount.getInt(0);
    	mCount.close();
    	
    	if(count > 0){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    private class DBHelper extends SQLiteOpenHelper {

      public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
          int version) {
        super(context, name, factory, version);
      }

      // Constructs database and fills it from the raw "source" resource
      @Override
      public void onCreate(SQLiteDatabase db) {

    	  StringTokenizer txtTokens;
    	  try{
	    	  // The resource is looked up by name at run time; readRawTextFile returns null on a
	    	  // read error and StringTokenizer then throws, so both cases land in the catch, which
	    	  // shows a toast and returns before the table is created.
	    	  String text = readRawTextFile(mCtx, mCtx.getResources().getIdentifier("source", "raw", "com.quarobex.timemanagementtips"));
	    	  // On Android the separator is "\n", the terminator readRawTextFile writes;
	    	  // StringTokenizer skips empty tokens, so blank lines give no rows.
	    	  txtTokens = new StringTokenizer(text, System.getProperty("line.separator"));
    	  } catch (Exception e) {
    		  Toast.makeText(mCtx, mCtx.getResources().getString(R.string.resource_reading_error), Toast.LENGTH_SHORT).show();
    		  return;
    	  }
        	  
        db.execSQL(DB_CREATE);

        // One ContentValues is reused; all three columns are put again for each line, so no value
        // carries over.
        ContentValues cv = new ContentValues();
        while(txtTokens.hasMoreTokens()) {
        	// Each line is "text|author", author is optional
        	StringTokenizer tmpToken = new StringTokenizer(txtTokens.nextToken(), "|");
         	String txt = tmpToken.nextToken();
        	String author = "";
        	try{
        		// nextToken throws when the line has no part after "|", and the author stays "".
        		// Example: "Plan ahead | X" gives txt "Plan ahead" and author "X" after trimming.
        		author = tmpToken.nextToken();
        	} catch (Exception e) {
        		author = "";
			}
        	
			cv.put(COLUMN_AUTHOR, author.trim());
			cv.put(COLUMN_TXT, txt.trim());
			cv.put(COLUMN_FAV, 0);
	        db.insert(DB_TABLE, null, cv);
        }
      }
      
      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
      
      // Read text file from RAW directory to String
  	  private String readRawTextFile(Context ctx, int resId){
       	    InputStream inputStream = ctx.getResources().openRawResource(resId);
	
       	    InputStreamReader inputreader = new InputStreamReader(inputStream);
       	    BufferedReader buffreader = new BufferedReader(inputreader);
		    String line;
		    StringBuilder text = new StringBuilder();
	
		    try {
		        // readLine strips line terminators; appending '\n' restores one per line.
		        while (( line = buffreader.readLine()) != null) {
		            text.append(line);
		            text.append('\n');
		        }
		    } catch (IOException e) {
		        return null;
		    } finally {
		        // Closing the BufferedReader also closes the wrapped reader and stream.
		        try { buffreader.close(); } catch (IOException e) {}
		    }
	
		    return text.toString();
		}      
    }      
}
