package de.talrolor.haveltec.ilockit.storage.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;

import java.util.List;

/**
 * Room DAO for the KeyFob table; a key fob belongs to the lock whose row id is in its id column.
 */
@Dao
public abstract class KeyFobDao {

    /**
     * When several rows share an id, only the first is returned.
     */
    @Query("SELECT * FROM KeyFob WHERE id LIKE :id")
    public abstract KeyFob getKeyFobForForeignId(int id);

    @Query("SELECT * FROM KeyFob")
    public abstract List<KeyFob> getAllKeyFobs();

    @Insert
    public abstract long addKeyFob(KeyFob keyFob);

    /**
     * Matches the row by keyFobId.
     */
    @Update
    public abstract void updateKeyFob(KeyFob keyFob);

    @Transaction
    public KeyFob updateAndGetNewKeyFob(KeyFob keyFob, int foreignId) {
        // The update matches by keyFobId, but the re-read goes by foreignId. KeyFobDao_Impl runs
        // both in one transaction.
        updateKeyFob(keyFob);
        return getKeyFobForForeignId(foreignId);
    }

    /**
     * Updates the lock's key fob row, or adds one; either way keyFob then carries the row's key.
     */
    @Transaction
    public void checkIfKeyFobStillAddedIfYesUpdateOtherwiseAdd(KeyFob keyFob, int foreignId) {
        KeyFob stored = getKeyFobForForeignId(foreignId);
        if (stored == null) {
            // Clearing the key makes the insert's nullif give NULL, so SQLite assigns a fresh key
            // instead of reusing one this object carried.
            keyFob.setKeyFobId(0);
            keyFob.setKeyFobId((int) addKeyFob(keyFob));
        } else {
            // Copies the stored key so the update's WHERE keyFobId hits the existing row.
            keyFob.setKeyFobId(stored.getKeyFobId());
            updateKeyFob(keyFob);
        }
    }
}
