/*
 * Room database holding the fails table, created once per process and shared through getDatabase,
 * which checks the volatile instance, then rechecks it inside a lock so concurrent first calls
 * build only one database.
 */
package valdavia.game.calcfast.storedata

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [FailedCalculation::class], version = 2, exportSchema = false)
abstract class FailDatabase : RoomDatabase() {

    abstract val failDao: FailDao

    companion object {

        @Volatile
        private var instance: FailDatabase? = null

        /**
         * Moves a version 1 file to version 2 without running any SQL.
         */
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
            }
        }

        private fun buildDatabase(context: Context): FailDatabase {
            return Room.databaseBuilder(context, FailDatabase::class.java, "fail-db")
                    .addMigrations(MIGRATION_1_2)
                    .build()
        }

        fun getDatabase(context: Context): FailDatabase {
            if (instance == null) {
                synchronized(FailDatabase::class.java) {
                    if (instance == null) {
                        // The application context is passed so the shared instance holds no
                        // reference to a caller's activity.
                        instance = buildDatabase(context.applicationContext)
                    }
                }
            }

            return instance!!
        }
    }
}
