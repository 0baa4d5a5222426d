/*
 * Hands the screen the repository's failed question texts, most failed first, as LiveData.
 */
package valdavia.game.calcfast.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import valdavia.game.calcfast.storedata.FailRepository

class HistoryViewModel : ViewModel() {
    fun loadHistory(repo: FailRepository): LiveData<Array<String>> {
        return repo.getCalculations()
    }
}
