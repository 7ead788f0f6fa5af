package de.talrolor.haveltec.ilockit.storage.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import java.util.List;

/**
 * Room data access for the LOCKGPSDATA table, whose rows hold GPS positions linked to a lock by
 * id.
 */
@Dao
public interface LockGPSDao {

    /**
     * Adds a new {@link Lock.LockGPSData} to the database
     *
     * @param lockGPSData GPS data of the lock
     */
    @Insert
    public void addLockGPSData (Lock.LockGPSData lockGPSData);

    /**
     * Removes all {@link Lock.LockGPSData} entries of one lock from the database
     *
     * @param id unique id of the lock in the Lock database
     */
    @Query("DELETE FROM LOCKGPSDATA WHERE id LIKE :id")
    public void deleteLockGPSData (int id);

    /**
     * Keeps only the GPS data with the 100 newest timestamps (across all locks) to avoid overloading the database
     */
    @Query("DELETE FROM LOCKGPSDATA WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM LOCKGPSDATA ORDER BY TIMESTAMP DESC LIMIT 100)")
    public void checkTheLimit ();

    /**
     * Get all the GPS data of one lock
     *
     * @param id unique id of the lock in the Lock database
     * @return List of all the GPS data of one lock
     */
    @Query("SELECT * FROM LOCKGPSDATA WHERE id LIKE :id")
    public List<Lock.LockGPSData> getLockGPSData (int id);

    /**
     * Observe all the GPS data of one lock
     *
     * @param id unique id of the lock in the Lock database
     * @return LiveData of all the GPS data of one lock
     */
    @Query("SELECT * FROM LOCKGPSDATA WHERE id LIKE :id")
    public LiveData<List<Lock.LockGPSData>> observeLockGPSData (int id);

    /**
     * Get the first GPS data entry of one lock
     *
     * @param id unique id of the lock in the Lock database
     * @return first GPS data entry of one lock, or null if there is none
     */
    @Query("SELECT * FROM LOCKGPSDATA WHERE id LIKE :id")
    public Lock.LockGPSData getLockGPS (int id);

}
