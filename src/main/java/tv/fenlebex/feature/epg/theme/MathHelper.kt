/*
 * Gives the absolute difference of two Long values without using a sign function.
 */
package tv.fenlebex.feature.epg.theme

class MathHelper {
    companion object ArithmeticHelper {
        /**
         * Returns the larger value minus the smaller, for example (3, 10) gives 7 and (10, 3)
         * gives 7. Equal inputs give 0.
         */
        fun difference(number1: Long, number2: Long): Long {
            return when {
                number1 > number2 -> {
                    number1 - number2
                }
                number1 < number2 -> {
                    number2 - number1
                }
                else -> {
                    0
                }
            }
        }
    }
}
