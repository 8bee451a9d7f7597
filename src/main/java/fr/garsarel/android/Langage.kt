package fr.garsarel.android

/**
 * Les phrases que l'aidant peut réécrire, leurs textes par défaut, et les clés
 * qui ne s'ouvrent jamais à ses mots.
 */
object Langage {

    /** Les phrases dont l'aidant peut choisir les mots ("clé" : "ses mots"). */
    val OUVERTES = setOf("salut", "maison", "bonsoir", "au_revoir")

    /** Ce qui est dit quand l'aidant n'a rien donné d'utilisable. */
    val PAR_DEFAUT = mapOf(
        "salut" to "Bonjour",
        "maison" to "Ma maison",
        "bonsoir" to "Bonsoir",
        "au_revoir" to "À tout à l'heure"
    )

    /** Les clés qui ne sont jamais ouvertes aux mots de l'aidant. */
    val INTERDITES = setOf(
        "arnaque", "danger",
        "secours", "urgence",
        "appel_inconnu",
        "mot_de_passe", "carte_bancaire", "je_ne_peux_pas",
    )

    /** Ce qu'il faut dire. Une clé non ouverte ne prend jamais les mots reçus.
     *
     *  Un texte absent, vide ou trop long (plus de 40 caractères) retombe sur
     *  `PAR_DEFAUT` au lieu de se taire. */
    fun dire(cle: String, mots: Map<String, String>): String {
        // Keys that are not open, including INTERDITES, ignore mots. A key with no default gives
        // "".
        if (cle !in OUVERTES) return PAR_DEFAUT[cle] ?: ""
        val recu = mots[cle]?.trim().orEmpty()
        // Length is counted after trimming: 40 characters are kept, 41 fall back to the default.
        return if (recu.isEmpty() || recu.length > 40) PAR_DEFAUT[cle] ?: ""
        else recu
    }

    /** Les clés reçues qui ne sont pas ouvertes, triées — pour en parler à
     *  l'aidant. */
    fun refusees(mots: Map<String, String>): List<String> =
        mots.keys.filter { it !in OUVERTES }.sorted()
}
