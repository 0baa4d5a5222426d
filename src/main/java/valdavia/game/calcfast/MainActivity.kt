/*
 * Hosts the main menu and places the game, results, stats and settings fragments over the whole
 * content area, with each one pushed onto the back stack. A finished game comes back through
 * showResults, which shows the results screen and feeds the score into achievements, the
 * leaderboard, analytics and the review counters. While the user is signed out of Google Play
 * Games, scores and play counts are kept in GooglePlayPrefs, and unlockStoredAchievements sends
 * them on the next sign-in. onResume tries a silent sign-in when the user wants to connect, and a
 * failed silent sign-in opens the interactive sign-in only when showError is true. The result of
 * that screen is handled in onActivityResult.
 */
package valdavia.game.calcfast

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesActivityResultCodes
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.builders.Actions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import valdavia.game.calcfast.calculation.Calculation
import valdavia.game.calcfast.gamewindow.GameFragment
import valdavia.game.calcfast.gamewindow.RatingDialogFragment
import valdavia.game.calcfast.gamewindow.ResultsFragment
import valdavia.game.calcfast.gamewindow.SettingsFragment
import valdavia.game.calcfast.gamewindow.StatsFragment
import valdavia.game.calcfast.storedata.FailDatabase
import valdavia.game.calcfast.storedata.FailRepository
import valdavia.game.calcfast.storedata.GooglePlayPrefs
import valdavia.game.calcfast.storedata.HighScorePrefs
import valdavia.game.calcfast.storedata.ReviewPrefs
import valdavia.game.calcfast.storedata.SettingsPrefs

class MainActivity : AppCompatActivity() {

    private fun openHighscore() {
        showFragment(ResultsFragment())
        logEvent("user_view_highscore")
    }

    private fun openSettings() {
        showFragment(SettingsFragment())
    }

    private fun openStatistics() {
        showFragment(StatsFragment())
        logEvent("user_views_statistics")
    }

    /**
     * The three grades are checked on their own, not as else-if branches. A score of 2000 unlocks
     * A, B and C at once, and 1600 unlocks only B and C.
     */
    private fun unlockGradeAchievements(score: Int) {
        if (isSignedIn()) {
            if (score >= 2000) {
                achievementsClient?.unlock(getString(R.string.achievement_grade_a))
            }
            if (score >= 1500) {
                achievementsClient?.unlock(getString(R.string.achievement_grade_b))
            }
            if (score >= 1000) {
                achievementsClient?.unlock(getString(R.string.achievement_grade_c))
            }
        }
    }

    /**
     * Flushes progress stored while signed out. bankScore(0) pushes the banked score without
     * adding to it. The offline played count is sent as one increment and then reset.
     */
    private fun unlockStoredAchievements() {
        if (isSignedIn() && achievementsClient != null) {
            // Replays the grade check against the first stored high score, so grades earned while
            // signed out are granted now.
            unlockGradeAchievements(HighScorePrefs(this).scores[0])
            bankScore(0)
            // googlePlayPrefs is assigned in onCreate, so this would throw if the method ran
            // earlier. The count is reset even when it was zero.
            val playedCount = googlePlayPrefs!!.playedCount
            if (playedCount > 0) {
                achievementsClient?.increment(getString(R.string.achievement_addicted), playedCount)
            }
            googlePlayPrefs?.resetPlayedCount()
        }
    }

    /**
     * Runs on every resume. When a cached account exists, it rebuilds the Games clients, sends
     * stored progress and opens any pending Games screen through onSignedIn.
     */
    private fun restoreSignIn() {
        if (isSignedIn()) {
            onSignedIn(GoogleSignIn.getLastSignedInAccount(this))
        }
    }

    /**
     * Calculations of the last finished game. showResults replaces them, and fragments read them
     * through getCalculations.
     */
    private var calculations = listOf<Calculation>()
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * ratingStore, googlePlayPrefs and executor stay null until onCreate assigns them.
     */
    private var ratingStore: ReviewPrefs? = null
    private var googlePlayPrefs: GooglePlayPrefs? = null
    private var executor: BackgroundExecutor? = null

