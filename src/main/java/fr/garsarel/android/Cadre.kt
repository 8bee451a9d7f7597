package fr.garsarel.android

/**
 * Le cadre photo : il se met en pause quand le téléphone, débranché,
 * commence à manquer de batterie, pour qu'il en reste pour appeler.
 */
object Cadre {

    /** Au-dessous de ce niveau, et débranché, le cadre se repose. */
    const val SEUIL = 40

    /**
     * Faut-il que le cadre s'arrête ?
     *  - branché : jamais ;
     *  - on ne sait pas lire la batterie : on laisse tourner plutôt que de s'arrêter sans raison ;
     *  - débranché et sous le seuil : il se repose.
     */
    fun doitSArreter(force: Int, branche: Boolean): Boolean = when {
        // The plugged-in check comes first, so a plugged-in phone never stops, even when the level
        // can't be read.
        branche -> false
        // A negative level means the battery couldn't be read.
        force < 0 -> false
        else -> force < SEUIL
    }

    /** Ce qu'on dit à la personne quand le cadre s'arrête. */
    val POURQUOI_ON_ARRETE = """
        J'arrête les photos : ton téléphone n'est pas branché et il commence à manquer de force. Je préfère qu'il t'en reste pour appeler.

        Branche-le, et les photos pourront défiler aussi longtemps que tu veux.
    """.trimIndent()

}
