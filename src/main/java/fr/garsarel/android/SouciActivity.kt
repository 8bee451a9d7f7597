/*
 * Builds the "something is wrong" help screen: one column holding a header, a card listing common
 * worries, a call card for the helper, a reminder about the home button, and seven buttons that
 * each open a dedicated help screen. The helper's number and first name arrive as intent extras,
 * and together they decide the call card's wording, colours and whether tapping it does anything.
 * Every view is added to the column in display order, and the column is handed to Ecran.defilante
 * only at the very end.
 */
package fr.garsarel.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * "Quelque chose ne va pas ?" : appeler l'aidant, ou ouvrir l'écran d'aide qui correspond au souci.
 */
class SouciActivity : Activity() {

    /**
     * The whole screen is built in this method; the activity keeps no fields, so nothing survives
     * between creations except what the intent carries.
     */
    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        // A missing extra becomes an empty string, so an intent without "numero_aide" takes the
        // same path as a blank number.
        val numero = intent.getStringExtra("numero_aide") ?: ""
        val prenom = intent.getStringExtra("prenom_aidant") ?: ""
        // ifBlank also catches whitespace: a first name of "  " still gives "ton aidant", and
        // "Marie" gives "Marie".
        val nom = prenom.ifBlank { "ton aidant" }

        val ecran = Ecran.colonne(this)
        Ecran.barre(this, ecran)

        Ecran.entete(
            this, ecran,
            "Quelque chose ne va pas ?",
            "respire — on regarde ensemble, sans se presser",
        )

        // The listed worries are plain text, not buttons; the matching screens are reached through
        // the buttons added further down.
        val raisons = Ecran.texte(
            this,
            "Dis-moi ce qui t'arrive. Si je ne sais pas encore le faire, je te le dirai " +
                "franchement — et on appellera $nom.\n\n" +
                "•  Un appel ou un message d'un inconnu m'inquiète\n" +
                "•  Je ne retrouve plus mon écran habituel\n" +
                "•  Le téléphone n'a plus de force\n" +
                "•  Je ne sais pas où je suis",
            21f, Palette.CREAM,
        )
        raisons.background = Ecran.carte(this)
        raisons.setPadding(Ecran.dp(this, 20), Ecran.dp(this, 18),
            Ecran.dp(this, 20), Ecran.dp(this, 18))
        ecran.addView(raisons)

        // The blank-number test picks both text and style: with "" the card explains that no
        // number is set yet, in SOFT and not bold; with a number it reads "Appeler …" in CREAM and
        // bold.
        val appel = Ecran.texte(
            this,
            if (numero.isBlank())
                "Le numéro de $nom n'est pas encore posé — il le sera à l'installation, ensemble."
            else "Appeler $nom",
            22f, if (numero.isBlank()) Palette.SOFT else Palette.CREAM, gras = !numero.isBlank(),
        )
        appel.gravity = Gravity.CENTER
        // The background follows the same test: PANEL when there is no number, PANEL2 when there
        // is one, with LIGNE_VIVE as the second colour in both cases.
        appel.background = Ecran.carte(this, if (numero.isBlank()) Palette.PANEL else Palette.PANEL2, Palette.LIGNE_VIVE)
        appel.setPadding(Ecran.dp(this, 22), Ecran.dp(this, 20),
            Ecran.dp(this, 22), Ecran.dp(this, 20))

        // The listener is only attached when a number exists, so the informational card does
        // nothing when tapped.
        if (numero.isNotBlank()) {
            appel.setOnClickListener {
                // startActivity throws when no installed app handles ACTION_DIAL; catching every
                // Exception keeps a tap from ending the activity.
                try {
                    // ACTION_DIAL : on pose le numéro, l'utilisatrice appuie elle-même.
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$numero")))
                } catch (e: Exception) {
                    // The fallback passes the number itself to Ecran.parole, so the user can still
                    // dial it by other means.
                    Ecran.parole(this, "Cette tablette ne sait pas appeler toute seule. " +
                        "Le numéro de $nom : $numero")
                }
            }
        }
        // Each button gets its own LayoutParams, because the top margins differ (20, 26, 18, 10,
        // 12 and 10 dp) and one params object should not be shared between views.
        val margeAppel = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        margeAppel.topMargin = Ecran.dp(this, 20)
        ecran.addView(appel, margeAppel)

