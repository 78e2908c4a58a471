/*
 * Room queries for the configuration table, where isDefault serves as the active flag:
 * setAllInactive clears it on every row, then setActive sets it on one.
 */
package com.zendefen.mpesal400enc.config

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ConfigDao {
    @Query("SELECT * FROM transaction_configs ORDER BY createdAt DESC")
    suspend fun getAll(): List<TransactionConfig>
    
    /**
     * If several rows are flagged, LIMIT 1 returns an unspecified one of them; if none are
     * flagged, it returns null.
     */
    @Query("SELECT * FROM transaction_configs WHERE isDefault = 1 LIMIT 1")
    suspend fun getActiveConfig(): TransactionConfig?

    @Query("SELECT count(*) FROM transaction_configs")
    suspend fun getCount(): Int
    
    /**
     * A conflicting row is replaced, not rejected, and the returned Long is the inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(config: TransactionConfig): Long
    
    @Query("DELETE FROM transaction_configs WHERE id = :id")
    suspend fun delete(id: Int)
    
    @Query("UPDATE transaction_configs SET isDefault = 0")
    suspend fun setAllInactive()
    
    @Query("UPDATE transaction_configs SET isDefault = 1 WHERE id = :id")
    suspend fun setActive(id: Int)
}
