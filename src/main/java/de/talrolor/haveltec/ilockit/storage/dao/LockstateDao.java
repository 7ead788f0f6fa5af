package de.talrolor.haveltec.ilockit.storage.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import de.talrolor.haveltec.ilockit.screens.common.model.Lock.Lockstate;

import java.util.List;

/**
 * Room data access for the LOCKSTATE table, whose rows hold lock state records linked to a lock by
 * id.
 */
@Dao
public interface LockstateDao {

    /**
     * Adds a new {@link Lockstate} to the database
     *
     * @param lockstateData Lockstate data of the lock
     */
    @Insert
    public void addLockstate(Lockstate lockstateData);

    /**
     * Removes all {@link Lockstate} entries of one lock from the database
     *
     * @param id unique id of the lock in the Lock database
     */
    @Query("DELETE FROM LOCKSTATE WHERE id LIKE :id")
    public void deleteLockstates(int id);

    /**
     * Keeps only the Lockstate data with the 100 newest timestamps (across all locks) to avoid overloading the database
     */
    @Query("DELETE FROM LOCKSTATE WHERE TIMESTAMP NOT IN (SELECT TIMESTAMP FROM LOCKSTATE ORDER BY TIMESTAMP DESC LIMIT 100)")
    public void checkTheLimit();

    /**
     * Get all the Lockstate of one lock
     *
     * @param id unique id of a lock in the Lock database
     * @return List of all Lockstate data of one lock
     */
    @Query("SELECT * FROM LOCKSTATE WHERE id LIKE :id")
    public List<Lockstate> getLockstatesById(int id);

    /**
     * Get the first Lockstate entry of one lock
     *
     * @param id unique id of a lock in the Lock database
     * @return First Lockstate data of one lock, or null if there is none
     */
    @Query("SELECT * FROM LOCKSTATE WHERE id LIKE :id")
    public Lockstate getLockstateById(int id);

    /**
     * Get all the Lockstate of one lock
     *
     * @param id unique id of a lock in the Lock database
     * @return LiveData of the Lockstate data
     */
    @Query("SELECT * FROM LOCKSTATE WHERE id LIKE :id")
    public LiveData<List<Lockstate>> observeLockstateData(int id);

}
