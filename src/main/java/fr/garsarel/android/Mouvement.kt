package fr.garsarel.android

/**
 * Les durées des animations, tirées du tempo réglé : durée d'un mouvement,
 * décalage en cascade entre éléments, et le tempo dit en mots.
 */
object Mouvement {

    /** Plafond, en ms, de l'étalement total d'une cascade. */
    const val PLAFOND_MS = 250

    /**
     * Le décalage avant l'élément de rang [rang] parmi [combien] ; la cascade est
     * resserrée si elle dépasserait [PLAFOND_MS].
     */
    fun decalage(tempoMs: Int, rang: Int, combien: Int, animationsCoupees: Boolean): Int {
        if (animationsCoupees || tempoMs <= 0 || rang <= 0) return 0
        // The step is a sixth of the tempo, kept between 20 and 70, so 300 ms gives 50.
        val pas = (tempoMs / 6).coerceIn(20, 70)
        val total = (combien - 1).coerceAtLeast(1) * pas
        // For 10 elements at a step of 50, total is 450 and gain is about 0.56, so the last one
        // starts at 250.
        val gain = if (total > PLAFOND_MS) PLAFOND_MS.toFloat() / total else 1f
        return (pas * rang * gain).toInt()
    }

    /** L'attente jusqu'à la fin du mouvement du dernier élément. */
    fun attenteTotale(tempoMs: Int, combien: Int, animationsCoupees: Boolean): Int =
        decalage(tempoMs, combien - 1, combien, animationsCoupees) + duree(tempoMs, animationsCoupees)

    fun duree(tempoMs: Int, animationsCoupees: Boolean): Int =
        if (animationsCoupees) 0 else if (tempoMs <= 0) 0 else (tempoMs * 2 / 3).coerceIn(80, 400)

    /** Le tempo, en mots. */
    fun enMots(tempoMs: Int): String = when {
        tempoMs <= 0 -> "immobile"
        tempoMs < 150 -> "un mouvement très bref"
        tempoMs < 250 -> "un mouvement vif"
        else -> "un mouvement calme"
    }
}
