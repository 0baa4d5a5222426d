/*
 * Room access to the fails table, keyed by question text: rows are looked up, inserted or updated
 * one at a time, listed by descending count, or all deleted.
 */
package valdavia.game.calcfast.storedata

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface FailDao {
    @Query("SELECT calculation FROM fails ORDER BY count DESC")
    fun getAllCalculations() : LiveData<Array<String>>

    @Query("SELECT * FROM fails WHERE calculation=:calculation")
    fun findByCalculation(calculation:String) : FailedCalculation?

    @Insert
    fun insert(fail: FailedCalculation)

    @Update
    fun update(fail: FailedCalculation)

    @Query("DELETE FROM fails")
    fun deleteAll()
}
