package fr.garsarel.android

import android.content.Context
import java.io.File

/**
 * Le calme du soir.
 *
 * Ce qui se tait, ce sont les avertissements de l'application, pas
 * l'appareil : rien ici ne touche au mode ni au volume de la sonnerie.
 * Cette nuance se dit à l'écran (CE_QUE_JE_NE_FAIS_PAS).
 */
object Soir {

    private const val FICHIER = "soir.txt"

    const val DEBUT_PAR_DEFAUT = 21    // 21 h
    const val FIN_PAR_DEFAUT = 8       // 8 h du matin

    data class Reglage(val actif: Boolean, val debut: Int, val fin: Int)

    val ETEINT = Reglage(false, DEBUT_PAR_DEFAUT, FIN_PAR_DEFAUT)

    val CE_QUE_JE_NE_FAIS_PAS =
        "Je ne mets PAS ton téléphone en silencieux. Ce serait dangereux : " +
            "si ton fils appelle à deux heures du matin, il faut que ça sonne. " +
            "Je fais taire MES avertissements, pas ton téléphone."

    /**
     * L'heure compte-t-elle dans la plage ?
     *
     * La plage peut traverser minuit (21 h → 8 h) : c'est le cas
     * normal. Elle peut aussi ne pas le traverser, si on la règle
     * autrement — il faut alors la prendre dans le sens direct.
     *
     * Une heure invalide ne tait RIEN.
     */
    fun dansLeCalme(reglage: Reglage, heure: Int): Boolean {
        if (!reglage.actif) return false
        if (heure !in 0..23) return false
        // When start is at or before the end, the range stays inside one day. When start equals
        // end, the range is empty and nothing is silenced. Example for 21 → 8: hours 23 and 7 are
        // quiet, while 8 and 20 are not.
        return if (reglage.debut <= reglage.fin)
            heure in reglage.debut until reglage.fin
        else
            heure >= reglage.debut || heure < reglage.fin
    }

    /** Seules les arnaques passent, quoi qu'on ait réglé. */
    fun laisserPasser(categorie: String): Boolean = categorie == "arnaque"

    fun lire(c: Context): Reglage = try {
        val f = File(c.filesDir, FICHIER)
        if (!f.exists()) ETEINT
        else {
            // The file holds either "oui <start> <end>" or "non". Trimming removes a trailing
            // newline, and fields are split on single spaces.
            val p = f.readText().trim().split(" ")
            if (p.size >= 3 && p[0] == "oui")
                // A non-numeric field throws and falls back to ETEINT. An out-of-range hour is
                // clamped, so 25 becomes 23.
                Reglage(
                    true,
                    p[1].toInt().coerceIn(0, 23),
                    p[2].toInt().coerceIn(0, 23),
                )
            else ETEINT
        }
    } catch (e: Exception) {
        // Any read failure counts as off, so a damaged file never silences anything.
        ETEINT
    }

    fun ecrire(c: Context, r: Reglage) {
        try {
            File(c.filesDir, FICHIER).writeText(
                if (r.actif) "oui ${r.debut} ${r.fin}" else "non"
            )
        } catch (e: Exception) {
            // Échec ignoré : sans fichier lisible, lire() retombe sur ETEINT.
        }
    }

    /** Le réglage, dit comme on le dirait. */
    fun enMots(r: Reglage): String =
        if (!r.actif)
            "Je te préviens à toute heure, comme d'habitude."
        else
            "De ${r.debut} h à ${r.fin} h du matin, je me tais — " +
                "sauf si quelqu'un essaie de t'arnaquer. Le téléphone, " +
                "lui, continue de sonner normalement : ta famille passe toujours."
}