    fun resetRatingTracking() {
        ratingStore?.resetCounters()
    }

    fun logViewRunDetails() {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Run details")
        }
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, params)
    }

    fun goBack() {
        onBackPressed()
    }

    fun createStatsRepository(): FailRepository {
        // The executor is created in onCreate, so calling this earlier throws on the !!.
        return FailRepository.getInstance(getFailDatabase(), executor!!)
    }

    private fun getFailDatabase(): FailDatabase {
        return FailDatabase.getDatabase(this)
    }

    fun getCalculations(): List<Calculation> = calculations

    fun initSoundPlayer() {
        // Creates a player only if there is none and sound is enabled. Otherwise it does nothing.
        if (soundPlayer == null && SettingsPrefs(this).soundOn) {
            soundPlayer = SoundPlayer(this)
        }
    }

    fun releaseSoundPlayer() {
        soundPlayer?.release()
        soundPlayer = null
    }

    private var soundPlayer: SoundPlayer? = null
    fun getSoundPlayer(): SoundPlayer? {
        // Creates the player lazily under the same rule, so callers get one even if sound was
        // switched on after onStart. It returns null while sound is off. An existing player is
        // returned whatever the setting is now, until onStop releases it.
        if (soundPlayer == null && SettingsPrefs(this).soundOn) {
            soundPlayer = SoundPlayer(this)
        }
        return soundPlayer
    }

    /**
     * onStart and onStop each build an equal action, so start and end refer to the same view.
     */
    private fun buildAppIndexAction(): Action {
        return Actions.newView(
            "Main",
            "http://quickmath.example"
        )
    }

    /**
     * Both clients are null while signed out. onSignedIn sets them and clearSignedInState clears
     * them, so every use goes through ?.
     */
    private var achievementsClient: AchievementsClient? = null
    private var leaderboardsClient: LeaderboardsClient? = null

    private var signInClient: GoogleSignInClient? = null
    /**
     * Set in onCreate so that only the first resume's silent sign-in may fall back to the
     * interactive sign-in screen.
     */
    private var showSignInOnResume = false
    /**
     * These two flags remember which Games screen was requested before sign-in, so onSignedIn can
     * open it once the clients exist.
     */
    private var pendingShowAchievements = false
    private var pendingShowLeaderboard = false

    private fun unlockAddictedAchievement() {
        // While signed out, plays are counted locally. unlockStoredAchievements later sends them
        // as one increment.
        if (isSignedIn()) {
            achievementsClient?.increment(getString(R.string.achievement_addicted), 1)
        } else {
            googlePlayPrefs?.incrementPlayedCount()
        }
    }

    /**
     * Banks score toward the math_genius achievement, which moves up one step per full 20 points.
     * Signed in, the stored total plus newScore is converted into steps; the stored total is then
     * reset and the remainder below 20 is stored through addScore. Example: stored 15 plus new 47
     * makes 62, which gives an increment of 3 and stores 2. With newScore 0, only the banked total
     * is converted. Signed out, the score is simply added to the stored total.
     */
    private fun bankScore(newScore: Int) {
        if (isSignedIn()) {
            val total = googlePlayPrefs!!.scoreTotal + newScore
            if (getLevelFromScore(total) > 0) {
                achievementsClient?.increment(getString(R.string.achievement_math_genius), getLevelFromScore(total))
            }
            googlePlayPrefs?.resetScoreTotal()
            googlePlayPrefs?.addScore(remainderOf20(total))
        } else {
            googlePlayPrefs?.addScore(newScore)
        }
    }

    private fun bindClickListeners() {
        // The sign-in/out button goes to confirmSignOut, which also signs in when the user is
        // signed out.
        findViewById<View>(R.id.newGame).setOnClickListener { startNewGame() }
        findViewById<View>(R.id.toHighscore).setOnClickListener { openHighscore() }
        findViewById<View>(R.id.toStats).setOnClickListener { openStatistics() }
        findViewById<View>(R.id.toSettings).setOnClickListener { openSettings() }
        findViewById<View>(R.id.gamesSignInOut).setOnClickListener { confirmSignOut() }
        findViewById<View>(R.id.showAchievements).setOnClickListener { showAchievements() }
        findViewById<View>(R.id.showLeaderboard).setOnClickListener { showLeaderboard() }
    }

    /**
     * Checks only the cached account, not the clients, so the clients can still be null while this
     * returns true.
     */
    private fun isSignedIn(): Boolean = GoogleSignIn.getLastSignedInAccount(this) != null

    /**
     * 20 points make one step, so 47 leaves a remainder of 7.
     */
    private fun remainderOf20(score: Int): Int {
        return score % 20
    }

    private fun confirmSignOut() {
        // Signed in, this asks for confirmation, and only "yes" signs out. Signed out, it starts a
        // sign-in whose failure opens the interactive sign-in screen.
        if (isSignedIn()) {
            // ask for confirmation
            val listener = DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    signOut()
                    // Cleared right away, before the asynchronous sign-out finishes, so onResume
                    // stops trying to sign in automatically.
                    googlePlayPrefs?.wantToConnect = false
                }
            }
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.logOff))
                .setPositiveButton(getString(R.string.yes), listener)
                .setNegativeButton(getString(R.string.no), listener)
                .show()
        } else {
            signInSilently(true)
        }
    }

    private fun startNewGame() {
        showFragment(GameFragment())
        logEvent("user_begins_game")
    }

    private fun onSignedIn(account: GoogleSignInAccount?) {
        // A null account throws here. Games popups are anchored to the main layout.
        Games.getGamesClient(this, account!!).setViewForPopups(findViewById(R.id.mainLayout))
        // The clients must be set before unlockStoredAchievements and the show calls below,
        // because all of them use the clients.
        achievementsClient = Games.getAchievementsClient(this, account)
        leaderboardsClient = Games.getLeaderboardsClient(this, account)
        unlockStoredAchievements()
        findViewById<ImageButton>(R.id.gamesSignInOut).setImageResource(R.drawable.games_controller)
        // Only one pending screen opens, and achievements wins if both flags are set. Each flag is
        // cleared after its screen is requested.
        if (pendingShowAchievements) {
            showAchievements()
            pendingShowAchievements = false
        } else if (pendingShowLeaderboard) {
            showLeaderboard()
            pendingShowLeaderboard = false
        }
    }

    /**
     * Called only after a successful sign-out. It resets the button to its sign-in icon.
     */
    private fun clearSignedInState() {
        achievementsClient = null
        leaderboardsClient = null
        findViewById<ImageButton>(R.id.gamesSignInOut).setImageResource(R.drawable.games_controller_signin)
    }

    private fun showFragment(fragment: Fragment) {
        try {
            // Replaces whatever occupies android.R.id.content and adds a back-stack entry, so Back
            // returns to the previous screen.
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(android.R.id.content, fragment)
            transaction.addToBackStack(null)
            transaction.commit()
        } catch (ex: Exception) {
            // A commit failure, for example after the state has been saved, is recorded instead of
            // crashing the app.
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    /**
     * Integer division by 20, so 62 gives 2 steps... 62 gives 3 and 47 gives 2.
     */
    private fun getLevelFromScore(score: Int): Int {
        return score / 20
    }

    private fun logEvent(name: String) {
        firebaseAnalytics.logEvent(name, Bundle())
    }

    private fun logPostScore(score: Int) {
        val params = Bundle().apply {
            putLong(FirebaseAnalytics.Param.SCORE, score.toLong())
        }
        firebaseAnalytics.logEvent("post_score", params)
    }

    private fun submitLeaderboardScore(score: Int) {
        if (isSignedIn()) {
            // The score is submitted without waiting for the result.
            leaderboardsClient?.submitScore(getString(R.string.leaderboard_leaderboard), score.toLong())
            logEvent("score_to_leaderboard")
        }
    }

    private fun showAchievements() {
        // The intent is fetched asynchronously. On success the Games UI opens under
        // RC_ACHIEVEMENT_UI, and on failure the error goes to Crashlytics.
        if (isSignedIn()) {
            achievementsClient
                ?.achievementsIntent
                ?.addOnSuccessListener { intent -> startActivityForGames(intent, RC_ACHIEVEMENT_UI) }
                ?.addOnFailureListener(AchievementsFailureListener)
        } else {
            // The flag is set before sign-in starts because the completion callback may call
            // onSignedIn. The other flag is cleared so only this screen opens afterwards.
            pendingShowAchievements = true
            signInSilently(true)
            pendingShowLeaderboard = false
        }
    }

    private fun showLeaderboard() {
        // Works like showAchievements, using the leaderboard intent and RC_LEADERBOARD_UI.
        if (isSignedIn()) {
            leaderboardsClient?.getLeaderboardIntent(getString(R.string.leaderboard_leaderboard))
                ?.addOnSuccessListener { intent -> startActivityForGames(intent, RC_LEADERBOARD_UI) }
                ?.addOnFailureListener(LeaderboardFailureListener)
        } else {
            pendingShowLeaderboard = true
            signInSilently(true)
            pendingShowAchievements = false
        }
    }

    private fun showSignInError() {
        // Used for a failed sign-in result and for any result code other than OK or cancel.
        Toast.makeText(this, getString(R.string.connectError), Toast.LENGTH_SHORT).show()
        // The connect preference is only cleared once decrementErrorConnect() is zero or below.
        if (googlePlayPrefs!!.decrementErrorConnect() <= 0) {
            googlePlayPrefs?.wantToConnect = false
        }
    }

    private fun signInSilently(showError: Boolean) {
        // The listener is tied to this activity's lifecycle. On failure with showError true, it
        // falls back to the interactive sign-in screen; with false, the failure is ignored.
        signInClient?.silentSignIn()?.addOnCompleteListener(
            this,
            OnCompleteListener<GoogleSignInAccount> { task ->
                if (task.isSuccessful) {
                    onSignedIn(task.result)
                } else if (showError) {
                    startSignInIntent()
                }
            })
    }

    private fun signOut() {
        if (isSignedIn()) {
            // Local state is cleared only if the sign-out task succeeds. Also used when a Games
            // screen reports that a reconnect is required.
            signInClient?.signOut()?.addOnCompleteListener(
                this,
                OnCompleteListener<Void> { task ->
                    if (task.isSuccessful) {
                        clearSignedInState()
                    }
                })
        }
    }

    private fun startActivityForGames(intent: Intent, requestCode: Int) {
        // If the Games screen cannot start, a user-resolvable Play Services problem shows its
        // error dialog under the same request code. Any other failure, including when Play
        // Services reports success, is recorded.
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            val apiAvailability = GoogleApiAvailability.getInstance()
            val statusCode = apiAvailability.isGooglePlayServicesAvailable(this)
            if (statusCode != ConnectionResult.SUCCESS && apiAvailability.isUserResolvableError(statusCode)) {
                apiAvailability.getErrorDialog(this, statusCode, requestCode).show()
            } else {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    private fun startSignInIntent() {
        startActivityForResult(signInClient?.signInIntent, RC_SIGN_IN)
    }

    /**
     * Entry point for a finished game. The calculations are stored first so the results screen can
     * read them through getCalculations.
     */
    fun showResults(score: Int, calculations: List<Calculation>) {
        try {
            this.calculations = calculations

            // Clear stats/settings/results from stack
            val stackSize = supportFragmentManager.backStackEntryCount
            if (stackSize != 0) {
                // popBackStack removes only the top entry, normally the game fragment pushed by
                // startNewGame, before the results screen is pushed.
                supportFragmentManager.popBackStack()
            }
            // Show results
            showFragment(ResultsFragment.newInstance(score))
            // Unlock achievements
            unlockGradeAchievements(score)
            bankScore(score)
            unlockAddictedAchievement()
            submitLeaderboardScore(score)
            logPostScore(score)
            ratingStore?.incrementPlays()
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a successful sign-in, the user wants to connect and the error counter is reset. A
        // cancel clears wantToConnect so onResume stops retrying, and any other outcome goes
        // through showSignInError.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                if (result != null && result.isSuccess) {
                    onSignedIn(result.signInAccount)
                    googlePlayPrefs?.wantToConnect = true
                    googlePlayPrefs?.resetErrorConnect()
                    logEvent("user_signed_in")
                } else {
                    showSignInError()
                }
            } else if (resultCode == RESULT_CANCELED) {
                googlePlayPrefs?.wantToConnect = false
                logEvent("user_denied_sign_in")
            } else {
                showSignInError()
            }
        } else if (requestCode == RC_ACHIEVEMENT_UI || requestCode == RC_LEADERBOARD_UI) {
            // A Games screen that returns RESULT_RECONNECT_REQUIRED triggers a sign-out.
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                signOut()
            }
        }
    }

    override fun onBackPressed() {
        try {
            val stackSize = supportFragmentManager.backStackEntryCount
            // The top fragment is popped first. The activity closes only when the back stack is
            // empty. goBack also goes through this method.
            if (stackSize != 0) {
                supportFragmentManager.popBackStack()
            } else {
                super.onBackPressed()
            }
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bindClickListeners()
        // The preferences, the sign-in client and the executor are created here, before any other
        // method needs them.
        firebaseAnalytics = Firebase.analytics
        ratingStore = ReviewPrefs(this)
        googlePlayPrefs = GooglePlayPrefs(this)
        signInClient = GoogleSignIn.getClient(
            this,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build()
        )
        // Lets the first onResume open the interactive sign-in screen if the silent sign-in fails.
        showSignInOnResume = true
        executor = BackgroundExecutor()
    }

    override fun onResume() {
        super.onResume()
        restoreSignIn()
        // Runs only when the cached account is missing and the user has not declined to connect.
        // The flag is cleared after the first attempt, so returning from the sign-in screen falls
        // back to a silent-only attempt.
        if (!isSignedIn() && googlePlayPrefs != null && googlePlayPrefs!!.wantToConnect) {
            signInSilently(showSignInOnResume)
            showSignInOnResume = false
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with releaseSoundPlayer in onStop, so the sound player only lives while the
        // activity is visible.
        initSoundPlayer()
        // The open is counted before the check, so this start already counts toward the review
        // prompt.
        ratingStore?.incrementOpens()
        if (ratingStore != null && ratingStore!!.shouldAskForReview()) {
            val ratingDialogFragment = RatingDialogFragment()
            // The dialog cannot be dismissed by Back or by touching outside it.
            // setNeverAskForReview is called as soon as it is shown.
            ratingDialogFragment.isCancelable = false
            ratingDialogFragment.show(supportFragmentManager, "rating")
            ratingStore?.setNeverAskForReview()
        }
        FirebaseUserActions.getInstance().start(buildAppIndexAction())
    }

    override fun onStop() {
        super.onStop()
        releaseSoundPlayer()
        FirebaseUserActions.getInstance().end(buildAppIndexAction())
    }

    companion object {
        /**
         * The request codes tell results apart in onActivityResult and are also passed to the Play
         * Services error dialog.
         */
        private const val RC_SIGN_IN = 9001
        private const val RC_ACHIEVEMENT_UI = 8001
        private const val RC_LEADERBOARD_UI = 7001
    }
}
