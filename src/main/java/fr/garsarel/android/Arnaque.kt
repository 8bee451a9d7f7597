/*
 * Scores a message for scam signs entirely in memory and returns a Verdict with a category, a
 * headline, explanations and advice. analyser asks trouves, which compares accent-free lowercase
 * text through nu, for the matching SIGNES and PUB entries, and runs a phone-number pattern on the
 * raw text. The count of distinct sign matches, plus one if any number is present, picks the
 * category, and PUB decides only when that count is zero. The matched SIGNES entries, kept as
 * written, are then looked up in GROUPES to build the explanations, and the category selects one
 * headline from VERDICTS and one advice list. The object holds only read-only lists, so calls are
 * independent of each other.
 */
package fr.garsarel.android

/**
 * Détecteur d'arnaques local : tout est fait sur le téléphone, sans aucun appel
 * serveur, le message n'est envoyé à personne.
 *
 * Chaque signe d'arnaque trouvé (et la présence d'un numéro de téléphone) compte
 * pour un point ; sans aucun signe d'arnaque, plusieurs signes de publicité font
 * basculer en « ce n'est pas une arnaque, c'est de la pub ».
 */
object Arnaque {

    /**
     * Result of analyser: categorie is one of the four keys of VERDICTS, verdict is its sentence,
     * raisons holds the group explanations in GROUPES order followed by the number or advertising
     * note, and gestes is the very list object of the GESTES constant chosen for the category.
     */
    data class Verdict(val categorie: String, val verdict: String, val raisons: List<String>, val gestes: List<String>)

    // Minuscules et suppression des accents, pour comparer sans tenir compte de la graphie.
    private fun nu(t: String): String {
        /**
         * Lowercasing comes first, then NFD splits each accented letter into its base letter
         * followed by a combining mark, so "É" becomes "e" plus an acute mark.
         */
        val d = java.text.Normalizer.normalize(t.lowercase(), java.text.Normalizer.Form.NFD)
        /**
         * \p{Mn} matches those nonspacing combining marks, and removing them turns, for example,
         * "Numéro" into "numero", which is why accented and unaccented spellings of an entry match
         * the same text.
         */
        return d.replace(Regex("\\p{Mn}+"), "")
    }

