/*
 * SQLite helper for one table, messages, holding an integer id primary key and text columns name,
 * message, date and user. SQLiteOpenHelper calls onCreate when the database is first opened and
 * onUpgrade when the version number rises. Each method opens the database itself with
 * getWritableDatabase or getReadableDatabase. getAllMessages flattens the table into a list of
 * strings, five entries per row, newest id first, and closes the database afterwards.
 */
package kg.onlinetaxi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DbHelperMessage extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "DBName.db";
    private static final String MESSAGES_TABLE_NAME = "messages";


    private static final String MESSAGES_COLUMN_ID = "id";

    private static final String MESSAGES_COLUMN_NAME = "name";

    private static final String MESSAGES_COLUMN_MESSAGE = "message";

    private static final String MESSAGES_COLUMN_DATE = "date";

    private static final String MESSAGES_COLUMN_USER = "user";


    /**
     * Caller picks the file name and version; the other constructor fixes DBName.db at version 1.
     */
    public DbHelperMessage(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DbHelperMessage(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table messages(id integer primary key, name text,message text, date text,user text)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops the table and every stored row, then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS messages");
        onCreate(db);
    }

    /**
     * id becomes the integer primary key. A null id lets SQLite assign the next rowid. Returns
     * false when the row is not inserted, e.g. for an id already stored.
     */
    public boolean insertMessage(Integer id, String name,String message, String date, String user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("id", id);

        contentValues.put("name", name);

        contentValues.put("message", message);

        contentValues.put("date", date);

        contentValues.put("user", user);

        // SQLiteDatabase.insert returns -1 on failure, which becomes false here.
        return db.insert(MESSAGES_TABLE_NAME, null, contentValues) != -1;
    }

    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is an int, so the query text holds only a number. The caller owns the returned
        // Cursor and must close it.
        return db.rawQuery("select * from messages where id = " + id + "", null);
    }

    public int numberOfRows() {
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries yields a long, narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(db, MESSAGES_TABLE_NAME);
    }

    public boolean updateMessage(Integer id, String name, String message, String date, String user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("id", id);

        contentValues.put("name", name);

        contentValues.put("message", message);

        contentValues.put("date", date);

        contentValues.put("user", user);

        // The count of updated rows is not used; true comes back even when no row has this id. id
        // must be non-null for Integer.toString.
        db.update(MESSAGES_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(id)});
        return true;
    }

    public Integer deleteMessage(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows removed, 0 when none match.
        return db.delete(MESSAGES_TABLE_NAME,
                "id = ? ",
                new String[]{Integer.toString(id)});
    }

    public void deleteTableMessage() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause removes every row but keeps the table.
        db.delete("messages", null, null);
    }

    public ArrayList<String> getAllMessages() {
        ArrayList<String> mesList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Highest id first.
        Cursor res = db.rawQuery("select * from messages order by id desc", null);

        // On an empty table the cursor is already after the last row, the loop never runs and an
        // empty list is returned.
        res.moveToFirst();

        try {
            while (!res.isAfterLast()) {
                // Per row the order is id, name, date, message, user, not the column order. With
                // two rows the list has 10 entries and index 5 is the second row's id.
                mesList.add(res.getString(res.getColumnIndex(MESSAGES_COLUMN_ID)));

                mesList.add(res.getString(res.getColumnIndex(MESSAGES_COLUMN_NAME)));

                mesList.add(res.getString(res.getColumnIndex(MESSAGES_COLUMN_DATE)));

                mesList.add(res.getString(res.getColumnIndex(MESSAGES_COLUMN_MESSAGE)));
                mesList.add(res.getString(res.getColumnIndex(MESSAGES_COLUMN_USER)));

                res.moveToNext();
            }
        } finally {
            if (res != null && !res.isClosed()) {
                res.close();
            }
            // The database is closed here; later calls reopen it through the getters.
            db.close();
        }
        return mesList;
    }
}
