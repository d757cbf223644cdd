// Stand-in for the ActiveAndroid ORM (not served by any registry): a SELECT on one model's table.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import java.util.List;

public class From {
    private final Class<? extends Model> type;
    private String where, orderBy;
    private String[] args;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    public From where(String sql, Object... args) {
        where = sql;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) this.args[i] = String.valueOf(args[i]);
        return this;
    }

    public From orderBy(String sql) {
        orderBy = sql;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return ActiveAndroid.load(type, where, args, orderBy);
    }

    public <T extends Model> T executeSingle() {
        // Loads every matching row, then keeps the first; ActiveAndroid instead adds LIMIT 1.
        List<T> r = execute();
        return r.isEmpty() ? null : r.get(0);
    }
}
