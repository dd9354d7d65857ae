/*
 * Stores search keywords in an SQLite table and returns them newest first, without repeats. onOpen
 * creates the table whenever the database is opened, so loadSearches, saveSearch and clearSearches
 * use it without checking. Each save adds a row, and loadSearches groups the rows by text.
 */
package me.weltator.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 搜索历史记录
 */
public class SearchHistoryHelper extends SQLiteOpenHelper {
    public SearchHistoryHelper(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table IF NOT EXISTS " +
                SEARCH_TABLE + "(" +
                SEARCH_BASE + " integer primary key autoincrement, " +
                SEARCH_TEXT + " text not null" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops all stored searches before the table is recreated.
        db.execSQL("DROP TABLE IF EXISTS " + SEARCH_TABLE);
        onCreate(db);
    }

    /**
     * onCreate runs only when the database file is new. Repeating the IF NOT EXISTS statement here
     * covers a file that already exists without this table.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // 打开时确保表存在
        db.execSQL("create table IF NOT EXISTS " +
                SEARCH_TABLE + "(" +
                SEARCH_BASE + " integer primary key autoincrement, " +
                SEARCH_TEXT + " text not null" +
                ")");
        super.onOpen(db);
    }

    /**
     * 搜索数据操作的属性名称
     */
    public static final String SEARCH_BASE = "_id";
    public static final String SEARCH_TEXT = "search_text";
    private static final String[] SEARCH_COLUMNS = {
            SEARCH_BASE,
            SEARCH_TEXT
    };

    /**
     * 搜索数据操作的表名
     */
    public static final String SEARCH_TABLE = "search_history";

    /**
     * 获取历史的搜索记录
     *
     * @param limit 要获取的记录数量
     * @return 历史的搜索记录列表[String]
     */
    public ArrayList<String> loadSearches(int limit) {
        ArrayList<String> searches = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Grouping by text returns each keyword once. Ordering by its latest _id puts the most
        // recent search first, and at most limit rows come back.
        Cursor cursor = db.query(false, SEARCH_TABLE, SEARCH_COLUMNS, null, null, SEARCH_TEXT, null, "max(" + SEARCH_BASE + ") desc",
                limit + "");
        int textColumn = cursor.getColumnIndexOrThrow(SEARCH_TEXT);
        String search_text;
        while (cursor.moveToNext()) {
            search_text = cursor.getString(textColumn);
            searches.add(search_text);
        }
        cursor.close();
        return searches;
    }

    /**
     * 插入搜索的记录
     *
     * @param search 输入的某个搜索关键字
     */
    public void saveSearch(String search) {
        // Null and empty strings are skipped. A repeated keyword still adds a row, which
        // loadSearches collapses.
        if (search != null && search.length() != 0) {
            ContentValues values = new ContentValues();
            values.put(SEARCH_TEXT, search);
            this.getWritableDatabase().insert(SEARCH_TABLE, null, values);
        }
    }

    /**
     * 清除搜索记录
     */
    public void clearSearches() {
        // No existence check is needed here, because getting the database runs onOpen, which
        // creates the table first.
        this.getWritableDatabase().execSQL("delete from " + SEARCH_TABLE);
    }
}
