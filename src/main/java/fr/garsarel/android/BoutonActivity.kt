package fr.garsarel.android

import android.app.Activity
import android.app.WallpaperManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import fr.garsarel.android.LeBouton.Couche
import fr.garsarel.android.LeBouton.Statut
import java.io.File

/**
 * Le bouton tout-en-un. Il ne fait rien sans qu'on le lui demande :
 * on lit, on montre ce qui changerait, et on ne touche RIEN tant que
 * la personne n'a pas dit oui.
 */
class BoutonActivity : Activity() {

    private var couches = listOf<Couche>()

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        val (ambiance) = Ambiances.choisie(this)
        Ambiances.appliquer(ambiance)

        // On mesure ce que le téléphone peut VRAIMENT, avant de promettre quoi que ce soit
        couches = mesurer()
        inventaire(ambiance)
    }

    /* --- On MESURE, on ne suppose pas --- */
    private fun mesurer(): List<Couche> {
        val liste = mutableListOf<Couche>()

        // Le fond d'écran lui-même
        val wm = try {
            WallpaperManager.getInstance(this)
        } catch (e: Exception) { null }
        // If getInstance throws, wm is null and both wallpaper layers become BLOQUE together.
        val estFond = wm != null && wm.isWallpaperSupported && wm.isSetWallpaperAllowed

        liste += Couche(
            ligne = 24,
            quoi = "Le fond de ton écran d'accueil",
            statut = if (estFond) Statut.TRANSFORME else Statut.BLOQUE,
            pourquoi = if (estFond) "" else "ce téléphone interdit de changer le fond"
        )
        liste += Couche(
            ligne = 25,
            quoi = "Le fond de ton écran de réveil",
            statut = if (estFond) Statut.TRANSFORME else Statut.BLOQUE,
            pourquoi = if (estFond) "" else "ce téléphone ne sépare pas les deux fonds"
        )

        // Un fond qui BOUGE : on ne sait pas le mettre, on sait l'amener
        val fondAnime = existe(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
        liste += Couche(
            ligne = 26,
            quoi = "Un fond qui bouge doucement",
            statut = if (fondAnime) Statut.GUIDE else Statut.BLOQUE,
            pourquoi = if (fondAnime) "c'est toi qui choisis dans l'écran du téléphone"
            else "ce téléphone n'a pas de fonds animés"
        )

        // Les couleurs du téléphone : il faut Android 12 ou plus pour les tirer d'un fond
        val android12 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        liste += Couche(
            ligne = 27,
            quoi = "Les couleurs des écrans du téléphone",
            statut = if (android12) Statut.TRANSFORME else Statut.BLOQUE,
            pourquoi = if (android12) ""
            else "Android ${Build.VERSION.RELEASE} ne tire pas ses couleurs du fond d'écran"
        )

        // Les sons et la mise en veille de l'écran : il faut un ACCORD, on le demande
        val accord = peutModifierLesReglages()
        liste += Couche(28, "La sonnerie quand on t'appelle",
            if (accord) Statut.TRANSFORME else Statut.DEMANDE_UN_ACCORD,
            if (accord) "" else "il faut m'autoriser à modifier les réglages — un écran d'Android te le demandera, et tu pourras dire non")
        liste += Couche(29, "Le son quand tu reçois un message",
            if (accord) Statut.TRANSFORME else Statut.DEMANDE_UN_ACCORD,
            if (accord) "" else "il faut m'autoriser à modifier les réglages — un écran d'Android te le demandera, et tu pourras dire non")
        liste += Couche(32, "Le temps avant que l'écran s'éteigne",
            if (accord) Statut.TRANSFORME else Statut.DEMANDE_UN_ACCORD,
            if (accord) "" else "il faut m'autoriser à modifier les réglages — un écran d'Android te le demandera, et tu pourras dire non")

        // Ce qu'on GUIDE pour de bon, plutôt que d'inventer
        liste += Couche(30, "Une sonnerie différente pour chaque proche", Statut.DEMANDE_UN_ACCORD,
            "il faudrait que je puisse écrire dans ton carnet d'adresses. Je ne demande pas ce pouvoir aujourd'hui — c'est une décision à prendre ensemble, pas un effet de bord")
        liste += Couche(31, "La taille des lettres du téléphone", Statut.GUIDE,
            "je t'ouvre l'écran d'Android et je te dis quoi toucher")
        liste += Couche(33, "Le mode sombre du téléphone",
            if (existe(Settings.ACTION_DISPLAY_SETTINGS)) Statut.GUIDE else Statut.BLOQUE,
            "je t'ouvre l'écran d'affichage — Sérazen, lui, est déjà sombre")
        val ouvertureVeille = existe(Settings.ACTION_DREAM_SETTINGS)
        liste += Couche(
            ligne = 34,
            quoi = "Les photos qui défilent quand tu poses le téléphone",
            // Là où l'écran de veille d'Android manque, Sérazen en a déjà un
            statut = if (ouvertureVeille) Statut.GUIDE else Statut.BLOQUE,
            pourquoi = if (ouvertureVeille) "je t'ouvre l'écran de veille d'Android"
            else "ce téléphone n'a pas d'écran de veille — mais Sérazen a le sien : « Mes photos » → « Les laisser défiler en grand »"
        )

        // Ce que Sérazen installe lui-même
        liste += Couche(35, "Un raccourci Sérazen en haut de l'écran", Statut.TRANSFORME, "")

        // Et les couches toujours présentes dans l'inventaire
        liste += LeBouton.TOUJOURS
        // LeBouton.TOUJOURS is appended after the measured layers, so this sort puts everything
        // back in ligne order. sortedBy is stable, so entries with the same ligne keep the order
        // they were added in.
        return liste.sortedBy { it.ligne }
    }

    /**
     * Any exception counts as "no permission", so the sound and screen-timeout layers show
     * DEMANDE_UN_ACCORD instead of failing.
     */
    private fun peutModifierLesReglages(): Boolean =
        try { Settings.System.canWrite(this) } catch (e: Exception) { false }

    private fun existe(action: String): Boolean = try {
        // resolveActivity returns null when no installed activity handles the action. Any
        // exception is also treated as "absent".
        Intent(action).resolveActivity(packageManager) != null
    } catch (e: Exception) { false }

    /* --- L'écran de proposition --- */
    private fun inventaire(amb: Ambiance) {
        val racine = Ecran.colonne(this)
        Ecran.barre(this, racine)
        Ecran.entete(this, racine, "Habiller tout le téléphone",
            "avec « ${amb.nom} » — voici ce qui changerait")

        // Le résumé
        racine.addView(bloc(null, LeBouton.resume(couches)))

        // Ce qui BOUGE
        val bouge = LeBouton.ceQuiBouge(couches)
        racine.addView(titre("Ce que je changerais"))
        for (c in bouge) {
            // The " — reason" suffix is added only when a reason is non-blank, so a TRANSFORME
            // layer shows just its status words.
            racine.addView(bloc(c.quoi, LeBouton.enMots(c.statut) +
                if (c.pourquoi.isBlank()) "" else " — ${c.pourquoi}"))
        }

        // NE PAS toucher, écrit noir sur blanc
        val ilNeBougePas = LeBouton.ceQuiNeBougePas(couches)
        racine.addView(titre("Ce que je ne toucherai pas"))
        for (c in ilNeBougePas) {
            // When a layer has no reason, its status in words is shown instead, so the block is
            // never empty.
            racine.addView(bloc(c.quoi, c.pourquoi.ifBlank { LeBouton.enMots(c.statut) }))
        }

        // Le SEUL endroit où on agit
        racine.addView(
            Ecran.bouton(this, "D'accord, habille mon téléphone", Palette.LIGNE_VIVE, Palette.CREAM) { appliquer(amb, bouge) },
            marge(24)
        )
        racine.addView(
            Ecran.bouton(this, "Non, laisse comme c'est", Palette.PANEL2, Palette.CREAM) { finish() },
            marge(10)
        )

        // Et on peut revenir en arrière à tout moment, même après avoir dit oui
        if (File(filesDir, "retour.txt").exists()) {
            racine.addView(
                Ecran.bouton(this, "Remettre comme c'était", Palette.PANEL, Palette.SOFT) { retour() },
                marge(20)
            )
        }

        setContentView(Ecran.defilante(this, racine))
    }

    /* --- Ce qu'il FAIT, et ce qu'il dit ensuite --- */
    private fun appliquer(amb: Ambiance, bouge: List<Couche>) {
        // On écrit le chemin du retour AVANT de toucher quoi que ce soit ; sans lui, on ne touche à rien
        if (!ecrireLeRetour(bouge)) {
            Ecran.parole(this, "Je n'ai pas pu noter comment revenir en arrière, alors je n'ai rien changé.")
            return
        }

        val faitCoucheOK = mutableListOf<String>()
        val faitCoucheKO = mutableListOf<String>()
        var fondPose = false

        for (c in bouge.filter { it.statut == Statut.TRANSFORME }) {
            // A single call on 24 covers both wallpapers, so 25 has no branch of its own. Nothing
            // here changes 28, 29 or 32, so they are listed as not changed.
            when (c.ligne) {
                // Un seul appel pose les deux fonds ; la ligne 25 n'a rien de plus à faire
                24 -> {
                    // Success is judged only by the returned message starting with "C'est fait".
                    // Any other wording from FondEcran.poser counts as a failure.
                    val ok = FondEcran.poser(this, amb).startsWith("C'est fait")
                    fondPose = ok
                    if (ok) { faitCoucheOK.add("le fond de ton écran d'accueil"); faitCoucheOK.add("le fond de ton écran de réveil") }
                    else faitCoucheKO.add("les fonds d'écran")
                }
                // Les couleurs ne suivent que le fond que l'on vient de poser
                27 -> if (fondPose) faitCoucheOK.add("les couleurs du téléphone suivront ce fond")
                      else faitCoucheKO.add("les couleurs du téléphone")
                28, 29, 32 -> faitCoucheKO.add(c.quoi.replaceFirstChar { it.lowercase() })
                35 -> faitCoucheOK.add("le raccourci Sérazen est en place")
            }
        }

        val racine = Ecran.colonne(this)
        Ecran.barre(this, racine)
        // One failed layer is enough to switch the title to "done, in part".
        Ecran.entete(this, racine, if (faitCoucheKO.isEmpty()) "C'est fait" else "C'est fait, en partie",
            "voilà ce qui a vraiment changé")
        if (faitCoucheOK.isNotEmpty())
            racine.addView(bloc("Changé", faitCoucheOK.joinToString("\n") { "•  $it" }))
        if (faitCoucheKO.isNotEmpty())
            racine.addView(bloc("Pas changé", faitCoucheKO.joinToString("\n") { "•  $it" } +
                "\n\nCe n'est pas grave : rien n'a été abîmé, et on peut réessayer quand tu veux."))

        // On GUIDE ce qui doit l'être — de l'aide, pas une promesse
        val aGuider = bouge.filter { it.statut == Statut.GUIDE }
        if (aGuider.isNotEmpty()) {
            racine.addView(titre("Ce qu'on peut faire ensemble, maintenant"))
            for (c in aGuider) {
                racine.addView(Ecran.bouton(this, c.quoi, Palette.PANEL2, Palette.CREAM) { guider(c.ligne) }, marge(10))
            }
        }

        racine.addView(
            Ecran.bouton(this, "Remettre comme c'était", Palette.PANEL, Palette.SOFT) { retour() },
            marge(24)
        )
        racine.addView(
            Ecran.bouton(this, "C'est bon", Palette.LIGNE_VIVE, Palette.CREAM) { finish() },
            marge(10)
        )
        setContentView(Ecran.defilante(this, racine))
    }

    /* --- On GUIDE : on ouvre le bon écran, et on le DIT --- */
    private fun guider(ligne: Int) {
        // These cases must match the lignes marked GUIDE in mesurer(). Any other ligne opens the
        // general settings screen.
        val ecran = when (ligne) {
            26 -> WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER
            31 -> Settings.ACTION_ACCESSIBILITY_SETTINGS
            33 -> Settings.ACTION_DISPLAY_SETTINGS
            34 -> Settings.ACTION_DREAM_SETTINGS
            else -> Settings.ACTION_SETTINGS
        }
        Ecran.parole(this, "Je t'ouvre l'écran du téléphone. Reviens ici avec le bouton « Retour » quand tu as fini — je ne pars pas.")
        // If the specific screen can't be started, the general settings screen is tried. If that
        // also fails, the person is told and nothing more happens.
        try {
            startActivity(Intent(ecran))
        } catch (e: Exception) {
            try { startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (e2: Exception) {
                Ecran.parole(this, "Je n'ai pas trouvé cet écran sur ce téléphone. On le cherchera ensemble.")
            }
        }
    }

    /* --- Le chemin du retour, écrit avant le premier geste --- */
    private fun ecrireLeRetour(bouge: List<Couche>): Boolean =
        try {
            // On mémorise l'AVANT du seul truc qu'Android nous laisse lire
            val fond = FondEcran.posePar(this) ?: ""
            val avant = mapOf(
                24 to fond,
                25 to fond
            )
            val pas = LeBouton.aEcrireAvant(bouge, avant)
            File(filesDir, "retour.txt").writeText(Retour.ecrire(pas))
            true
        } catch (e: Exception) { false /* sans chemin écrit, on n'a rien tenté d'irréversible : aucun geste n'a encore été fait */ }

    private fun retour() {
        // A missing or unreadable file gives null, which is handed to Retour.lire as is.
        val texte = try { File(filesDir, "retour.txt").readText() } catch (e: Exception) { null }
        val pas = Retour.lire(texte)
        // The current wallpaper is passed under "ligne_24" and "ligne_25" so Retour can compare it
        // with what was saved.
        val aFaire = Retour.cheminDuRetour(pas, mapOf(
            "ligne_24" to (FondEcran.posePar(this) ?: ""),
            "ligne_25" to (FondEcran.posePar(this) ?: "")
        ))
        val dit = Retour.enMots(aFaire) + if (aFaire.isNotEmpty())
            "\n\nAndroid ne me laisse pas lire ton ancien fond d'écran — je ne peux donc pas le remettre à ta place. Je t'ouvre l'écran où tu le choisis toi-même." else ""
        Ecran.parole(this, dit)
        // The chooser opens only when there is something to undo, matching the extra sentence
        // added above.
        if (aFaire.isNotEmpty()) FondEcran.ouvrirLeChoixDuTelephone(this)
    }

    /* --- Mises en forme --- */
    private fun titre(t: String): TextView {
        val v = Ecran.texte(this, t, 22f, Palette.GOLD, true)
        v.setPadding(0, Ecran.dp(this, 24), 0, Ecran.dp(this, 2))
        return v
    }

    private fun marge(haut: Int) = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = Ecran.dp(this@BoutonActivity, haut)
    }

    private fun bloc(titre: String?, corps: String): LinearLayout {
        val b = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ecran.carte(this@BoutonActivity)
            setPadding(Ecran.dp(this@BoutonActivity, 18), Ecran.dp(this@BoutonActivity, 14),
                       Ecran.dp(this@BoutonActivity, 18), Ecran.dp(this@BoutonActivity, 14))
        }
        if (titre != null) b.addView(Ecran.texte(this, titre, 20f, Palette.CREAM, true))
        val c = Ecran.texte(this, corps, 18f, Palette.SOFT)
        // Adds 4dp between lines, with the size multiplier left at 1.
        c.setLineSpacing(Ecran.dp(this, 4).toFloat(), 1f)
        b.addView(c)
        b.layoutParams = marge(10)
        return b
    }
}
