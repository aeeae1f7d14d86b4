/*
 * Stand-in for ActiveAndroid (not served by any registry): a small working replacement over
 * android.database.sqlite with only the members the app calls.
 */
package com.activeandroid;

import android.database.Cursor;

public abstract class Model {

    private Long mId = null;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        // An id that matches no row is inserted anew here; ActiveAndroid's save inserts only when
        // the id is null and otherwise just updates.
        if (mId == null || Cache.openDatabase().update(info.name, info.toValues(this),
                info.idName + " = ?", new String[]{mId.toString()}) == 0) {
            mId = Cache.openDatabase().insert(info.name, null, info.toValues(this));
        }
        return mId;
    }

    public final void delete() {
        TableInfo info = TableInfo.of(getClass());
        Cache.openDatabase().delete(info.name, info.idName + " = ?", new String[]{String.valueOf(mId)});
    }

    static <T extends Model> T load(Class<? extends Model> type, long id) {
        TableInfo info = TableInfo.of(type);
        try (Cursor cursor = Cache.openDatabase().rawQuery("SELECT * FROM " + info.name
                + " WHERE " + info.idName + " = ?", new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? info.<T>load(cursor) : null;
        }
    }
}
