/*
 * Accumulates play statistics in the stats preferences file: a running total and average score per
 * game, and counts of correct and total answers overall and per operation. Getters return -1 for a
 * key never written, and each add method treats that -1 as zero, adding to the stored value by
 * read-modify-write. clearStats wipes every key, returning the getters to -1.
 */
package valdavia.game.calcfast.storedata

import android.app.Activity
import android.content.SharedPreferences

class StatsPrefs(activity: Activity) {
    private val prefs: SharedPreferences = activity.getSharedPreferences(statsPrefs, Activity.MODE_PRIVATE)

    /**
     * Stays -1 until the first recordGameScore call.
     */
    val averageScore: Int
        get() = prefs.getInt(Companion.averageScore, -1)

    val correct: Int
        get() = prefs.getInt(Companion.correct, -1)

    val correctPlus: Int
        get() = prefs.getInt(Companion.correctPlus, -1)

    val correctMinus: Int
        get() = prefs.getInt(Companion.correctMinus, -1)

    val correctMultiplication: Int
        get() = prefs.getInt(Companion.correctMultiplication, -1)

    val correctDivision: Int
        get() = prefs.getInt(Companion.correctDivision, -1)

    val totalAnswers: Int
        get() = prefs.getInt(Companion.totalAnswers, -1)

    val totalAnswersPlus: Int
        get() = prefs.getInt(Companion.totalAnswersPlus, -1)

    val totalAnswersMinus: Int
        get() = prefs.getInt(Companion.totalAnswersMinus, -1)

    val totalAnswersMultiplication: Int
        get() = prefs.getInt(Companion.totalAnswersMultiplication, -1)

    val totalAnswersDivision: Int
        get() = prefs.getInt(Companion.totalAnswersDivision, -1)


    /**
     * The total is a Long, leaving room beyond Int for many games, while the average is integer
     * division turned to Int: scores 50, 65 and 100 give 215 over 3 games, stored as 71.
     */
    fun recordGameScore(score: Int) {
        // Played count and total default to 0, not -1, and have no getters; they exist only to
        // feed the average.
        val totalTimesPlayed = prefs.getInt(Companion.totalTimesPlayed, 0) + 1
        val totalScore = prefs.getLong(Companion.totalScore, 0) + score
        val averageScore = totalScore / totalTimesPlayed

        // All three values go out in one edit so total, count and average stay consistent with
        // each other.
        prefs.edit()
                .putInt(Companion.totalTimesPlayed, totalTimesPlayed)
                .putLong(Companion.totalScore, totalScore)
                .putInt(Companion.averageScore, averageScore.toInt())
                .apply()
    }

    /**
     * A first addCorrect(4) stores 4, as -1 means nothing stored; a following addCorrect(3) stores
     * 7.
     */
    fun addCorrect(additionalCorrect: Int) {
        val newCorrect = if (correct != -1) additionalCorrect + correct else additionalCorrect
        prefs.edit().putInt(Companion.correct, newCorrect).apply()
    }

    fun addCorrectPlus(additionalCorrectPlus: Int) {
        val newCorrectPlus = if (correctPlus != -1) additionalCorrectPlus + correctPlus else additionalCorrectPlus
        prefs.edit().putInt(Companion.correctPlus, newCorrectPlus).apply()
    }

    fun addCorrectMinus(additionalCorrectMinus: Int) {
        val newCorrectMinus = if (correctMinus != -1) additionalCorrectMinus + correctMinus else additionalCorrectMinus
        prefs.edit().putInt(Companion.correctMinus, newCorrectMinus).apply()
    }

    fun addCorrectMultiplication(additionalCorrectMultiplication: Int) {
        val newCorrectMultiplication = if (correctMultiplication != -1) additionalCorrectMultiplication + correctMultiplication else additionalCorrectMultiplication
        prefs.edit().putInt(Companion.correctMultiplication, newCorrectMultiplication).apply()
    }

    fun addCorrectDivision(additionalCorrectDivision: Int) {
        val newCorrectDivision = if (correctDivision != -1) additionalCorrectDivision + correctDivision else additionalCorrectDivision
        prefs.edit().putInt(Companion.correctDivision, newCorrectDivision).apply()
    }

    fun addTotalAnswers(additionalTotalAnswers: Int) {
        val newTotalAnswers = if (totalAnswers != -1) additionalTotalAnswers + totalAnswers else additionalTotalAnswers
        prefs.edit().putInt(Companion.totalAnswers, newTotalAnswers).apply()
    }

    fun addTotalAnswersPlus(additionalTotalAnswersPlus: Int) {
        val newTotalAnswersPlus = if (totalAnswersPlus != -1) additionalTotalAnswersPlus + totalAnswersPlus else additionalTotalAnswersPlus
        prefs.edit().putInt(Companion.totalAnswersPlus, newTotalAnswersPlus).apply()
    }

    fun addTotalAnswersMinus(additionalTotalAnswersMinus: Int) {
        val newTotalAnswersMinus = if (totalAnswersMinus != -1) additionalTotalAnswersMinus + totalAnswersMinus else additionalTotalAnswersMinus
        prefs.edit().putInt(Companion.totalAnswersMinus, newTotalAnswersMinus).apply()
    }

    fun addTotalAnswersMultiplication(additionalTotalAnswersMultiplication: Int) {
        val newTotalAnswersMultiplication = if (totalAnswersMultiplication != -1) additionalTotalAnswersMultiplication + totalAnswersMultiplication else additionalTotalAnswersMultiplication
        prefs.edit().putInt(Companion.totalAnswersMultiplication, newTotalAnswersMultiplication).apply()
    }

    fun addTotalAnswersDivision(additionalTotalAnswersDivision: Int) {
        val newTotalAnswersDivision = if (totalAnswersDivision != -1) additionalTotalAnswersDivision + totalAnswersDivision else additionalTotalAnswersDivision
        prefs.edit().putInt(Companion.totalAnswersDivision, newTotalAnswersDivision).apply()
    }

    fun clearStats() {
        // clear() empties the file, so the next recordGameScore starts its average over from one
        // game.
        prefs.edit().clear().apply()
    }

    /**
     * The values here are the stored key strings; changing one leaves earlier data under the old
     * key, where no getter reads it. Names match the properties, so the code writes Companion. to
     * reach them.
     */
    companion object {
        private const val statsPrefs = "stats"
        private const val totalTimesPlayed = "totalTimesPlayed"
        private const val totalScore = "totalScore"
        private const val averageScore = "averageScore"
        private const val correct = "correct"
        private const val correctPlus = "correctPlus"
        private const val correctMinus = "correctMinus"
        private const val correctMultiplication = "correctMultiplication"
        private const val correctDivision = "correctDivision"
        private const val totalAnswers = "totalAnsweres"
        private const val totalAnswersPlus = "totalAnsweresPlus"
        private const val totalAnswersMinus = "totalAnsweresMinus"
        private const val totalAnswersMultiplication = "totalAnsweresMultiplication"
        private const val totalAnswersDivision = "totalAnsweresDivision"
    }
}
