package fr.garsarel.android

/**
 * Les couleurs de l'ambiance s'adaptent à l'heure.
 *
 * Le jour garde les teintes de l'ambiance telles quelles. Le soir et le calme
 * les assombrissent à l'affichage, sans toucher aux teintes elles-mêmes.
 */
object Heures {

    enum class Moment { JOUR, SOIR, CALME }

    const val DEBUT_SOIR = 19   // 19 h
    const val FIN_SOIR = 7      // 7 h du matin

    fun moment(heure: Int, dansLeCalme: Boolean): Moment = when {
        dansLeCalme -> Moment.CALME
        // Evening wraps past midnight: 19–23 and 0–6. Hour 7 is already day. dansLeCalme overrides
        // the hour.
        heure in DEBUT_SOIR..23 || heure in 0 until FIN_SOIR -> Moment.SOIR
        else -> Moment.JOUR
    }

    /** Facteur appliqué aux FONDS (panel, panel2, bg, ligne). */
    fun facteurDuFond(m: Moment) = when (m) {
        Moment.JOUR -> 1f
        Moment.SOIR -> 0.82f
        Moment.CALME -> 0.7f
    }

    /** Facteur appliqué à l'ENCRE (le reste des teintes) : elle n'est jamais
     *  assombrie. */
    fun facteurDeLEncre(m: Moment) = 1f

    /** Assombrit une couleur PAR LA COMPOSANTE — multiplication, pas fondu vers
     *  le noir : une teinte garde SA teinte, simplement plus basse de tonalité.
     *  L'alpha reste intact. */
    fun assombrir(couleur: Int, facteur: Float): Int {
        // A factor of 1 or more returns the colour unchanged, so this never brightens.
        if (facteur >= 1f) return couleur
        // Example: 0xFF8040C0 at 0.82 gives red 128→104, green 64→52, blue 192→157, with alpha
        // kept at 0xFF. Truncation, not rounding.
        fun c(decalage: Int) = (((couleur shr decalage) and 0xFF) * facteur)
            .toInt().coerceIn(0, 255)
        return (couleur and 0xFF000000.toInt()) or (c(16) shl 16) or
               (c(8) shl 8) or c(0)
    }

    /** Les teintes de l'ambiance, tempérées pour le moment de la journée. */
    fun teintesDuMoment(a: Ambiance, m: Moment): Map<String, Int> {
        // Day returns the ambiance's own map, not a copy.
        if (m == Moment.JOUR) return a.teintes
        val fond = facteurDuFond(m)
        // The ink factor is 1, so non-background tints pass through assombrir unchanged.
        val encre = facteurDeLEncre(m)
        return a.teintes.mapValues { (cle, v) ->
            when (cle) {
                "panel2", "bg", "panel", "ligne" -> assombrir(v, fond)
                else -> assombrir(v, encre)
            }
        }
    }

    fun enMots(m: Moment) = when (m) {
        Moment.JOUR -> "les couleurs du jour"
        Moment.SOIR -> "les couleurs du soir, un peu plus douces"
        Moment.CALME -> "les couleurs de la nuit, les plus douces"
    }
}
