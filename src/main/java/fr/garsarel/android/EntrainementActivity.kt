/*
 * Runs the whole practice flow inside one activity by swapping screens: a menu with one card per
 * scene, then the scene's fake message with two answer buttons, then a result page. Each step
 * builds a fresh column in page through Ecran helpers and installs it with setContentView, so no
 * page stays underneath another. From the result the user goes back to the menu or finishes. When
 * the scene's passeAuMoteur is set, the user can also open PartageActivity with the scene's text.
 */
package fr.garsarel.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

/**
 * L'écran d'entraînement : des scènes pour de faux, où se tromper ne coûte rien.
 */
class EntrainementActivity : Activity() {

    /**
     * The column currently being filled. menu, scene and reponse each replace it first. exercice
     * appends to whichever column is current, so it must only run after menu has reset it.
     */
    private lateinit var page: LinearLayout

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        // The ambiance is applied before menu() builds any view.
        Ambiances.appliquer(Ambiances.choisie(this).first)
        menu()
    }

    /** Le menu des exercices. */
    private fun menu() {
        page = Ecran.colonne(this)
        Ecran.barre(this, page)
        Ecran.entete(this, page, "M'entraîner sans rien casser", "ici, rien n'est vrai — tu peux tout essayer")

        page.addView(bloc(
            null,
            "Sur cet écran, tout est POUR DE FAUX. Personne ne sera appelé, " +
            "aucun message ne partira, rien ne sera effacé. Tu peux te tromper " +
            "autant que tu veux : c'est fait pour ça.\n\n" +
            "Choisis ce que tu veux essayer."
        ))
        for (scene in Entrainement.SCENES) {
            exercice(scene)
        }
        // setContentView replaces whatever page was shown, so earlier views are dropped rather
        // than stacked.
        setContentView(Ecran.defilante(this, page))
    }

    /** Une scène dans le menu : on voit CE QUE L'ON VA APPRENDRE, pas un titre muet. */
    private fun exercice(s: Scene) {
        val carte = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ecran.carte(this@EntrainementActivity)
            isClickable = true
            setPadding(
                Ecran.dp(this@EntrainementActivity, 18), Ecran.dp(this@EntrainementActivity, 16),
                Ecran.dp(this@EntrainementActivity, 18), Ecran.dp(this@EntrainementActivity, 16),
            )
            // Tapping anywhere on the card replaces the menu with this scene.
            setOnClickListener { scene(s) }
        }
        carte.addView(Ecran.texte(this, s.titre, 22f, Palette.CREAM, true))
        carte.addView(Ecran.texte(this, s.promesse, 18f, Palette.SOFT).apply {
            setPadding(0, Ecran.dp(this@EntrainementActivity, 4), 0, 0)
        })
        page.addView(carte, marge(12))
    }

    private fun scene(s: Scene) {
        page = Ecran.colonne(this)
        Ecran.barre(this, page)
        Ecran.entete(this, page, s.entete, "c'est pour de faux — que fais-tu ?")

        // The scene's message is shown as a highlighted card, using PANEL2 and LIGNE_VIVE instead
        // of the default card colours.
        page.addView(Ecran.texte(this, s.contenu, 20f, Palette.CREAM).apply {
            background = Ecran.carte(this@EntrainementActivity, Palette.PANEL2, Palette.LIGNE_VIVE)
            setPadding(
                Ecran.dp(this@EntrainementActivity, 20), Ecran.dp(this@EntrainementActivity, 18),
                Ecran.dp(this@EntrainementActivity, 20), Ecran.dp(this@EntrainementActivity, 18),
            )
            setLineSpacing(Ecran.dp(this@EntrainementActivity, 4).toFloat(), 1f)
        }, marge(6))

        // Deux réponses seulement : le bon geste, puis le mauvais.
        page.addView(Ecran.bouton(
            this, s.bonGeste, Palette.LIGNE_VIVE, Palette.CREAM,
        ) { reponse(true, s.quandBon, s) }, marge(20))
        page.addView(Ecran.bouton(
            this, s.mauvaisGeste, Palette.PANEL2, Palette.CREAM,
        ) { reponse(false, s.quandMauvais, s) }, marge(10))

        setContentView(Ecran.defilante(this, page))
    }

    /**
     * `bon` only picks the header words. `phrase` is the scene's quandBon or quandMauvais. Both
     * outcomes offer the same two ways out: back to the menu, or finish(). A scene that passeAuMoteur
     * first offers to see the real analysis explain the same message.
     */
    private fun reponse(bon: Boolean, phrase: String, s: Scene) {
        page = Ecran.colonne(this)
        Ecran.barre(this, page)
        Ecran.entete(
            this,
            page,
            if (bon) "C'est le bon geste" else "On recommencera, sans souci",
            if (bon) "tu sauras faire, dehors aussi" else "se tromper ici, c'est justement à quoi ça sert",
        )
        page.addView(bloc(null, phrase))
        // La démo passe la main au moteur : le même message, expliqué pour de vrai (rien n'est envoyé).
        if (s.passeAuMoteur) page.addView(Ecran.bouton(
            this, "Voir comment je l'explique", Palette.LIGNE_VIVE, Palette.CREAM,
        ) { Ecran.ouvrir(this, Intent(this, PartageActivity::class.java).putExtra(Intent.EXTRA_TEXT, s.contenu)) }, marge(20))
        // Rebuilds the menu from scratch, so the user can pick any scene again, including the same
        // one.
        page.addView(Ecran.bouton(
            this, "Essayer autre chose", Palette.LIGNE_VIVE, Palette.CREAM,
        ) { menu() }, marge(20))
        // finish() closes the activity from either result page.
        page.addView(Ecran.bouton(
            this, "J'ai fini", Palette.PANEL2, Palette.SOFT,
        ) { finish() }, marge(10))
        setContentView(Ecran.defilante(this, page))
    }

    /**
     * Full-width, wrap-height params with a top gap given in dp. For example, marge(20) puts 20 dp
     * above the view, converted to pixels by Ecran.dp.
     */
    private fun marge(haut: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = Ecran.dp(this@EntrainementActivity, haut) }

    /**
     * Both calls here pass a null title, so only the body text shows. The layout params are set on
     * the view itself, which is why page.addView(bloc(...)) needs no params and still gets the 10
     * dp top gap.
     */
    private fun bloc(titre: String?, corps: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = Ecran.carte(this@EntrainementActivity)
        setPadding(
            Ecran.dp(this@EntrainementActivity, 18), Ecran.dp(this@EntrainementActivity, 14),
            Ecran.dp(this@EntrainementActivity, 18), Ecran.dp(this@EntrainementActivity, 14),
        )
        if (titre != null) addView(Ecran.texte(this@EntrainementActivity, titre, 21f, Palette.GOLD, true))
        addView(Ecran.texte(this@EntrainementActivity, corps, 19f, Palette.CREAM).apply {
            setLineSpacing(Ecran.dp(this@EntrainementActivity, 4).toFloat(), 1f)
        })
    }.also { it.layoutParams = marge(10) }
}
