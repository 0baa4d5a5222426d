/*
 * Builds a multiplication question with operands 0 to 10, shown with an [M] placeholder between
 * them, answered by their product.
 */
package valdavia.game.calcfast.calculation

class Multiplication : Calculation(11) {
    override fun compute(): Int {
        return first * second
    }

    override fun describe(): String {
        return first.toString() + " [M] " + second
    }

    override fun hasSameOperands(other: Calculation): Boolean {
        return other is Multiplication && super.hasSameOperands(other)
    }
}
