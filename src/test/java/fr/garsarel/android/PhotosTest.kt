/*
 * Exercises the kept-photo album screen, the slideshow frame and the pure rules behind them.
 * Photos are written straight into filesDir/photos_montrees as small one-colour JPEGs named
 * through Albums.nomDeFichier, so grouping, thumbnails and full-size views can be checked by width
 * and colour. The frame test drives battery state with sticky broadcasts. It then advances the
 * main looper so the frame's timers run before its state is checked.
 */
package fr.garsarel.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest {

    /**
     * Builds a 64×48 image of one colour and encodes it as JPEG at quality 90; the encoding is
     * lossy, which is why a colour check below allows a margin.
     */
    private fun jpeg(couleur: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(couleur) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Job 4 : les photos gardées, rangées par album, se voient en grand et défilent. */
    @Test
    fun mesPhotosParAlbum() {
        val dossier = File(Hote.app.filesDir, "photos_montrees").apply { mkdirs() }
        // The last-modified times follow the same order as the stamps in the names, 1000 then
        // 2000.
        File(dossier, Albums.nomDeFichier("Maman", 1000)).apply { writeBytes(jpeg(Color.rgb(40, 160, 60))); setLastModified(1000000L) }
        File(dossier, Albums.nomDeFichier("Maman", 2000)).apply { writeBytes(jpeg(Color.rgb(200, 60, 40))); setLastModified(2000000L) }
        // An empty name gives a file that belongs to no known sender.
        File(dossier, Albums.nomDeFichier("", 3000)).apply { writeBytes(jpeg(Color.BLUE)); setLastModified(3000000L) }
        val p = Hote.lancer(PhotosActivity::class.java)
        val titres = Hote.textes(p)
        // The named album must be listed before the album of unknown senders.
        assertTrue(titres.indexOf("2 photos de Maman") < titres.indexOf("Une photo dont on ne sait pas qui l'envoie"))
        Hote.photographier(p, "photos")
        // The first thumbnail is 32 px wide against 64 px for the source, and its centre is red at
        // about 200, so it is Maman's photo stamped 2000; the margin of 8 absorbs JPEG drift.
        val vue = (Hote.images(p.window.decorView).first().drawable as BitmapDrawable).bitmap
        assertEquals(32, vue.width)
        assertEquals(200f, Color.red(vue.getPixel(16, 12)).toFloat(), 8f)
        (Hote.images(p.window.decorView).first().parent as View).performClick()
        val enGrand = Hote.images(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView).single { it.drawable is BitmapDrawable }
        assertEquals(64, (enGrand.drawable as BitmapDrawable).bitmap.width)
        Hote.toucher(p, "Les laisser défiler en grand")
        assertTrue(Hote.suivant(p) is CadreActivity)
    }

    /**
     * The broadcast is sticky, so a later registration for battery changes receives this level
     * (out of a scale of 100, hence a percentage) and this plug state.
     */
    private fun batterie(niveau: Int, branche: Int) = Hote.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, niveau).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, branche))

    /** Job 5 : le cadre défile tant qu'il est branché, et s'arrête débranché sous 40 %. */
    @Test
    fun leCadreSeReposeDebrancheSousQuarante() {
        // photo____1.jpg is the empty-name form, which is enough to give the frame one picture.
        File(Hote.app.filesDir, "photos_montrees").apply { mkdirs() }.resolve("photo____1.jpg").writeBytes(jpeg(Color.RED))
        batterie(30, BatteryManager.BATTERY_PLUGGED_AC)
        val branche = Hote.lancer(CadreActivity::class.java)
        // Twenty seconds of looper time while plugged in at 30 % must not end the frame, and a
        // clock in a form such as 9h05 must be on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertFalse(branche.isFinishing)
        assertTrue(Hote.textes(branche).any { it.matches(Regex("\\d{1,2}h\\d{2}")) })
        // Unplugged at 30 %, which is under 40 %, the frame must finish within nine seconds and
        // speak its reason.
        batterie(30, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertTrue(branche.isFinishing)
        assertEquals(Cadre.POURQUOI_ON_ARRETE, Hote.parole())
    }

    @Test
    fun laRegleDuCadre() {
        // When plugged in, even 5 % keeps the frame running; -1 never stops it; unplugged, 39
        // stops it and 40 does not.
        assertFalse(Cadre.doitSArreter(5, true))
        assertFalse(Cadre.doitSArreter(-1, false))
        assertTrue(Cadre.doitSArreter(39, false))
        assertFalse(Cadre.doitSArreter(40, false))
    }

    @Test
    fun lesAlbums() {
        // cle trims the name, joins the words with a single hyphen and drops punctuation; a name
        // made only of punctuation gives an empty key.
        assertEquals("Jean-Paul", Albums.cle("  Jean  Paul! "))
        assertEquals("", Albums.cle("!!"))
        assertEquals("photo__Jean-Paul__5.jpg", Albums.nomDeFichier("Jean Paul", 5))
        // Reading the name back turns the hyphen into a space.
        assertEquals("Jean Paul", Albums.personneDe("photo__Jean-Paul__5.jpg"))
        assertEquals(Albums.SANS_NOM, Albums.personneDe(Albums.nomDeFichier("", 5)))
        assertEquals(Albums.SANS_NOM, Albums.personneDe("IMG_0001.jpg"))
        // Albums follow the order of first appearance (Zoe, Anne, Bob) and put unnamed files last,
        // even though x.jpg came first; within an album, files keep their input order.
        val rangees = Albums.ranger(listOf("x.jpg", "photo__Zoe__1.jpg", "photo__Anne__2.jpg", "photo__Zoe__3.jpg", "photo__Bob__4.jpg"))
        assertEquals(listOf("Zoe", "Anne", "Bob", Albums.SANS_NOM), rangees.map { it.first })
        assertEquals(listOf("photo__Zoe__1.jpg", "photo__Zoe__3.jpg"), rangees[0].second)
        // Titles agree with the count: 3 gives the plural wording and 1 gives Une photo.
        assertEquals("3 photos dont on ne sait pas qui les envoie", Albums.titre(Albums.SANS_NOM, 3))
        assertEquals("Une photo de Bob", Albums.titre("Bob", 1))
    }
}
