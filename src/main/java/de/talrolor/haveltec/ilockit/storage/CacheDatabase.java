/*
 * Room database holding the Cache entity, with CacheDao as its only access point. getInstance
 * builds one shared instance on the first call and returns that same instance on later calls.
 */
package de.talrolor.haveltec.ilockit.storage;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.storage.dao.CacheDao;

/**
 * With exportSchema false, Room writes no schema JSON file for this version.
 */
@Database(entities = {Cache.class}, version = 1, exportSchema = false)
public abstract class CacheDatabase extends RoomDatabase {

    public abstract CacheDao cacheDao();

    private static CacheDatabase sInstance;

    public static CacheDatabase getInstance(final Context context) {
        if (sInstance == null) {
            // The outer null check skips the lock once the database exists. The inner check stops
            // a second thread that also saw null from building another instance after the first
            // one releases the lock.
            synchronized (CacheDatabase.class) {        // to prevent concurrency problems
                if (sInstance == null) {
                    sInstance = buildDatabase(context);
                }
            }
        }
        return sInstance;
    }

    private static CacheDatabase buildDatabase(Context context) {
        // The instance is backed by a database file named "cache-database" in the app's database
        // directory.
        return Room.databaseBuilder(context, CacheDatabase.class, "cache-database")
                .build();
    }
}
