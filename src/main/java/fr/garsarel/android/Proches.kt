package fr.garsarel.android

import android.content.Context
import java.io.File
import org.json.JSONArray

/**
 * Les proches posés par l'entourage : une photo, un prénom, un numéro. Stockage local à ce
 * téléphone, en JSON dans le dossier de l'app.
 */
object Proches {

    /** Lit les proches posés (liste vide si aucun ou fichier illisible). */
    fun lire(ctx: Context): List<Proche> {
        val fichier = File(ctx.filesDir, "proches.json")
        if (!fichier.exists()) return emptyList()
        return try {
            val tableau = JSONArray(fichier.readText())
            (0 until tableau.length()).mapNotNull { i ->
                val o = tableau.optJSONObject(i) ?: return@mapNotNull null
                // Entries without a name or number are skipped, not fatal.
                val nom = o.optString("nom").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val num = o.optString("numero").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                Proche(nom, num, o.optString("photo"), o.optString("visio"))
            }
        } catch (_: Exception) {
            // A file that is not a JSON array gives an empty list, the same as no file.
            emptyList()
        }
    }

    /**
     * Enregistre la liste de façon **sûre** : on écrit d'abord un fichier temporaire, et on ne le
     * pose que si sa relecture correspond exactement à ce qu'on voulait poser (donc rien ne se
     * perd). `true` seulement si le fichier final relu est confirmé.
     */
    fun ecrire(ctx: Context, proches: List<Proche>): Boolean = try {
        val propres = proches
            .filter { it.nom.isNotBlank() && it.numero.isNotBlank() }
        val json = Installation.prochesEnJson(propres)
        val tmp = File(ctx.filesDir, "proches.json.ecriture")
        tmp.writeText(json)
        val releve = try {
            val a = JSONArray(tmp.readText())
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                val nom = o.optString("nom").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val num = o.optString("numero").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                nom to num
            }
        } catch (_: Exception) {
            emptyList()
        }
        val attendu = propres.map { it.nom to it.numero }
        // Only the name/number pairs are compared, in order; photo and visio are not checked.
        // Blank entries were filtered out before writing, so they never cause a mismatch.
        if (releve != attendu) {
            tmp.delete()
            false
        } else {
            val final = File(ctx.filesDir, "proches.json")
            // renameTo reports failure by returning false rather than throwing; the fallback then
            // writes the final file in place, without the temporary check.
            if (!tmp.renameTo(final)) {
                // Repli si le déplacement échoue : copie directe, rien ne se perd.
                final.writeText(json)
                tmp.delete()
            }
            // Contrôle sur le fichier final.
            val releveFinal = lire(ctx).map { it.nom to it.numero }
            // lire drops blank names or numbers, the same rule as propres, so equality means the
            // final file holds exactly the intended pairs in order.
            releveFinal == attendu
        }
    } catch (e: Exception) {
        false
    }

    /** Ajoute un proche à la liste posée ; s'il y est déjà (même personne), il remplace l'ancien. */
    fun ajouter(ctx: Context, p: Proche): Boolean {
        val actuels = lire(ctx).toMutableList()
        // Même numéro : jamais deux fois la même personne côte à côte. On remplace.
        val rang = actuels.indexOfFirst { memePersonne(it.numero, p.numero) }
        if (rang >= 0) actuels[rang] = p else actuels.add(p)
        return ecrire(ctx, actuels)
    }

    /**
     * Le texte affiché quand aucun proche n'est encore posé : qui les ajoutera, et comment on
     * appellera ensuite.
     */
    fun quandPersonne(prenomAidant: String): String {
        val qui = prenomAidant.ifBlank { "la personne qui t'accompagne" }
        return "Tes proches ne sont pas encore posés ici.\n\nC'est $qui qui les ajoutera : " +
                "une photo, un prénom, un numéro — et il suffira de toucher le visage pour appeler."
    }

    /** Les seuls chiffres d'une saisie. */
    fun chiffres(s: String): String = s.filter { it.isDigit() }

    /**
     * Deux numéros désignent la MÊME personne quand ils finissent pareil (les 9 derniers chiffres) :
     * « 06 12 34 56 78 » comme « +33612345678 ». Sert à éviter les doublons écrits différemment.
     */
    fun memePersonne(a: String, b: String): Boolean {
        val x = chiffres(a)
        val y = chiffres(b)
        // Numbers with fewer than 9 digits never match, even when identical, so they are never
        // treated as duplicates.
        if (x.length < 9 || y.length < 9) return false
        // Example: "06 12 34 56 78" gives 0612345678 and "+33612345678" gives 33612345678; both
        // end in 612345678.
        return x.takeLast(9) == y.takeLast(9)
    }

    /** L'appel vient d'un proche posé ?
     *  Même personne, pas seulement même chaîne de chiffres. */
    fun estUnProche(numero: String, proches: List<Proche>): Boolean {
        return proches.any { memePersonne(numero, it.numero) }
    }

    /**
     * Le fichier photo d'un proche, pris dans le dossier `photos` de l'app, s'il existe — `null`
     * sinon.
     */
    fun photo(ctx: Context, p: Proche): File? {
        if (p.photo.isBlank()) return null
        val f = File(File(ctx.filesDir, "photos"), p.photo)
        return if (f.exists()) f else null
    }
}
