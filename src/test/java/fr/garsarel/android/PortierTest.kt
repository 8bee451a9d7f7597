/*
 * Covers call screening in two parts. The Portier service answers each screened call: it silences
 * numbers that are not among the saved relatives, lets relatives ring, and writes each decision to
 * appels_filtres.txt. PortierActivity sends the user to the relatives screen when none are saved,
 * requests the call-screening role while it is not held, and lists the log once the role is held.
 */
package fr.garsarel.android

import android.app.role.RoleManager
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder

@RunWith(RobolectricTestRunner::class)
class PortierTest {

    /** Job 12 : un inconnu arrive en silence, un proche sonne ; personne n'est rejeté, tout est noté. */
    @Test
    fun lePortierFiltreSansRejeter() {
        Proches.ecrire(Hote.app, listOf(Proche("Paul", "+33 6 12 34 56 78", "", "")))
        // The unknown number is silenced; 0612345678 matches the relative saved as +33 6 12 34 56
        // 78, so it rings.
        for ((numero, silence) in listOf("0699999999" to true, "0612345678" to false)) {
            // A fresh service is built for each call, so each response read back belongs to that
            // call alone.
            val portier = Robolectric.buildService(Portier::class.java).create().get()
            portier.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:$numero")).build())
            val r = shadowOf(portier).lastRespondToCallInput.get().callResponse
            assertEquals(silence, r.silenceCall)
            // In neither case may the call be rejected, disallowed or left out of the call log.
            assertFalse(r.rejectCall || r.disallowCall || r.skipCallLog)
        }
        // Each log line starts with a time field; dropping it leaves number|decision in the order
        // the calls came in.
        val registre = File(Hote.app.filesDir, "appels_filtres.txt").readLines().map { it.substringAfter("|") }
        assertEquals(listOf("0699999999|mis en silence", "0612345678|laissé sonner"), registre)
    }

    /** Job 13 : l'écran demande le rôle au système, puis montre ce qui a été filtré. */
    @Test
    fun lEcranDuPortier() {
        val sansProche = Hote.lancer(PortierActivity::class.java)
        Hote.toucher(sansProche, "Ajouter mes proches d'abord")
        assertTrue(Hote.suivant(sansProche) is FamilleActivity)
        Proches.ecrire(Hote.app, listOf(Proche("Paul", "0612345678", "", "")))
        val roles = shadowOf(Hote.app.getSystemService(RoleManager::class.java)!!)
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val p = Hote.lancer(PortierActivity::class.java)
        // With one relative saved and the role available but not held, the screen states the rule
        // together with the count of relatives.
        assertTrue(Hote.textes(p).contains("Les 1 personnes posées dans « Téléphoner » sonnent normalement. Tous les autres arrivent en silence. Je ne regarde pas le répertoire du téléphone : seulement ceux que vous avez mis dans Sérazen."))
        Hote.toucher(p, "Oui, veille sur mes appels")
        // The role request is started for a result with request code 1.
        assertEquals(1, shadowOf(p).nextStartedActivityForResult.requestCode)
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        // A log line reads date|number|decision; once the role is held, the screen shows it as a
        // bullet line with a dash and a colon.
        Hote.poser("appels_filtres.txt", "05/03 à 14h07|0699999999|mis en silence\n")
        val veille = Hote.textes(Hote.lancer(PortierActivity::class.java))
        assertTrue(veille.containsAll(listOf("Le portier veille", "•  05/03 à 14h07 — 0699999999 : mis en silence")))
    }
}
