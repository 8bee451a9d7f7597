/*
 * Builds a scrollable screen of cards that reports what the app can see and admits what it cannot.
 * There is a fixed reassurance card, a live snapshot of time, battery, network, ambiance and
 * version, and a card on what stays hidden. onCreate applies the chosen ambiance before any view
 * is built, then stacks the cards in a column wrapped in a scrolling container. releve assembles
 * the snapshot line by line, and carte gives every card the same look.
 */
package fr.garsarel.android

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** "Où suis-je ?" : ne montre que ce que le téléphone ACCEPTE de
 *  montrer, et AVOUE ce qu'il refuse (Android isole les applis entre elles). */
class OuSuisJeActivity : Activity() {
    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        Ambiances.appliquer(Ambiances.choisie(this).first)
        val page = Ecran.colonne(this)
        Ecran.barre(this, page)
        Ecran.entete(this, page, "Où suis-je ?", "voici ce que je vois, à cet instant")

        page.addView(carte("Tu es chez toi, dans Sérazen",
            "Le bouton rond, en bas de l'écran, te ramène TOUJOURS ici. Ce n'est pas moi qui le promets : c'est le téléphone lui-même."))

        page.addView(Ecran.texte(this, "Ce que je vois maintenant", 22f, Palette.GOLD, true).apply {
            setPadding(0, Ecran.dp(this@OuSuisJeActivity, 22), 0, Ecran.dp(this@OuSuisJeActivity, 6))
        })
        page.addView(carte(null, this.releve()))

        page.addView(carte("Ce que je ne peux pas voir",
            "Le téléphone ne me laisse pas savoir quelle autre application est ouverte devant toi, ni ce qu'elle affiche. C'est sa règle, et elle te protège. Si un écran inconnu s'est ouvert, il n'a rien abîmé : le bouton rond te ramène."
        ))

        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity, not just this screen.
        page.addView(Ecran.bouton(this, "Revenir à mon écran", Palette.PANEL2, Palette.CREAM) { finishAffinity() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Ecran.dp(this@OuSuisJeActivity, 24)
            })
        setContentView(Ecran.defilante(this, page))
    }

    /** Le relevé concret : heure, batterie, réseau, ambiance, version. */
    private fun releve(): String {
        val pieces = mutableListOf<String>()
        // The patterns give text such as "14h05" and "mardi 3 juin", with French day and month
        // names forced by Locale.FRENCH.
        pieces.add("Il est ${SimpleDateFormat("HH'h'mm", Locale.FRENCH).format(Date())}, nous sommes le ${SimpleDateFormat("EEEE d MMMM", Locale.FRENCH).format(Date())}.")

        // Batterie, traduite en phrase calme
        try {
            // With a null receiver nothing is registered; the call only returns the last sticky
            // battery intent, which may be null.
            val piles = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val niveau = piles?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val echelle = piles?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
            val branche = (piles?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
            // A missing level stays -1 and is skipped, and a zero scale would divide by zero, so
            // both are filtered out; for example, level 45 on scale 50 gives 90 percent.
            if (niveau >= 0 && echelle > 0) {
                val pourcent = (niveau * 100) / echelle
                pieces.add(BatterieEnMots.enMots(pourcent, branche) + ".")
            }
        } catch (_: Exception) {}

        // reseau catches its own errors, so it always adds a line, unlike the battery line, which
        // is dropped silently on failure.
        pieces.add(this.reseau())
        pieces.add("Ton ambiance est « ${Ambiances.choisie(this).first.nom} ».")
        pieces.add("Sérazen version ${Version.VERSION} (${Version.EMPREINTE}).")
        return pieces.joinToString("\n")
    }

    private fun reseau(): String {
        return try {
            val cm = this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, activeNetwork is null and so are the capabilities, which
            // selects the "not connected" sentence.
            val capa = cm.getNetworkCapabilities(cm.activeNetwork)
            when {
                capa == null -> "Le téléphone n'est relié à rien pour l'instant."
                // Wi-Fi is tested before cellular, so a network that reports both is described as
                // Wi-Fi.
                capa.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Tu es relié par le Wi-Fi de la maison."
                capa.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Tu es relié par le réseau du téléphone (pas le Wi-Fi)."
                else -> "Tu es relié à un réseau."
            }
        } catch (_: Exception) { "Je n'arrive pas à voir le réseau." }
    }

    /**
     * Builds one card: the optional title sits above the body, and the body gets a 6dp top gap
     * only when a title is present.
     */
    private fun carte(titre: String?, corps: String): LinearLayout {
        val c = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ecran.carte(this@OuSuisJeActivity)
            setPadding(Ecran.dp(this@OuSuisJeActivity, 18), Ecran.dp(this@OuSuisJeActivity, 14), Ecran.dp(this@OuSuisJeActivity, 18), Ecran.dp(this@OuSuisJeActivity, 14))
        }
        titre?.let { c.addView(Ecran.texte(this, it, 21f, Palette.GOLD, true)) }
        c.addView(Ecran.texte(this, corps, 20f, Palette.CREAM).apply {
            setLineSpacing(Ecran.dp(this@OuSuisJeActivity, 4).toFloat(), 1f)
            if (titre != null) setPadding(0, Ecran.dp(this@OuSuisJeActivity, 6), 0, 0)
        })
        // The margin is stored on the card itself, so a plain addView(card) on the page keeps the
        // 8dp gap between cards.
        c.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = Ecran.dp(this@OuSuisJeActivity, 8)
        }
        return c
    }
}
