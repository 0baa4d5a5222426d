/*
 * Base class for the Robolectric app tests. Before each test it clears the static achievement,
 * leaderboard and log records, and the sign-in store, so nothing carries over between tests.
 * launch() must run first: it fills controller, and through it activity and every view helper.
 * Time moves only through idle() and pass(), which run the main looper's queued work and advance
 * its clock. Helpers press keys, click, go back and read text the way a player would. Database
 * reads and clears run on joined threads, and waitFor polls for work that finishes off the main
 * thread.
 */
package valdavia.game.calcfast

import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.LeaderboardsClient
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import valdavia.game.calcfast.gamewindow.GameFragment
import valdavia.game.calcfast.storedata.FailDatabase
import valdavia.game.calcfast.viewmodel.GameViewModel
import java.time.Duration
import kotlin.concurrent.thread

/** Launches MainActivity as the launcher would and drives it as a player does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * Set only by launch(); every helper that reads activity fails with an uninitialized-property
     * error before then.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearServices() {
        zbn.zbc(app).zbd()
        // These records are reached through the class rather than an instance, so they would
        // otherwise keep entries from earlier tests.
        AchievementsClient.unlocked.clear()
        AchievementsClient.steps.clear()
        LeaderboardsClient.scores.clear()
        // Clearing the log means assertions on logged events see only this test's output.
        ShadowLog.clear()
    }

    fun launch(): MainActivity {
        // setup() takes the activity through create, start and resume and makes it visible; idle()
        // then runs whatever that posted.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** What Play services stores once a player has signed in (its store, zbn, also caches it). */
    fun storeSignIn(): GoogleSignInAccount {
        val account = GoogleSignInAccount.createDefault()
        // Tests call this before launch to start with a signed-in player, or from signInResult to
        // finish an interactive sign-in.
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, account)
        return account
    }

    /**
     * Runs every task due now on the main looper without moving the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the main looper's clock forward and runs every task that falls due, for example the
     * three-second countdown that pass(3) gets through.
     */
    fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun waitFor(condition: () -> Boolean) {
        // Up to 300 rounds with a 10 ms sleep each, about three seconds, for work done on other
        // threads; each round idles first so main-thread callbacks can land.
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    fun failCount(calculation: String): Int? {
        var count: Int? = null
        // The query runs on a separate thread that is joined before returning, so count is read
        // only after that thread has set it.
        thread { count = FailDatabase.getDatabase(app).failDao.findByCalculation(calculation)?.count }.join()
        return count
    }

    fun clearFails() = thread { FailDatabase.getDatabase(app).clearAllTables() }.join()

    fun view(id: Int): View = activity.findViewById(id)

    fun text(id: Int) = (view(id) as TextView).text.toString()

    /** The texts of the lines a screen lists in the LinearLayout with this id. */
    fun lines(id: Int) = (view(id) as LinearLayout).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    fun click(id: Int) {
        // Idling after the click runs anything the click posted before the test checks the result.
        view(id).performClick()
        idle()
    }

    fun press(key: View) {
        // Only a down event is sent, so this drives views that act on touch-down; a listener that
        // waits for a full click would not fire.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idle()
    }

    /** Types on the keypad by the digit each key carries. */
    fun type(answer: String) = answer.forEach { press(activity.window.decorView.findViewWithTag(it.toString())) }

    fun back() {
        // Both the down and the up event are sent so the activity sees a complete back press.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    /**
     * Finds the GameFragment in the content container and gets the GameViewModel scoped to it; the
     * cast fails if another screen is showing.
     */
    fun game(): GameViewModel = ViewModelProvider(
        activity.supportFragmentManager.findFragmentById(android.R.id.content) as GameFragment)[GameViewModel::class.java]

    fun answer(right: Boolean) {
        // A wrong answer is the right one plus 1; for example, if the result is 12, "13" is typed.
        val result = game().currentCalculation.value!!.compute()
        type((if (right) result else result + 1).toString())
        press(view(R.id.submitbutton))
    }

    /** Lets the round run out; the clock also moves while animations run. */
    fun runOut() {
        // Steps at most 70 seconds and stops once the calculation text shows the finished string,
        // which covers the 60-second round plus time spent in animations.
        repeat(70) { if (text(R.id.calculation) != activity.getString(R.string.finnished)) pass(1) }
    }

    /** New game, the countdown, the given answers, then time-up and the results. */
    fun playGame(vararg answers: Boolean) {
        click(R.id.newGame)
        // pass(3) gets through the countdown before answering; the final pass(1) lets the results
        // screen appear.
        pass(3)
        answers.forEach { answer(it) }
        runOut()
        pass(1)
    }
}
