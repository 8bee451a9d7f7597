/*
 * Turns a battery percentage and charging state into a short French sentence for display.
 */
package fr.garsarel.android

/**
 * Traduit le niveau de la batterie (en pourcentage) en phrase claire.
 */
object BatterieEnMots {
    fun enMots(pourcent: Int, enCharge: Boolean): String {
        // Thresholds are checked from the top, so 50 gives "la moitié"; values above 100 or below
        // 0 are not clamped.
        val base = when {
            pourcent >= 95 -> "Toute sa force"
            pourcent >= 60 -> "Il reste plus de la moitié de la force"
            pourcent >= 40 -> "Il reste la moitié de la force"
            pourcent >= 20 -> "Il reste un tiers de force"
            else -> "Il reste très peu de force — pose-la sur son socle"
        }
        return if (enCharge) "$base · en charge sur son socle" else base
    }
}
