/*
 * Explains the notification shield, shows whether this app is an enabled notification listener,
 * and sends the user to system settings to grant or withdraw that access. construire rebuilds the
 * whole screen each time it runs, so after a return from settings the screen shows the new state.
 * When access is on, the screen also summarises the log that Bouclier writes.
 */
package fr.garsarel.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import java.io.File

class BouclierActivity : Activity() {

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        Ambiances.appliquer(Ambiances.choisie(this).first)
        construire()
    }

    /**
     * This also runs right after onCreate, so the first display builds the screen twice, and the
     * second setContentView replaces the first tree.
     */
    override fun onResume() {
        super.onResume()
        // Au retour des réglages, l'écran reflète l'état réel
        construire()
    }

    private fun construire() {
        val racine = Ecran.colonne(this)
        Ecran.barre(this, racine)
        Ecran.entete(this, racine, "Veiller sur mes messages",
            "les arnaques arrivent par SMS et par WhatsApp")

        // Read once per build; both the first card's title and the choice of buttons depend on it.
        val enService = enService()

        racine.addView(bloc(
            titre = if (enService) "Le bouclier veille" else "Ce que je ferais",
            corps = "Quand un message arrive — un SMS, un WhatsApp — je regarde s'il ressemble à une arnaque connue. Si oui, je te préviens tout de suite et je t'explique pourquoi, avec les mêmes mots que le Sérazen de l'ordinateur.\n\n" +
                "Tes messages continuent d'arriver comme d'habitude : je ne remplace pas ton application, je ne réponds à personne, je n'efface rien. Je regarde par-dessus ton épaule, c'est tout."
        ))

        racine.addView(bloc(
            titre = "Ce qui reste privé",
            corps = "Rien de ce que je lis ne quitte ce téléphone : Sérazen n'a aucune connexion à internet, et je ne garde pas le texte de tes messages. Je note seulement l'heure et si j'ai trouvé quelque chose — tu peux le voir ci-dessous.\n\n" +
                "Et je ne te dérange QUE pour les arnaques franches : si je te prévenais à tort, tu n'écouterais plus mes alertes."
        ))

        if (enService) {
            val titre = Ecran.texte(this, "Ce que j'ai regardé", 22f, Palette.GOLD, true)
            titre.setPadding(0, Ecran.dp(this, 22), 0, Ecran.dp(this, 6))
            racine.addView(titre)
            racine.addView(bloc(null, registre()))

            // Access is withdrawn in the same system screen that grants it.
            racine.addView(Ecran.bouton(this, "Je ne veux plus qu'il veille",
                Palette.PANEL2, Palette.SOFT,
                { ouvrirLAccord() }), marge(20))
        } else {
            racine.addView(Ecran.bouton(this, "Oui, veille sur mes messages",
                Palette.LIGNE_VIVE, Palette.CREAM, {
                Ecran.parole(this,
                    "Le téléphone va te demander la permission. Cherche « Sérazen » dans la liste et allume-le. Je t'attends ici.")
                ouvrirLAccord()
            }), marge(20))
            racine.addView(Ecran.bouton(this, "Non merci", Palette.PANEL2, Palette.SOFT,
                { finish() }), marge(10))
        }

        setContentView(Ecran.defilante(this, racine))
    }

    /**
     * True when the package name appears anywhere in the enabled-listener setting; a missing
     * setting counts as empty, and any exception counts as not enabled.
     */
    private fun enService(): Boolean = try {
        val liste = Settings.Secure.getString(
            contentResolver, "enabled_notification_listeners") ?: ""
        liste.contains(packageName)
    } catch (e: Exception) {
        false
    }

    private fun ouvrirLAccord() {
        try {
            // If the listener settings cannot be opened, it falls back to the general settings
            // screen, and then to Ecran.parole.
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        } catch (e: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (e2: Exception) {
                Ecran.parole(this, "Je n'ai pas trouvé l'écran des réglages. On le fera ensemble.")
            }
        }
    }

    private fun registre(): String {
        val f = File(filesDir, "messages_examines.txt")
        // A missing or empty log, including one that Bouclier has just emptied at 100,000 bytes,
        // gives the fixed message.
        if (!f.exists() || f.length() == 0L) return "Aucun message examiné pour l'instant."
        val lignes = f.readLines().filter { it.isNotBlank() }
        // Lines t1|pkg|arnaque, t2|pkg|other and t3|pkg|arnaque give 2 dangerous out of 3.
        val arnaques = lignes.count { it.endsWith("|arnaque") }
        // The start date is the time field of the first line in the file, which is the oldest one
        // still kept.
        val premier = lignes.firstOrNull()?.split("|")?.firstOrNull() ?: ""
        return "J'ai regardé ${lignes.size} message(s) depuis le $premier.\n" +
            (if (arnaques == 0) "Aucun ne m'a paru dangereux."
            else "$arnaques m'ont paru dangereux — je t'avais prévenu(e).") +
            "\n\nJe ne garde jamais ce qu'ils disaient."
    }

    /**
     * Full width and content height, with the top margin converted from dp.
     */
    private fun marge(haut: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = Ecran.dp(this@BouclierActivity, haut) }

    private fun bloc(titre: String?, corps: String): LinearLayout {
        val b = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ecran.carte(this@BouclierActivity)
            setPadding(Ecran.dp(this@BouclierActivity, 18), Ecran.dp(this@BouclierActivity, 14),
                Ecran.dp(this@BouclierActivity, 18), Ecran.dp(this@BouclierActivity, 14))
        }
        if (titre != null) {
            b.addView(Ecran.texte(this, titre, 21f, Palette.GOLD, true))
        }
        val t = Ecran.texte(this, corps, 19f, Palette.CREAM)
        t.setLineSpacing(Ecran.dp(this, 4).toFloat(), 1f)
        // The 6 dp gap under a title is added only when there is a title.
        if (titre != null) t.setPadding(0, Ecran.dp(this, 6), 0, 0)
        b.addView(t)
        // The card carries its own 10 dp top margin, and addView keeps it because no other
        // parameters are passed.
        b.layoutParams = marge(10)
        return b
    }
}
