package fr.garsarel.android

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.io.File
import java.time.Duration
import org.robolectric.shadows.ShadowSystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AideTest {

    /** Job 18 : « Où suis-je ? », depuis la barre du haut, dit ce qu'il voit et ramène à l'écran. */
    @Test
    fun ouSuisJe() {
        Hote.poser("ambiance.txt", "ovale")
        val souci = Hote.lancer(SouciActivity::class.java)
        Hote.toucher(souci, "Où suis-je ?")
        val o = Hote.suivant(souci)
        assertTrue(Hote.textes(o).any { it.contains("Ton ambiance est « L'ovale ».\nSérazen version 1.0 (EA88FFA0).") })
        Hote.toucher(o, "Revenir à mon écran")
        assertTrue(o.isFinishing)
    }

    /** Job 19 : les fiches d'aide, leurs boutons, et la signature. */
    @Test
    fun commentFaire() {
        val c = Hote.lancer(CommentFaireActivity::class.java)
        assertTrue(Hote.textes(c).containsAll(listOf("Revenir à mon écran", "Changer l'ambiance", "Victor & Gaspard")))
        Hote.toucher(c, "Si ta main tremble")
        assertTrue(Hote.suivant(c) is MainsActivity)
        Hote.toucher(c, "Choisir l'ambiance")
        assertTrue(Hote.suivant(c) is AmbianceActivity)
        assertTrue(c.isFinishing)
        assertNotNull(Hote.images(c.window.decorView).single().drawable)
    }

    /** Job 23 : tout ce que Sérazen garde, même l'imprévu, puis tout effacer. */
    @Test
    fun ceQueJeSais() {
        Proches.ecrire(Hote.app, listOf(Proche("Paul", "0612345678", "", "")))
        Hote.poser("photos_montrees/photo____1.jpg", "x")
        Hote.poser("divers.bin", "?")
        val c = Hote.lancer(CeQueJeSaisActivity::class.java)
        val vu = Hote.textes(c)
        assertTrue(vu.containsAll(listOf("Les proches que tu as ajoutés (leur prénom, leur numéro)", "Les photos que tu as gardées")))
        assertTrue(vu.any { it.contains("que je n'avais pas annoncés dans ma liste : divers.bin.") })
        Hote.toucher(c, "Tout effacer")
        Hote.toucher(c, "Oui, efface tout")
        assertEquals("C'est fait : 3 choses effacées. Sérazen est redevenu vide, comme au premier jour.", Hote.parole())
        assertTrue(c.filesDir.listFiles()!!.isEmpty())
        assertTrue(Hote.textes(c).any { it.startsWith("Je ne garde rien pour l'instant.") })
    }

    /** Job 24 : le mode main tremblante s'écrit, et le bouton d'essai ne compte qu'une fois un rebond. */
    @Test
    fun laMainQuiTremble() {
        val m = Hote.lancer(MainsActivity::class.java)
        Hote.toucher(m, "Rendre les boutons plus faciles à toucher")
        assertEquals("tremblement", File(m.filesDir, "mains.txt").readText())
        assertTrue(Hote.textes(m).contains("c'est en place — tes boutons sont plus sûrs"))
        val essai = Hote.vue(m.window.decorView, "Touche-moi")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        essai.performClick()
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        essai.performClick()
        assertTrue(Hote.parole().startsWith("Touché — 1 fois.\n\nSi ta main a rebondi"))
        Hote.toucher(m, "Touche-moi")
        assertTrue(Hote.parole().startsWith("Touché — 2 fois."))
        // Un doigt qui a glissé bien au-delà de la tolérance ne touche pas.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val t = SystemClock.uptimeMillis()
        essai.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        essai.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 600f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Hote.parole().startsWith("Touché — 2 fois."))
        Hote.toucher(m, "Revenir aux boutons normaux")
        assertEquals("normal", File(m.filesDir, "mains.txt").readText())
    }
}
