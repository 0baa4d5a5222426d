/*
 * Tests the rate-the-app prompt, which comes up only after ten recorded plays and enough
 * reopenings of the activity. Reopening is done with stop and start on the activity controller,
 * and plays are counted in the "review" preferences. Rate opens the store page, or the web page
 * when no store app resolves, and No both set the play count to zero so the prompt doesn't return
 * at once. Later dismisses the prompt but keeps the count.
 */
package valdavia.game.calcfast

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import valdavia.game.calcfast.storedata.ReviewPrefs

class RatingTest : AppTestBase() {
    /**
     * The prompt is a DialogFragment added under the tag "rating"; this returns null when it isn't
     * showing.
     */
    private fun ratingDialog() = activity.supportFragmentManager.findFragmentByTag("rating") as DialogFragment?

    private fun reopen() {
        // Stopping and starting the activity counts as reopening the app.
        controller.stop()
        controller.start()
        idle()
    }

    /**
     * Reads the play count straight from the "review" preferences, bypassing ReviewPrefs.
     */
    private fun playsCounted() = app.getSharedPreferences("review", 0).getInt("numberOfPlays", 0)

    /** Ten games and a third open bring up the prompt; returns its button. */
    private fun promptButton(which: Int): android.widget.Button {
        launch()
        repeat(10) { ReviewPrefs(activity).incrementPlays() }
        reopen()
        // The first reopen after the ten plays is not enough on its own.
        assertNull(ratingDialog())
        reopen()
        val dialog = ratingDialog()!!
        // The prompt can't be cancelled, so only one of its buttons closes it.
        assertFalse(dialog.isCancelable)
        return (dialog.dialog as AlertDialog).getButton(which)
    }

    @Test
    fun rateOpensTheStorePageOnceAndResetsTheCounters() {
        promptButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=valdavia.game.calcfast", shadowOf(activity).nextStartedActivity.dataString)
        // Rating sets the count to zero; ten more plays and two reopens still bring no prompt, so
        // it appears only once.
        assertEquals(0, playsCounted())
        repeat(10) { ReviewPrefs(activity).incrementPlays() }
        reopen()
        reopen()
        assertNull(ratingDialog())
    }

    @Test
    fun withoutAStoreAppRateOpensTheWebPage() {
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=valdavia.game.calcfast"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        val rate = promptButton(DialogInterface.BUTTON_POSITIVE)
        // From now on, starting an intent that no activity resolves throws, so only the registered
        // browser can take the web URL.
        shadowOf(app).checkActivities(true)
        rate.performClick()
        idle()
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun noResetsTheCountersAndLaterKeepsThem() {
        promptButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(0, playsCounted())
        // Clears the review preferences so promptButton starts again from zero for the second
        // case.
        app.getSharedPreferences("review", 0).edit().clear().commit()
        promptButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertNull(ratingDialog())
        // Later closes the prompt but leaves all ten counted plays.
        assertEquals(10, playsCounted())
    }
}
