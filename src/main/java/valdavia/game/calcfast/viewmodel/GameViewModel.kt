/*
 * Runs one quiz game: reset clears score, typed answer and history and draws the first question,
 * and each submitAnswer scores the typed digits against the current question, logs it and draws a
 * new one. reset must come first, since submitAnswer assumes a current question.
 */
package valdavia.game.calcfast.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import valdavia.game.calcfast.calculation.Addition
import valdavia.game.calcfast.calculation.Calculation
import valdavia.game.calcfast.calculation.Division
import valdavia.game.calcfast.calculation.Multiplication
import valdavia.game.calcfast.calculation.Subtraction
import java.util.Random

class GameViewModel : ViewModel() {
    val score = MutableLiveData(0)
    val currentCalculation = MutableLiveData<Calculation>()
    val answer = MutableLiveData("")
    var history: MutableList<Calculation> = ArrayList()
        private set

    private fun generateCalculation() {
        val random = Random()
        var calculation: Calculation
        // Draws a random operation type and retries while any question already asked has the same
        // type and operands, so none repeats within a game.
        do {
            calculation = when (random.nextInt(4)) {
                0 -> Addition()
                1 -> Subtraction()
                2 -> Multiplication()
                else -> Division()
            }

        } while (history.any { it.hasSameOperands(calculation) })

        currentCalculation.value = calculation
    }

    fun deleteDigit() {
        val answer = answer.value
        if (answer != null && answer.isNotEmpty()) {
            this.answer.value = answer.removeRange(answer.length - 1, answer.length)
        }
    }

    fun appendDigit(number: String) {
        val answer = answer.value
        // New input is added only while fewer than five characters are held.
        if (answer != null && answer.length < 5) {
            this.answer.value = answer + number
        }
    }

    fun reset() {
        score.value = 0
        answer.value = ""
        history = ArrayList()
        generateCalculation()
    }

    fun submitAnswer(): Boolean {
        // An empty answer is wrong without calling checkAnswer, so toInt never sees an empty
        // string.
        val calculationIsCorrect = answer.value!!.isNotEmpty() && currentCalculation.value!!.checkAnswer(
            answer.value!!.toInt()
        )
        if (calculationIsCorrect) {
            score.value = score.value!! + 50
        } else {
            // Wrong answers cost 15 but the score stops at 0: 10 becomes -5, then 0.
            score.value = score.value!! - 15
            if (score.value!! < 0) {
                score.value = 0
            }
        }

        answer.value = ""
        history.add(currentCalculation.value!!)
        generateCalculation()

        return calculationIsCorrect
    }
}
