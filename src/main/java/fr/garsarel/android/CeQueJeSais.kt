package fr.garsarel.android

import android.content.Context
import java.io.File

/**
 * Ce que l'application garde sur ce téléphone, lu tel quel dans son
 * espace privé.
 */
object CeQueJeSais {

    data class Chose(val quoi: String, val fichier: String, val combien: Int, val octets: Long)

    /** Les fichiers connus de l'espace privé, avec ce qu'ils contiennent. */
    val CONNUS = listOf(
        "proches.json"           to "Les proches que tu as ajoutés (leur prénom, leur numéro)",
        "photos"                 to "Les portraits de tes proches",
        "maison.json"            to "La façon dont ta Maison est rangée",
        "photos_montrees"        to "Les photos que tu as gardées",
        "ambiance.txt"           to "L'ambiance que tu as choisie",
        "ambiance_proposee.txt"  to "L'ambiance que je t'ai proposée une fois",
        "ambiances"              to "Les ambiances posées sur ce téléphone",
        "fond_pose.txt"          to "Le fond d'écran que tu as accepté",
        "mains.txt"              to "Si tu m'as dit que ta main tremble",
        "soir.txt"               to "L'heure à partir de laquelle je me tais",
        "journal.txt"            to "Le carnet de ce que j'ai fait (jamais le contenu de tes messages)",
        "appels_filtres.txt"     to "Les appels que le portier a laissés sonner ou fait taire",
        "messages_examines.txt"  to "Le compte des messages regardés — leur nombre, jamais leur texte",
        "premiere_fois.txt"      to "Le fait qu'on ait déjà fait l'installation ensemble",
        "proches.json.ecriture"  to "Un brouillon, le temps d'écrire tes proches sans risquer de les perdre",
        "retour.txt"             to "Ce que ton téléphone était AVANT que je l'habille — pour pouvoir tout remettre"
    )

    /** Ce que je n'ai jamais — dit en toutes lettres. */
    val CE_QUE_JE_N_AI_PAS =
        "Ce que je n'ai PAS, et que je n'aurai jamais sans te le demander en face : ton carnet d'adresses, " +
        "tes photos de la galerie, tes messages, ta position, ta voix.\n\n" +
        "Et surtout : je n'ai aucun compte, aucun mot de passe, aucun serveur. Je ne me connecte à rien. " +
        "Tout ce qui est écrit ici est sur CE téléphone, et n'en est jamais sorti."

    /**
     * L'inventaire de ce qui existe vraiment — en lisant, jamais en écrivant.
     * On ne montre que ce qui est là : un espace vide ne promet rien.
     */
    fun inventaire(c: Context): List<Chose> {
        val dossier = c.filesDir
        val resultat = mutableListOf<Chose>()
        for ((fichier, quoi) in CONNUS) {
            val f = File(dossier, fichier)
            // Missing entries are skipped, and so are empty files and folders with no files: only
            // data that is really there gets listed.
            if (!f.exists()) continue
            if (f.isDirectory) {
                val enfants = f.listFiles()?.filter { it.isFile } ?: emptyList()
                // For a folder, combien counts its files and octets adds their sizes; subfolders
                // are neither counted nor weighed.
                if (enfants.isNotEmpty()) resultat += Chose(quoi, fichier, enfants.size, enfants.sumOf { it.length() })
            } else if (f.length() > 0) {
                // For a file, combien is its count of non-blank lines.
                resultat += Chose(quoi, fichier, lignes(f), f.length())
            }
        }
        return resultat
    }

    /** Le nombre de lignes non vides du fichier, 0 s'il est illisible. */
    private fun lignes(f: File): Int = try {
        // For example "a\n\nb\n" gives 2.
        f.readText().split("\n").count { it.isNotBlank() }
    } catch (_: Exception) { 0 }

    /** Ce qui est dans l'espace privé mais absent de CONNUS, trié par nom. */
    fun nonDeclares(c: Context): List<String> = try {
        val connus = CONNUS.map { it.first }.toSet()
        // Only names at the top of the private space are checked; a null listing ends as an empty
        // list.
        c.filesDir.listFiles().orEmpty()
            .map { it.name }
            .filter { it !in connus }
            .sorted()
    } catch (_: Exception) { emptyList() }

    /** Ce que ça REPRÉSENTE, pour ne pas seulement citer un nom de fichier. */
    fun poidsEnMots(octets: Long): String = when {
        // Thresholds are 1 KiB, 400 KiB and 20 MiB; 300 000 bytes gives "moins d'une photo".
        octets < 1024 -> "tout petit"
        octets < 400 * 1024 -> "moins d'une photo"
        octets < 20 * 1024 * 1024 -> "quelques photos"
        else -> "l'équivalent d'un album"
    }

    /**
     * « Oublie tout » en un geste : efface tout l'espace privé et renvoie
     * le nombre d'entrées effacées.
     */
    fun toutEffacer(c: Context): Int {
        var n = 0
        val racine = c.filesDir
        // Counts top-level entries whose delete succeeded. A whole folder counts as one.
        racine.listFiles()?.forEach { if (effacer(it)) n++ }
        return n
    }

    private fun effacer(f: File): Boolean = try {
        // Children go first because a folder must be empty before delete can remove it; if a child
        // stays, the folder's delete returns false.
        if (f.isDirectory) f.listFiles()?.forEach { effacer(it) }
        f.delete()
    } catch (_: Exception) { false }
}
