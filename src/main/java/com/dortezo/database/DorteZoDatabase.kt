/*
 * Declares the Room database over the three entity tables and hands out one shared instance per
 * process, built on first request.
 */
package com.dortezo.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [InboxEntity::class, HistoryEntity::class, SharedEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class DorteZoDatabase : RoomDatabase() {
    abstract fun contentDao(): DorteZoDao

    companion object {
        @Volatile private var instance: DorteZoDatabase? = null

        /**
         * The volatile read skips the lock once the database is built. The second check inside the
         * lock stops two threads that both passed the first check from each building a database.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            // Uses the application context so the singleton does not hold on to an activity.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                DorteZoDatabase::class.java,
                "dortezo.db",
            ).build().also { instance = it }
        }
    }
}
