/*
 * Room data-access class for the LOCK table, with queries that read locks by key, MAC address or
 * site flag, plus insert, update and delete calls. Two transactional helpers combine these calls.
 * updateAndGetNewLock writes a row and then reads it back. The list method merges incoming locks
 * into the table by MAC address, inserting unknown ones and overwriting known ones.
 */
package de.talrolor.haveltec.ilockit.storage.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import java.util.List;

@Dao
public abstract class LockDao {
    @Query("SELECT * FROM LOCK")
    public abstract List<Lock> getAllLocks();

    @Query("SELECT * FROM LOCK where lockId is not null")
    public abstract List<Lock> getAllLocksWithLockId();

    /**
     * LIKE compares the bound number as text, so id 7 matches 7 but not 17.
     */
    @Query("SELECT * FROM LOCK WHERE id LIKE :id")
    public abstract Lock getLockById(int id);

    @Query("SELECT * FROM LOCK where macAddress like :macAddress")
    public abstract Lock getLockByMacAddress(String macAddress);

    @Query("SELECT * FROM LOCK where isSite like 1")
    public abstract List<Lock> getAllGPSLocks();

    @Insert
    public abstract void addLocks(List<Lock> lockList);

    @Insert
    public abstract long addLock(Lock lockData);

    @Update
    public abstract void updateLock(Lock lockData);

    @Query("DELETE FROM LOCK WHERE id LIKE :id")
    public abstract void removeLockById(int id);

    @Query("DELETE FROM LOCK WHERE isSite LIKE 1")
    public abstract void removeAllGPSLocks();

    /**
     * The write and the read share one transaction, so the returned row is the one just written;
     * id must be lockData's key, or a different row comes back.
     */
    @Transaction
    public Lock updateAndGetNewLock(Lock lockData, int id) {
        updateLock(lockData);
        return getLockById(id);
    }

    @Transaction
    public void checkIfLocksStillAddedIfYesUpdateOtherwiseAdd(List<Lock> lockList) {

        for (Lock l : lockList) {
            // LIKE is case-insensitive for ASCII, so "aa:bb" finds a stored "AA:BB" and that row
            // is updated rather than duplicated.
            Lock ret = getLockByMacAddress(l.getMacAddress());
            if (ret == null) {
                addLock(l);
            } else {
                // The update matches by the entity's primary key, not by MAC address, so the
                // incoming lock is given the stored lock's key for this to change that row.
                l.setId(ret.getId());
                updateLock(l);
            }
        }
    }
}
