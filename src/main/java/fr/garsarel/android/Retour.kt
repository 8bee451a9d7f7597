package fr.garsarel.android

/**
 * Le bouton « Remettre mon téléphone comme avant » : chaque changement retenu garde ce que la
 * case valait avant, et « Remettre comme avant » rejoue le retour.
 *
 * Le format de l'avant (liste des changements) :
 *  - ligne = « clé = quoi = valeur », séparateur " = " ; seuls les deux premiers séparateurs
 *    découpent, le reste appartient à « valeur » ;
 *  - « valeur » vide = le réglage n'avait pas de valeur ;
 *  - pas de liste = rien à remettre.
 */
object Retour {

    /** Un changement retenu : la case qui a bougé, comment elle s'appelait, ce qu'elle valait avant.
     *  [valeur] vide = elle n'avait pas de valeur. */
    data class Avant(val cle: String, val quoi: String, val valeur: String)

    /**
     * The spaces belong to the separator, so a bare = inside a field does not split it.
     */
    private const val SEP = " = "

    /** [s] sans retours à la ligne ni séparateur — un champ ne doit jamais rompre le format
     *  (une ligne = un changement). */
    private fun propre(s: String): String =
        s.replace("\n", " ").replace("\r", " ").replace(SEP, " ").trim()

    /** Rien à remettre. */
    const val RIEN = ""

    /** La liste qui fait foi pour le retour. */
    fun ecrire(choses: List<Avant>): String = choses.joinToString("\n") {
        // La valeur garde son séparateur et ses espaces : seuls les deux premiers séparateurs découpent.
        "${propre(it.cle)}$SEP${propre(it.quoi)}$SEP${it.valeur.replace("\n", " ").replace("\r", " ")}"
    }

    /** La liste telle que retenue. Ligne illisible = ignorée. */
    fun lire(texte: String?): List<Avant> {
        // Null or blank text means nothing to put back, the same as RIEN.
        if (texte.isNullOrBlank()) return emptyList()
        return texte.split("\n").mapNotNull { ligne ->
            if (ligne.isBlank()) return@mapNotNull null
            // A line without " = " gives a single piece and is dropped; key and label alone give
            // an empty value.
            val f = ligne.split(SEP)
            if (f.size < 2) return@mapNotNull null
            // Example: "a = b = c = d" gives key a, label b and value "c = d".
            Avant(
                f[0].trim(),
                f[1].trim(),
                // la valeur peut contenir le séparateur ; seuls les deux premiers ont servi
                if (f.size >= 3) f.drop(2).joinToString(SEP) else ""
            )
        }
    }

    /** Le strict du retour : ne rejouer QUE ce qui a encore bougé.
     *
     *  « bougé » = la valeur actuelle (vide si absente) diffère de celle retenue. */
    fun cheminDuRetour(
        avant: List<Avant>,
        maintenant: Map<String, String>
    ): List<Avant> = avant.filter { maintenant[it.cle].orEmpty() != it.valeur }

    /**
     * Ce que le bouton DIT avant d'agir, en « je ».
     *
     * [reste] ne contient que ce qui sera réellement remis : rien → on le dit ; sinon on les
     * nomme.
     */
    fun enMots(reste: List<Avant>): String = when {
        reste.isEmpty() -> "Il n'y a rien à remettre : ton téléphone est déjà comme avant."
        // One item is named inline; several are listed one per line with a bullet.
        reste.size == 1 -> "Je vais remettre une seule chose : ${reste[0].quoi}."
        else -> "Je vais remettre ${reste.size} choses :\n" +
            reste.joinToString("\n") { "•  ${it.quoi}" }
    }
}
