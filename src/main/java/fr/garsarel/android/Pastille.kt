package fr.garsarel.android

/**
 * La petite bulle qui compte ce qui attend.
 */
object Pastille {

    /** Le chiffre de la bulle ; vide s'il n'y a rien à signaler. */
    fun texte(combien: Int): String = when {
        // Zero or negative gives an empty string, consistent with visible() hiding the bubble.
        combien <= 0 -> ""
        // Counts above nine are capped, so 12 shows "9+".
        combien > 9 -> "9+"
        else -> "$combien"
    }

    /** Encre claire ou sombre : celle qui contraste le mieux avec le fond de la bulle. */
    fun encre(fondDeLaPastille: Int, encreClaire: Int, encreSombre: Int): Int {
        val avecClaire = Ambiance.contraste(encreClaire, fondDeLaPastille)
        val avecSombre = Ambiance.contraste(encreSombre, fondDeLaPastille)
        // On a tie the light ink wins.
        return if (avecSombre > avecClaire) encreSombre else encreClaire
    }

    /** Le même compte, dit en mots. */
    fun enMots(combien: Int, quoi: String, feminin: Boolean = false): String {
        val article = if (feminin) "une" else "un"
        // An "s" is added unless the word already ends in one, so "photo" gives "photos".
        val pluriel = if (quoi.endsWith("s")) quoi else "${quoi}s"
        return when {
            combien <= 0 -> ""
            combien == 1 -> "$article $quoi t'attend"
            // Above nine matches the "9+" bubble.
            combien > 9 -> "plus de neuf $pluriel t'attendent"
            else -> "$combien $pluriel t'attendent"
        }
    }

    /** Couleur vive quand c'est pressé, calme sinon. */
    fun couleur(presse: Boolean, calme: Int, vif: Int): Int = if (presse) vif else calme

    /** La bulle ne se montre que s'il y a quelque chose à compter. */
    fun visible(combien: Int): Boolean = combien > 0
}
