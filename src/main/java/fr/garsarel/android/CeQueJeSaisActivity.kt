/*
 * Builds the screen listing everything the app keeps on the phone and offers to erase it all,
 * within this one activity. onCreate applies the chosen ambiance and then calls construire once.
 * construire and demanderConfirmation each build a fresh column and replace the whole content view
 * with setContentView, so the two screens swap in place. Each screen reads CeQueJeSais.inventaire
 * again when it is built. After toutEffacer, construire runs once more and shows the emptied
 * inventory.
 */
package fr.garsarel.android

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout

/**** CE QUE JE SAIS DE TOI — l'inventaire transparent. Tout, sans exception, et tu peux tout effacer.  ****/
class CeQueJeSaisActivity : Activity() {

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        // Only the first component of what Ambiances.choisie returns is taken. It is applied
        // before construire builds any view.
        val (ambiance) = Ambiances.choisie(this)
        Ambiances.appliquer(ambiance)
        construire()
    }

    private fun construire() {
        val racine = Ecran.colonne(this)
        Ecran.barre(this, racine)
        Ecran.entete(this, racine, "Ce que je sais de toi", "tout, sans exception — et tu peux tout effacer")

        val inventaire = CeQueJeSais.inventaire(this)
        // An empty inventory gets one reassuring block in place of the per-item list. The "Ce que
        // je n'ai pas" block and the erase button are added in both cases.
        if (inventaire.isEmpty()) {
            racine.addView(bloc(null, "Je ne garde rien pour l'instant. Pas un nom, pas un numéro, pas une photo. " +
                "Sérazen arrive vide, et il ne se remplit que de ce que tu lui donnes."))
        } else {
            racine.addView(bloc(null, "Voici tout ce que je garde sur ce téléphone. Rien de plus, rien ailleurs."))
            for (chose in inventaire) {
                // The count prefix appears only for plural items: combien = 3 gives "3 éléments ·
                // " before the size, while 1 or 0 gives nothing.
                val quantite = if (chose.combien > 1) "${chose.combien} éléments · " else ""
                racine.addView(bloc(
                    chose.quoi,
                    "$quantite${CeQueJeSais.poidsEnMots(chose.octets)}\n(le fichier s'appelle « ${chose.fichier} »)"
                ))
            }
        }

        // Dire aussi ce qui n'existe pas.
        racine.addView(bloc("Ce que je n'ai pas", CeQueJeSais.CE_QUE_JE_N_AI_PAS))

        // These files are on the device but absent from the inventory list. The block is added
        // only when at least one exists, and their names are joined with commas.
        val nonDeclares = CeQueJeSais.nonDeclares(this)
        if (nonDeclares.isNotEmpty()) {
            racine.addView(bloc(
                "Et ceci, que je n'avais pas prévu de te dire",
                "Il y a aussi ces fichiers, que je n'avais pas annoncés dans ma liste : " +
                    nonDeclares.joinToString(", ") + ".\n\nJe te le montre quand même : une liste qui oublie " +
                    "quelque chose est un mensonge, même sans le vouloir."
            ))
        }

        racine.addView(
            Ecran.bouton(this, "Tout effacer", Palette.PANEL2, Palette.CREAM) { demanderConfirmation() },
            marge(26)
        )
        setContentView(Ecran.defilante(this, racine))
    }

    /** L'écran de confirmation : on rappelle ce qui va partir avant d'effacer. */
    private fun demanderConfirmation() {
        // The inventory is read again here rather than reused from construire, so the list matches
        // what toutEffacer will actually remove.
        val inventaire = CeQueJeSais.inventaire(this)
        val racine = Ecran.colonne(this)
        Ecran.barre(this, racine)
        Ecran.entete(this, racine, "Tout effacer ?", "je te dis d'abord ce qui va disparaître")

        val liste = if (inventaire.isEmpty()) "Il n'y a rien à effacer : je ne garde rien."
        else "Vont disparaître, pour toujours :\n\n" +
            inventaire.joinToString("\n") { "•  ${it.quoi}" } +
            "\n\nTes vraies photos, tes vrais contacts et tes vrais messages ne sont PAS touchés : " +
            "ils ne m'appartiennent pas. Je n'efface que ce que moi je gardais."
        racine.addView(bloc(null, liste))

        // With nothing stored, no erase button is offered, and only "Non, garder" leads back.
        if (inventaire.isNotEmpty()) {
            racine.addView(
                Ecran.bouton(this, "Oui, efface tout", Palette.LIGNE_VIVE, Palette.CREAM) {
                    // perdu is the count that toutEffacer reports. Zero selects the "nothing to
                    // erase" message, and any other value is shown in the sentence.
                    val perdu = CeQueJeSais.toutEffacer(this)
                    Ecran.parole(
                        this,
                        if (perdu == 0) "Il n'y avait rien à effacer."
                        else "C'est fait : $perdu choses effacées. Sérazen est redevenu vide, comme au premier jour."
                    )
                    // Calling construire rebuilds and replaces the whole view, so the user lands
                    // back on the inventory screen, now read after the erase.
                    construire()   // l'inventaire se réaffiche, à jour
                },
                marge(24)
            )
        }
        racine.addView(Ecran.bouton(this, "Non, garder", Palette.PANEL, Palette.SOFT) { construire() }, marge(10))
        setContentView(Ecran.defilante(this, racine))
    }

    /**
     * Each call returns a new full-width, wrap-height LayoutParams whose top margin is the given
     * value converted through Ecran.dp. For example, marge(26) separates the erase button more
     * than marge(10) separates the blocks.
     */
    private fun marge(haut: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = Ecran.dp(this@CeQueJeSaisActivity, haut) }

    /** Un bloc d'inventaire : un titre d'or facultatif, et le texte dessous. */
    private fun bloc(titre: String?, corps: String): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ecran.carte(this@CeQueJeSaisActivity)
            setPadding(Ecran.dp(this@CeQueJeSaisActivity, 18), Ecran.dp(this@CeQueJeSaisActivity, 14),
                Ecran.dp(this@CeQueJeSaisActivity, 18), Ecran.dp(this@CeQueJeSaisActivity, 14))
            if (titre != null) addView(Ecran.texte(this@CeQueJeSaisActivity, titre, 21f, Palette.GOLD, gras = true))
            addView(
                Ecran.texte(this@CeQueJeSaisActivity, corps, 19f, Palette.CREAM).apply {
                    setLineSpacing(Ecran.dp(this@CeQueJeSaisActivity, 4).toFloat(), 1f)
                }
            )
            // Because the layout params are set on the block itself, racine.addView(bloc(...))
            // with no params argument uses this 10 dp top margin.
            layoutParams = marge(10)
        }
}
