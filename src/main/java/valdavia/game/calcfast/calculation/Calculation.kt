/*
 * Base for the quiz questions: each subclass picks the two operands, computes the expected result
 * and formats the question, while checkAnswer stores the player's answer and compares it with
 * compute().
 */
package valdavia.game.calcfast.calculation

import kotlin.random.Random

abstract class Calculation {
    var first: Int
    var second: Int
    // Marker value until an answer has been checked
    var answer = -900001
        private set

    constructor(bound: Int) {
        first = Random.nextInt(bound)
        second = Random.nextInt(bound)
    }

    constructor() {
        first = 0
        second = 0
    }

    abstract fun compute(): Int

    abstract fun describe(): String

    fun checkAnswer(answer: Int): Boolean {
        this.answer = answer
        return answer == compute()
    }

    open fun hasSameOperands(other: Calculation): Boolean {
        return first == other.first && second == other.second
    }
}
