/*
 * Creates the game's tables in game.db through an SQLiteOpenHelper and hands out the writable
 * database wrapped in an SQLiteDatabaseHolder. The statements in TABLES run in array order inside
 * onCreate, which the helper calls only when the file has no schema yet, on the first open.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens the game database, creating its tables on first use.
 */
public class GameDatabaseHelper {
    private static final String DATABASE_NAME = "game.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Every table starts with this auto-incrementing key, and the trailing comma lets each
     * statement append its own columns; the first row inserted into any table gets _id 1.
     */
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    private static final String[] TABLES = {
            "CREATE TABLE categories (" + ID + "name TEXT)",
            "CREATE TABLE achievements (" + ID + "category_id INTEGER, name TEXT, points INTEGER)",
            "CREATE TABLE game_info (" + ID + "name TEXT, value TEXT)",
            "CREATE TABLE rule_actions (" + ID + "action TEXT, points INTEGER)",
            "CREATE TABLE player (" + ID + "name TEXT, points INTEGER)",
            "CREATE TABLE player_progress (" + ID + "achievement_id INTEGER, progress INTEGER)",
            "CREATE TABLE player_actions (" + ID + "action TEXT, created INTEGER)",
    };

    private final SQLiteOpenHelper openHelper;

    public GameDatabaseHelper(Context context) {
        openHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL(table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        // Each call makes a new holder, but SQLiteOpenHelper keeps the database it opened, so all
        // holders share one connection.
        return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
    }
}
