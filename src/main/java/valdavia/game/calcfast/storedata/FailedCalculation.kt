/*
 * Room row in fails: the question text as primary key and its failure count.
 */
package valdavia.game.calcfast.storedata

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "fails")
class FailedCalculation(@PrimaryKey val calculation: String) {

    @ColumnInfo(name = "count")
    var count: Int = 0
}
