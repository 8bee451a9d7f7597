package fr.garsarel.android

import android.content.Context

import java.io.File
import java.util.Calendar

/**
 * Les ambiances de l'app : celles livrées dans les assets et celles déposées
 * dans filesDir/ambiances, appliquées à la [Palette].
 */
object Ambiances {
    const val DEFAUT = "nuit"

    /** Toutes les ambiances connues : celles livrées dans les assets, puis celles
     *  déposées dans filesDir/ambiances (à id égal, la seconde remplace la première). */
    fun embarquees(ctx: Context): List<Ambiance> {
        // Insertion-ordered map keyed by id. A later put with the same id replaces the earlier
        // value, so filesDir overrides assets. Within one folder, the last file by name wins.
        val parId = linkedMapOf<String, Ambiance>()
        try {                                    // d'abord celles livrées dans les assets…
            for (n in ctx.assets.list("ambiances").orEmpty().sorted()) {
                val a = ctx.assets.open("ambiances/$n").bufferedReader().use { it.readText() }.let { Ambiance.lire(it) }
                if (a != null) parId[a.id] = a
            }
        } catch (_: Exception) {}
        try {                                    // …puis celles déposées dans filesDir
            val dossier = File(ctx.filesDir, "ambiances")
            if (dossier.isDirectory) {
                for (f in dossier.listFiles()!!.sortedBy { it.name }) {
                    // Un fichier illisible (ou un dossier) est passé, sans perdre les suivants.
                    val a = try { f.readText() } catch (_: Exception) { null }.let { Ambiance.lire(it) }
                    if (a != null) parId[a.id] = a
                }
            }
        } catch (_: Exception) {}
        // The default always comes first, then the rest sorted by nom.
        return parId.values.sortedWith(compareBy({ if (it.id == DEFAUT) 0 else 1 }, { it.nom }))
    }

    /** L'ambiance choisie ; avec un message si l'ambiance enregistrée n'existe pas. */
    fun choisie(ctx: Context): Pair<Ambiance, String?> {
        val toutes = embarquees(ctx)
        // Precondition: an ambiance with id DEFAUT must exist somewhere, or first() throws
        // NoSuchElementException.
        val defaut = toutes.first { it.id == DEFAUT }
        // Any read error counts as no saved choice, and the default is used without a message.
        val id = try { File(ctx.filesDir, "ambiance.txt").takeIf { it.exists() }?.readText()?.trim() } catch (_: Exception) { null }
        if (id == null) return defaut to null
        val amb = toutes.find { it.id == id }
        return if (amb == null) defaut to "ambiance « $id » inconnue → La nuit" else amb to null
    }

    /** Applique une ambiance comme palette de l'APP, sur l'heure d'horloge. */
    fun appliquer(ctx: Context, a: Ambiance) {
        val heure = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val jour = Soir.dansLeCalme(Soir.lire(ctx), heure)
        val moment = Heures.moment(heure, jour)
        appliquerTeintes(a, Heures.teintesDuMoment(a, moment))
        Palette.moment = moment
    }

    /** Applique une ambiance telle quelle, sans tenir compte de l'heure. */
    fun appliquer(a: Ambiance) {
        appliquerTeintes(a, a.teintes)
    }

    private fun appliquerTeintes(a: Ambiance, t: Map<String, Int>) {
        // All eight keys are required. A missing one throws after the earlier fields are already
        // set.
        Palette.BG = t["bg"]!!; Palette.PANEL = t["panel"]!!; Palette.PANEL2 = t["panel2"]!!
        Palette.LIGNE = t["ligne"]!!; Palette.LIGNE_VIVE = t["ligne_vive"]!!
        Palette.CREAM = t["cream"]!!; Palette.SOFT = t["soft"]!!; Palette.GOLD = t["gold"]!!
        Palette.AMBIANCE = a.id
        Palette.vivante = a
    }
}
