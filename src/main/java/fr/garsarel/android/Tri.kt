package fr.garsarel.android

import java.text.Normalizer
import java.util.Locale

/**
 * Le trieur de notifications : range chaque notification dans un groupe, sans rien supprimer.
 */
object Tri {

    const val FAMILLE = "Tes proches"
    const val MESSAGE = "Des messages"
    const val IMPORTANT = "Ce qui peut presser"
    const val RECLAME = "De la réclame"
    const val RESTE = "Le reste"

    /** L'ordre des groupes. */
    val ORDRE = listOf(FAMILLE, MESSAGE, IMPORTANT, RECLAME, RESTE)

    /** Des noms de banques, d'administrations et de services qu'on ne veut pas rater. */
    private val QUI_PRESSE = listOf(
        // Banques et services financiers
        "banque", "banquepopulaire", "creditagricole", "creditmutuel", "bnpparibas",
        "societegenerale", "caisse", "epargne", "boursorama", "paypal",
        // État et caisses
        "ameli", "impots", "urssaf", "caf", "franceconnect",
        // Santé, trajets et colis
        "doctolib", "sncf", "ratp", "laposte", "colissimo", "chronopost",
    )

    /** Des phrases de publicité. On les cherche dans le texte et dans le titre. */
    private val MOTS_RECLAME = listOf(
        "promo", "promotion", "soldes", "reduction", "% de remise", "offre speciale",
        "bon plan", "derniere chance", "profitez", "gratuit pendant", "abonnez-vous",
        "decouvrez notre", "black friday", "vente flash", "code promo",
    )

    /** Minuscules, sans accents. */
    private fun nu(t: String): String {
        // Lowercasing happens with Locale.ROOT before NFD, and then combining marks are dropped.
        // For example, "Impôts" becomes "impots" on any device locale, which matches the
        // unaccented list entries.
        val normalise = Normalizer.normalize(t.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        return normalise.replace(Regex("\\p{Mn}+"), "")
    }

    /**
     * Où range-t-on cette notification ?
     *
     * Ordre de lecture : d'abord les proches, puis ce qui peut presser, puis la réclame, et
     * l'application de messagerie seulement en dernier.
     */
    fun groupe(appli: String, titre: String, texte: String, proches: List<Proche>): String {
        // Titles are normalized too, so list entries and contact names can be written without
        // accents or capitals.
        val lAppli = nu(appli)
        val leTitre = nu(titre)
        val leTexte = nu(texte)

        // On reconnaît un proche à son nom dans le titre (trois lettres minimum),
        // ou à son numéro.
        for (p in proches) {
            // A name shorter than three letters after normalization never matches the title, but
            // that contact can still match by number.
            val n = nu(p.nom)
            if ((n.length >= 3 && leTitre.contains(n)) ||
                Proches.memePersonne(titre, p.numero)
            ) return FAMILLE
        }

        // Ce qui peut presser se reconnaît au nom de l'application ou au titre.
        if (QUI_PRESSE.any { mot -> lAppli.contains(mot) || leTitre.contains(mot) }) {
            return IMPORTANT
        }

        // La réclame se lit dans le texte ou le titre.
        if (MOTS_RECLAME.any { mot -> leTexte.contains(nu(mot)) || leTitre.contains(nu(mot)) }) {
            return RECLAME
        }

        // Les messageries connues du bouclier.
        if (Bouclier.MESSAGERIES.contains(appli)) return MESSAGE

        return RESTE
    }

    /** La phrase affichée quand un groupe est vide. */
    fun quandVide(groupe: String): String = when (groupe) {
        // Any group other than the first four, RESTE included, gets the else sentence.
        FAMILLE -> "Personne de ta famille ne t'a écrit pour l'instant."
        MESSAGE -> "Aucun message en attente."
        IMPORTANT -> "Rien qui presse."
        RECLAME -> "Aucune réclame — tant mieux."
        else -> "Rien d'autre."
    }
}
