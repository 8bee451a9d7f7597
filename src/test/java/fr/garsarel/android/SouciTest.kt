/*
 * Tests the help screens. SouciActivity calls the helper whose number and first name arrive as
 * intent extras, and leads on to the ringer screen. VientVoirActivity writes a message for a saved
 * relative, or else for the house number in maison.json, and hands it to the SMS app with the
 * number cleaned. The last test covers the fallbacks when no one is saved and checks the exact
 * message text.
 */
package fr.garsarel.android

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SouciTest {

    /** Job 10 : appeler l'aidant que la Maison a passé ; sans numéro, on le dit. */
    @Test
    fun appelerLAidant() {
        // The number and first name come only from these extras; without them the screen says that
        // the number is not set yet.
        val s = Hote.lancer(SouciActivity::class.java, Intent().putExtra("numero_aide", "06 12 34 56 78").putExtra("prenom_aidant", "Paul"))
        Hote.toucher(s, "Appeler Paul")
        val appel = shadowOf(s).nextStartedActivity
        // ACTION_DIAL opens the dialler with the number filled in, rather than placing the call.
        assertEquals(Intent.ACTION_DIAL to "tel:06 12 34 56 78", appel.action to appel.data.toString())
        Hote.toucher(s, "Je n'entends pas sonner")
        assertTrue(Hote.suivant(s) is SonnerieActivity)
        val sans = Hote.lancer(SouciActivity::class.java)
        assertTrue(Hote.textes(sans).contains("Le numéro de ton aidant n'est pas encore posé — il le sera à l'installation, ensemble."))
    }

    /** Job 11 : un message prêt pour le proche, que l'application de SMS ouvre sans l'envoyer. */
    @Test
    fun prevenirUnProche() {
        Proches.ecrire(Hote.app, listOf(Proche("Paul", "+33 6 12 34 56 78", "", "")))
        val v = Hote.lancer(VientVoirActivity::class.java)
        assertTrue(Hote.textes(v).contains("Prévenir Paul"))
        // Choosing a worry fills the preview with a greeting to the relative and a sentence that
        // describes the worry.
        Hote.toucher(v, "Le téléphone ne sonne plus")
        assertTrue(Hote.textes(v).any { it.startsWith("Bonjour Paul,\n\nC'est moi. ") && it.contains(": il n'entend plus le téléphone sonner.") })
        Hote.toucher(v, "Préparer le message pour Paul")
        val sms = shadowOf(v).nextStartedActivity
        // The SMS target is the saved number with its spaces removed.
        assertEquals("smsto:+33612345678", sms.data.toString())
        // The body ends with a signature line, which is checked here as a fixed string.
        assertTrue(sms.getStringExtra("sms_body")!!.contains("· Sérazen 1.0 · EA88FFA0"))
    }

    /** Sans proche posé, le numéro de la maison sert ; sans rien, on mène à « Téléphoner ». */
    @Test
    fun quiPrevenir() {
        // With no relative saved, a house number with an empty name gives a generic button label.
        Hote.poser("maison.json", Installation.maisonEnJson("", "0611111111"))
        assertTrue(Hote.textes(Hote.lancer(VientVoirActivity::class.java)).contains("Prévenir mon proche"))
        // With no number anywhere, the only way on is to the relatives screen.
        Hote.poser("maison.json", "{}")
        val v = Hote.lancer(VientVoirActivity::class.java)
        Hote.toucher(v, "Aller à Téléphoner")
        assertTrue(Hote.suivant(v) is FamilleActivity)
        // With an empty first name the greeting is just Bonjour, the sender's name goes in
        // brackets, and the worry text x is quoted after the colon.
        assertEquals("Bonjour,\n\nC'est moi (Jo). Sérazen écrit ce message pour moi, parce que je n'arrive pas bien à expliquer : x.\n\nQuand tu peux, appelle-moi ou passe. Ce n'est pas urgent, mais je préfère que tu saches.",
            VientVoir.message(VientVoir.Souci("k", "", "x"), "Jo", "", "", ""))
    }
}
