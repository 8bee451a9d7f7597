package fr.garsarel.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * La configuration des tuiles de l'écran d'accueil.
 *
 * Chaque tuile porte un libellé (ce qu'on lit) et un identifiant de geste,
 * qui ne peut prendre que les valeurs de [GESTES_CONNUS]. Toute autre valeur
 * est écartée. Si la configuration est douteuse, on prend [parDefaut].
 */
object Tuiles {

    /** Les gestes reconnus. Une tuile demande l'un d'eux. */
    val GESTES_CONNUS = setOf("famille", "photos", "courrier", "souci", "comment_faire", "dehors")

    /**
     * L'écran proposé par défaut (et en repli) : six tuiles, sans numéro
     * d'aide ni prénom d'aidant.
     */
    fun parDefaut(): Configuration = Configuration(
        tuiles = listOf(
            Tuile("famille", "Téléphoner", "famille"),
            Tuile("photos", "Mes photos", "photos"),
            Tuile("courrier", "Mon courrier", "courrier"),
            Tuile("dehors", "Je pars dehors", "dehors"),
            Tuile("souci", "Quelque chose ne va pas ?", "souci"),
            Tuile("comment_faire", "Comment faire ?", "comment_faire"),
        ),
        numeroAide = "",
        prenomAidant = "",
    )

    /**
     * Lit la configuration. Les tuiles au geste inconnu (ou vides) sont
     * écartées. Si rien de valable ne reste, ou si la configuration est
     * illisible, on prend [parDefaut].
     *
     * Rend aussi les avertissements : les tuiles écartées (et leur rang).
     */
    fun lire(json: String?): Pair<Configuration, List<String>> {
        // Null or blank input gives the default screen with no warnings.
        if (json.isNullOrBlank()) return parDefaut() to emptyList()
        return try {
            val o = JSONObject(json)
            val avertissements = mutableListOf<String>()
            val tuiles = mutableListOf<Tuile>()
            // A missing "tuiles" key acts as an empty list, which leads to the default screen
            // below.
            val tableau = o.optJSONArray("tuiles") ?: JSONArray()
            for (i in 0 until tableau.length()) {
                // An element that is not an object throws here. The catch then replaces the whole
                // configuration with the default, not just that tile.
                val t = tableau.getJSONObject(i)
                val id = t.optString("id")
                val libelle = t.optString("libelle")
                val geste = t.optString("geste")
                // On écarte surtout un geste inconnu ; les id/libelle vides sont
                // écartés aussi, parce qu'une tuile sans texte n'est pas une tuile.
                if (id.isBlank() || libelle.isBlank() || geste !in GESTES_CONNUS) {
                    // The rank is 1-based: the first element is rank 1.
                    avertissements += "tuile écartée (rang ${i + 1}) : « $id / $geste »"
                    continue
                }
                tuiles += Tuile(id, libelle, geste)
            }
            // Warnings for every rejected tile are kept, and the fallback notice is added after
            // them.
            if (tuiles.isEmpty()) return parDefaut() to
                (avertissements + "aucune tuile valable → l'écran de secours")
            Configuration(
                tuiles = tuiles,
                numeroAide = o.optString("numero_aide", ""),
                prenomAidant = o.optString("prenom_aidant", ""),
            ) to avertissements
        } catch (e: Exception) {
            // Malformed JSON or any other error gives the default screen with a single warning
            // naming the exception class.
            parDefaut() to listOf("configuration illisible (${e.javaClass.simpleName}) → l'écran de secours")
        }
    }
}
