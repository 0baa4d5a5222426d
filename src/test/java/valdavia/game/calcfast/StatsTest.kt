/*
 * Tests the statistics screen: they seed StatsPrefs and the failure repository, open the stats
 * screen and read its texts through the AppTestBase helpers. They also check that clearing only
 * happens after the confirm dialog's positive button.
 */
package valdavia.game.calcfast

import android.app.AlertDialog
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import valdavia.game.calcfast.storedata.SettingsPrefs
import valdavia.game.calcfast.storedata.StatsPrefs

class StatsTest : AppTestBase() {
    /**
     * Presses the given button of the newest dialog, then idles so any queued clearing work has
     * run before the asserts.
     */
    private fun clearStatistics(answer: Int) {
        click(R.id.clearStats)
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick()
        idle()
    }

    @Test
    fun statisticsShowPercentsHighestFirstAndTheAverage() {
        launch()
        clearFails()
        val stats = StatsPrefs(activity)
        // Worked numbers: overall 3 of 4 gives 75%. Addition 1 of 2 gives 50%. Multiplication 2 of
        // 3 gives 66.7%, with one decimal and trailing zeros dropped. Division 0 of 0 is left out,
        // and the list runs highest first. The scores average (100+51)/2 = 75.5, which is shown as
        // 75, so the fraction is cut off.
        stats.addCorrect(3)
        stats.addTotalAnswers(4)
        stats.addCorrectPlus(1)
        stats.addTotalAnswersPlus(2)
        stats.addCorrectMultiplication(2)
        stats.addTotalAnswersMultiplication(3)
        stats.addCorrectDivision(0)
        stats.addTotalAnswersDivision(0)
        stats.recordGameScore(100)
        stats.recordGameScore(51)
        // Sign index 1 is expected to label multiplication with '*'.
        SettingsPrefs(activity).multiplicationSignIndex = 1
        click(R.id.toStats)
        assertEquals("Correct answers: 75%", text(R.id.correctAll))
        assertEquals(listOf("* Multiplication: 66.7%", "+ Addition: 50%"), lines(R.id.mathOperationPercent))
        assertEquals("Average score: 75", text(R.id.averageScore))
        waitFor { lines(R.id.mostFailed) == listOf("Not enough data") }

        clearStatistics(DialogInterface.BUTTON_NEGATIVE)
        // The negative button leaves the data alone. The positive one resets counters to -1, which
        // the screen shows as Not enough data.
        assertEquals(3, stats.correct)
        clearStatistics(DialogInterface.BUTTON_POSITIVE)
        assertEquals(-1, stats.correct)
        assertEquals("Correct answers: Not enough data", text(R.id.correctAll))
        assertEquals("Average score: Not enough data", text(R.id.averageScore))
        assertEquals(listOf<String>(), lines(R.id.mathOperationPercent))
    }

    @Test
    fun failedSumsFromTheDatabaseAreListedAndCleared() {
        launch()
        clearFails()
        playGame(false, false)
        val failed = activity.getCalculations().take(2)
        // The game left one failure for each of the first two calculations. One more for the first
        // gives counts 2 and 1, which fixes the list order.
        activity.createStatsRepository().recordFailure(failed[0])
        waitFor { failCount(failed[0].describe()) == 2 && failCount(failed[1].describe()) == 1 }
        back()
        click(R.id.toStats)
        // The expected lines use × and ÷, the signs for default settings.
        val shown = failed.map { CalculationTextHelper.formatCalculation(it.describe(), "×", "÷") }
        waitFor { lines(R.id.mostFailed) == shown }

        clearStatistics(AlertDialog.BUTTON_POSITIVE)
        // Clearing must also delete the failure rows from the database, not only the screen text.
        waitFor { failCount(failed[0].describe()) == null }
        assertNull(failCount(failed[1].describe()))
        assertEquals(listOf("Not enough data"), lines(R.id.mostFailed))
    }
}
