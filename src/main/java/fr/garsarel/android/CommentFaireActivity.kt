/*
 * Builds a scrolling help screen from the fiches list: each title/explanation pair becomes a gold
 * heading over a card of text. After the card whose title matches "Changer l'ambiance", an extra
 * tappable card is inserted that opens AmbianceActivity. Four navigation buttons and a centred
 * signature footer (image and names) follow. Everything goes into one column from Ecran.colonne,
 * and that column is wrapped by Ecran.defilante as the content view. fiches is a property
 * initialised when the object is constructed, so it is already filled when onCreate runs even
 * though it is declared below.
 */
package fr.garsarel.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout

/**** COMMENT FAIRE ? — quelques gestes, dits simplement.  ****/
class CommentFaireActivity : Activity() {

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        val racine = Ecran.colonne(this)
        Ecran.barre(this, racine)
        Ecran.entete(this, racine, "Comment faire ?", "trois gestes, dits simplement")

        // The ambiance button is tied to an exact text match on the fiche title. If that title is
        // renamed in fiches without changing the comparison below, the button silently disappears.
        var boutonAmbiancePose = false
        // Each entry is a Pair destructured into title and explanation. The order of fiches is the
        // order shown on screen.
        for ((titre, explication) in fiches) {
            // The 16 dp top padding on each heading spaces consecutive fiches apart. The 6 dp
            // bottom padding keeps the heading close to its own card.
            racine.addView(Ecran.texte(this, titre, 23f, Palette.GOLD, gras = true).apply {
                setPadding(0, Ecran.dp(this@CommentFaireActivity, 16), 0, Ecran.dp(this@CommentFaireActivity, 6))
            })
            racine.addView(Ecran.texte(this, explication, 20f, Palette.CREAM).apply {
                background = Ecran.carte(this@CommentFaireActivity)
                setPadding(Ecran.dp(this@CommentFaireActivity, 18), Ecran.dp(this@CommentFaireActivity, 14),
                    Ecran.dp(this@CommentFaireActivity, 18), Ecran.dp(this@CommentFaireActivity, 14))
            })
            // La fiche des ambiances a son propre bouton, posé une seule fois.
            if (titre == "Changer l'ambiance" && !boutonAmbiancePose) {
                // This is a plain Ecran.texte made clickable and drawn as a card with PANEL2 and
                // LIGNE_VIVE, rather than built with Ecran.bouton like the buttons further down.
                racine.addView(Ecran.texte(this, "Choisir l'ambiance", 21f, Palette.CREAM, gras = true).apply {
                    gravity = Gravity.CENTER
                    background = Ecran.carte(this@CommentFaireActivity, Palette.PANEL2, Palette.LIGNE_VIVE)
                    setPadding(0, Ecran.dp(this@CommentFaireActivity, 16), 0, Ecran.dp(this@CommentFaireActivity, 16))
                    setOnClickListener {
                        startActivity(Intent(this@CommentFaireActivity, AmbianceActivity::class.java))
                        // Finishing this activity removes it from the back stack, so leaving
                        // AmbianceActivity does not return to this help screen.
                        finish()
                    }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = Ecran.dp(this@CommentFaireActivity, 10) })
                boutonAmbiancePose = true
            }
        }

        // Unlike the ambiance card, these buttons open their screens through Ecran.ouvrir. Their
        // top margins (20, 12, 12, 20 dp) group them visually, and the two LIGNE_VIVE buttons sit
        // at the group edges.
        racine.addView(
            Ecran.bouton(this, "Poser mes proches, mon prénom", Palette.LIGNE_VIVE, Palette.CREAM) {
                Ecran.ouvrir(this, Intent(this, PremiereFoisActivity::class.java))
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Ecran.dp(this@CommentFaireActivity, 20) }
        )
        racine.addView(
            Ecran.bouton(this, "Ce que je sais de toi", Palette.PANEL2, Palette.CREAM) {
                Ecran.ouvrir(this, Intent(this, CeQueJeSaisActivity::class.java))
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Ecran.dp(this@CommentFaireActivity, 12) }
        )
        racine.addView(
            Ecran.bouton(this, "Si ta main tremble", Palette.PANEL2, Palette.CREAM) {
                Ecran.ouvrir(this, Intent(this, MainsActivity::class.java))
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Ecran.dp(this@CommentFaireActivity, 12) }
        )
        racine.addView(
            Ecran.bouton(this, "M'entraîner sans rien casser", Palette.LIGNE_VIVE, Palette.CREAM) {
                Ecran.ouvrir(this, Intent(this, EntrainementActivity::class.java))
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Ecran.dp(this@CommentFaireActivity, 20) }
        )
        // La signature en bas de page : l'astre et les prénoms.
        racine.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // The 34 dp top padding sets the signature apart from the last button.
            setPadding(0, Ecran.dp(this@CommentFaireActivity, 34), 0, Ecran.dp(this@CommentFaireActivity, 8))
            addView(android.widget.ImageView(this@CommentFaireActivity).apply {
                // The signature image is drawn at 80% opacity inside a fixed 72 by 72 dp box.
                setImageResource(R.drawable.astre_signature); alpha = 0.8f
            }, LinearLayout.LayoutParams(
                Ecran.dp(this@CommentFaireActivity, 72), Ecran.dp(this@CommentFaireActivity, 72)))
            addView(Ecran.texte(this@CommentFaireActivity, "Victor & Gaspard", 14f, Palette.SOFT)
                .apply { gravity = Gravity.CENTER })
        })
        // Wrapping the column in Ecran.defilante is what lets the fiches, buttons and footer fit
        // on smaller screens.
        setContentView(Ecran.defilante(this, racine))
    }

    /**
     * The titles double as keys: the ambiance check above compares against the third title, and
     * the explanation text of that fiche refers to the button placed under it.
     */
    private val fiches = listOf(
        "Revenir à mon écran" to
            "Où que tu sois, appuie sur le bouton rond en bas de la tablette. " +
            "Ton écran, avec les grandes cases, revient toujours. Tu ne peux pas te perdre : c'est promis par la tablette elle-même.",
        "Allumer et éteindre" to
            "Le petit bouton sur la tranche allume l'écran, ou l'éteint. " +
            "Pas besoin d'éteindre « vraiment » : pose la tablette sur son socle, elle se repose toute seule.",
        "Changer l'ambiance" to
            "Sérazen peut changer d'habits : La nuit, Baroque, La nuit des étoiles, L'ovale, Le boulodrome, Soir de match. " +
            "Touche le bouton ci-dessous, choisis avec tes yeux — et tu peux revenir quand tu veux.",
        "Appeler quelqu'un" to
            "Touche la case « Téléphoner », puis la photo de la personne, puis le petit téléphone vert. " +
            "Si tu hésites, la case « Quelque chose ne va pas ? » sait appeler à l'aide."
    )
}
