package valdavia.game.calcfast.calculation

import kotlin.random.Random

class Division : Calculation() {
    init {
        first = Random.nextInt(11)
        // The divisor is 1 to 10 and never zero, and first is 0 to 10, so the shown dividend is at
        // most 100.
        second = Random.nextInt(10) + 1
    }

    // The dividend is first * second, so the answer is always the whole number first
    override fun compute(): Int {
        return first
    }

    override fun describe(): String {
        return (first * second).toString() + " [D] " + second
    }

    override fun hasSameOperands(other: Calculation): Boolean {
        return other is Division && super.hasSameOperands(other)
    }
}
