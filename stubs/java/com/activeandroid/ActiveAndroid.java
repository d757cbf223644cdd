// Stand-in for the ActiveAndroid ORM (not served by any registry): owns the SQLite database
// and maps @Column fields of Model subclasses to table columns.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ActiveAndroid {
    static SQLiteDatabase db;

    public static synchronized void initialize(Configuration c) {
        dispose();
        File f = c.context.getDatabasePath(c.name);
        f.getParentFile().mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(f, null);
        // The version is only stored here; unlike ActiveAndroid, no migration scripts run when it
        // rises.
        db.setVersion(c.version);
        for (Class<? extends Model> m : c.models) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table(m)
                    + "\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field fl : columns(m)) {
                Class<?> t = fl.getType();
                sql.append(", \"").append(fl.getName()).append("\" ").append(t == String.class ? "TEXT"
                        : t == Double.class || t == double.class || t == Float.class || t == float.class
                        ? "REAL" : "INTEGER");
            }
            db.execSQL(sql.append(")").toString());
        }
    }

    public static synchronized void dispose() {
        if (db != null) db.close();
        db = null;
    }

    /** Rows of type's table matching where/args (null = all), sorted by orderBy, as objects. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> load(Class<? extends Model> type, String where, String[] args,
                                                 String orderBy) {
        List<T> r = new ArrayList<>();
        try (Cursor c = db.query("\"" + table(type) + "\"", null, where, args, null, null, orderBy)) {
            Constructor<? extends Model> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            List<Field> cols = columns(type);
            while (c.moveToNext()) {
                T m = (T) ctor.newInstance();
                m.id = c.getLong(c.getColumnIndexOrThrow("Id"));
                for (Field f : cols) {
                    Object o = read(c, c.getColumnIndexOrThrow(f.getName()), f.getType());
                    if (o != null || !f.getType().isPrimitive()) f.set(m, o);
                }
                r.add(m);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    private static Object read(Cursor c, int i, Class<?> t) {
        if (c.isNull(i)) return null;
        if (t == String.class) return c.getString(i);
        if (t == Boolean.class || t == boolean.class) return c.getLong(i) != 0;
        if (t == Integer.class || t == int.class) return c.getInt(i);
        if (t == Long.class || t == long.class) return c.getLong(i);
        if (t == Double.class || t == double.class) return c.getDouble(i);
        if (t == Float.class || t == float.class) return c.getFloat(i);
        if (t == Date.class) return new Date(c.getLong(i));
        List<Model> ref = load((Class<? extends Model>) t, "Id = ?", new String[]{c.getString(i)}, null);
        return ref.isEmpty() ? null : ref.get(0);
    }

    static String table(Class<?> c) {
        return c.getAnnotation(Table.class).name();
    }

    static List<Field> columns(Class<?> c) {
        List<Field> r = new ArrayList<>();
        for (; c != Model.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    r.add(f);
                }
        return r;
    }

    static Object toDb(Object o) {
        if (o instanceof Model) return ((Model) o).id;
        if (o instanceof Date) return ((Date) o).getTime();
        if (o instanceof Boolean) return (Boolean) o ? 1L : 0L;
        return o;
    }
}
