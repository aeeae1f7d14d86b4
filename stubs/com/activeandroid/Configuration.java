/*
 * Stand-in for ActiveAndroid (not served by any registry): a small working replacement over
 * android.database.sqlite with only the members the app calls.
 */
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Configuration {

    final Context context;
    final List<Class<? extends Model>> modelClasses;

    private Configuration(Context context, List<Class<? extends Model>> modelClasses) {
        this.context = context;
        this.modelClasses = modelClasses;
    }

    /**
     * Takes no database name or version and reads no manifest settings, unlike ActiveAndroid's
     * builder, so Cache always opens Application.db at version 1.
     */
    public static class Builder {
        private final Context context;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... classes) {
            modelClasses.addAll(Arrays.asList(classes));
            return this;
        }

        public Builder addModelClass(Class<? extends Model> modelClass) {
            modelClasses.add(modelClass);
            return this;
        }

        public Configuration create() {
            return new Configuration(context, modelClasses);
        }
    }
}
