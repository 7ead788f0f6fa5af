/*
 * Declares Room access to the Cache table. It reads all rows, the rows for a device id, or one row
 * by cache_id. It deletes one row or a list of rows and inserts one row, with insert returning the
 * new row id.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import de.talrolor.haveltec.ilockit.network.model.Cache;

import java.util.List;

@Dao
public interface CacheDao {

    @Query("SELECT * FROM Cache")
    List<Cache> getCache();

    @Query("SELECT * FROM Cache WHERE id LIKE :deviceId")
    List<Cache> getCacheByDeviceId(String deviceId);

    @Query("SELECT * FROM Cache WHERE cache_id LIKE :cacheId")
    Cache getCacheById(long cacheId);

    @Delete()
    void deleteCache(List<Cache> cache);

    @Delete
    void deleteCache(Cache cache);

    @Insert
    long insert(Cache cache);
}
