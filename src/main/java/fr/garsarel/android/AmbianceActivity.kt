/*
 * Shows one tappable card per ambiance returned by Ambiances.embarquees, inside a scrolling
 * column. Each card draws its colours from that ambiance's own tints. Tapping a card saves its id,
 * repaints the Palette, opens FondActivity and closes this screen.
 */
package fr.garsarel.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import java.io.File

/**
 * Choisir son ambiance : une carte par univers, avec un aperçu en 5 petites
 * couleurs (fond, panneau, ligne vive, or, texte). Choisir = on l'enregistre
 * (filesDir/ambiance.txt), on l'applique et on ouvre FondActivity.
 */
class AmbianceActivity : Activity() {

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        val racine = Ecran.colonne(this)
        Ecran.barre(this, racine)
        Ecran.entete(this, racine, "Quelle ambiance te ressemble ?", "toutes se valent — et tu pourras changer quand tu veux")

        // Each ambiance must define panel, ligne_vive, bg, panel2, gold, cream and soft, or the !!
        // lookups below throw.
        for (a in Ambiances.embarquees(this)) {
            val carte = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ecran.carte(this@AmbianceActivity, a.teintes["panel"]!!, a.teintes["ligne_vive"]!!)
                isClickable = true
                setPadding(Ecran.dp(this@AmbianceActivity, 20), Ecran.dp(this@AmbianceActivity, 16),
                    Ecran.dp(this@AmbianceActivity, 20), Ecran.dp(this@AmbianceActivity, 16))
                setOnClickListener { choisir(a) }
            }
            // aperçu : 5 bandes de couleur
            carte.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Width 0 with weight 1 splits the card's width equally among the five 14 dp
                // strips.
                listOf("bg", "panel2", "ligne_vive", "gold", "cream").forEach { cle ->
                    addView(View(this@AmbianceActivity).apply { setBackgroundColor(a.teintes[cle]!!) },
                        LinearLayout.LayoutParams(0, Ecran.dp(this@AmbianceActivity, 14), 1f))
                }
            })
            carte.addView(Ecran.texte(this, a.nom, 24f, a.teintes["gold"]!!, true).apply { setPadding(0, Ecran.dp(this@AmbianceActivity, 10), 0, 0) })
            carte.addView(Ecran.texte(this, a.sousTitre, 17f, a.teintes["soft"]!!))

            racine.addView(carte, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = Ecran.dp(this@AmbianceActivity, 14) })
        }

        setContentView(Ecran.defilante(this, racine))
    }

    private fun choisir(a: Ambiance) {
        // on enregistre le choix
        File(filesDir, "ambiance.txt").writeText(a.id)
        // Ambiances.choisie reads the saved id back later. This overload uses the raw tints, not
        // the hour-based ones.
        Ambiances.appliquer(a)                 // on repeint tout de suite
        Ecran.ouvrir(this, Intent(this, FondActivity::class.java))
        // Finishing removes the chooser, so Back from FondActivity does not return here.
        finish()
    }
}
