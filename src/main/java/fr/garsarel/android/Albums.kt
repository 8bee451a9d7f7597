package fr.garsarel.android

/**
 * Le tri pur des photos vues, par personne, à partir des seuls noms de fichiers.
 *
 * Toute rubrique part du même endroit : des photos qui entrent. Donc c'est UN tri, appliqué
 * à la nouveauté comme au déjà-vu — jamais deux rangements qui divergent.
 */
object Albums {

    /** Le panier fourre-tout des gens qu'on ne connaît pas. */
    const val SANS_NOM = "Sans nom"
    /**
     * Keys from cle() never contain an underscore, because it becomes a space and then a dash, so
     * splitting on this separator stays unambiguous.
     */
    private const val SEP = "__"

    /** Le nom d'une personne réduit à une clé de fichier : lettres, chiffres et tirets,
     *  les espaces devenus des tirets, 24 caractères au plus. */
    fun cle(personne: String): String {
        val lavee = personne.trim()
            .map { c -> if (c.isLetterOrDigit() || c == '-') c else ' ' }
            .joinToString("")
            .trim()
            .replace(Regex(" +"), "-")
        // A blank or all-symbol name gives an empty key; "  Jean  Paul! " gives "Jean-Paul". The
        // cut at 24 can leave a trailing dash.
        return if (lavee.isEmpty()) "" else lavee.take(24)
    }

    /** Le nom sous lequel archiver : « photo__Maman__t.jpg » classe la photo dans Maman,
     *  « photo____t.jpg » la met chez ceux qu'on ne connaît pas. */
    fun nomDeFichier(personne: String, quand: Long): String {
        val cle = cle(personne)
        // An empty key leaves an empty middle piece, which personneDe reads back as SANS_NOM.
        return if (cle.isEmpty()) "photo${SEP}${SEP}$quand.jpg" else "photo$SEP$cle$SEP$quand.jpg"
    }

    /** L'expéditeur lu dans le NOM du fichier : « photo__Maman__t.jpg » → « Maman ». */
    fun personneDe(nomDeFichier: String): String {
        val morceaux = nomDeFichier.removeSuffix(".jpg").split(SEP)
        // A name that does not split into at least three pieces, or has another prefix, goes to
        // SANS_NOM.
        if (morceaux.size < 3 || morceaux[0] != "photo") return SANS_NOM
        val cle = morceaux[1]
        // Dashes come back as spaces, so a name that held a dash reads back with a space.
        return if (cle.isBlank()) SANS_NOM else cle.replace('-', ' ')
    }

    /**
     * Le rangement : une rubrique par personne, la plus garnie d'abord (puis par nom) ;
     * « Sans nom » à la fin. L'ORDRE DES PHOTOS NE CHANGE PAS : chaque rubrique garde
     * l'ordre de la liste reçue.
     */
    fun ranger(fichiers: List<String>): List<Pair<String, List<String>>> {
        // groupBy keeps each file in its input order inside its group.
        val par = fichiers.groupBy(::personneDe)
        val mais = par.filterKeys { it != SANS_NOM }
            .toList()
            .sortedWith(compareByDescending<Pair<String, List<String>>> { it.second.size }.thenBy { it.first })
        // SANS_NOM is always appended last, whatever its size, and only if it has files.
        return mais + (par[SANS_NOM]?.let { listOf(SANS_NOM to it) } ?: emptyList())
    }

    /** Le titre d'une rubrique, dit dans une phrase — « 8 photos de Maman ». */
    fun titre(personne: String, combien: Int): String = when {
        personne == SANS_NOM && combien == 1 -> "Une photo dont on ne sait pas qui l'envoie"
        personne == SANS_NOM -> "$combien photos dont on ne sait pas qui les envoie"
        combien == 1 -> "Une photo de $personne"
        else -> "$combien photos de $personne"
    }
}
