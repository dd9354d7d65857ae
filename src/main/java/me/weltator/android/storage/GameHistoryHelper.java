/*
 * Keeps a browsing history of games in an SQLite table, with one row added per visit. saveGame
 * inserts the game's fields, with its platforms flattened to one string by encodeCategories.
 * loadGames reads the rows back as one row per game name, most recently saved first, and rebuilds
 * the platform list through decodeCategories. loadGames and saveGame run onCreate on the writable
 * database first, and clearGames checks tableExists, so each method copes with a database file in
 * which this table does not exist yet.
 */
package me.weltator.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.weltator.android.bean.CategoryEntity;
import me.weltator.android.bean.GameEntity;

/**
 * 游戏的浏览记录数据辅助类
 */
public class GameHistoryHelper extends SQLiteOpenHelper {
    public GameHistoryHelper(Context context, String name,
                                      SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets the other methods call onCreate before every read or write without
        // failing when the table is already there.
        db.execSQL("create table IF NOT EXISTS " +
                GAME_TABLE + "(" +
                GAME_BASE + " integer primary key autoincrement, " +
                GAME_NAME + " text not null," +
                GAME_ID + " integer not null," +
                GAME_RATING + " float," +
                GAME_RATING_VALUE + " float," +
                GAME_ICON + " text," +
                GAME_PLATFORMS + " text" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change discards all stored history instead of migrating it; onCreate then
        // rebuilds an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + GAME_TABLE);
        onCreate(db);
    }

    /**
     * 游戏数据操作的属性名称
     */
    public static final String GAME_BASE = "_id";
    public static final String GAME_NAME = "name";
    public static final String GAME_ID = "id";
    public static final String GAME_ICON = "icon";
    public static final String GAME_RATING = "rating";
    public static final String GAME_RATING_VALUE = "rating_value";
    public static final String GAME_PLATFORMS = "platforms";
    /**
     * loadGames uses this as its projection, so it must name every column the loop reads, or
     * getColumnIndexOrThrow throws.
     */
    private static final String[] GAME_COLUMNS = {
            GAME_BASE,
            GAME_NAME,
            GAME_ID,
            GAME_ICON,
            GAME_RATING,
            GAME_RATING_VALUE,
            GAME_PLATFORMS
    };

    /**
     * 游戏数据操作的表名
     */
    public static final String GAME_TABLE = "game_history";

    /**
     * 获取游戏的浏览记录
     */
    public ArrayList<GameEntity> loadGames(int limit) {
        // 确保数据库表存在
        onCreate(this.getWritableDatabase());

        // Each row becomes a new GameEntity in query order; an empty table gives an empty list.
        ArrayList<GameEntity> games = new ArrayList<GameEntity>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Grouping by name collapses repeated visits into one row per game. Ordering by that
        // game's largest _id puts the latest visit first. limit is passed as text and caps the
        // number of rows.
        Cursor cursor = db.query(false, GAME_TABLE, GAME_COLUMNS, null, null, GAME_NAME, null, "max(" + GAME_BASE + ") desc",
                limit + "");
        int nameColumn = cursor.getColumnIndexOrThrow(GAME_NAME);
        int idColumn = cursor.getColumnIndexOrThrow(GAME_ID);
        int iconColumn = cursor.getColumnIndexOrThrow(GAME_ICON);
        int ratingColumn = cursor.getColumnIndexOrThrow(GAME_RATING);
        int ratingValueColumn = cursor.getColumnIndexOrThrow(GAME_RATING_VALUE);
        int platformsColumn = cursor.getColumnIndexOrThrow(GAME_PLATFORMS);
        while (cursor.moveToNext()) {
            GameEntity entity = new GameEntity();
            entity.name = cursor.getString(nameColumn);
            entity.id = cursor.getString(idColumn);
            entity.icon = cursor.getString(iconColumn);
            entity.rating = cursor.getFloat(ratingColumn);
            entity.ratingValue = cursor.getFloat(ratingValueColumn);
            String tempString = cursor.getString(platformsColumn);
            // Platforms are stored with a full-width comma "，" after every item. split drops the
            // trailing empty piece, so "a，b，" gives two entries. An empty list is stored as "",
            // which gives no entries.
            List<String> temlist = tempString.isEmpty() ? new ArrayList<String>()
                    : Arrays.asList(tempString.split("，"));
            entity.platforms = decodeCategories(temlist);
            games.add(entity);
        }
        cursor.close();
        return games;
    }

    /**
     * 保存游戏的浏览记录
     */
    public void saveGame(GameEntity game) {
        onCreate(this.getWritableDatabase());
        // A null game is ignored. Any other call adds a new row even if the game is already
        // stored, and loadGames hides the repeats. game.platforms must not be null, because
        // encodeCategories calls size() on it.
        if (game != null) {
            ContentValues values = new ContentValues();
            values.put(GAME_NAME, game.name);
            values.put(GAME_ID, game.id);
            values.put(GAME_ICON, game.icon);
            values.put(GAME_RATING, game.rating);
            values.put(GAME_RATING_VALUE, game.ratingValue);
            values.put(GAME_PLATFORMS, encodeCategories(game.platforms));
            this.getWritableDatabase().insert(GAME_TABLE, null, values);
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
        // sqlite_master lists the schema's objects. The name is passed as a bound argument, and
        // any matching row means the table exists.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = this.getWritableDatabase().rawQuery(query, new String[]{tableName});
        if (cursor != null) {
            tableExisted = cursor.getCount() > 0;
            cursor.close();
        }
        return tableExisted;
    }

    /**
     * 清除游戏的浏览记录
     */
    public void clearGames() {
        // The check avoids an SQL error when the table was never created; the delete removes the
        // rows but keeps the table.
        if (tableExists(GAME_TABLE)) {
            this.getWritableDatabase().execSQL("delete from " + GAME_TABLE);
        }
    }

    /**
     * 游戏类别编码成字符串
     *
     * @param array 游戏类别列表
     * @return 游戏类别组成的字符串
     */
    public String encodeCategories(List<CategoryEntity> array) {
        // Appends each category's photo followed by a full-width comma, in list order: [a, b]
        // gives "a，b，" and an empty list gives "". The split in loadGames relies on this trailing
        // separator.
        StringBuilder sb = new StringBuilder("");

        for (int i = 0; i < array.size(); i++) {
            sb.append(array.get(i).photo + "，");
        }
        return sb.toString();
    }

    /**
     * 游戏类别信息解码
     *
     * @param array 游戏类别组成的字符串
     * @return 游戏类别列表
     */
    public List<CategoryEntity> decodeCategories(List<String> array) {
        // Builds one CategoryEntity per string and keeps the list order; an empty list gives an
        // empty result.
        List<CategoryEntity> categories = new ArrayList<CategoryEntity>();

        for (int i = 0; i < array.size(); i++) {
            categories.add(new CategoryEntity(array.get(i)));
        }
        return categories;
    }
}
