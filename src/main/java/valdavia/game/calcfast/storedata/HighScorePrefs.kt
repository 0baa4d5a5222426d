/*
 * Stores a five-entry high score table and a preferred player name in the highscores preferences
 * file. Scores and names are kept as separate keys per slot and read back as parallel arrays; an
 * unset slot reads as score -1 and name empty.
 */
package valdavia.game.calcfast.storedata

import android.app.Activity

class HighScorePrefs(activity: Activity) {
    private val prefs = activity.getSharedPreferences(highScorePrefs, Activity.MODE_PRIVATE)

    val scores: IntArray
        get() = intArrayOf(prefs.getInt(FIRST_SCORE_NAME, -1),
                prefs.getInt(SECOND_SCORE_NAME, -1),
                prefs.getInt(THIRD_SCORE_NAME, -1),
                prefs.getInt(FOURTH_SCORE_NAME, -1),
                prefs.getInt(FIFTH_SCORE_NAME, -1))

    /**
     * orEmpty turns a null stored string into an empty one, so the array never holds null.
     */
    val names: Array<String>
        get() = arrayOf(prefs.getString(FIRST_NAME, "").orEmpty(),
                prefs.getString(SECOND_NAME, "").orEmpty(),
                prefs.getString(THIRD_NAME, "").orEmpty(),
                prefs.getString(FOURTH_NAME, "").orEmpty(),
                prefs.getString(FIFTH_NAME, "").orEmpty())

    var prefName: String
        get() = prefs.getString(PREF_NAME, "").orEmpty()
        set(prefName) {
            prefs.edit().putString(PREF_NAME, prefName).apply()
        }

    /**
     * Both arrays need at least five elements, or the indexing throws before anything is written;
     * all ten values go out in one edit so the slots stay paired.
     */
    fun saveScores(savedScore: IntArray, savedNames: Array<String>) {
        prefs.edit()
                .putInt(FIRST_SCORE_NAME, savedScore[0])
                .putString(FIRST_NAME, savedNames[0])
                .putInt(SECOND_SCORE_NAME, savedScore[1])
                .putString(SECOND_NAME, savedNames[1])
                .putInt(THIRD_SCORE_NAME, savedScore[2])
                .putString(THIRD_NAME, savedNames[2])
                .putInt(FOURTH_SCORE_NAME, savedScore[3])
                .putString(FOURTH_NAME, savedNames[3])
                .putInt(FIFTH_SCORE_NAME, savedScore[4])
                .putString(FIFTH_NAME, savedNames[4])
                .apply()
    }

    fun clearScores() {
        // Clears the whole file, which also removes prefName, not only the table.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val highScorePrefs = "highscores"
        private const val PREF_NAME = "prefName"
        private const val FIRST_SCORE_NAME = "firstScore"
        private const val SECOND_SCORE_NAME = "secondScore"
        private const val THIRD_SCORE_NAME = "thirdScore"
        private const val FOURTH_SCORE_NAME = "fourthScore"
        private const val FIFTH_SCORE_NAME = "fifthScore"
        private const val FIRST_NAME = "firstName"
        private const val SECOND_NAME = "secondName"
        private const val THIRD_NAME = "thirdName"
        private const val FOURTH_NAME = "fourthName"
        private const val FIFTH_NAME = "fifthName"
    }
}
