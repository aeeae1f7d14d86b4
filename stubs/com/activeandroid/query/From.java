/*
 * Stand-in for ActiveAndroid (not served by any registry): a small working replacement over
 * android.database.sqlite with only the members the app calls.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From {

    private final Class<? extends Model> table;
    private final Object query;
    private String alias;
    private final StringBuilder joins = new StringBuilder();
    private String where;
    private String groupBy;
    private String orderBy;
    private String limit;
    private final List<Object> arguments = new ArrayList<>();

    From(Class<? extends Model> table, Object query) {
        this.table = table;
        this.query = query;
    }

    public From as(String alias) {
        this.alias = alias;
        return this;
    }

    /**
     * Only inner joins exist, and no having or offset; ActiveAndroid's From also offers left,
     * outer and cross joins and both clauses.
     */
    public Join innerJoin(Class<? extends Model> joined) {
        return new Join(joined);
    }

    public From where(String clause, Object... args) {
        where = where == null ? clause : where + " AND " + clause;
        arguments.addAll(Arrays.asList(args));
        return this;
    }

    public From groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder();
        if (query instanceof Delete) {
            sql.append("DELETE ");
        } else {
            String[] columns = ((Select) query).columns;
            sql.append("SELECT ").append(columns == null || columns.length == 0 ? "*" : String.join(", ", columns)).append(' ');
        }
        sql.append("FROM ").append(tableName(table));
        if (alias != null) {
            sql.append(" AS ").append(alias);
        }
        sql.append(joins);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (groupBy != null) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    public String[] getArguments() {
        Object[] args = toArguments(arguments);
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        return strings;
    }

    public <T extends Model> List<T> execute() {
        if (query instanceof Delete) {
            Cache.openDatabase().execSQL(toSql(), toArguments(arguments));
            return null;
        }
        List<T> models = new ArrayList<>();
        try (Cursor cursor = Cache.openDatabase().rawQuery(toSql(), getArguments())) {
            while (cursor.moveToNext()) {
                models.add(TableInfo.of(table).<T>load(cursor));
            }
        }
        return models;
    }

    public <T extends Model> T executeSingle() {
        limit(1);
        List<T> models = execute();
        return models.isEmpty() ? null : models.get(0);
    }

    public int count() {
        From counter = new From(table, new Select("COUNT(*)"));
        counter.alias = alias;
        counter.joins.append(joins);
        counter.where = where;
        counter.arguments.addAll(arguments);
        return (int) DatabaseUtils.longForQuery(Cache.openDatabase(), counter.toSql(), counter.getArguments());
    }

    static String tableName(Class<? extends Model> table) {
        return TableInfo.of(table).name;
    }

    static Object[] toArguments(List<Object> arguments) {
        Object[] args = new Object[arguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = TableInfo.toSql(arguments.get(i));
        }
        return args;
    }

    public final class Join {
        private final Class<? extends Model> joined;
        private String joinAlias;

        Join(Class<? extends Model> joined) {
            this.joined = joined;
        }

        public Join as(String alias) {
            this.joinAlias = alias;
            return this;
        }

        public From on(String on) {
            joins.append(" INNER JOIN ").append(tableName(joined));
            if (joinAlias != null) {
                joins.append(" AS ").append(joinAlias);
            }
            joins.append(" ON ").append(on);
            return From.this;
        }
    }
}
