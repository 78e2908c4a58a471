/*
 * Builds one Room database file holding the configuration table and hands out its DAO, caching the
 * instance so every caller shares it.
 */
package com.zendefen.mpesal400enc.config

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TransactionConfig::class], version = 1, exportSchema = false)
abstract class ConfigDatabase : RoomDatabase() {
    abstract fun configDao(): ConfigDao
    
    companion object {
        @Volatile
        private var INSTANCE: ConfigDatabase? = null
        
        fun getDatabase(context: Context): ConfigDatabase {
            // The volatile read skips the lock once the database is built, and the second check
            // inside the lock stops two racing threads from building it twice.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // The application context is used so no activity is held, and a schema version
                // change wipes the stored data instead of migrating it.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    ConfigDatabase::class.java,
                    "sms_configs.db"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
