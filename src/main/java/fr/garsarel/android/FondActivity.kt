package fr.garsarel.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import java.io.File

/**
 * "Et ton téléphone ?" — propose d'habiller le fond d'écran du téléphone
 * avec l'ambiance choisie, si l'appareil le permet : question claire, oui/non.
 */
class FondActivity : Activity() {

    /**
     * page is set in onCreate before any bouton() call. Calling bouton() earlier would throw.
     */
    private lateinit var page: LinearLayout

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        val ambiance = Ambiances.choisie(this).first
        Ambiances.appliquer(ambiance)

        page = Ecran.colonne(this)
        Ecran.barre(this, page)
        Ecran.entete(this, page, "Et ton téléphone ?", "la même étoffe, partout — si tu veux")

        val etat = FondEcran.observer(this)
        // Comparing with == true treats a missing key, a null or a non-Boolean value as false.
        val possible = etat["possible"] == true
        val modifiable = etat["modifiable"] == true

        page.addView(Ecran.texte(this, FondEcran.enMots(etat, ambiance.nom),
            20f, Palette.CREAM).apply {
            background = Ecran.carte(this@FondActivity)
            setPadding(Ecran.dp(this@FondActivity, 20), Ecran.dp(this@FondActivity, 18),
                Ecran.dp(this@FondActivity, 20), Ecran.dp(this@FondActivity, 18))
        })

        // Les choix de pose ne sont proposés que si l'appareil permet
        // de changer le fond d'écran.
        if (possible && modifiable) {
            // The message returned by poser is both spoken and appended to the log.
            bouton("Oui, habille mon téléphone") { dire(FondEcran.poser(this, ambiance)) }
            bouton("Voir TOUT ce qui peut changer") {
                Ecran.ouvrir(this, Intent(this, BoutonActivity::class.java))
            }
            bouton("Non merci") { finish() }
            // Le retour au choix du téléphone n'apparaît que si un fond
            // a déjà été posé par l'application.
            if (FondEcran.posePar(this) != null) {
                bouton("Remettre le fond de mon choix") {
                    // A false result means no wallpaper screen was found, and the user is told so
                    // aloud.
                    if (!FondEcran.ouvrirLeChoixDuTelephone(this))
                        dire("Je n'ai pas trouvé l'écran des fonds d'écran.")
                }
            }
        } else {
            bouton("J'ai compris") { finish() }
        }

        setContentView(Ecran.defilante(this, page))
    }

    private fun bouton(texte: String, geste: () -> Unit) {
        page.addView(Ecran.texte(this, texte, 21f, Palette.CREAM, gras = true).apply {
            gravity = Gravity.CENTER
            background = Ecran.carte(this@FondActivity,
                fond = Palette.PANEL2, bord = Palette.LIGNE_VIVE)
            setPadding(0, Ecran.dp(this@FondActivity, 18), 0, Ecran.dp(this@FondActivity, 18))
            setOnClickListener { geste() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = Ecran.dp(this@FondActivity, 14)
        })
    }

    /** Annonce le message et le garde dans journal.txt. */
    private fun dire(message: String) {
        Ecran.parole(this, message)
        // A failure to write the log is ignored. The message has already been spoken, so speech
        // never depends on the file.
        try { File(filesDir, "journal.txt").appendText("fond : $message\n") }
        catch (_: Exception) {}
    }
}