    /**
     * Returns the matching entries of dans exactly as written, not normalized, so analyser can
     * look them up by equality. An entry matches only as whole words, so "caf" does not match
     * inside "café". Entries that normalize to the same text count once, as the first written.
     */
    private fun trouves(texte: String, dans: List<String>): List<String> {
        // The text is normalized once per call, while each entry is normalized inside the filter,
        // so both sides are compared in the same accent-free lowercase form.
        val normalise = nu(texte)
        // The lookarounds forbid a letter or digit right before or after the entry, so "appelez"
        // is not found inside "rappelez", which is why that word is its own entry; spaces,
        // apostrophes and punctuation count as boundaries. Regex.escape makes characters such as
        // the % in "-50%" literal. An apostrophe must be the same character in text and entry,
        // since NFD leaves a typographic apostrophe unchanged.
        return dans.filter { Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(nu(it)) + "(?![\\p{L}\\p{N}])").containsMatchIn(normalise) }
            .distinctBy { nu(it) }
    }

    /** Signes d'arnaque recherchés dans le message. */
    private val SIGNES = listOf(
        "j'ai changé de numéro", "j'ai change de numero", "nouveau numéro", "nouveau numero", "mon téléphone est cassé",
        "mon telephone est casse", "enregistre ce numéro", "enregistre ce numero", "réponds sur ce numéro", "reponds sur ce numero",
        "je n'ai plus accès à mon compte", "peux-tu m'avancer", "peux tu m avancer", "avance-moi",
        "je te rembourse dès que", "je te rembourse des que",
        "ne dis rien à", "ne dis rien a",
        "ordinateur est infecté", "virus détecté", "votre pc est infecté", "windows defender", "microsoft",
        "support technique", "assistance technique", "alerte de sécurité",
        "votre appareil est compromis",
        "accès non autorisé", "réparer maintenant", "analyse antivirus",
        "appelez", "appeler le", "rappelez", "numéro gratuit", "numéro ci-dessous",
        "cliquez ici immédiatement", "cliquez immédiatement", "action requise", "urgent", "dernier avertissement",
        "cliquez sur le lien", "suivez ce lien", "confirmez en cliquant", "activer votre compte", "cliquez ci-dessous",
        "compte sera suspendu", "compte bloqué", "vérifiez votre compte", "votre banque", "opération suspecte",
        "confirmer votre identité",
        "valider votre carte", "3d secure", "carte sera bloquée",
        "service fraude", "activité inhabituelle",
        "mettre à jour vos informations", "mettre à jour vos coordonnées", "votre iban", "virement non autorisé",
        "carte bancaire", "coordonnées bancaires", "code de sécurité", "identifiant", "mot de passe",
        "colis", "livraison en attente", "chronopost", "colissimo", "la poste",
        "frais de douane", "frais de livraison", "frais de dossier", "reprogrammer la livraison",
        "votre colis", "suivi de votre colis", "adresse incomplète",
        "impôts", "amende", "ameli", "assurance maladie", "compte ameli", "caf", "urssaf",
        "carte vitale", "franceconnect", "remboursement d'impôt",
        "trop-perçu", "remboursement", "edf", "engie", "chèque énergie", "prime énergie",
        "facture impayée", "coupure imminente",
        "vous avez gagné", "loterie", "tirage au sort", "héritage",
        "vous êtes le gagnant", "vous êtes sélectionné", "cadeau exceptionnel", "prix exceptionnel",
        "votre abonnement", "paiement refusé", "paiement en attente", "renouveler votre abonnement",
        "votre compte netflix", "votre compte amazon", "votre compte paypal", "identifiant apple",
        "confirmer votre paiement",
        "j'ai piraté", "photos compromettantes", "payer sous 48", "rançon", "mandat d'arrêt",
        "poursuites judiciaires", "contenu illégal",
        "investissement", "placement garanti", "rendement garanti", "trading", "cryptomonnaie",
        "profit rapide", "bitcoin",
        "j'ai changé de numéro", "c'est maman", "c'est papa", "besoin d'argent", "mandat",
        "western union", "carte cadeau"
    )
    /** Signes typiques d'une PUBLICITÉ (newsletter, promo) — légitimes, à ne pas confondre avec une arnaque. */
    private val PUB = listOf(
        "se désinscrire", "désabonner", "newsletter", "promo", "promotion", "soldes", "offre spéciale",
        "réduction", "-50%", "-70%", "code promo", "black friday", "ventes privées", "voir en ligne", "boutique"
    )

    /**
     * Each pair maps written sign entries to one explanation. analyser compares by equality with
     * the strings trouves returns, so only entries that also appear in SIGNES, spelled as the
     * variant listed first there, can trigger a group; an entry present in several groups, such as
     * "j'ai changé de numéro", adds each of their explanations.
     */
    private val GROUPES = listOf(
        Pair(listOf("bonjour maman", "bonjour papa", "coucou maman", "coucou papa", "c'est ton fils", "c'est ta fille",
            "j'ai changé de numéro", "j'ai change de numero", "nouveau numéro", "nouveau numero", "mon téléphone est cassé",
            "mon telephone est casse", "enregistre ce numéro", "enregistre ce numero",
            "peux-tu m'avancer", "avance-moi", "je te rembourse dès que", "ne dis rien à"),
            "Quelqu'un se fait passer pour ton enfant ou ton petit-enfant, avec un nouveau numéro. C'est une arnaque très répandue. Ne réponds pas : appelle ton enfant sur son ANCIEN numéro, celui que tu connais."),
        Pair(listOf("urgent", "cliquez ici immédiatement", "cliquez immédiatement", "action requise",
            "dernier avertissement", "compte sera suspendu", "compte bloqué", "carte sera bloquée", "payer sous 48",
            "coupure imminente"),
            "Il te met la pression pour agir très vite. Les arnaques font toujours ça, pour t'empêcher de réfléchir."),
        Pair(listOf("cliquez sur le lien", "suivez ce lien", "confirmez en cliquant", "activer votre compte",
            "cliquez ci-dessous"),
            "Il t'invite à cliquer sur un lien. Ne clique pas : il mène presque toujours vers un faux site qui copie le vrai."),
        Pair(listOf("appelez", "appeler le", "rappelez", "numéro gratuit", "numéro ci-dessous"),
            "Il te demande d'appeler un numéro. Ne le fais jamais : au bout du fil, c'est l'arnaqueur."),
        Pair(listOf("carte bancaire", "coordonnées bancaires", "code de sécurité", "identifiant", "mot de passe",
            "vérifiez votre compte", "votre banque", "confirmer votre identité", "valider votre carte", "3d secure",
            "service fraude", "mettre à jour vos informations", "mettre à jour vos coordonnées", "votre iban",
            "confirmer votre paiement"),
            "Il te demande un mot de passe, un code, ta carte bancaire ou de « confirmer » tes informations. Aucun vrai organisme ne demande ça par message."),
        Pair(listOf("microsoft", "windows defender", "support technique", "assistance technique", "alerte de sécurité",
            "votre appareil est compromis", "accès non autorisé", "réparer maintenant"),
            "Il fait semblant d'être un service informatique (Microsoft, sécurité) pour te faire peur et prendre la main sur ton ordinateur."),
        Pair(listOf("ordinateur est infecté", "virus détecté", "votre pc est infecté", "analyse antivirus"),
            "Il te fait peur en disant que ton ordinateur a un virus. C'est faux : un simple message ne peut pas savoir ça."),
        Pair(listOf("colis", "livraison en attente", "chronopost", "colissimo", "la poste", "frais de douane",
            "frais de livraison", "frais de dossier", "reprogrammer la livraison", "votre colis", "suivi de votre colis",
            "adresse incomplète"),
            "Il parle d'un colis bloqué et de petits frais à payer. Les vrais transporteurs ne réclament jamais d'argent par SMS."),
        Pair(listOf("impôts", "amende", "ameli", "assurance maladie", "compte ameli", "caf", "urssaf", "carte vitale",
            "franceconnect", "remboursement d'impôt", "trop-perçu"),
            "Il se fait passer pour l'administration (impôts, Assurance maladie, CAF) pour te soutirer des informations ou de l'argent."),
        Pair(listOf("edf", "engie", "chèque énergie", "prime énergie", "facture impayée"),
            "Il se fait passer pour EDF ou Engie (facture, coupure, prime) pour te faire payer ou cliquer."),
        Pair(listOf("vous avez gagné", "loterie", "tirage au sort", "héritage", "vous êtes le gagnant",
            "vous êtes sélectionné", "cadeau exceptionnel", "prix exceptionnel", "remboursement"),
            "Il te promet un gain, un cadeau, un héritage ou un remboursement pour t'attirer. C'est un appât : personne ne donne d'argent comme ça."),
        Pair(listOf("votre abonnement", "paiement refusé", "paiement en attente", "renouveler votre abonnement",
            "votre compte netflix", "votre compte amazon", "votre compte paypal", "identifiant apple"),
            "Il fait semblant d'être un service connu (Netflix, Amazon, PayPal, Apple) avec un « problème de paiement » pour voler tes identifiants."),
        Pair(listOf("j'ai piraté", "photos compromettantes", "rançon", "mandat d'arrêt", "poursuites judiciaires", "contenu illégal"),
            "Il te menace (poursuites, photos, police) pour te faire peur. C'est du chantage : ne paie rien, ne réponds pas."),
        Pair(listOf("investissement", "placement garanti", "rendement garanti", "trading", "cryptomonnaie",
            "profit rapide", "bitcoin"),
            "Il te promet de gagner de l'argent facilement (placement, crypto). C'est une arnaque à l'investissement : tu perdrais tout."),
        Pair(listOf("j'ai changé de numéro", "c'est maman", "c'est papa", "besoin d'argent"),
            "Quelqu'un se fait passer pour un proche en difficulté qui réclame de l'argent. Appelle ton proche sur son VRAI numéro pour vérifier."),
        Pair(listOf("mandat", "western union", "carte cadeau"),
            "Il te demande de payer d'une façon inhabituelle (carte cadeau, virement spécial). C'est une marque d'arnaque très fréquente."),
    )

    /**
     * Advice returned as is for the "arnaque" category, a score of 3 or more.
     */
    private val GESTES_ARNAQUE = listOf(
        "N'y réponds pas, et ne rappelle aucun numéro.",
        "Ne donne aucun code, mot de passe, ni numéro de carte bancaire.",
        "Ne clique sur aucun lien contenu dans le message.",
        "Supprime le message.",
        "Dans le doute, appelle un proche avant de faire quoi que ce soit."
    )
    /**
     * Advice for "suspect", a score of 1 or 2.
     */
    private val GESTES_SUSPECT = listOf(
        "Ne réponds pas tout de suite.",
        "Ne donne aucune information personnelle.",
        "Montre le message à un proche pour vérifier ensemble."
    )
    /**
     * Advice for "pub", reached only when no sign and no number were found.
     */
    private val GESTES_PUB = listOf(
        "Ce n'est pas dangereux, c'est de la publicité.",
        "Tu peux le supprimer, ou cliquer sur « se désinscrire » tout en bas.",
        "Ne donne pas ta carte bancaire juste pour une « bonne affaire »."
    )
    /**
     * Advice for "ok", the fallback when no sign, no number and fewer than two PUB hits were
     * found.
     */
    private val GESTES_OK = listOf(
        "Rien d'alarmant n'a été repéré.",
        "Reste quand même prudent : si on te demande de l'argent, un code ou un mot de passe, méfie-toi toujours."
    )
    /**
     * One headline per category string that analyser can produce; the keys must match the strings
     * used in its when branches exactly.
     */
    private val VERDICTS = mapOf(
        "arnaque" to "OUI, c'est très probablement une arnaque",
        "suspect" to "Attention, ce message est suspect",
        "pub" to "Ce n'est pas une arnaque : c'est de la publicité",
        "ok" to "Rien d'inquiétant n'a été repéré"
    )

    /**
     * Empty or blank text finds no sign, number or PUB entry and yields "ok" with no raisons. Each
     * call builds one regular expression per list entry inside trouves.
     */
    fun analyser(texte: String): Verdict {
        // Entries that normalize to the same text count once, so "j'ai changé de numéro" scores 1.
        // An entry that contains another still counts apart from it.
        val signes = trouves(texte, SIGNES)
        // Matches a 0, then at least eight more digits, each optionally preceded by one space, dot
        // or hyphen: "06 12 34 56 78" and "0612345678" both match, while "+33 6 12 34 56 78" holds
        // no 0 and does not. It runs on the raw text, and any number of matches adds only one
        // point.
        val numeros = Regex("0[\\s.\\-]?\\d(?:[\\s.\\-]?\\d){7,}")
            .findAll(texte).map { it.value }.toList()
        val pub = trouves(texte, PUB)

        // For "Votre banque : rappelez le 0612345678", the signs are "votre banque" and "rappelez"
        // (2), the number adds 1, so the score is 3 and the category is arnaque.
        val score = signes.size + (if (numeros.isNotEmpty()) 1 else 0)
        // Branches are tried in order, so PUB hits matter only when the score is 0: a promotional
        // mail that also says "urgent" is suspect. One phrase can supply both PUB hits, since
        // "code promo" also contains the whole word "promo".
        val categorie = when {
            score >= 3 -> "arnaque"
            score >= 1 -> "suspect"
            // Needs two PUB hits.
            pub.size >= 2 -> "pub"
            else -> "ok"
        }

        val raisons = mutableListOf<String>()
        // Groups are scanned in list order, and each adds its explanation at most once however
        // many of its entries matched; a matched sign that belongs to no group adds nothing.
        for ((mots, explication) in GROUPES) if (mots.any { it in signes }) raisons.add(explication)
        // Appended after the group explanations, so it comes last among the reasons of a message
        // with a number.
        if (numeros.isNotEmpty() && (categorie == "arnaque" || categorie == "suspect"))
            raisons.add("Il contient un numéro de téléphone à rappeler.")
        // The pub category requires a score of 0, so this note never appears next to scam
        // explanations.
        if (categorie == "pub" && pub.isNotEmpty())
            raisons.add("Il parle de promotions et propose de se désinscrire : c'est une publicité, pas une arnaque.")

        val gestes = when (categorie) {
            "pub" -> GESTES_PUB
            "arnaque" -> GESTES_ARNAQUE
            "suspect" -> GESTES_SUSPECT
            else -> GESTES_OK
        }
        return Verdict(categorie, VERDICTS[categorie] ?: "", raisons, gestes)
    }
}
