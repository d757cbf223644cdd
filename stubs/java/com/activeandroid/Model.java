// Stand-in for the ActiveAndroid ORM (not served by any registry): base of stored rows, key column "Id".
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import java.lang.reflect.Field;

public abstract class Model {
    Long id;

    public Long getId() {
        return id;
    }

    public Long save() {
        ContentValues v = new ContentValues();
        if (id != null) v.put("Id", id);
        try {
            for (Field f : ActiveAndroid.columns(getClass()))
                v.putObject(f.getName(), ActiveAndroid.toDb(f.get(this)));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // With an Id set, CONFLICT_REPLACE deletes and reinserts the row; ActiveAndroid runs an
        // UPDATE instead.
        id = ActiveAndroid.db.insertWithOnConflict(ActiveAndroid.table(getClass()), null, v,
                SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }

    public void delete() {
        if (id != null)
            ActiveAndroid.db.delete(ActiveAndroid.table(getClass()), "Id = ?", new String[]{id.toString()});
        id = null;
    }
}
