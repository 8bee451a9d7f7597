package fr.garsarel.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Habillages partagés entre les écrans. */
object Ecran {

    /** La fonte du texte courant. */
    val CORPS: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val CORPS_GRAS: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    // La fonte des titres : Libre Bodoni, lue dans assets/polices, en deux graisses.
    private var bodoni: Typeface? = null
    private var bodoniGras: Typeface? = null

    /** La fonte des titres (Libre Bodoni), avec repli sur le corps si elle manque. */
    fun titre(a: Activity, gras: Boolean = true): Typeface {
        // Loading is tried only once. After a failure both weights fall back to the body fonts,
        // and the assets are never read again.
        if (bodoni == null) {
            try {
                bodoni = Typeface.createFromAsset(a.assets, "polices/LibreBodoni-Regular.otf")
                bodoniGras = Typeface.createFromAsset(a.assets, "polices/LibreBodoni-Bold.otf")
            } catch (e: Exception) {
                bodoni = CORPS
                bodoniGras = CORPS_GRAS
            }
        }
        return (if (gras) bodoniGras else bodoni) ?: CORPS
    }

    /**
     * The result is truncated, not rounded. For example, 26 dp at density 2.625 gives 68.25, so 68
     * px.
     */
    fun dp(a: Activity, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), a.resources.displayMetrics).toInt()

    /** Un panneau arrondi. Si le thème vivant porte les matières « carte » et « filet »,
     *  on les tisse ; sinon on retombe sur un aplat bordé. */
    fun carte(a: Activity, fond: Int = Palette.PANEL, bord: Int = Palette.LIGNE): Drawable {
        val pack = Palette.vivante
        val structure = pack?.matieres?.get("carte")
        val deco = pack?.matieres?.get("filet")
        if (pack != null && structure != null && deco != null)
            return Matiere.carte(a, structure, pack.voileCarte, fond, deco, bord,
                dp(a, pack.coinDp).toFloat(), dp(a, pack.filetDp).toFloat())
        return GradientDrawable().apply {
            // The corner is 16 dp when no theme is live. If a theme is live but lacks a material,
            // its own coinDp is used.
            setColor(fond); cornerRadius = dp(a, pack?.coinDp ?: 16).toFloat(); setStroke(dp(a, 1), bord)
        }
    }

    fun texte(a: Activity, contenu: String, taille: Float, couleur: Int,
              gras: Boolean = false): TextView = TextView(a).apply {
        text = contenu; setTextSize(TypedValue.COMPLEX_UNIT_SP, taille); setTextColor(couleur)
        typeface = if (gras) CORPS_GRAS else CORPS
    }

    /** La colonne verticale des écrans. */
    fun colonne(a: Activity): LinearLayout =
        LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; habiller(a, this)
            setPadding(dp(a, 26), dp(a, 26), dp(a, 26), dp(a, 18))
        }

    // Le fond de l'écran : la matière « fond » du thème vivant sous son voile,
    // sinon l'aplat de la palette.
    fun habiller(a: Activity, vue: View) {
        val k = Palette.vivante
        val bmp = k?.matieres?.get("fond")?.let { Matiere.fond(a, it, k.voileFond, Palette.BG) }
        if (bmp != null) vue.background = bmp else vue.setBackgroundColor(Palette.BG)
    }

    /** Un défilant habillé, qui laisse la place aux barres du système en haut et en bas. */
    fun defilante(a: Activity, interieur: LinearLayout): ScrollView =
        ScrollView(a).apply {
            habiller(a, this); isVerticalScrollBarEnabled = false; addView(interieur)
            setOnApplyWindowInsetsListener { v, insets ->
                val hauts = if (android.os.Build.VERSION.SDK_INT >= 30) {
                    val i = insets.getInsets(android.view.WindowInsets.Type.systemBars())
                    i.top to i.bottom
                } else {
                    @Suppress("DEPRECATION") (insets.systemWindowInsetTop to insets.systemWindowInsetBottom)
                }
                // The padding is replaced on every inset dispatch rather than added to. The insets
                // are returned as they came in, so children receive them too.
                v.setPadding(0, hauts.first, 0, hauts.second); insets
            }
        }

    /** La barre commune du haut de l'écran : « Retour », « Où suis-je ? », puis le nom
     *  de l'appli à droite, soulignée d'un filet. */
    fun barre(a: Activity, parent: LinearLayout) {
        val ligne = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 10), dp(a, 8), dp(a, 12), dp(a, 8))
            addView(bouton(a, "‹  Retour", Palette.PANEL, Palette.CREAM) { a.finish() })
            addView(bouton(a, "Où suis-je ?", Palette.LIGNE_VIVE, Palette.CREAM) {
                a.startActivity(Intent(a, OuSuisJeActivity::class.java))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = dp(a, 8) })
            // espaceur qui pousse le nom à droite
            addView(View(a), LinearLayout.LayoutParams(0, 1, 1f))
            addView(texte(a, "Sérazen", 15f, Palette.SOFT).apply { typeface = titre(a, false) })
        }
        parent.addView(ligne, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // le filet sous la barre
        parent.addView(View(a).apply { setBackgroundColor(Palette.LIGNE_VIVE) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 2)))
    }

    /** Un panneau qui s'éclaircit au toucher, bordé du filet vif. */
    fun avecSurlignage(a: Activity, fond: Int, bord: Int): Drawable {
        val base = carte(a, fond, bord)
        val vivant = carte(a, eclaircir(fond), Palette.LIGNE_VIVE)
        return android.graphics.drawable.StateListDrawable().apply {
            // StateListDrawable uses the first state that matches, and the empty set matches every
            // state. The pressed entry must therefore come first, or it would never show.
            addState(intArrayOf(android.R.attr.state_pressed), vivant)
            addState(intArrayOf(), base)
        }
    }

    /** La teinte un cran plus claire, pour marquer l'appui sans sortir de la livrée. */
    private fun eclaircir(c: Int): Int {
        // Each channel moves 22% of the way toward 255 and is truncated, and the alpha byte is
        // kept. For example, a channel of 64 becomes 64 + 191 × 0.22 = 106.02, so 106.
        fun canal(v: Int) = (v + (255 - v) * 0.22f).toInt().coerceIn(0, 255)
        return (c and -0x1000000) or (canal(c shr 16 and 0xFF) shl 16) or (canal(c shr 8 and 0xFF) shl 8) or canal(c and 0xFF)
    }

    /** Un bouton à la livrée : texte gras, surlignage au toucher, hauteur minimale réglée
     *  par Mains. Chaque geste passe par la garde ; en mode actif, on mémorise où le doigt
     *  s'est posé et un geste qui a trop glissé ne part pas. */
    fun bouton(a: Activity, texte: String, fond: Int, encre: Int, geste: () -> Unit) =
        Ecran.texte(a, texte, 18f, encre, true).apply {
            gravity = Gravity.CENTER
            // The hand settings are read once, when the button is built. A later change only
            // reaches buttons created after it.
            val m = Mains.lire(a)
            val porte = Mains.Garde(m)
            background = avecSurlignage(a, fond, Palette.LIGNE)
            minHeight = dp(a, m.hauteurBoutonDp)
            setPadding(dp(a, 18), dp(a, if (m.actif) 18 else 12), dp(a, 18), dp(a, if (m.actif) 18 else 12))
            isClickable = true
            // Vrai quand le dernier geste a trop glissé : le clic qui le suit ne part pas.
            var tropGlisse = false
            setOnClickListener { if (!tropGlisse && porte.accepte(now())) geste(); tropGlisse = false }
            if (m.actif) {
                var x0 = 0f
                var y0 = 0f
                val densite = a.resources.displayMetrics.density
                setOnTouchListener { _, e ->
                    when (e.action) {
                        // Raw coordinates are screen-relative, so a view that moves during the
                        // gesture does not skew the distance. Dividing by density turns that
                        // distance into dp.
                        MotionEvent.ACTION_DOWN -> { x0 = e.rawX; y0 = e.rawY; tropGlisse = false }
                        MotionEvent.ACTION_UP -> {
                            tropGlisse = !Mains.encoreDansLeGeste(m, (e.rawX - x0) / densite, (e.rawY - y0) / densite)
                            if (!tropGlisse && porte.accepte(now())) geste()
                        }
                    }
                    // Returning false leaves the event to the view, so the click listener still
                    // runs. Both paths check the same porte instance, and the click listener
                    // refuses a gesture that slid too far.
                    false
                }
            }
        }

    /** L'échelle des animateurs du système est-elle à zéro ? Relue à chaque appel. */
    fun animationsCoupees(a: Activity): Boolean =
        try { Settings.Global.getFloat(a.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f } catch (e: Exception) { false }

    /** Ouvrir un écran avec un fondu ; un échec du lancement est ignoré. */
    fun ouvrir(a: Activity, intent: Intent) {
        // A launch that fails returns before the transition, so no fade is applied to a screen
        // that never opened.
        try { a.startActivity(intent) } catch (e: Exception) { return }
        transition(a)
    }

    /** Le fondu entre les écrans, seulement si la durée de mouvement n'est pas nulle. */
    fun transition(a: Activity) {
        val pack = Palette.vivante
        // Without a live theme the tempo is 0. Whether that yields a fade depends entirely on
        // Mouvement.duree.
        if (Mouvement.duree(pack?.tempoMs ?: 0, animationsCoupees(a)) <= 0) return
        try { a.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out) } catch (e: Exception) {}
    }

    /** L'apparition en fondu d'une vue, décalée selon son rang parmi les autres. */
    fun apparaitre(a: Activity, vue: View, rang: Int, combien: Int) {
        val pack = Palette.vivante
        val tempo = pack?.tempoMs ?: 0
        val coupees = animationsCoupees(a)
        val duree = Mouvement.duree(tempo, coupees)
        if (duree <= 0) return
        // The alpha is only zeroed once an animation is certain to restore it. Otherwise the view
        // would stay invisible when motion is off.
        vue.alpha = 0f
        vue.animate().alpha(1f)
            .setStartDelay(Mouvement.decalage(tempo, rang, combien, coupees).toLong())
            .setDuration(duree.toLong()).start()
    }

    /**
     * Uptime is monotonic and does not depend on the wall clock, so a clock change cannot disturb
     * the guard's timing.
     */
    private fun now(): Long = SystemClock.uptimeMillis()

    /** Titre or, phrase explicative dessous. */
    fun entete(a: Activity, parent: LinearLayout, titre: String, sous: String) {
        parent.addView(texte(a, titre, 30f, Palette.GOLD, true).apply { typeface = Ecran.titre(a) })
        parent.addView(texte(a, sous, 19f, Palette.SOFT).apply { setPadding(0, dp(a, 4), 0, dp(a, 22)) })
    }

    /** Un message dans une boîte de dialogue habillée en carte. */
    fun parole(a: Activity, message: String) {
        val texte = texte(a, message, 21f, Palette.CREAM).apply {
            setPadding(dp(a, 30), dp(a, 26), dp(a, 30), dp(a, 26))
            background = carte(a, Palette.PANEL2, Palette.LIGNE_VIVE)
        }
        AlertDialog.Builder(a).setView(texte).create()
            .apply { window?.setBackgroundDrawable(carte(a, Palette.BG, Palette.LIGNE)) }
            .show()
    }
}
