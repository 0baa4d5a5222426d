/*
 * Reports failed leaderboard tasks to Crashlytics as non-fatal exceptions. Nothing is shown to the
 * user.
 */
package valdavia.game.calcfast

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.crashlytics.FirebaseCrashlytics

object LeaderboardFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        FirebaseCrashlytics.getInstance().recordException(exception)
    }
}
