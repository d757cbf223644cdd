// Stand-in for the ActiveAndroid ORM (not served by any registry): query entry point.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    public From from(Class<? extends Model> c) {
        return new From(c);
    }
}
