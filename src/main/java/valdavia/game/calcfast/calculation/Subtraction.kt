/*
 * Builds a subtraction from operands 0 to 30, swapped so first is the larger and the answer is
 * never negative; 7 and 19 become 19 - 7.
 */
package valdavia.game.calcfast.calculation

class Subtraction : Calculation(31) {

    init {
        if (second > first) {
            val temp = first
            first = second
            second = temp
        }
    }

    override fun compute(): Int {
        return first - second
    }

    override fun describe(): String {
        return first.toString() + " - " + second
    }

    override fun hasSameOperands(other: Calculation): Boolean {
        return other is Subtraction && super.hasSameOperands(other)
    }
}
