package fr.garsarel.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * L'installation de la première fois : les questions posées à l'aidant, dans
 * l'ordre, et la mise en forme de ses réponses.
 */
object Installation {

    /** Les étapes, dans l'ordre. */
    enum class Etape { PRENOM, PROCHE, PASSION, PORTIER, ESSAI, PRET }

    /**
     * This list repeats the enum's declaration order. A new step must be added in both places.
     */
    val ORDRE = listOf(Etape.PRENOM, Etape.PROCHE, Etape.PASSION,
                       Etape.PORTIER, Etape.ESSAI, Etape.PRET)

    fun question(e: Etape) = when (e) {
        Etape.PRENOM -> "Comment tu t'appelles ?"
        Etape.PROCHE -> "Qui est là pour toi ?"
        Etape.PASSION -> "Qu'est-ce que tu aimes ?"
        Etape.PORTIER -> "Les appels d'inconnus, on en fait quoi ?"
        Etape.ESSAI -> "On essaie une fois ?"
        Etape.PRET -> "C'est prêt"
    }

    fun sousTitre(e: Etape) = when (e) {
        Etape.PRENOM -> "pour que je te dise bonjour par ton nom"
        Etape.PROCHE -> "la personne qu'on appelle quand ça ne va pas"
        Etape.PASSION -> "je m'habillerai de ce que tu aimes"
        Etape.PORTIER -> "tu décides — et tu pourras changer d'avis"
        Etape.ESSAI -> "voir Sérazen agir avant d'en avoir besoin"
        Etape.PRET -> "voilà ce qui est posé sur ton téléphone"
    }

    // ── La validation du numéro : 10 chiffres commençant par 0, OU déjà au
    //    format international (33…, 0033…). On ne devine pas davantage. ──────
    fun numeroValable(saisi: String): Boolean {
        // Spaces, dots and '+' are dropped before counting: "+33 6 12 34 56 78" becomes 11 digits
        // starting with 33, which is valid.
        val c = saisi.filter { it.isDigit() }
        return (c.length == 10 && c.startsWith("0")) ||
               (c.length == 11 && c.startsWith("33")) ||
               (c.length == 13 && c.startsWith("0033"))
    }

    /** Le numéro en chiffres groupés par deux : 06 12 34 56 78. Les formes
     *  internationales (33…, 0033…) repassent en forme locale ; sans 10
     *  chiffres, la saisie revient simplement rognée. */
    fun numeroEnClair(saisi: String): String {
        val c = saisi.filter { it.isDigit() }
        val local = when {
            // No length check on this branch: "0033612345678" becomes "0612345678".
            c.startsWith("0033") -> "0" + c.substring(4)
            c.startsWith("33") && c.length == 11 -> "0" + c.substring(2)
            else -> c
        }
        // Anything that is not 10 digits after conversion comes back as the original text,
        // trimmed, not as digits only.
        return if (local.length == 10) local.chunked(2).joinToString(" ")
               else saisi.trim()
    }

    /** Nettoie le prénom : espaces rognés, un seul entre les mots, pas de
     *  lignes, 24 caractères au plus. */
    fun prenomPropre(saisi: String): String =
        saisi.trim().replace(Regex("\\s+"), " ").take(24)

    /** Les proches complets (nom et numéro), en JSON. */
    fun prochesEnJson(proches: List<Proche>): String {
        // Entries with a blank name or number are dropped silently, so the output can be shorter
        // than the input.
        val valides = proches.filter { it.nom.isNotBlank() && it.numero.isNotBlank() }
        val arr = JSONArray()
        valides.forEach {
            arr.put(JSONObject().put("nom", it.nom).put("numero", it.numero)
                .put("photo", it.photo).put("visio", it.visio))
        }
        return arr.toString(1)
    }

    /** Le menu par défaut, avec le numéro d'aide et le prénom de l'aidant. */
    fun maisonEnJson(prenomAidant: String, numeroAide: String): String {
        val arr = JSONArray()
        Tuiles.parDefaut().tuiles.forEach {
            arr.put(JSONObject().put("id", it.id).put("libelle", it.libelle).put("geste", it.geste))
        }
        return JSONObject().put("tuiles", arr)
            .put("numero_aide", numeroAide).put("prenom_aidant", prenomAidant)
            .toString(1)
    }

    /** Le récapitulatif de fin : ce qui a été MIS EN PLACE, en clair. */
    fun recapitulatif(prenom: String, proches: List<Proche>, ambiance: String, portier: Boolean): List<String> {
        val l = mutableListOf<String>()
        l += if (prenom.isBlank()) "Je ne connais pas encore ton prénom"
             else "Je t'appellerai $prenom"
        // This counts every entry passed, including incomplete ones that prochesEnJson would drop.
        l += when (proches.size) {
            0 -> "Aucun proche posé — « Téléphoner » restera vide"
            // Only a single proche shows a number. Several show names only.
            1 -> "Un proche : ${proches[0].nom} (${numeroEnClair(proches[0].numero)})"
            else -> "${proches.size} proches : ${proches.joinToString(", ") { it.nom }}"
        }
        l += "L'ambiance : $ambiance"
        l += if (portier) "Les appels d'inconnus ne feront plus sonner" else "Tous les appels sonneront, comme avant"
        return l
    }

    /** Ce qui manque encore, dit sans alarmer. */
    fun ceQuiManque(prenom: String, proches: List<Proche>): List<String> {
        val l = mutableListOf<String>()
        if (proches.isEmpty()) {
            l += "Sans personne à appeler, sept écrans de Sérazen restent muets — dont le portier, qui refuse de s'activer. On peut le faire plus tard, ensemble."
        }
        if (prenom.isBlank()) {
            l += "Sans ton prénom, je dirai « Bonjour » tout court. Ce n'est pas grave du tout."
        }
        return l
    }
}