        val retour = Ecran.texte(this, "Revenir à la maison : le bouton rond, en bas.", 18f, Palette.SOFT)
        retour.setPadding(0, Ecran.dp(this, 24), 0, 0)
        ecran.addView(retour)

        val prevenir = Ecran.bouton(
            this, "Prévenir quelqu'un — j'écris pour toi",
            Palette.LIGNE_VIVE, Palette.CREAM,
        ) {
            // Each button only opens its target through Ecran.ouvrir with an explicit Intent and
            // passes no extras, so the helper's number does not travel on from this screen.
            Ecran.ouvrir(this, Intent(this, VientVoirActivity::class.java))
        }
        val margePrevenir = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        margePrevenir.topMargin = Ecran.dp(this, 26)
        ecran.addView(prevenir, margePrevenir)

        val portier = Ecran.bouton(
            this, "Les appels d'inconnus m'inquiètent",
            Palette.LIGNE_VIVE, Palette.CREAM,
        ) { Ecran.ouvrir(this, Intent(this, PortierActivity::class.java)) }
        val margePortier = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        margePortier.topMargin = Ecran.dp(this, 18)
        ecran.addView(portier, margePortier)

        val bouclier = Ecran.bouton(
            this, "Un message me paraît louche",
            Palette.LIGNE_VIVE, Palette.CREAM,
        ) { Ecran.ouvrir(this, Intent(this, BouclierActivity::class.java)) }
        val margeBouclier = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        margeBouclier.topMargin = Ecran.dp(this, 10)
        ecran.addView(bouclier, margeBouclier)

        // Only this button uses PANEL2 instead of LIGNE_VIVE as its first colour, so it stands
        // apart from the other problem buttons.
        val soir = Ecran.bouton(
            this, "Je veux du calme le soir",
            Palette.PANEL2, Palette.CREAM,
        ) { Ecran.ouvrir(this, Intent(this, SoirActivity::class.java)) }
        val margeSoir = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        margeSoir.topMargin = Ecran.dp(this, 12)
        ecran.addView(soir, margeSoir)

        val trieur = Ecran.bouton(
            this, "Il y a trop de choses qui s'affichent",
            Palette.LIGNE_VIVE, Palette.CREAM,
        ) { Ecran.ouvrir(this, Intent(this, TrieurActivity::class.java)) }
        val margeTrieur = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        margeTrieur.topMargin = Ecran.dp(this, 10)
        ecran.addView(trieur, margeTrieur)

        val sonnerie = Ecran.bouton(
            this, "Je n'entends pas sonner",
            Palette.LIGNE_VIVE, Palette.CREAM,
        ) { Ecran.ouvrir(this, Intent(this, SonnerieActivity::class.java)) }
        val margeSonnerie = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        margeSonnerie.topMargin = Ecran.dp(this, 10)
        ecran.addView(sonnerie, margeSonnerie)

        val vue = Ecran.bouton(
            this, "Je ne vois pas bien",
            Palette.LIGNE_VIVE, Palette.CREAM,
        ) { Ecran.ouvrir(this, Intent(this, VueActivity::class.java)) }
        val margeVue = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        margeVue.topMargin = Ecran.dp(this, 10)
        ecran.addView(vue, margeVue)

        val nouveautes = Ecran.bouton(
            this, "Quelque chose s'est installé tout seul",
            Palette.LIGNE_VIVE, Palette.CREAM,
        ) { Ecran.ouvrir(this, Intent(this, NouveautesActivity::class.java)) }
        val margeNouveautes = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        margeNouveautes.topMargin = Ecran.dp(this, 10)
        ecran.addView(nouveautes, margeNouveautes)

        // setContentView runs after every child has been added, so the column is complete before
        // it is wrapped and shown.
        setContentView(Ecran.defilante(this, ecran))
    }
}
