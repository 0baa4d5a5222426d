/*
 * Wraps the fails table: failures are counted per question text on the background executor, and
 * the list of texts is read as LiveData. One shared instance comes from getInstance, and errors
 * from these calls are reported to Crashlytics instead of thrown.
 */
package valdavia.game.calcfast.storedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import valdavia.game.calcfast.BackgroundExecutor
import valdavia.game.calcfast.calculation.Calculation

class FailRepository private constructor(private val database: FailDatabase, private val executors: BackgroundExecutor) {

    fun clearAll() {
        try {
            executors.executor.execute { database.failDao.deleteAll() }
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    fun getCalculations(): LiveData<Array<String>> = try {
            database.failDao.getAllCalculations()
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            MutableLiveData<Array<String>>()
        }

    fun recordFailure(calculation: Calculation) {
        try {
            // The try covers handing the task to the executor; an exception inside the task
            // happens on the executor's thread and is not caught here.
            executors.executor.execute {
                // The describe() text is the key, so 3 + 4 failed twice becomes one row with count
                // 2.
                val fail = database.failDao.findByCalculation(calculation.describe())
                if (fail == null) {
                    val newFail = FailedCalculation(calculation.describe())
                    newFail.count = 1
                    database.failDao.insert(newFail)
                } else {
                    fail.count = fail.count + 1
                    database.failDao.update(fail)
                }
            }
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    companion object {

        @Volatile
        private var instance: FailRepository? = null

        /**
         * Only the first call's arguments are used; later calls return that instance whatever they
         * pass.
         */
        fun getInstance(database: FailDatabase, executors: BackgroundExecutor): FailRepository {
            if (instance == null) {
                synchronized(FailRepository::class.java) {
                    if (instance == null) {
                        instance = FailRepository(database, executors)
                    }
                }
            }

            return instance!!
        }
    }
}
