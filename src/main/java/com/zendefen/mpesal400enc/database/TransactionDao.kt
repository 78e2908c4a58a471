package com.zendefen.mpesal400enc.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Both calls suspend, so they must be called from a coroutine.
 */
@Dao
interface TransactionDao {
    /**
     * How many stored rows carry this code; above 0 means the SMS was already handled.
     */
    @Query("SELECT count(*) FROM transactions WHERE code = :code")
    suspend fun codeExists(code: String): Int

    /**
     * Returns the new row id.
     */
    @Insert
    suspend fun insert(transaction: Transaction): Long
}
