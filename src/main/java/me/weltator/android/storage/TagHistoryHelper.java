/*
 * Records tag names in an SQLite table and returns them without repeats, newest first. saveTag
 * appends one row per call, and loadTags reads the rows grouped by name. Both run onCreate before
 * touching the table, and clearTags checks tableExists, because the database file can exist
 * without this table. onUpgrade drops every stored tag.
 */
package me.weltator.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import me.weltator.android.bean.TagEntity;

/**
 * 标签的浏览记录数据辅助类
 */
public class TagHistoryHelper extends SQLiteOpenHelper {
    public TagHistoryHelper(Context context, String name,
                            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table IF NOT EXISTS " +
                TAG_TABLE + "(" +
                TAG_BASE + " integer primary key autoincrement, " +
                TAG_NAME + " text not null" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change discards stored tags instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + TAG_TABLE);
        onCreate(db);
    }

    /**
     * 标签数据操作的属性名称
     */
    public static final String TAG_BASE = "_id";
    public static final String TAG_NAME = "name";
    private static final String[] TAG_COLUMNS = {
            TAG_BASE,
            TAG_NAME
    };

    /**
     * 标签数据操作的表名
     */
    public static final String TAG_TABLE = "tag_history";

    /**
     * 获取标签的浏览记录
     */
    public ArrayList<TagEntity> loadTags(int limit) {
        // 确保数据库表存在
        ArrayList<TagEntity> tags = new ArrayList<TagEntity>();
        SQLiteDatabase db = getReadableDatabase();
        // IF NOT EXISTS makes this a no-op when the table is already present.
        onCreate(db);

        // Grouping by name returns each tag once even when it was saved repeatedly. Rows are
        // ordered by each tag's newest id descending and capped at limit.
        Cursor cursor = db.query(false, TAG_TABLE, TAG_COLUMNS, null, null, TAG_NAME, null, "max(" + TAG_BASE + ") desc",
                limit + "");
        int nameColumn = cursor.getColumnIndexOrThrow(TAG_NAME);

        while (cursor.moveToNext()) {
            // Each row becomes a TagEntity built with null and then given the stored name; an
            // empty table gives an empty list.
            TagEntity tag = new TagEntity(null);
            tag.name = cursor.getString(nameColumn);
            tags.add(tag);
        }
        cursor.close();
        return tags;
    }

    /**
     * 保存搜索的标签记录
     */
    public void saveTag(String tag) {
        // Null and empty tags are dropped. A repeated tag is inserted again, and loadTags merges
        // the repeats.
        if (tag != null && tag.length() != 0) {
            ContentValues values = new ContentValues();
            values.put(TAG_NAME, tag);
            // The database file is shared, so another helper may have created it without this table.
            onCreate(this.getWritableDatabase());
            this.getWritableDatabase().insert(TAG_TABLE, null, values);
        }
    }

    /**
     * 确认数据表是否存在
     *
     * @param tableName 数据表名称
     * @return 表是否存在
     */
    public boolean tableExists(String tableName) {
        boolean tableExisted = false;
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        // The name is bound as a query argument against sqlite_master; the result is true when any
        // row matches.
        Cursor cursor = this.getWritableDatabase().rawQuery(query, new String[]{tableName});
        if (cursor != null) {
            tableExisted = cursor.getCount() > 0;
            cursor.close();
        }
        return tableExisted;
    }

    /**
     * 清除搜索的标签记录
     */
    public void clearTags() {
        // Skipping the delete when the table is missing avoids an SQL error; the table itself
        // stays in place.
        if (tableExists(TAG_TABLE)) {
            this.getWritableDatabase().execSQL("delete from " + TAG_TABLE);
        }
    }
}
