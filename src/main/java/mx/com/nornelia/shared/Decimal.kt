/*
 * Fixed-point amount stored as a Long count of ten-thousandths, with arithmetic that rejects
 * overflow and rounds magnitudes half up, so half away from zero, at the fourth decimal. parse
 * turns text into units, sql prints all four decimals, and money rounds to cents.
 */
package mx.com.nornelia.shared

import kotlin.math.abs

data class Decimal(val units: Long) : Comparable<Decimal> {
    override fun compareTo(other: Decimal) = units.compareTo(other.units)

    operator fun plus(other: Decimal): Decimal {
        val result = units + other.units
        // Overflow happened when the result's sign differs from both operands' signs
        require(units xor result and (other.units xor result) >= 0) { "Importe fuera de rango" }
        return Decimal(result)
    }

    operator fun minus(other: Decimal) = plus(Decimal(-other.units))

    operator fun div(other: Decimal): Decimal {
        require(other.units != 0L) { "No se puede dividir entre cero" }
        // Long.MIN_VALUE is excluded because abs of it overflows and stays negative.
        require(units != Long.MIN_VALUE && other.units != Long.MIN_VALUE)

        val dividendUnits = abs(units)
        val divisorUnits = abs(other.units)
        val wholeQuotient = dividendUnits / divisorUnits
        val remainingUnits = dividendUnits % divisorUnits

        // These bounds keep wholeQuotient times Multiplier and remainingUnits times Multiplier
        // inside Long.
        require(
            wholeQuotient < Long.MAX_VALUE / Multiplier &&
                remainingUnits <= Long.MAX_VALUE / Multiplier
        ) { "Importe fuera de rango" }

        // Rounds half up on the last fractional unit
        val scaledRemainder = remainingUnits * Multiplier
        val rounded =
            wholeQuotient * Multiplier +
                (
                    scaledRemainder / divisorUnits +
                        if (scaledRemainder % divisorUnits >= divisorUnits / 2 + divisorUnits % 2) {
                            1
                        } else {
                            0
                        }
                    )
        return Decimal(if ((units < 0) xor (other.units < 0)) -rounded else rounded)
    }

    operator fun times(other: Decimal): Decimal {
        require(units != Long.MIN_VALUE && other.units != Long.MIN_VALUE)
        val rawLeft = abs(units)
        val rawRight = abs(other.units)
        // Checks that the product of magnitudes fits in Long before multiplying; a zero right
        // factor always passes.
        require(rawRight == 0L || rawLeft <= Long.MAX_VALUE / rawRight) { "Importe fuera de rango" }
        val rawProduct = rawLeft * rawRight
        // The raw product is in hundred-millionths, so dividing by Multiplier rescales it; e.g.
        // 1.5 × 1.5 is 15000 × 15000 = 225000000, giving 22500 units, i.e. 2.2500.
        val rounded = rawProduct / Multiplier + if (rawProduct % Multiplier >= Multiplier / 2) 1 else 0
        return Decimal(if ((units < 0) xor (other.units < 0)) -rounded else rounded)
    }

    fun sql(): String {
        val rawUnits = abs(units)
        val sign = if (units < 0) "-" else ""
        return "$sign${rawUnits / Multiplier}.${(rawUnits % Multiplier).toString().padStart(4, '0')}"
    }

    fun money(): String {
        val rawUnits = abs(units)
        // Rounds half up from ten-thousandths to cents; e.g. 12345 units gives 123 cents with rest
        // 45, so $1.23.
        val roundedCents = rawUnits / 100 + if (rawUnits % 100 >= 50) 1 else 0
        val sign = if (units < 0) "-$" else "$"
        return "$sign${roundedCents / 100}.${(roundedCents % 100).toString().padStart(2, '0')}"
    }

    companion object {
        private const val Multiplier = 10_000

        val ZERO = Decimal(0)

        fun parse(text: String): Decimal {
            val cleaned = text.trim()
            require(cleaned.matches(Regex("[+-]?[0-9]+(\\.[0-9]+)?"))) { "Cantidad inválida: $text" }
            val sign = if (cleaned.startsWith('-')) -1 else 1
            val parts = cleaned.removePrefix("-").removePrefix("+").split('.')
            val whole = parts[0].toLongOrNull() ?: error("Cantidad fuera de rango")
            require(whole < Long.MAX_VALUE / Multiplier)
            val fractionPart = if (parts.size > 1) parts[1] else ""
            // Only four fraction digits are kept and the fifth decides rounding; e.g. "2.34567"
            // gives 3456 plus 1, so 23457 units.
            val fraction = fractionPart.take(4).padEnd(4, '0').toLong()
            val rounding = if (fractionPart.getOrNull(4)?.let { it >= '5' } == true) 1 else 0
            return Decimal(sign * (whole * Multiplier + fraction + rounding))
        }
    }
}
