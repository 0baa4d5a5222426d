/*
 * Tests the results screen after a game and when opened from the menu. One test plays a real game,
 * saves a name into the high-score list, and checks the run-details popup's rows for right, wrong
 * and unanswered sums, including the button that reveals a hidden answer. It then checks that the
 * list opened from the menu hides the score, can be cleared, and goes back to the menu. The other
 * test seeds a full list to check where a score is inserted, that the fifth entry drops out, and
 * that a score tying the last entry doesn't qualify.
 */
package valdavia.game.calcfast

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import valdavia.game.calcfast.storedata.HighScorePrefs

class ResultsTest : AppTestBase() {
    @Test
    fun aScoreLandsInTheListAndRunDetailsShowTheSums() {
        launch()
        playGame(true, false)
        // No name has been saved yet, so the name field starts empty.
        assertEquals("", text(R.id.nameInput))
        (view(R.id.nameInput) as EditText).setText("Ann")
        click(R.id.saveName)
        // One right and one wrong answer gave 35, which takes the first rank of an empty list.
        assertEquals(listOf("1. 35 Ann", "2.", "3.", "4.", "5."), lines(R.id.highscoreList))

        val sums = activity.getCalculations()
        click(R.id.runDetails)
        val lines = shadowOf(app).latestPopupWindow.contentView.findViewById<LinearLayout>(R.id.resultList)
        // Two answered sums plus the one still showing when time ran out.
        assertEquals(3, lines.childCount)
        val right = lines.getChildAt(0) as TextView
        // A right row is one green line: a check mark, the formatted sum and its result.
        assertEquals("✔ ${CalculationTextHelper.formatCalculation(sums[0].describe(), "×", "÷")} = ${sums[0].compute()}", right.text)
        assertEquals(ContextCompat.getColor(activity, R.color.green), right.currentTextColor)
        val wrong = lines.getChildAt(1) as LinearLayout
        // A wrong row is a layout whose first child is in red; its button reveals the right
        // result, which starts hidden.
        assertEquals(ContextCompat.getColor(activity, R.color.red), (wrong.getChildAt(0) as TextView).currentTextColor)
        val hidden = wrong.getChildAt(2) as TextView
        assertEquals(View.GONE, hidden.visibility)
        (wrong.getChildAt(1) as Button).performClick()
        assertEquals(View.VISIBLE, hidden.visibility)
        assertEquals(sums[1].compute().toString(), hidden.text)
        val last = lines.getChildAt(2) as TextView
        // The unanswered sum ends with " =" and is drawn in neither the green nor the red colour.
        assertTrue(last.text.endsWith(" ="))
        assertTrue(last.currentTextColor != right.currentTextColor && last.currentTextColor != Color.RED)
        assertTrue(ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).any { it.msg.startsWith("view_item_list") })

        back()
        click(R.id.toHighscore)
        // Opened from the menu with no score, so the score line stays hidden.
        assertEquals(View.GONE, view(R.id.resultScore).visibility)
        assertEquals("1. 35 Ann", lines(R.id.highscoreList)[0])
        click(R.id.clearHighscores)
        assertEquals("1.", lines(R.id.highscoreList)[0])
        click(R.id.resultsBack)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun aScoreTakesItsRankAndTheFifthDropsOut() {
        launch()
        val prefs = HighScorePrefs(activity)
        // A full list: 40 beats 30, so it takes the third rank.
        prefs.saveScores(intArrayOf(100, 50, 30, 20, 10), arrayOf("a", "b", "c", "d", "e"))
        prefs.prefName = "f"
        activity.showResults(40, listOf())
        idle()
        // The name row is pre-filled with the last saved name.
        assertEquals("f", text(R.id.nameInput))
        click(R.id.saveName)
        assertArrayEquals(intArrayOf(100, 50, 40, 30, 20), prefs.scores)
        assertArrayEquals(arrayOf("a", "b", "f", "c", "d"), prefs.names)
        assertEquals(View.GONE, view(R.id.nameRow).visibility)

        // 20 only ties the lowest entry in the new list, so it doesn't qualify and the name row
        // stays hidden.
        activity.showResults(20, listOf())
        idle()
        assertEquals(View.GONE, view(R.id.nameRow).visibility)
    }
}
