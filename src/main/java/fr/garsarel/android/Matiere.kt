package fr.garsarel.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.graphics.drawable.shapes.Shape

/**
 * Les matières : des textures jpg lues dans assets/matieres/, répétées en miroir
 * pour éviter les coutures, et couvertes d'un voile teinté.
 */
object Matiere {

    /**
     * Bitmaps stay here for the life of the process and are never evicted. Every drawable built
     * from the same name shares one Bitmap.
     */
    private val cache = HashMap<String, Bitmap>()

    /** Une texture de assets/matieres/, gardée en cache ; null si elle manque ou ne se lit pas. */
    fun etoffe(ctx: Context, nom: String): Bitmap? {
        cache[nom]?.let { return it }
        // A missing asset or an unreadable file gives null. A null is never cached, so the next
        // call tries to read it again.
        val b = try { ctx.assets.open("matieres/$nom.jpg").use { BitmapFactory.decodeStream(it) } }
            catch (e: Exception) { null } ?: return null
        cache[nom] = b
        return b
    }

    /** La matière en fond d'écran, répétée en miroir sous un voile teinté. */
    fun fond(ctx: Context, nom: String, voile: Float, teinte: Int): Drawable? {
        val b = etoffe(ctx, nom) ?: return null
        return object : BitmapDrawable(ctx.resources, b) {
            /**
             * Mirror tiling makes each copy meet its neighbour edge to edge, so no seam shows.
             */
            init { setTileModeXY(Shader.TileMode.MIRROR, Shader.TileMode.MIRROR) }
            override fun draw(canvas: Canvas) {
                super.draw(canvas)
                // voile runs from 0 to 1 and becomes the alpha, for example 0.6 gives 153. The
                // teinte's own alpha is dropped.
                canvas.drawColor(Color.argb((voile * 255).toInt(), Color.red(teinte), Color.green(teinte), Color.blue(teinte)))
            }
        }
    }

    /**
     * La matière en carte arrondie : un lit de matière, un voile teinté pour qu'on lise
     * le texte, et un filet (une autre matière, ou à défaut une simple couleur).
     */
    fun carte(
        ctx: Context,
        nomEtoffe: String, voile: Float, teinte: Int,
        nomFilet: String, teinteFilet: Int, rayon: Float, epaisseurFilet: Float,
    ): Drawable {
        val etoffeB = etoffe(ctx, nomEtoffe)
        val filetB = etoffe(ctx, nomFilet)
        // All eight values (x and y for four corners) take the same radius.
        return object : ShapeDrawable(RoundRectShape(FloatArray(8) { rayon }, null, null)) {
            private val p = Paint(Paint.ANTI_ALIAS_FLAG)
            override fun onDraw(shape: Shape, canvas: Canvas, paint: Paint) {
                val r = RectF(0f, 0f, bounds.width().toFloat(), bounds.height().toFloat())
                if (etoffeB != null) {
                    // p is reused for every pass, so its shader is cleared after each use. A
                    // leftover shader would replace the colour of the next pass.
                    p.shader = BitmapShader(etoffeB, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR)
                    p.alpha = 255
                    canvas.drawRoundRect(r, rayon, rayon, p)
                    p.shader = null
                }
                p.color = Color.argb((voile * 255).toInt(), Color.red(teinte), Color.green(teinte), Color.blue(teinte))
                canvas.drawRoundRect(r, rayon, rayon, p)
                if (filetB != null) {
                    p.shader = BitmapShader(filetB, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR)
                    p.style = Paint.Style.STROKE
                    p.strokeWidth = epaisseurFilet
                    p.alpha = 235
                    // A stroke is centred on its path. Insetting by half its width keeps it inside
                    // the bounds, for example a width of 4 gives an inset of 2.
                    val m = epaisseurFilet / 2
                    canvas.drawRoundRect(RectF(r.left + m, r.top + m, r.right - m, r.bottom - m), rayon, rayon, p)
                    p.shader = null
                    // Restore FILL and full alpha, because p lives across onDraw calls and the
                    // next call starts with a fill.
                    p.style = Paint.Style.FILL
                    p.alpha = 255
                } else {
                    p.color = teinteFilet
                    p.style = Paint.Style.STROKE
                    p.strokeWidth = epaisseurFilet
                    canvas.drawRoundRect(r, rayon, rayon, p)
                    p.style = Paint.Style.FILL
                }
            }
        }
    }
}
