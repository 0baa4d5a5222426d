/*
 * Helps show calculations on screen. It swaps the operator placeholders for display signs and
 * applies a text style through whichever API the running Android version provides.
 */
package valdavia.game.calcfast

import android.app.Activity
import android.os.Build
import android.widget.TextView

object CalculationTextHelper {
    fun formatCalculation(
        calculation: String,
        multiplicationSign: String,
        divisionSign: String,
    ): String {
        // Replaces every "[M]" and "[D]". Example: "3[M]4" with "×" becomes "3×4".
        return calculation
            .replace("[M]", multiplicationSign)
            .replace("[D]", divisionSign)
    }

    fun applyTextAppearance(view: TextView, style: Int, activity: Activity?) {
        // setTextAppearance(int) exists only from API 23, so older versions need the Context
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setTextAppearance(style)
        } else {
            @Suppress("DEPRECATION")
            view.setTextAppearance(activity, style)
        }
    }
}
