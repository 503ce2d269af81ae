/*
 * Serves rows of one SQLite table, "students" in the database "College", through content URIs
 * under the PROVIDER_NAME authority. A UriMatcher splits URIs into the whole table and a single
 * row. For a single row, query, update and delete match the numeric last segment against order_id
 * as a WHERE term, while insert always writes to the table. onCreate must run first, since it
 * opens the database every other method uses. Each successful write notifies observers of its URI
 * so cursors registered in query can refresh.
 */
package kg.onlinetaxi.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class StudentsProvider extends ContentProvider{

	public static final String PROVIDER_NAME = "kg.onlinetaxi.vsetaxinew.db.StudentsProvider";
	static final String URL = "content://" + PROVIDER_NAME + "/students";
    public static final Uri CONTENT_URI = Uri.parse(URL);
	
    public static final String _ID = "_id";
    public static final String ORDER_ID = "order_id";
    public static final String TELEPHONE = "telephone";
    public static final String ADDRESS = "address";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String USER_TYPE = "user_type";
    public static final String CLIENT_ID = "client_id";
    public static final String TARIFF_ID = "tariff_id";
    public static final String CREATED_AT = "created_at";
    public static final String ROUTE = "ROUTE";
    public static final String FIXED_PRICE = "FIXED_PRICE";
	static final int STUDENTS = 1;
    static final int STUDENT_ID = 2;
	
    static final UriMatcher uriMatcher;
    static{
        // URIs that match neither pattern return NO_MATCH; "#" only matches a segment of digits,
        // so students/42 yields STUDENT_ID and students/abc yields NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "students", STUDENTS);
        uriMatcher.addURI(PROVIDER_NAME, "students/#", STUDENT_ID);
    }
    
   	private SQLiteDatabase db;
   	static final String DATABASE_NAME = "College";
   	static final String STUDENTS_TABLE_NAME = "students";
   	/**
   	 * Changing this number runs onUpgrade, which drops the table, so every stored row is lost.
   	 */
   	static final int DATABASE_VERSION = 9;
   	/**
   	 * order_id is an INTEGER PRIMARY KEY, so in SQLite it is the rowid, and the id that insert
   	 * returns equals the row's order_id.
   	 */
   	static final String CREATE_DB_TABLE = 
   	 " create table " + STUDENTS_TABLE_NAME +
   	 "(order_id integer primary key, " +
   	 "telephone text, " +
   	 "address text, " +
   	 "longitude text, " +
   	 "latitude text, " +
   	 "user_type text, " +
   	 "tariff text, " +
   	 "client_id text, " +
   	 "tariff_id text, " +
   	 "created_at text, " +
   	 "ROUTE text, "+
     "FIXED_PRICE text)";
   	
   	private static class DatabaseHelper extends SQLiteOpenHelper {
   		DatabaseHelper(Context context){
  			super(context, DATABASE_NAME, null, DATABASE_VERSION);
  		}
  		
  		@Override
  		public void onCreate(SQLiteDatabase db) {
  			db.execSQL(CREATE_DB_TABLE);
  		}

  		@Override
  		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  			// There is no migration: the table is dropped and recreated empty.
  			db.execSQL("DROP TABLE IF EXISTS " +  STUDENTS_TABLE_NAME);
  			onCreate(db);
  		}
  	}
	@Override
	public boolean onCreate() {
		Context context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		/**
		 * Create a writable database which will trigger its 
		 * creation if it doesn't already exist.
		 */
		db = dbHelper.getWritableDatabase();
		
		// Reports success only when a database handle was obtained.
		return (db == null)? false:true;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// With CONFLICT_REPLACE, a row whose order_id already exists replaces the old row instead
		// of failing. rowID is -1 on failure, and any value that is not positive is treated as
		// failure, including an explicit order_id of 0.
		long rowID = db.insertWithOnConflict(STUDENTS_TABLE_NAME, "", values, SQLiteDatabase.CONFLICT_REPLACE);
		if (rowID>0){
			Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to add a record into " + uri);
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(STUDENTS_TABLE_NAME);
        switch(uriMatcher.match(uri)){
	        case STUDENTS:
	        	// No projection map: the caller's columns, or all of them, are queried as named.
	        	qb.setProjectionMap(null);
	        	break;
	        case STUDENT_ID:
	        	qb.appendWhere( ORDER_ID + "="  + uri.getPathSegments().get(1));
	        	break;
	        // Any other URI queries the whole table with no filter added.
	        default:
        }
        if (sortOrder==null || sortOrder == "") {
        	sortOrder = null;
        }
        
        Cursor c = qb.query(
        		db,
        		projection,
        		selection,
        		selectionArgs,
        		null,
        		null,
        		sortOrder
        );
        
        /**
         * register the cursor with the current content URI.
         */
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		 switch(uriMatcher.match(uri)){
		 	case STUDENTS:
		 		// A null selection deletes every row of the table.
		 		count=db.delete(STUDENTS_TABLE_NAME, selection, selectionArgs);
		 		break;
		 	case STUDENT_ID:
		 		String _id =  uri.getPathSegments().get(1); 
		 		// The row id is combined with the caller's selection: students/42 with selection
		 		// "telephone=?" deletes WHERE order_id = 42 AND (telephone=?).
		 		count = db.delete(
		 				STUDENTS_TABLE_NAME, ORDER_ID + " = " + _id + (!TextUtils.isEmpty(selection) ? 
		 						" AND (" + selection + ")" : ""), selectionArgs);
		 		break;
		 	default:
		 		throw new IllegalArgumentException("Unknown URI " + uri);
		 }
		 // Observers are notified even when no row was deleted.
		 getContext().getContentResolver().notifyChange(uri, null);
		 return count;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		 switch(uriMatcher.match(uri)){
		 	case STUDENTS:
		 		count=db.update(STUDENTS_TABLE_NAME, values, selection, selectionArgs);
		 		break;
		 	case STUDENT_ID:
		 		// Same combination as in delete: the row's order_id AND the optional caller
		 		// selection.
		 		count = db.update(
		 				STUDENTS_TABLE_NAME, values, 
		 				ORDER_ID + " = " + uri.getPathSegments().get(1) + 
		 				(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), 
		 				selectionArgs);
		 		break;
		 	default:
		 		throw new IllegalArgumentException("Unknown URI " + uri );
		 }
		 getContext().getContentResolver().notifyChange(uri, null);
		 return count;
	}
	
	@Override
	public String getType(Uri uri) {
		 switch (uriMatcher.match(uri)){
		 
		 	case STUDENTS:
		 		// The dir type is for the table URI and the item type is for a single row.
		 		return "vnd.android.cursor.dir/vnd.example.students";
		 	case STUDENT_ID:
		 		return "vnd.android.cursor.item/vnd.example.students";	 
		 	default:
		 		throw new IllegalArgumentException("Unsupported URI: " + uri);
		 }
	}
	

}
