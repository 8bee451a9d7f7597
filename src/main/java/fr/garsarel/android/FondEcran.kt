package fr.garsarel.android

import android.app.Activity
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import java.io.File

/**
 * L'ambiance étendue à l'écran d'accueil et à l'écran verrouillé, via
 * WallpaperManager.
 *
 * On ne peut pas lire le fond actuel pour le rendre : pour revenir en arrière,
 * on ouvre l'écran de choix du fond du téléphone. C'est annoncé, jamais
 * dissimulé.
 */
object FondEcran {

    /**
     * This file holds the id of the last ambiance set as wallpaper. Its existence alone means
     * "set".
     */
    private const val FICHIER_POSE = "fond_pose.txt"

    /** Quelle ambiance a déjà été posée sur le fond ? null si jamais posée. */
    fun posePar(ctx: Activity): String? {
        // Any read failure gives null, the same answer as "never set".
        return try {
            val f = File(ctx.filesDir, FICHIER_POSE)
            if (f.exists()) f.readText().trim() else null
        } catch (_: Exception) { null }
    }

    fun observer(ctx: Activity): Map<String, Any?> {
        val wm = WallpaperManager.getInstance(ctx)
        return mapOf(
            "possible" to wm.isWallpaperSupported,
            "modifiable" to wm.isSetWallpaperAllowed,
            "verrouillage" to true,
            "deja_pose" to posePar(ctx)
        )
    }

    fun enMots(obs: Map<String, Any?>, nomAmbiance: String): String = when {
        // A missing key or a null counts as "not allowed", because only Boolean true passes.
        obs["possible"] != true || obs["modifiable"] != true ->
            "Cette tablette ne laisse pas changer le fond d'écran. Ce n'est pas grave : Sérazen reste habillé, lui."
        else -> buildString {
            val ou = if (obs["verrouillage"] == true) "ton écran d'accueil ET ton écran de réveil"
                     else "ton écran d'accueil"
            append("Veux-tu que ").append(ou)
            append(" portent la même étoffe que Sérazen — celle de « ").append(nomAmbiance).append(" » ?\n\n")
            append("Je dois te dire une chose avant : je n'ai pas le droit de regarder ton fond actuel, ")
            append("donc je ne peux pas le garder pour te le rendre. ")
            append("Si tu veux revenir en arrière, je t'ouvrirai l'écran de ton téléphone où l'on choisit son fond.")
        }
    }

    /** Tisse le fond : le papier répété en miroir, puis le voile par-dessus. */
    fun tisser(ctx: Activity, a: Ambiance): Bitmap? {
        val nomFond = a.matieres["fond"] ?: return null
        val papier = Matiere.etoffe(ctx, nomFond) ?: return null
        val wm = WallpaperManager.getInstance(ctx)
        val dm = ctx.resources.displayMetrics
        // Each side is at least the screen and the manager's desired minimum, capped at 2600.
        // Desired 2160 on a 1080 screen gives 2160. At 2600×2600 the ARGB_8888 bitmap takes
        // 27,040,000 bytes.
        val w = maxOf(wm.desiredMinimumWidth, dm.widthPixels).coerceAtMost(2600)
        val h = maxOf(wm.desiredMinimumHeight, dm.heightPixels).coerceAtMost(2600)

        val sortie = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(sortie)
        var y = 0
        while (y < h) {
            var x = 0
            while (x < w) {
                // Tiles alternate by index, so each edge meets its own mirror image. With paper
                // 500 wide, x=0 is plain, x=500 is flipped and x=1000 is plain again.
                val miroirX = ((x / papier.width) % 2) == 1
                val miroirY = ((y / papier.height) % 2) == 1
                val morceau = if (!miroirX && !miroirY) papier else {
                    val m = Matrix().apply {
                        // Scaling about the paper's centre keeps the flipped copy in the same
                        // bounds, so it draws at the same x, y as a plain tile.
                        preScale(if (miroirX) -1f else 1f, if (miroirY) -1f else 1f,
                            papier.width / 2f, papier.height / 2f)
                    }
                    Bitmap.createBitmap(papier, 0, 0, papier.width, papier.height, m, true)
                }
                // The last row and column overrun w and h. The canvas clips the excess.
                cv.drawBitmap(morceau, x.toFloat(), y.toFloat(), null)
                x += papier.width
            }
            y += papier.height
        }
        // Le voile : la teinte de fond posée sur tout, à l'opacité voileFond.
        val voile = Paint().apply {
            // voileFond is scaled to an alpha byte and truncated: 0.6 gives 153. A missing "bg"
            // falls back to black's components.
            color = Color.argb((a.voileFond * 255).toInt(),
                Color.red(a.teintes["bg"] ?: Color.BLACK),
                Color.green(a.teintes["bg"] ?: Color.BLACK),
                Color.blue(a.teintes["bg"] ?: Color.BLACK))
        }
        cv.drawRect(0f, 0f, w.toFloat(), h.toFloat(), voile)
        return sortie
    }

    /** Pose l'ambiance sur l'écran d'accueil et l'écran verrouillé, puis note
     *  laquelle a été posée. */
    fun poser(ctx: Activity, a: Ambiance): String {
        val image = tisser(ctx, a) ?: return "Je n'ai pas pu préparer l'étoffe. Rien n'a changé."
        var accueil = false
        return try {
            val wm = WallpaperManager.getInstance(ctx)
            // Home screen first, then lock screen. The record is written as soon as the home
            // screen has changed, so the way back is offered even if the lock screen refuses.
            wm.setBitmap(image, null, true, WallpaperManager.FLAG_SYSTEM)
            accueil = true
            File(ctx.filesDir, FICHIER_POSE).writeText(a.id)
            wm.setBitmap(image, null, true, WallpaperManager.FLAG_LOCK)
            "C'est fait : ton téléphone porte l'étoffe de « ${a.nom} ». Appuie sur le bouton rond pour la voir."
        } catch (e: Exception) {
            if (accueil) "Ton écran d'accueil porte l'étoffe de « ${a.nom} », mais le téléphone a refusé de changer le reste (${e.javaClass.simpleName})."
            else "Le téléphone a refusé de changer son fond (${e.javaClass.simpleName}). Rien n'a été abîmé."
        }
    }

    /** Ouvre l'écran de choix du fond du téléphone. C'est le seul moyen de
     *  revenir en arrière : on ne peut pas lire le fond actuel pour le rendre. */
    fun ouvrirLeChoixDuTelephone(ctx: Activity): Boolean = try {
        ctx.startActivity(
            Intent.createChooser(Intent(Intent.ACTION_SET_WALLPAPER),
                "Choisir un fond d'écran")
        )
        // On note qu'aucune ambiance n'est plus posée sur le fond.
        File(ctx.filesDir, FICHIER_POSE).delete()
        true
    } catch (_: Exception) { false }
}
