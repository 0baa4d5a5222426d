/*
 * Builds and shows a popup that lists each calculation with the player's answer, marked by whether
 * it is correct. The constructor reads the multiplication and division signs from SettingsPrefs
 * once, and formatLine uses them for every row. show() inflates the game_result layout and fills
 * its resultList through populateResults before the window is displayed, then wires the exit
 * button to dismiss it. A wrong answer gets its own row with a reveal button; clicking it hides
 * the button and shows the value from compute() in its place.
 */
package valdavia.game.calcfast

import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TableLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import valdavia.game.calcfast.calculation.Calculation
import valdavia.game.calcfast.storedata.SettingsPrefs

internal class ResultPopup(private val activity: MainActivity,
                           private val calculations: List<Calculation>) {

    private val multiplicationSign: String
    private val divisionSign: String

    init {
        val prefs = SettingsPrefs(activity)
        // The stored preference index is used directly on the string array, so an index outside
        // the array's range throws while the popup is being constructed.
        multiplicationSign = activity.resources.getStringArray(R.array.multiplication_signs)[prefs.multiplicationSignIndex]
        divisionSign = activity.resources.getStringArray(R.array.division_signs)[prefs.divisionSignIndex]
    }

    private fun populateResults(popView: View) {
        val resultList = popView.findViewById<LinearLayout>(R.id.resultList)
        for (calc in calculations){
            val line: View
            // An answer of -900001 gets neither a checkmark nor a wrong row, only the calculation
            // text ending in "=". Any other answer goes to checkAnswer, which picks a green
            // checkmark line or the red row with the reveal button.
            if (calc.answer != -900001) {
                if (calc.checkAnswer(calc.answer)) {
                    val green = TextView(activity)
                    green.setTextColor(ContextCompat.getColor(activity, R.color.green))
                    green.text = activity.resources.getString(R.string.checkmark) + " " + formatLine(calc)
                    applyResultStyle(green)
                    line = green
                } else {
                    line = createWrongRow(calc)
                }
            } else {
                val plain = TextView(activity)
                plain.text = formatLine(calc)
                applyResultStyle(plain)
                line = plain
            }
            resultList.addView(line)
        }
    }

    private fun formatLine(calc: Calculation): String {
        val calcText = CalculationTextHelper.formatCalculation(calc.describe(), multiplicationSign, divisionSign)
        // For example, if calcText is "3 × 4" and the answer is 12, this returns "3 × 4 = 12";
        // with -900001 it returns "3 × 4 =".
        return if (calc.answer == -900001) "$calcText =" else "$calcText = ${calc.answer}"
    }

    private fun applyResultStyle(textView: TextView) {
        // API 23 and later have a setTextAppearance that takes only the style; older versions need
        // the deprecated overload that also takes a Context.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(R.style.ResultLinesFont)
        }else {
            @Suppress("DEPRECATION")
            textView.setTextAppearance(activity, R.style.ResultLinesFont)
        }
    }

    private fun createWrongRow(calc: Calculation): LinearLayout {
        val wrongRow = LinearLayout(activity)
        val rowParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        rowParam.rightMargin = 20
        wrongRow.layoutParams = rowParam
        wrongRow.orientation = LinearLayout.HORIZONTAL

        val red = TextView(activity)
        // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the weight of 1 still
        // works in this horizontal row. The red text takes the leftover width and pushes the
        // button and result to the right edge.
        red.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1f)
        red.setTextColor(ContextCompat.getColor(activity, R.color.red))
        red.text = activity.resources.getString(R.string.del) + " " + formatLine(calc)
        applyResultStyle(red)

        val correctResult = TextView(activity)
        // GONE rather than INVISIBLE, so the hidden result takes no space until the reveal button
        // is clicked.
        correctResult.visibility = View.GONE
        correctResult.text = calc.compute().toString()
        correctResult.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        correctResult.setPadding(0, 0, 10, 0)
        applyResultStyle(correctResult)

        val reveal = Button(activity)
        reveal.text = activity.resources.getString(R.string.reveal)
        applyResultStyle(reveal)
        // Set after applyResultStyle so this size overrides the one from the style.
        reveal.textSize = 14f
        reveal.setOnClickListener(RevealClickListener(correctResult))

        wrongRow.addView(red)
        wrongRow.addView(reveal)
        wrongRow.addView(correctResult)

        return wrongRow
    }

    fun show() {

        //Create a View object yourself through inflater
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a null root, the root's XML layout params are not applied; the PopupWindow's width
        // and height below decide the size instead.
        val popView = inflater.inflate(R.layout.game_result, null)

        populateResults(popView)

        //Get the window size in pixels
        val displayMetrics = DisplayMetrics()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        //Specify the length and width through constants
        val width = LinearLayout.LayoutParams.MATCH_PARENT
        val height = LinearLayout.LayoutParams.WRAP_CONTENT

        //Create a window with our parameters
        val popWindow = PopupWindow(popView, width, height)

        //Set the location of the window on the screen
        popWindow.isTouchable = true
        // A focusable popup takes input focus away from the activity underneath it.
        popWindow.isFocusable = true
        popWindow.showAtLocation(popView, Gravity.CENTER, 0, 0)

        // The listener is attached after showAtLocation, and game_result must contain exitPopup,
        // or this lookup fails.
        popView.findViewById<View>(R.id.exitPopup).setOnClickListener(ExitClickListener(popWindow))
    }

    /**
     * Hides the clicked button and shows its paired result. Because the button is gone after the
     * first click, each reveal can happen only once.
     */
    private class RevealClickListener(private val correctResult: TextView) : View.OnClickListener {
        override fun onClick(v: View) {
            v.visibility = View.GONE
            correctResult.visibility = View.VISIBLE
        }
    }

    private class ExitClickListener(private val popupWindow: PopupWindow) : View.OnClickListener {
        override fun onClick(v: View) {
            popupWindow.dismiss()
        }
    }

}
