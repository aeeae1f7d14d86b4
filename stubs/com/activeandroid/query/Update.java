/*
 * Stand-in for ActiveAndroid (not served by any registry): a small working replacement over
 * android.database.sqlite with only the members the app calls.
 */
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Update {

    private final Class<? extends Model> table;

    public Update(Class<? extends Model> table) {
        this.table = table;
    }

    /**
     * Takes no placeholder values for the SET clause; ActiveAndroid's set also accepts them.
     */
    public Set set(String set) {
        return new Set(set);
    }

    public final class Set {
        private final String set;
        private String where;
        private final List<Object> arguments = new ArrayList<>();

        Set(String set) {
            this.set = set;
        }

        public Set where(String where, Object... args) {
            this.where = where;
            arguments.addAll(Arrays.asList(args));
            return this;
        }

        public void execute() {
            String sql = "UPDATE " + From.tableName(table) + " SET " + set + (where != null ? " WHERE " + where : "");
            Cache.openDatabase().execSQL(sql, From.toArguments(arguments));
        }
    }
}
