/*
 * End-to-end tests of a round: the countdown, scoring, keypad limits, the flipped keypad, no
 * repeated sums, and the statistics and failure records saved when the game screen stops or is
 * left early. Each test launches MainActivity and plays it through AppTestBase helpers. Those
 * helpers drive the main looper's clock, so the 60-second round and the three-second countdown
 * pass instantly. One test drives GameViewModel directly with no activity, to make hundreds of
 * submissions quickly.
 */
package valdavia.game.calcfast

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import valdavia.game.calcfast.calculation.Addition
import valdavia.game.calcfast.calculation.Division
import valdavia.game.calcfast.calculation.Multiplication
import valdavia.game.calcfast.storedata.SettingsPrefs
import valdavia.game.calcfast.storedata.StatsPrefs
import valdavia.game.calcfast.viewmodel.GameViewModel

class GameTest : AppTestBase() {
    @Test
    fun aGameRunsFromNewGameToItsResults() {
        launch()
        click(R.id.newGame)
        assertEquals(View.INVISIBLE, view(R.id.calculation).visibility)
        pass(3)
        assertEquals(View.VISIBLE, view(R.id.calculation).visibility)
        assertEquals("Time: 60", text(R.id.timer))
        answer(true)
        // A right answer is worth 50 and the following wrong one takes off 15, giving 35.
        assertEquals("Score: 50", text(R.id.score))
        answer(false)
        assertEquals("Score: 35", text(R.id.score))
        runOut()
        assertEquals("Time: 0", text(R.id.timer))
        pass(1)
        assertEquals("Score: 35", text(R.id.resultScore))
    }

    @Test
    fun keypadTakesFiveDigitsDeletesAndAnEmptySubmitOnlyShakes() {
        launch()
        click(R.id.newGame)
        // Keys pressed during the countdown are ignored.
        type("1")
        assertEquals("", game().answer.value)
        pass(3)
        val first = game().currentCalculation.value
        // An empty submit leaves the same calculation object in place and adds nothing to the
        // history.
        press(view(R.id.submitbutton))
        assertSame(first, game().currentCalculation.value)
        assertEquals(0, game().history.size)
        // Six digits are typed but only the first five are kept.
        type("123456")
        assertEquals("12345", game().answer.value)
        press(view(R.id.delbutton))
        assertEquals("1234", game().answer.value)
        press(view(R.id.submitbutton))
        // A non-empty answer counts as a submission whether or not it is right.
        assertEquals(1, game().history.size)
        assertEquals("Score: 0", text(R.id.score))
    }

    @Test
    fun flippedKeypadPutsSevenEightNineOnTop() {
        launch()
        // The setting is changed after launch but before the game screen opens, so the game screen
        // sees it.
        SettingsPrefs(activity).flippedNumPad = true
        click(R.id.newGame)
        pass(3)
        assertEquals("7", text(R.id.number1))
        // On the flipped pad, number1 carries 7 and number9 carries 3, which gives "73".
        press(view(R.id.number1))
        press(view(R.id.number9))
        assertEquals("73", game().answer.value)
    }

    @Test
    fun sumsNeverRepeatWithinAGame() {
        // The ViewModel is used without an activity, and reset() prepares it. Sums are compared by
        // class and both operands, so any duplicate shrinks the set.
        val model = GameViewModel()
        model.reset()
        repeat(300) {
            model.appendDigit("0")
            model.submitAnswer()
        }
        val sums = model.history.map { Triple(it.javaClass, it.first, it.second) }
        assertEquals(sums.size, sums.toSet().size)
    }

    @Test
    fun statsAreSavedWhenTheGameScreenStops() {
        launch()
        // Clears old failure records so the count checked at the end comes only from this game.
        clearFails()
        playGame(true, false)
        val stats = StatsPrefs(activity)
        assertEquals(1, stats.correct)
        assertEquals(2, stats.totalAnswers)
        assertEquals(35, stats.averageScore)
        // Only the first two calculations were answered; the one showing when time ran out is left
        // out.
        val played = activity.getCalculations().take(2)
        fun count(type: Class<*>) = played.count { type.isInstance(it) }
        assertEquals(count(Multiplication::class.java), stats.totalAnswersMultiplication)
        assertEquals(count(Division::class.java), stats.totalAnswersDivision)
        assertEquals(count(Addition::class.java), stats.totalAnswersPlus)
        assertEquals(1, stats.correctPlus + stats.correctMinus + stats.correctMultiplication + stats.correctDivision)
        // The failure record is written off the main thread, so the test polls for it.
        waitFor { failCount(played[1].describe()) == 1 }
    }

    @Test
    fun aGameLeftEarlyCountsItsAnswersButNotItsScore() {
        launch()
        click(R.id.newGame)
        pass(3)
        answer(true)
        back()
        val stats = StatsPrefs(activity)
        assertEquals(1, stats.correct)
        assertEquals(1, stats.totalAnswers)
        // -1 means no average was recorded, because the game was left before its results.
        assertEquals(-1, stats.averageScore)
    }

    @Test
    fun backPopsTheScreenAndLeavesAtTheMenu() {
        launch()
        click(R.id.toSettings)
        // Settings goes on the back stack; the first back press pops it and the second finishes
        // the activity.
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        back()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertTrue(!activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }
}
