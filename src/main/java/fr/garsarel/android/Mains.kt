package fr.garsarel.android

import android.content.Context
import java.io.File

/** Mains tremblantes — TRANSPARENCE : on dit ce que le réglage FAIT, et on dit surtout
 *  ce QU'IL NE PEUT PAS. Ce réglage vaut pour SÉRAZEN : dans les autres applications,
 *  le toucher appartient au fabricant — dire le contraire serait une promesse creuse. */
object Mains {

    data class Reglage(val actif: Boolean, val antiRebondMs: Long, val toleranceDp: Int,
                       val hauteurBoutonDp: Int, val espaceDp: Int)

    val NORMAL = Reglage(false, 350, 0, 48, 10)
    val TREMBLEMENT = Reglage(true, 900, 32, 72, 20)

    val CE_QUE_JE_PEUX = listOf(
        "Mes boutons deviennent plus grands, et plus espacés.",
        "Si ton doigt glisse un peu en touchant, le bouton répond quand même.",
        "Si ta main rebondit et touche deux fois, je ne compte qu'une fois — tu ne passeras jamais deux appels sans le vouloir.")
    val CE_QUE_JE_NE_PEUX_PAS = "Dans les AUTRES applications, je ne peux rien changer : le toucher du téléphone appartient à son fabricant. Ce réglage vaut pour Sérazen, et je préfère te le dire que de te laisser croire le contraire."

    fun lire(c: Context): Reglage = try {
        val f = File(c.filesDir, FICHIER)
        // Anything but the exact word "tremblement", a missing file or a read error gives NORMAL.
        if (f.exists() && f.readText().trim() == "tremblement") TREMBLEMENT else NORMAL
    } catch (e: Exception) { NORMAL }

    fun ecrire(c: Context, tremblement: Boolean) {
        try { File(c.filesDir, FICHIER).writeText(if (tremblement) "tremblement" else "normal") } catch (e: Exception) {}
    }

    private const val FICHIER = "mains.txt"

    /** L'anti-rebond : un second toucher arrivé trop vite est ignoré. */
    class Garde(private val reglage: Reglage) {
        /**
         * Starting at 0, the first touch passes once maintenant reaches antiRebondMs.
         */
        private var dernier = 0L
        fun accepte(maintenant: Long): Boolean {
            // A rejected touch leaves dernier alone, so the window runs from the last accepted
            // touch. With TREMBLEMENT (900 ms), touches at 1000 and 1500 keep only the first, and
            // one at 1900 passes.
            if (maintenant - dernier < reglage.antiRebondMs) return false
            dernier = maintenant
            return true
        }
    }

    /** Le doigt a glissé de combien ? Si c'est sous la tolérance, c'est le MÊME geste. */
    fun encoreDansLeGeste(reglage: Reglage, dxDp: Float, dyDp: Float): Boolean {
        if (!reglage.actif) return false
        val t = reglage.toleranceDp
        // Squares are compared, so no square root is taken. With 32 dp, a slip of (20, 20) gives
        // 800 ≤ 1024 and stays in the gesture.
        return dxDp * dxDp + dyDp * dyDp <= t * t
    }
}
