package fr.garsarel.android

import android.app.WallpaperManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AmbianceTest {

    private fun fichier(nom: String) = File(Hote.app.filesDir, nom)

    /** Job 20 puis 21 : choisir une ambiance, puis la poser en fond d'écran. */
    @Test
    fun choisirPuisPoserLeFond() {
        for (nom in listOf("Baroque", "Soir de match")) {
            val choix = Hote.lancer(AmbianceActivity::class.java)
            assertTrue(Hote.textes(choix).containsAll(listOf("La nuit", "Baroque", "La nuit des étoiles",
                "L'ovale", "Le boulodrome", "Soir de match")))
            Hote.toucher(choix, nom)
            val id = fichier("ambiance.txt").readText()
            assertEquals(nom, Palette.vivante!!.nom)
            val fond = Hote.suivant(choix)
            assertTrue(fond is FondActivity)
            Hote.toucher(fond, "Oui, habille mon téléphone")
            assertTrue(Hote.parole(), Hote.parole().startsWith("C'est fait"))
            assertEquals(id, fichier("fond_pose.txt").readText())
            val wm = shadowOf(WallpaperManager.getInstance(Hote.app))
            assertNotNull(wm.getBitmap(WallpaperManager.FLAG_SYSTEM))
        }
        assertNotEquals(Ecran.CORPS_GRAS, Ecran.titre(Hote.lancer(AmbianceActivity::class.java)))
    }
}
