/*
 * Shows how the phone currently handles reading, using the system font scale and whether
 * magnification is on, then offers one button that matches the advice from Vue.conseil plus a
 * general accessibility settings button. construire rebuilds the whole view tree and installs it
 * with setContentView, so it can run repeatedly without stacking views. Every settings button goes
 * through ouvrir, which falls back through progressively broader settings screens.
 */
package fr.garsarel.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView

/**
 * « Je ne vois pas bien » — la loupe et la police, en parole bienveillante.
 *
 * On lit l'état du téléphone (taille de police, loupe)
 * et on propose le geste suivant.
 */
class VueActivity : Activity() {

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        Ambiances.appliquer(Ambiances.choisie(this).first)
        construire()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here picks up a font size or magnification change the user just made in
        // Settings; on first launch the screen is therefore built twice, once from onCreate and
        // once here.
        construire()
    }

    private fun construire() {
        val racine = Ecran.colonne(this)
        Ecran.barre(this, racine)
        Ecran.entete(this, racine, "Je ne vois pas bien",
            "on va agrandir ce qu'il faut, tranquillement")

        // fontScale is the system font multiplier, 1.0 by default and for example 1.3 after the
        // user enlarges text.
        val echelle = resources.configuration.fontScale
        val loupeMarche = loupeActive()
        val conseil = Vue.conseil(echelle, loupeMarche)

        // The magnifier sentence is appended only when loupeActive returned true, so the block may
        // hold one or two lines.
        racine.addView(
            bloc(
                "Ce que je vois",
                Vue.tailleEnMots(echelle) +
                    if (loupeMarche) "\nLa loupe est déjà en place." else ""
            )
        )

        // The sample message below uses the same body style as the other blocks, so the user
        // judges ordinary text at the current scale.
        Ecran.texte(this, "Voici comment tu lis en ce moment", 21f,
            Palette.GOLD, gras = true).also {
            it.setPadding(0, Ecran.dp(this, 20), 0, Ecran.dp(this, 6))
            racine.addView(it)
        }
        racine.addView(
            bloc(
                titre = null,
                corps = "Bonjour, c'est Marie. On passe dimanche vers 15 heures avec les enfants. " +
                    "Veux-tu qu'on apporte le dessert ?"
            )
        )

        racine.addView(bloc(titre = null, corps = conseil.phrase))

        // Selon le conseil, un bouton mène au bon réglage ou à la loupe,
        // avec une parole qui guide la suite.
        when (conseil.geste) {
            "taille_du_texte" -> {
                // Only the four geste strings handled here produce an advice button; any other
                // value leaves just the general settings button below.
                racine.addView(
                    Ecran.bouton(this, "Agrandir les lettres", Palette.LIGNE_VIVE, Palette.CREAM) {
                        Ecran.parole(this,
                            "Je t'ouvre l'écran du téléphone. Cherche la barre « Taille de police » " +
                            "et tire-la vers la DROITE. Tu verras les lettres grossir en direct. " +
                            "Puis reviens ici avec le bouton Retour.")
                        // essai = "display" lets ouvrir fall back to the display settings screen
                        // if the accessibility screen cannot be opened.
                        ouvrir(Settings.ACTION_ACCESSIBILITY_SETTINGS, essai = "display")
                    },
                    marge(20)
                )
            }
            "taille_de_l_affichage" -> {
                racine.addView(
                    Ecran.bouton(this, "Tout agrandir (boutons compris)", Palette.LIGNE_VIVE, Palette.CREAM) {
                        Ecran.parole(this,
                            "Cherche « Taille d'affichage » et tire la barre vers la DROITE. " +
                            "Tout grossit : les boutons, les images. Reviens ensuite avec le bouton Retour.")
                        ouvrir(Settings.ACTION_ACCESSIBILITY_SETTINGS, essai = "display")
                    },
                    marge(20)
                )
            }
            "essayer_la_loupe", "allumer_la_loupe" -> {
                // Both magnifier gestures share one button and action; only the label changes.
                racine.addView(
                    Ecran.bouton(this,
                        if (conseil.geste == "allumer_la_loupe") "Mettre la loupe en place"
                        else "Où est la loupe ?",
                        Palette.LIGNE_VIVE, Palette.CREAM
                    ) {
                        Ecran.parole(this,
                            "Cherche « Agrandissement » ou « Loupe » dans la liste, et allume-le. " +
                            "Ensuite, trois petits coups sur l'écran agrandissent ce que tu regardes.")
                        ouvrir(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    },
                    marge(20)
                )
            }
        }

        // Et toujours, le chemin libre pour qui veut bouger lui-même.
        racine.addView(
            Ecran.bouton(this, "Voir tous les réglages de la vue", Palette.PANEL2, Palette.CREAM) {
                ouvrir(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            },
            marge(10)
        )

        setContentView(Ecran.defilante(this, racine))
    }

    /**
     * True when the secure magnification flag equals 1, or when the enabled services list contains
     * "Magnification" in any letter case. A missing list counts as empty, and any exception while
     * reading yields false.
     */
    private fun loupeActive(): Boolean = try {
        val actifs = Settings.Secure.getString(
            contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        Settings.Secure.getInt(
            contentResolver, "accessibility_display_magnification_enabled", 0) == 1 ||
            actifs.contains("Magnification", ignoreCase = true)
    } catch (e: Exception) {
        false
    }

    /**
     * Tries the requested action first, then display settings only when essai is "display", then
     * the main settings screen. Each failed startActivity falls through to the next step. The
     * return after a success stops the chain, and the spoken apology comes only when every attempt
     * has failed.
     */
    private fun ouvrir(action: String, essai: String? = null) {
        try {
            startActivity(Intent(action))
            return
        } catch (_: Exception) {
        }
        if (essai == "display") {
            try {
                startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS))
                return
            } catch (_: Exception) {
            }
        }
        // Dernier recours : l'écran principal des réglages.
        try {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        } catch (_: Exception) {
            Ecran.parole(this, "Je n'ai pas trouvé cet écran de réglages. On le fera ensemble.")
        }
    }

    // --- Briques d'affichage ---

    private fun marge(haut: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = Ecran.dp(this@VueActivity, haut) }

    /**
     * Builds a card whose body text gets 4 dp of extra line spacing and a 6 dp top gap only when a
     * title sits above it.
     */
    private fun bloc(titre: String?, corps: String) =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ecran.carte(this@VueActivity)
            setPadding(
                Ecran.dp(this@VueActivity, 18), Ecran.dp(this@VueActivity, 14),
                Ecran.dp(this@VueActivity, 18), Ecran.dp(this@VueActivity, 14)
            )
            titre?.let {
                addView(Ecran.texte(this@VueActivity, it, 21f, Palette.GOLD, gras = true))
            }
            addView(
                Ecran.texte(this@VueActivity, corps, 19f, Palette.CREAM).apply {
                    setLineSpacing(Ecran.dp(this@VueActivity, 4).toFloat(), 1f)
                    titre?.let { setPadding(0, Ecran.dp(this@VueActivity, 6), 0, 0) }
                }
            )
            // The card carries its own 10 dp top margin, so callers that add it without layout
            // parameters still get the spacing.
            layoutParams = marge(10)
        }
}
