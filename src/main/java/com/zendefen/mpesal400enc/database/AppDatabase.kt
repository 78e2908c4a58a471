package com.zendefen.mpesal400enc.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Version 1 with no migrations: a change to the Transaction entity needs a version bump and a
 * migration, or Room fails on open.
 */
@Database(entities = [Transaction::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun transactionDao(): TransactionDao

    companion object {
        /**
         * Lets the unlocked first check see an instance that another thread built.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // One instance per process, built as config/ConfigDatabase builds its own.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "transactions.db"
                )
                .build()
                .also { INSTANCE = it }
            }
        }
    }
}
