/*
 * Builds an addition question with both operands drawn from 0 to 30 and answers with their sum.
 */
package valdavia.game.calcfast.calculation

class Addition : Calculation(31) {
    override fun compute(): Int {
        return first + second
    }

    override fun describe(): String {
        return "$first + $second"
    }

    override fun hasSameOperands(other: Calculation): Boolean {
        return other is Addition && super.hasSameOperands(other)
    }
}
