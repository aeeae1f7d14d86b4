/*
 * Stand-in for ActiveAndroid (not served by any registry): a small working replacement over
 * android.database.sqlite with only the members the app calls.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class Cache {

    static boolean loggingEnabled = false;
    private static SQLiteOpenHelper helper;

    private Cache() {
    }

    /**
     * Calling this again reopens the database, whereas ActiveAndroid ignores later calls; no
     * loaded models are cached either, so each load makes a new object.
     */
    static synchronized void initialize(final Configuration configuration) {
        dispose();
        helper = new SQLiteOpenHelper(configuration.context, "Application.db", null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                for (Class<? extends Model> type : configuration.modelClasses) {
                    for (String sql : TableInfo.of(type).createSql()) {
                        db.execSQL(sql);
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        helper.getWritableDatabase();
    }

    public static synchronized SQLiteDatabase openDatabase() {
        return helper.getWritableDatabase();
    }

    static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    static void log(String sql) {
        if (loggingEnabled) {
            android.util.Log.v("ActiveAndroid", sql);
        }
    }
}
