/*
 * Shows and changes the evening quiet setting stored by Soir, as one scrolling column that is
 * rebuilt from scratch after every choice. construire reads the stored setting and the current
 * hour, then draws a header whose subtitle depends on Soir.dansLeCalme, three explanation cards,
 * one button per preset and a button to switch the quiet off. Each button writes the new setting,
 * speaks its description and calls construire again. The screen therefore always shows what
 * Soir.lire returns after the write, not the value that was clicked.
 */
package fr.garsarel.android

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import java.util.Calendar

/**
 * Le calme du soir.
 *
 * Un seul réglage compte ici : de quelle heure à quelle heure est-ce
 * que je me tais ?
 */
class SoirActivity : Activity() {

    companion object {
        private val CHOIX = listOf(
            Triple(20, 8, "Dès 20 h, jusqu'au matin"),
            Triple(21, 8, "Dès 21 h, jusqu'au matin"),
            Triple(22, 9, "Dès 22 h, jusqu'à 9 h"),
        )
    }

    // L'ambiance d'abord.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (ambiance) = Ambiances.choisie(this)
        Ambiances.appliquer(ambiance)
        construire()
    }

    private fun construire() {
        val reglage = Soir.lire(this)
        // HOUR_OF_DAY gives 0 to 23, the range dansLeCalme accepts. For example, at 23 h with the
        // 21 → 8 setting, debut > fin and 23 >= 21, so the header says "je me tais".
        val heureActuelle = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val l = Ecran.colonne(this)
        Ecran.barre(this, l)

        Ecran.entete(
            this, l,
            "Le calme du soir",
            if (Soir.dansLeCalme(reglage, heureActuelle)) "en ce moment, je me tais"
            else "le soir, je peux me faire discret",
        )

        // Ce que c'est — en clair.
        l.addView(bloc(null, Soir.enMots(reglage)))

        // L'avertissement qu'il fallait faire, sans le cacher.
        l.addView(bloc("Ce que je ne fais pas", Soir.CE_QUE_JE_NE_FAIS_PAS))

        // Et la promesse qui rend le silence supportable : rien ne
        // se perd, on le retrouve le lendemain matin.
        l.addView(
            bloc(
                null,
                "Et ce que je n'ai pas dit n'est pas perdu : tu le retrouves " +
                    "au matin dans « Ce qui t'attend »."
            )
        )

        // Le réglage, par choix.
        l.addView(Ecran.texte(this, "À partir de quand ?", 22f, Palette.GOLD, true)
            .apply { setPadding(0, Ecran.dp(this@SoirActivity, 24), 0, Ecran.dp(this@SoirActivity, 2)) })

        // Each Triple is unpacked into start hour, end hour and label.
        for ((debut, fin, libelle) in CHOIX) {
            // A preset is ticked only on an exact match of both hours while active. A stored
            // setting outside CHOIX, such as 23 → 7, ticks none of the presets and not the off
            // button either.
            val celui = reglage.actif && reglage.debut == debut && reglage.fin == fin
            l.addView(
                Ecran.bouton(
                    this,
                    if (celui) "✓  $libelle" else libelle,
                    if (celui) Palette.LIGNE_VIVE else Palette.PANEL2,
                    Palette.CREAM,
                ) {
                    val nouveau = Soir.Reglage(true, debut, fin)
                    Soir.ecrire(this, nouveau)
                    // Le nouveau réglage est aussi dit à voix haute.
                    Ecran.parole(this, Soir.enMots(nouveau))
                    // Rebuilding re-reads the file. If the write failed, the screen falls back to
                    // whatever lire finds rather than the clicked choice.
                    construire()
                },
                marge(12)
            )
        }

        // Et la sortie de secours : arrêter, simplement.
        l.addView(
            Ecran.bouton(
                this,
                (if (!reglage.actif) "✓  " else "") + "Ne jamais me taire",
                if (!reglage.actif) Palette.LIGNE_VIVE else Palette.PANEL,
                if (!reglage.actif) Palette.CREAM else Palette.SOFT,
            ) {
                Soir.ecrire(this, Soir.ETEINT)
                Ecran.parole(this, Soir.enMots(Soir.ETEINT))
                construire()
            },
            marge(20)
        )

        // Each rebuild replaces the whole content view, so no old buttons stay attached.
        setContentView(Ecran.defilante(this, l))
    }

    /**
     * The top margin is converted from dp, so the spacing scales with screen density.
     */
    private fun marge(haut: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = Ecran.dp(this@SoirActivity, haut) }

    private fun bloc(titre: String?, corps: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = Ecran.carte(this@SoirActivity)
        setPadding(
            Ecran.dp(this@SoirActivity, 18), Ecran.dp(this@SoirActivity, 14),
            Ecran.dp(this@SoirActivity, 18), Ecran.dp(this@SoirActivity, 14)
        )
        if (titre != null) {
            addView(Ecran.texte(this@SoirActivity, titre, 21f, Palette.GOLD, true))
        }
        addView(
            Ecran.texte(this@SoirActivity, corps, 19f, Palette.CREAM)
                .apply { setLineSpacing(Ecran.dp(this@SoirActivity, 4).toFloat(), 1f) }
        )
        // The card carries its own layout params, so callers can add it without passing a margin.
        layoutParams = marge(10)
    }
}
