/*
 * Tests the Play Games sign-in flow, and the achievements and leaderboard calls a signed-in player
 * triggers. Sign-in results reach the activity through Robolectric's activity-result shadow.
 * signInResult stores an account first and then reports success. Cancelled or empty results stand
 * for failures and clear the wish to connect after three attempts. Achievement steps and
 * leaderboard scores are read from static maps keyed by the id strings in resources. Score points
 * are banked as one achievement step per 20 points, and the remainder is kept in
 * GooglePlayPrefs.scoreTotal. Progress made while signed out is sent at the next sign-in. The last
 * test checks that logged events and caught exceptions show up under the Firebase log tags.
 */
package valdavia.game.calcfast

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.Status
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.LeaderboardsClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import valdavia.game.calcfast.storedata.GooglePlayPrefs
import valdavia.game.calcfast.storedata.HighScorePrefs

class PlayGamesTest : AppTestBase() {
    /**
     * Achievement and leaderboard ids are string resources, and the recorded maps are keyed by
     * those strings.
     */
    private fun id(res: Int) = activity.getString(res)

    /** The sign-in screen the app started, after the silent sign-in failed. */
    private fun signInScreen(): Intent {
        // The sign-in screen can start only after the silent attempt has finished, so the test
        // waits for it.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(SignInHubActivity::class.java.name, started.component!!.className)
        return started
    }

    /** Play services stores the account and reports it to the app. */
    private fun signInResult(screen: Intent) {
        val account = storeSignIn()
        // The extras carry the stored account and a success status under the keys the sign-in
        // result is read from.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, Intent()
            .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        idle()
    }

    /**
     * The resource id the button's drawable was created from, which tells the two icons apart.
     */
    private fun icon() = shadowOf((view(R.id.gamesSignInOut) as ImageButton).drawable).createdFromResId

    @Test
    fun controllerButtonSignsInAndAsksToSignOut() {
        launch()
        // Cancelling the sign-in started at launch turns off automatic sign-in and shows the
        // sign-in icon.
        shadowOf(activity).receiveResult(signInScreen(), Activity.RESULT_CANCELED, Intent())
        assertFalse(GooglePlayPrefs(activity).wantToConnect)
        assertEquals(R.drawable.games_controller_signin, icon())
        click(R.id.gamesSignInOut)
        signInResult(signInScreen())
        assertTrue(GooglePlayPrefs(activity).wantToConnect)
        assertEquals(R.drawable.games_controller, icon())
        click(R.id.gamesSignInOut)
        // Clicking while signed in asks for confirmation instead of signing out at once.
        assertEquals(id(R.string.logOff), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun threeFailedSignInsStopAutomaticSignIn() {
        launch()
        // The first attempt starts at launch and the others come from the button. RESULT_OK with
        // no account extras counts as a failure; the wish to connect survives two failures and is
        // cleared by the third.
        repeat(3) {
            assertTrue(GooglePlayPrefs(activity).wantToConnect)
            if (it > 0) click(R.id.gamesSignInOut)
            shadowOf(activity).receiveResult(signInScreen(), Activity.RESULT_OK, Intent())
        }
        assertFalse(GooglePlayPrefs(activity).wantToConnect)
    }

    @Test
    fun aGameWhileSignedInUnlocksAndSubmitsAndTheButtonsOpenTheScreens() {
        storeSignIn()
        launch()
        playGame(true, true)
        // Two right answers make 100 points: one step of achievement_addicted for the game, and
        // 100 / 20 = 5 steps of achievement_math_genius.
        assertEquals(mapOf(id(R.string.achievement_addicted) to 1, id(R.string.achievement_math_genius) to 5), AchievementsClient.steps)
        assertEquals(mapOf(id(R.string.leaderboard_leaderboard) to listOf(100L)), LeaderboardsClient.scores)
        assertTrue(AchievementsClient.unlocked.isEmpty())
        back()
        click(R.id.showAchievements)
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        click(R.id.showLeaderboard)
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun gradesFollowTheThresholdsAndPointsAreBankedInTwenties() {
        storeSignIn()
        launch()
        activity.showResults(1999, listOf())
        // A score of 1999 unlocks grades b and c; 1 adds nothing, and 2000 adds one more grade.
        assertEquals(setOf(id(R.string.achievement_grade_b), id(R.string.achievement_grade_c)), AchievementsClient.unlocked)
        activity.showResults(1, listOf())
        activity.showResults(2000, listOf())
        assertEquals(3, AchievementsClient.unlocked.size)
        // 1999 + 1 + 2000 = 4000 points, and 4000 / 20 = 200 steps with nothing left over, so
        // scoreTotal is 0.
        assertEquals(200, AchievementsClient.steps[id(R.string.achievement_math_genius)])
        assertEquals(0, GooglePlayPrefs(activity).scoreTotal)
    }

    @Test
    fun progressMadeSignedOutIsSentAtTheNextSignIn() {
        launch()
        // Takes the sign-in screen started at launch without answering it, so the player stays
        // signed out.
        shadowOf(activity).nextStartedActivityForResult
        activity.showResults(47, listOf())
        activity.showResults(15, listOf())
        // Nothing is sent while signed out.
        assertTrue(AchievementsClient.steps.isEmpty() && LeaderboardsClient.scores.isEmpty())
        // With 1500 saved as the best high score, sign-in later unlocks the same two grades that
        // 1999 did.
        HighScorePrefs(activity).saveScores(intArrayOf(1500, -1, -1, -1, -1), arrayOf("a", "", "", "", ""))
        click(R.id.showAchievements)
        click(R.id.showLeaderboard)
        signInResult(signInScreen())
        assertEquals(setOf(id(R.string.achievement_grade_b), id(R.string.achievement_grade_c)), AchievementsClient.unlocked)
        // Two games give 2 addicted steps; 47 + 15 = 62 points give 3 math-genius steps, and the
        // remaining 2 stay in scoreTotal.
        assertEquals(mapOf(id(R.string.achievement_addicted) to 2, id(R.string.achievement_math_genius) to 3), AchievementsClient.steps)
        assertEquals(2, GooglePlayPrefs(activity).scoreTotal)
        // Drains every started activity; the sequence ends at the first null.
        val opened = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent?.action }.toList()
        assertTrue(LeaderboardsClient.ACTION_SHOW_LEADERBOARD in opened)
        // After sign-in only the leaderboard screen is opened, even though both buttons were
        // clicked while signed out.
        assertFalse(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS in opened)
    }

    @Test
    fun loggedEventsAndCaughtExceptionsReachTheStandIns() {
        launch()
        click(R.id.toStats)
        assertTrue(ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).any { it.msg.startsWith("user_views_statistics") })
        // The activity's state is saved before New game is clicked; the test expects an
        // IllegalStateException to be reported under the Crashlytics log tag.
        controller.pause().stop().saveInstanceState(Bundle())
        click(R.id.newGame)
        assertTrue(ShadowLog.getLogsForTag(FirebaseCrashlytics.TAG).any { it.throwable is IllegalStateException })
    }
}
