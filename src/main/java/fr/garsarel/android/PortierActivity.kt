/*
 * Explains call screening, asks the system for the call-screening role, and lists the calls that
 * were screened. The screen is rebuilt from scratch on each creation and each resume, so the role
 * status, the number of relatives and the log match the state at that moment. construire picks one
 * of three layouts: a notice on devices older than Android 10, an active view with the log and a
 * way out through settings when the role is held, or an offer to request the role. The request
 * uses request code 1, and onActivityResult answers by asking RoleManager again instead of reading
 * the result code.
 */
package fr.garsarel.android

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import java.io.File

/**
 * Le portier des appels : cet écran explique le filtrage, demande au
 * système le rôle de filtrage des appels, montre les appels filtrés et
 * permet d'y renoncer depuis les réglages.
 *
 * Un numéro posé parmi les proches sonne normalement ; les autres
 * arrivent en silence.
 *
 * Sur un téléphone trop ancien (avant Android 10), l'écran le dit
 * franchement plutôt que de faire semblant.
 */
class PortierActivity : Activity() {

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        // Only the first component of what Ambiances.choisie returns is used, and it is applied
        // before construire builds any view.
        val (ambiance) = Ambiances.choisie(this)
        Ambiances.appliquer(ambiance)
        construire()
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so the first launch builds the page twice; rebuilding
        // here lets a role granted in the system dialog, or relatives added in FamilleActivity,
        // show up on return.
        construire()
    }

    private fun construire() {
        // A new page replaces the old one on every call, and the old views go away once
        // setContentView installs the new scroll container.
        page = Ecran.colonne(this)
        Ecran.barre(this, page)
        Ecran.entete(
            this, page, "Le portier des appels",
            "un inconnu ne sonne pas comme la famille"
        )

        // Android 10 (API 29) is the first level with RoleManager; demanderLeRole has no version
        // check of its own and is only reachable past this test.
        val compatible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val enService = enService()
        // With zero relatives, the text warns that everyone would be silenced and the main button
        // leads to FamilleActivity instead of requesting the role.
        val nbProches = Proches.lire(this).size

        if (!compatible) {
            page.addView(bloc(
                "Ce téléphone est trop ancien",
                "Le portier demande Android 10 ou plus récent. Sur ce téléphone, " +
                    "je ne peux pas le faire — et je préfère te le dire franchement " +
                    "plutôt que de faire semblant."
            ))
            setContentView(Ecran.defilante(this, page))
            // The unsupported screen ends here with only the header and the notice, and no
            // buttons.
            return
        }

        page.addView(bloc(
            if (enService) "Le portier veille" else "Ce que je ferais",
            "Quand un numéro que tu connais appelle, le téléphone sonne comme " +
                "d'habitude : je n'y touche pas.\n\n" +
                "Quand c'est un numéro inconnu, le téléphone NE SONNE PAS. L'appel " +
                "s'affiche quand même, et il part sur ta messagerie si tu ne réponds " +
                "pas. Tu n'as rien à faire, et rien n'est perdu.\n\n" +
                "Je ne raccroche JAMAIS au nez de personne : un médecin, une " +
                "pharmacie, un livreur doivent pouvoir te joindre. Le silence se " +
                "rattrape ; un appel rejeté, non."
        ))

        page.addView(bloc(
            "Qui sonne, alors ?",
            if (nbProches == 0)
                "Pour l'instant, AUCUN proche n'est posé dans Sérazen — donc tout le " +
                    "monde serait mis en silence. Il faut d'abord ajouter tes " +
                    "proches (c'est celui qui t'accompagne qui le fait), sinon le " +
                    "portier ferait plus de mal que de bien."
            else
                "Les $nbProches personnes posées dans « Téléphoner » sonnent " +
                    "normalement. Tous les autres arrivent en silence. Je ne regarde " +
                    "pas le répertoire du téléphone : seulement ceux que vous avez " +
                    "mis dans Sérazen."
        ))

        if (enService) {
            // Le journal : qui a été filtré.
            page.addView(Ecran.texte(
                this, "Les appels que j'ai filtrés", 22f, Palette.GOLD, true
            ).apply { setPadding(0, Ecran.dp(this@PortierActivity, 22), 0,
                Ecran.dp(this@PortierActivity, 6)) })
            // A null title makes bloc skip both the heading and the top padding of the body.
            page.addView(bloc(null, registre()))

            page.addView(Ecran.bouton(
                this, "Je ne veux plus de portier", Palette.PANEL2, Palette.SOFT,
                { ouvrirLesReglages() },
            ), marge(20))
        } else {
            page.addView(Ecran.bouton(
                this,
                if (nbProches == 0) "Ajouter mes proches d'abord"
                else "Oui, veille sur mes appels",
                Palette.LIGNE_VIVE, Palette.CREAM,
                {
                    if (nbProches == 0) {
                        Ecran.ouvrir(this, Intent(this, FamilleActivity::class.java))
                    } else {
                        demanderLeRole()
                    }
                },
            ), marge(20))

            page.addView(Ecran.bouton(
                this, "Non merci", Palette.PANEL2, Palette.SOFT, { finish() },
            ), marge(10))
        }

        setContentView(Ecran.defilante(this, page))
    }

    // --- L'état du rôle puis la demande ------------------------------------

    /** On vérifie le vrai rôle, pas un souvenir de l'appli. */
    private fun enService(): Boolean {
        // Any exception counts as not holding the role, so a failed check shows the offer screen.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val gestionnaire = getSystemService(Context.ROLE_SERVICE) as RoleManager
                gestionnaire.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
            } else false
        } catch (_: Exception) {
            false
        }
    }

    private fun demanderLeRole() {
        try {
            val gestionnaire = getSystemService(Context.ROLE_SERVICE) as RoleManager
            // When the device offers no call-screening role, the user gets an explanation and no
            // request is sent.
            if (!gestionnaire.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
                Ecran.parole(this,
                    "Ce téléphone ne propose pas de portier des appels. Ce n'est pas " +
                        "grave : le reste de Sérazen fonctionne pareil.")
                return
            }
            // Request code 1 must match the check in onActivityResult.
            @Suppress("DEPRECATION")
            startActivityForResult(
                gestionnaire.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 1,
            )
        } catch (e: Exception) {
            Ecran.parole(this,
                "Le téléphone n'a pas voulu me confier les appels (" +
                    e.javaClass.simpleName + "). Rien n'a changé.")
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(code: Int, resultat: Int, data: Intent?) {
        super.onActivityResult(code, resultat, data)
        // resultat is ignored. A grant and a refusal both land here, and enService picks the
        // message. Android calls this just before onResume, which then rebuilds the page.
        if (code == 1) {
            // On re-vérifie le vrai état plutôt que d'interpréter le résultat.
            Ecran.parole(this, if (enService())
                "C'est fait : je veille sur tes appels. Tu peux voir à tout " +
                    "moment ce que j'ai filtré."
            else
                "Tu as dit non, et c'est très bien. Rien n'a changé.")
        }
    }

    private fun ouvrirLesReglages() {
        try {
            // If the default-apps screen cannot start, the general settings screen is tried, and a
            // message is shown if that fails too.
            startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
        } catch (_: Exception) {
            try { startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: Exception) {
                Ecran.parole(this, "Je n'ai pas trouvé l'écran des réglages.")
            }
        }
    }

    // --- Outils ------------------------------------------------------------

    private fun registre(): String {
        val fichier = File(filesDir, "appels_filtres.txt")
        // A missing or empty log gives a reassuring sentence instead of a blank card.
        if (!fichier.exists() || fichier.length() == 0L)
            return "Aucun appel depuis que je veille. C'est plutôt bon signe."
        // With 20 log lines, takeLast(12) keeps entries 9 to 20 and reversed puts the last one
        // written first. "a|b|c" becomes "•  a — b : c". Fields after the third are dropped, and a
        // line with fewer than three fields is shown raw after the bullet.
        return fichier.readLines().takeLast(12).reversed().joinToString("\n") { ligne ->
            val morceaux = ligne.split("|")
            if (morceaux.size >= 3) "•  ${morceaux[0]} — ${morceaux[1]} : ${morceaux[2]}"
            else "•  $ligne"
        }
    }

    /**
     * Assigned at the start of construire, and every addView there relies on it.
     */
    private lateinit var page: LinearLayout

    /**
     * Builds fresh full-width params each time, with haut given in dp and converted to pixels for
     * the top margin.
     */
    private fun marge(haut: Int): LinearLayout.LayoutParams {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        params.topMargin = Ecran.dp(this, haut)
        return params
    }

    /**
     * Builds a card holding an optional title and a body text.
     */
    private fun bloc(titre: String?, corps: String): LinearLayout {
        val carte = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ecran.carte(this@PortierActivity)
            setPadding(
                Ecran.dp(this@PortierActivity, 18), Ecran.dp(this@PortierActivity, 14),
                Ecran.dp(this@PortierActivity, 18), Ecran.dp(this@PortierActivity, 14),
            )
        }
        if (titre != null)
            carte.addView(Ecran.texte(this, titre, 21f, Palette.GOLD, true))
        val texte = Ecran.texte(this, corps, 19f, Palette.CREAM)
            .apply { setLineSpacing(Ecran.dp(this@PortierActivity, 4).toFloat(), 1f) }
        if (titre != null)
            texte.setPadding(0, Ecran.dp(this, 6), 0, 0)
        carte.addView(texte)
        // Setting layoutParams on the card lets page.addView(bloc(...)) calls that pass no params
        // still get a 10 dp top gap.
        carte.layoutParams = marge(10)
        return carte
    }
}
