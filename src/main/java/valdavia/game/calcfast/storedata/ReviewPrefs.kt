/*
 * Tracks plays and app opens in the review preferences file and decides when to ask for a review,
 * with a never-ask flag that no method here unsets once it is set.
 */
package valdavia.game.calcfast.storedata

import android.app.Activity

class ReviewPrefs(activity: Activity) {
    private val prefs = activity.getSharedPreferences(reviewPrefs, Activity.MODE_PRIVATE)

    /**
     * Companion. picks the key constant, since the property of the same name would otherwise be
     * read.
     */
    private val numberOfPlays: Int
        get() = prefs.getInt(Companion.numberOfPlays, 0)

    private val numberOfOpens: Int
        get() = prefs.getInt(Companion.numberOfOpens, 0)

    private val neverAskForReview: Boolean
        get() = prefs.getBoolean(neverAskForUserReview, false)

    fun incrementOpens() {
        prefs.edit().putInt(Companion.numberOfOpens, numberOfOpens + 1).apply()
    }

    fun incrementPlays() {
        prefs.edit().putInt(Companion.numberOfPlays, numberOfPlays + 1).apply()
    }

    /**
     * With 10 plays and 2 opens this is still false; the never flag overrides any counts.
     */
    fun shouldAskForReview(): Boolean {
        return !neverAskForReview && numberOfPlays >= 10 && numberOfOpens >= 3
    }

    fun resetCounters() {
        prefs.edit().putInt(Companion.numberOfPlays, 0).putInt(Companion.numberOfOpens, 0).apply()
    }

    fun setNeverAskForReview() {
        prefs.edit().putBoolean(neverAskForUserReview, true).apply()
    }

    companion object {
        private const val reviewPrefs = "review"
        private const val numberOfPlays = "numberOfPlays"
        private const val numberOfOpens = "numberOfOpens"
        private const val neverAskForUserReview = "neverAskForUserReview"
    }
}
