package fr.garsarel.android

/**
 * « Viens voir » — on choisit le souci, et un message est prêt, poli, adressé au proche.
 *
 * Rien n'est envoyé tout seul. On ouvre l'application de messages avec le texte déjà écrit ;
 * la personne relit et appuie elle-même sur « envoyer ».
 */
object VientVoir {

    /**
     * cle is the lookup key for souci(). ceQueLeProcheLit is placed mid-sentence after a colon and
     * followed by '.', so it starts in lower case and has no final period.
     */
    data class Souci(
        val cle: String,
        val ceQuElleDit: String,      // comment la personne le formule
        val ceQueLeProcheLit: String, // comment le formuler quand on écrit à quelqu'un
    )

    val SOUCIS: List<Souci> = listOf(
        Souci("sonne_pas", "Le téléphone ne sonne plus",
            "il n'entend plus le téléphone sonner"),
        Souci("ecran_change", "Mon écran a changé, je ne reconnais rien",
            "son écran a changé et il ne reconnaît plus rien"),
        Souci("message_louche", "J'ai reçu un message qui m'inquiète",
            "il a reçu un message qui l'inquiète"),
        Souci("appel_inconnu", "Quelqu'un que je ne connais pas m'appelle",
            "un inconnu l'appelle et ça l'inquiète"),
        Souci("bouton_repond_pas", "Je touche et il ne se passe rien",
            "il touche l'écran et rien ne se passe"),
        Souci("comprends_pas", "Je ne comprends pas ce qui se passe",
            "il ne comprend pas ce qui se passe et préfère que tu regardes"),
    )

    /**
     * Returns null for an unknown key. Keys must stay unique, because only the first match is ever
     * returned.
     */
    fun souci(cle: String): Souci? = SOUCIS.firstOrNull { it.cle == cle }

    /**
     * Le message adressé au proche : le souci, puis, quand on les a, la batterie en mots et la
     * version de Sérazen.
     */
    fun message(
        souci: Souci,
        prenomPersonne: String,
        prenomAidant: String,
        forceEnMots: String,
        version: String,
    ): String {
        val appel = if (prenomAidant.isBlank()) "Bonjour," else "Bonjour $prenomAidant,"
        val signature = if (prenomPersonne.isBlank()) "" else " ($prenomPersonne)"
        // Each fact present gets a "\n· " prefix, and trim() removes the leading newline. With
        // both facts, the block reads "· <battery>\n· Sérazen <version>". With both blank it is
        // empty and nothing is appended below the sentence.
        val fait = buildString {
            if (forceEnMots.isNotBlank()) append("\n· ").append(forceEnMots)
            if (version.isNotBlank()) append("\n· Sérazen ").append(version)
        }.trim()

        return buildString {
            append(appel)
            append("\n\n")
            append("C'est moi$signature. ")
            append("Sérazen écrit ce message pour moi, parce que je n'arrive pas bien à expliquer : ")
            append(souci.ceQueLeProcheLit)
            append('.')
            if (fait.isNotEmpty()) {
                append('\n')
                append(fait)
            }
            append("\n\n")
            append("Quand tu peux, appelle-moi ou passe. Ce n'est pas urgent, mais je préfère que tu saches.")
        }
    }

    /** Le lien qui ouvre l'app de SMS. */
    fun lien(numero: String): String {
        // Keeps only digits and '+', so "+33 6 12-34" becomes "+3361234". A number with no digits
        // yields "smsto:" with no recipient.
        val propre = numero.filter { it.isDigit() || it == '+' }
        // smsto : n'envoie rien. C'est l'app de SMS qui s'ouvre, et c'est à elle de
        // présenter l'écran où l'on relit.
        return "smsto:$propre"
    }
}
