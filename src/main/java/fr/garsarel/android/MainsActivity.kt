/*
 * Builds a screen that explains the easier-to-touch button setting, lets the user switch it on or
 * off, and offers a test button. onCreate applies the chosen theme, then construire reads the
 * setting from Mains, fills a column with cards and buttons through the Ecran helpers, and
 * installs it as the content view. Toggling writes the opposite value, speaks a confirmation, then
 * calls construire again so every label matches the new state. The essais tap counter is a field,
 * so it survives these rebuilds.
 */
package fr.garsarel.android

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout

/**
 * La main qui tremble.
 *
 * Un seul besoin : les boutons deviennent plus sûrs à toucher. Le réglage
 * s'active ou se retire d'un bouton, et un bouton d'essai permet de sentir
 * la différence.
 */
class MainsActivity : Activity() {

    /**
     * Counts taps on the test button; as a field it is not reset when construire rebuilds the
     * screen.
     */
    private var essais = 0

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        // The theme is applied before construire runs, so it comes before every view created
        // there.
        Ambiances.appliquer(Ambiances.choisie(this).first)
        construire()
    }

    private fun construire() {
        // A snapshot read once per build; both click lambdas capture it, so it only reflects a
        // toggle after construire runs again.
        val reglage = Mains.lire(this)
        val c = Ecran.colonne(this)
        Ecran.barre(this, c)
        Ecran.entete(
            this, c, "Si ta main tremble",
            if (reglage.actif) "c'est en place — tes boutons sont plus sûrs"
            else "les boutons peuvent devenir plus faciles à toucher"
        )

        c.addView(bloc(
            null,
            "Quand la main tremble, trois choses arrivent, et on croit " +
                "toujours que c'est de sa faute :\n\n" +
                "• on touche deux fois sans le vouloir ;\n" +
                "• on touche bien, et rien ne se passe — parce que le doigt " +
                "a glissé d'un millimètre ;\n" +
                "• on vise un bouton et on touche celui d'à côté.\n\n" +
                "Ce n'est pas toi. C'est le téléphone qui demande une " +
                "précision que personne ne devrait avoir à fournir."
        ))

        c.addView(Ecran.texte(
            this, "Ce que je peux faire", 22f, Palette.GOLD, true
        ).apply { setPadding(0, Ecran.dp(this@MainsActivity, 22), 0,
                             Ecran.dp(this@MainsActivity, 2)) })
        for (point in Mains.CE_QUE_JE_PEUX) {
            c.addView(bloc(null, "• $point"))
        }

        c.addView(bloc("Ce que je ne peux pas faire", Mains.CE_QUE_JE_NE_PEUX_PAS))

        c.addView(
            Ecran.bouton(
                this,
                if (reglage.actif) "Revenir aux boutons normaux"
                else "Rendre les boutons plus faciles à toucher",
                Palette.LIGNE_VIVE, Palette.CREAM
            ) {
                // Writes the inverse of the snapshot, so the message below tests !reglage.actif,
                // the new value: with actif false, true is written and "C'est fait" is spoken.
                Mains.ecrire(this, !reglage.actif)
                Ecran.parole(
                    this,
                    if (!reglage.actif) {
                        "C'est fait. Tes boutons sont maintenant plus grands, " +
                            "plus espacés, et ils pardonnent au doigt qui glisse. " +
                            "Essaie juste en dessous — tu vas sentir la différence."
                    } else {
                        "C'est revenu comme avant. On peut le remettre quand " +
                            "tu veux, ça ne casse rien."
                    }
                )
                // Rebuilding replaces the whole view tree, so the heading, this button's label and
                // the test button's captured reglage all match the value just written.
                construire()
            },
            marge(24)
        )

        // Zone d'essai : un bouton qui ne fait que compter les touches.
        c.addView(Ecran.texte(
            this, "Essaie ici", 22f, Palette.GOLD, true
        ).apply { setPadding(0, Ecran.dp(this@MainsActivity, 26), 0,
                             Ecran.dp(this@MainsActivity, 2)) })
        c.addView(bloc(
            null,
            "Ce bouton ne fait rien du tout — il est là pour que tu " +
                "essaies, autant de fois que tu veux."
        ))
        c.addView(
            Ecran.bouton(this, "Touche-moi", Palette.PANEL2, Palette.CREAM) {
                // The count carries over toggles: after three taps and a toggle, the next tap
                // reports 4.
                essais += 1
                Ecran.parole(
                    this,
                    "Touché — $essais fois." + if (reglage.actif)
                        "\n\nSi ta main a rebondi, je n'ai compté qu'une fois : " +
                            "c'est exactement ce qu'il fallait."
                    else ""
                )
            },
            marge(10)
        )

        // Wraps the column in a scrolling container; each call replaces the previous content view.
        setContentView(Ecran.defilante(this, c))
    }

    /**
     * Returns a new full-width, wrap-height params object on each call, with the top margin
     * converted from dp.
     */
    private fun marge(haut: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        topMargin = Ecran.dp(this@MainsActivity, haut)
        gravity = Gravity.CENTER
    }

    /**
     * Card with an optional gold title, skipped when titre is null, above body text given 4 dp of
     * extra line spacing; each card takes a 10 dp top margin.
     */
    private fun bloc(titre: String?, corps: String): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ecran.carte(this@MainsActivity)
            setPadding(Ecran.dp(this@MainsActivity, 18), Ecran.dp(this@MainsActivity, 14),
                       Ecran.dp(this@MainsActivity, 18), Ecran.dp(this@MainsActivity, 14))
            if (titre != null) {
                addView(Ecran.texte(this@MainsActivity, titre, 21f, Palette.GOLD, true))
            }
            Ecran.texte(this@MainsActivity, corps, 19f, Palette.CREAM)
                .let { t ->
                    t.setLineSpacing(Ecran.dp(this@MainsActivity, 4).toFloat(), 1f)
                    addView(t)
                }
            layoutParams = marge(10)
        }
}
