package fr.garsarel.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import kotlin.math.max

/**
 * Tisse une étoffe sur toute la surface demandée, en retournant les carreaux
 * en miroir pour que les coutures se raccordent.
 */
object Etoffe {

    /**
     * A single-slot cache. Only the last built piece is kept, so any change of matter, ambiance or
     * size rebuilds it.
     */
    private var piece: Bitmap? = null
    private var cleDeLaPiece = ""

    /**
     * La pièce d'étoffe, pavée à la taille demandée : une colonne sur deux et une
     * rangée sur deux sont retournées en miroir, puis le ton de fond de l'ambiance
     * (`bg`) est posé par-dessus. Mémoïsée par matière + ambiance + taille.
     */
    fun piece(ctx: Context, a: Ambiance, l: Int, h: Int): Bitmap? {
        // Without a "fond" matter there is no fabric, and nothing is cached.
        val cle = a.matieres["fond"] ?: return null
        // For example, matter "lin", ambiance "nuit" at 1080×2400 gives "lin-nuit-1080-2400".
        val identite = "$cle-${a.id}-$l-$h"
        // A hit returns the same Bitmap object, which fond() and decoupe() callers then share.
        if (identite == cleDeLaPiece) piece?.let { return it }
        val tissu = Matiere.etoffe(ctx, cle) ?: return null
        // l and h must be positive, or Bitmap.createBitmap throws.
        val perle = Bitmap.createBitmap(l, h, Bitmap.Config.ARGB_8888)
        val toile = Canvas(perle)
        var y = 0
        while (y < h) {
            var x = 0
            while (x < l) {
                // The tile index parity picks the flip. With 200 px tiles, x = 0 is drawn as is, x
                // = 200 is mirrored and x = 400 is drawn as is. Neighbouring edges then repeat the
                // same pixels. The last tiles overhang and are clipped by the canvas.
                val miroirX = (x / tissu.width) % 2 == 1      // retourne les colonnes (alternées)
                val miroirY = (y / tissu.height) % 2 == 1     // retourne les rangées
                val fil = if (miroirX || miroirY) {
                    val retourne = Matrix().apply {
                        // Scaling around the tile centre keeps the flipped tile the same size and
                        // position.
                        preScale(if (miroirX) -1f else 1f, if (miroirY) -1f else 1f,
                            tissu.width / 2f, tissu.height / 2f)
                    }
                    Bitmap.createBitmap(tissu, 0, 0, tissu.width, tissu.height, retourne, true)
                } else tissu
                toile.drawBitmap(fil, x.toFloat(), y.toFloat(), null)
                x += tissu.width
            }
            y += tissu.height
        }
        // Le ton de fond de l'ambiance (noir par défaut).
        val sol = a.teintes["bg"] ?: Color.BLACK
        val peinture = Paint()
        if (a.teinture == "grain") {
            // MULTIPLY : la trame prend le ton du fond.
            peinture.color = Color.rgb(Color.red(sol), Color.green(sol), Color.blue(sol))
            peinture.xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
            toile.drawRect(0f, 0f, l.toFloat(), h.toFloat(), peinture)
            // Cleared so the veil below blends normally.
            peinture.xfermode = null
            // + un voile léger du même ton.
            peinture.color = Color.argb((a.voileFond * 90).toInt(),
                Color.red(sol), Color.green(sol), Color.blue(sol))
            toile.drawRect(0f, 0f, l.toFloat(), h.toFloat(), peinture)
        } else {
            peinture.color = Color.argb((a.voileFond * 255).toInt(),
                Color.red(sol), Color.green(sol), Color.blue(sol))
            toile.drawRect(0f, 0f, l.toFloat(), h.toFloat(), peinture)
        }
        // The cache is only written once the piece is complete.
        piece = perle
        cleDeLaPiece = identite
        return perle
    }

    /** Le fond entier, en Drawable. */
    fun fond(ctx: Context, a: Ambiance, l: Int, h: Int): Drawable? {
        val perle = piece(ctx, a, l, h) ?: return null
        return BitmapDrawable(ctx.resources, perle)
    }

    /**
     * Une CARTE découpée dans la même pièce que le fond (taille de l'écran), aux
     * coins arrondis (`rayon`), éclaircie selon `lever` et bordée d'un filet.
     */
    fun decoupe(ctx: Context, a: Ambiance, x: Int, y: Int, l: Int, h: Int,
                lever: Float, rayon: Float, filet: Int, epaisseur: Float): Drawable? {
        val m = ctx.resources.displayMetrics
        // This is always built at screen size. If fond() was called with another size, the two
        // calls keep evicting each other.
        val source = piece(ctx, a, m.widthPixels, m.heightPixels) ?: return null
        if (l <= 0 || h <= 0) return null
        // The origin is clamped inside the piece, and the size is cut to fit. With a source 1080
        // wide, x = 1000 and l = 200 give dl = 80.
        val dx = x.coerceIn(0, max(0, source.width - 1))
        val dy = y.coerceIn(0, max(0, source.height - 1))
        val dl = l.coerceAtMost(source.width - dx)
        val dh = h.coerceAtMost(source.height - dy)
        if (dl <= 0 || dh <= 0) return null
        val portion = Bitmap.createBitmap(source, dx, dy, dl, dh)
        val carte = Bitmap.createBitmap(dl, dh, Bitmap.Config.ARGB_8888)
        val c = Canvas(carte)
        val peinture = Paint(Paint.ANTI_ALIAS_FLAG)
        // 1) la fenêtre sur le fond
        peinture.shader = BitmapShader(portion, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        c.drawRoundRect(RectF(0f, 0f, dl.toFloat(), dh.toFloat()), rayon, rayon, peinture)
        // 2) la LEVÉE, un voile clair par-dessus
        peinture.shader = null
        // lever from 0 to 1 maps to the alpha. For example, 0.1 gives 25.
        peinture.color = Color.argb((lever * 255).toInt(), 255, 245, 235)
        c.drawRoundRect(RectF(0f, 0f, dl.toFloat(), dh.toFloat()), rayon, rayon, peinture)
        // 3) le FILET par-dessus
        peinture.color = filet
        peinture.style = Paint.Style.STROKE
        peinture.strokeWidth = epaisseur
        // A stroke is centred on its path. Insetting by half keeps it all inside the card:
        // epaisseur 2 draws on 1..dl-1.
        val demi = epaisseur / 2
        c.drawRoundRect(RectF(demi, demi, dl - demi, dh - demi), rayon, rayon, peinture)
        return BitmapDrawable(ctx.resources, carte)
    }
}
