/*
 * Drives the app's start-up and home screen under Robolectric. One test follows the activity that
 * the manifest declares as MAIN/LAUNCHER to whatever screen it opens at once, and expects the name
 * question there. The other test puts the first-run marker in place and then checks the home
 * screen's texts and its help button. Native graphics mode is set so that captured screens draw
 * real pixels.
 */
package fr.garsarel.android

import android.app.Activity
import android.content.Intent
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MaisonTest {

    /** Le démarrage : l'activité que le manifeste nomme MAIN/LAUNCHER, puis l'écran qu'elle ouvre. */
    @Test
    @Suppress("UNCHECKED_CAST")
    fun demarrer() {
        // single() fails the test unless exactly one activity of this package answers a
        // MAIN/LAUNCHER intent.
        val lanceur = Hote.app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Hote.app.packageName), 0)
            .single().activityInfo.name
        var ecran: Activity = Hote.lancer(Class.forName(lanceur) as Class<Activity>)
        println("== ${ecran.javaClass.simpleName}\n" + Hote.textes(ecran).joinToString("\n"))
        // The launcher may hand over straight away to another screen, and only that one step is
        // followed, so the name question must be on the first or second screen.
        if (shadowOf(ecran).peekNextStartedActivity() != null) {
            ecran = Hote.suivant(ecran)
            println("== ${ecran.javaClass.simpleName}\n" + Hote.textes(ecran).joinToString("\n"))
        }
        println("(image : ${Hote.photographier(ecran, "ecran").absolutePath})")
        assertTrue(Hote.textes(ecran).contains("Comment tu t'appelles ?"))
    }

    @Test
    fun accueil() {
        // With the first-run marker present, the home screen must stay put, so no next activity is
        // expected.
        Hote.poser("premiere_fois.txt", "fait")
        val maison = Hote.lancer(MaisonActivity::class.java)
        assertEquals(null, shadowOf(maison).nextStartedActivity)
        val tuiles = Tuiles.parDefaut().tuiles.map { it.libelle }
        // The greeting is recomputed with the same hour rule the screen uses, so that 19 h gives
        // Bonsoir and 10 h gives Bonjour, and the test passes at any hour.
        val jour = Heures.moment(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), false) == Heures.Moment.JOUR
        assertEquals(listOf(if (jour) "Bonjour" else "Bonsoir", "Ma maison") + tuiles, Hote.textes(maison).filter { it.isNotBlank() })

        // Once maison.json holds a helper's name and number, the trouble screen offers a call
        // button named after that helper.
        Hote.poser("maison.json", Installation.maisonEnJson("Paul", "06 12 34 56 78"))
        val posee = Hote.lancer(MaisonActivity::class.java)
        Hote.toucher(posee, "Quelque chose ne va pas ?")
        assertTrue(Hote.textes(Hote.suivant(posee)).contains("Appeler Paul"))
    }
}
