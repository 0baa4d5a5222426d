/*
 * Keeps counters in the googlePlay preferences file: a running score total, a played count, a
 * connection error counter starting at 3 and a connect flag that defaults to true. Each update
 * reads the current value and writes it back with apply.
 */
package valdavia.game.calcfast.storedata

import android.app.Activity

class GooglePlayPrefs(activity: Activity) {
    private val prefs = activity.getSharedPreferences(googlePlayPrefs, Activity.MODE_PRIVATE)

    val scoreTotal: Int
        get() = prefs.getInt(INCREMENT_SCORE, 0)

    val playedCount: Int
        get() = prefs.getInt(INCREMENT_PLAYED, 0)

    /**
     * Adds to the stored total, e.g. 120 plus 50 stores 170.
     */
    fun addScore(newScore: Int) {
        prefs.edit().putInt(INCREMENT_SCORE, scoreTotal + newScore).apply()
    }

    fun incrementPlayedCount() {
        prefs.edit().putInt(INCREMENT_PLAYED, playedCount + 1).apply()
    }

    fun resetScoreTotal() {
        prefs.edit().putInt(INCREMENT_SCORE, 0).apply()
    }

    fun resetPlayedCount() {
        prefs.edit().putInt(INCREMENT_PLAYED, 0).apply()
    }

    /**
     * On a fresh file this returns 2; with no reset it keeps falling below zero.
     */
    fun decrementErrorConnect(): Int {
        val newCount = prefs.getInt(ERROR_CONNECT, 3) - 1
        prefs.edit().putInt(ERROR_CONNECT, newCount).apply()
        return newCount
    }

    fun resetErrorConnect() {
        prefs.edit().putInt(ERROR_CONNECT, 3).apply()
    }

    var wantToConnect: Boolean
        get() = prefs.getBoolean(WANT_TO_CONNECT, true)
        set(b) {
            prefs.edit().putBoolean(WANT_TO_CONNECT, b).apply()
        }

    companion object {
        private const val googlePlayPrefs = "googlePlay"
        private const val INCREMENT_SCORE = "incrementScore"
        private const val INCREMENT_PLAYED = "incrementPlayed"
        private const val ERROR_CONNECT = "errorConnect"
        private const val WANT_TO_CONNECT = "wantToConnect"
    }
}
