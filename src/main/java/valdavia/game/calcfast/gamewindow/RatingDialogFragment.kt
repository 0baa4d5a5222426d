/*
 * Shows a dialog that asks the user to rate the app, built from the fragment_rating layout with
 * three buttons. "Yes" opens the app's store listing and "No" declines; both then call
 * resetRatingTracking on the host, so the host must be a MainActivity. "Later" only closes the
 * dialog and leaves the rating tracking as it was.
 */
package valdavia.game.calcfast.gamewindow

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import valdavia.game.calcfast.MainActivity
import valdavia.game.calcfast.R

class RatingDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The layout is inflated with a null parent because the AlertDialog supplies its own
        // container for a custom view.
        val builder = AlertDialog.Builder(activity)
        val inflater = activity?.layoutInflater

        builder.setView(inflater?.inflate(R.layout.fragment_rating, null))
            .setPositiveButton(R.string.rate_yes, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    val currentActivity = activity!!
                    // The package name serves as the listing id, so the link always points at
                    // whichever app is running.
                    val playId = currentActivity.packageName
                    // The market scheme is tried first; if no installed app handles it,
                    // startActivity throws ActivityNotFoundException and the web address is used
                    // instead.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$playId")))
                    } catch (anfe: ActivityNotFoundException) {
                        // No store app installed, fall back to the web page
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$playId")))
                    }
                    (activity as MainActivity).resetRatingTracking()
                }
            })
            .setNegativeButton(R.string.rate_no, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    (activity as MainActivity).resetRatingTracking()
                }
            })
            .setNeutralButton(R.string.rate_later, NeutralClickListener)

        return builder.create()
    }

    /**
     * An empty handler still adds the button; the dialog closes on click and, unlike the other two
     * buttons, rating tracking is not reset.
     */
    private object NeutralClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }
}
