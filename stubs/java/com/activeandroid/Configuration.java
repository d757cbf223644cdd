// Stand-in for the ActiveAndroid ORM (not served by any registry): database settings.
package com.activeandroid;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class Configuration {
    final Context context;
    final String name;
    final int version;
    final List<Class<? extends Model>> models;

    Configuration(Builder b) {
        context = b.context;
        name = b.name;
        version = b.version;
        models = b.models;
    }

    public static class Builder {
        private final Context context;
        private String name = "Application.db";
        private int version = 1;
        private final List<Class<? extends Model>> models = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDatabaseName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDatabaseVersion(int version) {
            this.version = version;
            return this;
        }

        public Builder addModelClass(Class<? extends Model> c) {
            models.add(c);
            return this;
        }

        /**
         * Unset values keep the defaults above; ActiveAndroid's builder would also read manifest
         * meta-data and scan for models.
         */
        public Configuration create() {
            return new Configuration(this);
        }
    }
}
