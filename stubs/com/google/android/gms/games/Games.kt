// Stand-in for Google Play Games (play-services-games, not served): a game's server is not rebuilt.
// It keeps what was unlocked, incremented and submitted, per id, in memory, logs each call and
// hands out an Intent for each games screen.
package com.google.android.gms.games

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

private const val TAG = "PlayGamesStandIn"

object Games {
    @JvmStatic
    fun getGamesClient(activity: Activity, account: GoogleSignInAccount) = GamesClient()

    @JvmStatic
    fun getAchievementsClient(activity: Activity, account: GoogleSignInAccount) = AchievementsClient()

    @JvmStatic
    fun getLeaderboardsClient(activity: Activity, account: GoogleSignInAccount) = LeaderboardsClient()
}

class GamesClient internal constructor() {
    fun setViewForPopups(view: View) {
        Log.i(TAG, "popups shown over $view")
    }
}

class AchievementsClient internal constructor() {
    fun unlock(id: String) {
        unlocked.add(id)
        Log.i(TAG, "unlock $id")
    }

    fun increment(id: String, numSteps: Int) {
        // Steps add up in memory with no cap, while the real service stops at the achievement's
        // total.
        steps[id] = (steps[id] ?: 0) + numSteps
        Log.i(TAG, "increment $id by $numSteps to ${steps[id]}")
    }

    val achievementsIntent: Task<Intent>
        get() {
            Log.i(TAG, "achievements screen")
            // The task resolves at once with an intent of this made-up action. The real task gives
            // an intent that opens the Play Games achievements screen.
            return Tasks.forResult(Intent(ACTION_SHOW_ACHIEVEMENTS))
        }

    companion object {
        const val ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.stub.ACHIEVEMENTS"
        val unlocked = mutableSetOf<String>()
        val steps = mutableMapOf<String, Int>()
    }
}

class LeaderboardsClient internal constructor() {
    fun submitScore(leaderboardId: String, score: Long) {
        scores.getOrPut(leaderboardId) { mutableListOf() }.add(score)
        Log.i(TAG, "submit $score to $leaderboardId")
    }

    fun getLeaderboardIntent(leaderboardId: String): Task<Intent> {
        Log.i(TAG, "leaderboard screen $leaderboardId")
        return Tasks.forResult(Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboardId", leaderboardId))
    }

    companion object {
        const val ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.stub.LEADERBOARD"
        val scores = mutableMapOf<String, MutableList<Long>>()
    }
}

object GamesActivityResultCodes {
    const val RESULT_RECONNECT_REQUIRED = 10001
}
