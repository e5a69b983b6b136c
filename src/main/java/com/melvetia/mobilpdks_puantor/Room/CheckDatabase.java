/*
 * Provides one process-wide CheckDatabase backed by the file check.db, built lazily on the first
 * getInstance call. The synchronized method ensures that concurrent first calls create only one
 * instance, and getCheckDao gives access to check_table.
 */
package com.melvetia.mobilpdks_puantor.Room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class CheckDatabase extends RoomDatabase {

    private static final String DB_NAME = "check.db";
    private static volatile CheckDatabase instance;

    public static synchronized CheckDatabase getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's Context is used, and later arguments are ignored once
            // instance is set.
            instance = create(context);
        }
        return instance;
    }

    private static CheckDatabase create(final Context context) {
        return Room.databaseBuilder(
                context,
                CheckDatabase.class,
                DB_NAME).
                build();
    }

    public abstract CheckDao getCheckDao();
}
