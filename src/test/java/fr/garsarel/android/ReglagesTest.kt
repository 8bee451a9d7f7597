/*
 * Tests the settings screens for quiet hours, ringer, text size and newly installed apps against
 * Robolectric's audio, package-manager and activity shadows. Each screen test taps a labelled
 * button and then checks the file written, the system state changed or the intent started. The
 * last three tests call the pure rules directly. Soir.dansLeCalme and Soir.lire handle quiet
 * hours, Heures handles the time-of-day moment and its tints, and Sonnerie, Vue and BatterieEnMots
 * turn measurements into advice and wording.
 */
package fr.garsarel.android

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.provider.Settings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReglagesTest {

    /** Job 14 : choisir ses heures de calme, ou ne jamais se taire. */
    @Test
    fun leCalmeDuSoir() {
        val s = Hote.lancer(SoirActivity::class.java)
        // By default only the never-quiet choice carries the check mark.
        assertTrue(Hote.textes(s).contains("✓  Ne jamais me taire"))
        Hote.toucher(s, "Dès 22 h, jusqu'à 9 h")
        // The choice is stored as oui followed by start and end in 24 h form, and the never-quiet
        // choice writes just non.
        assertEquals("oui 22 9", File(s.filesDir, "soir.txt").readText())
        assertTrue(Hote.parole().startsWith("De 22 h à 9 h du matin, je me tais"))
        assertTrue(Hote.textes(s).contains("✓  Dès 22 h, jusqu'à 9 h"))
        Hote.toucher(s, "Ne jamais me taire")
        assertEquals("non", File(s.filesDir, "soir.txt").readText())
    }

    /** Job 15 : le téléphone en silencieux, dit et remis. */
    @Test
    fun laSonnerieRemise() {
        val audio = Hote.app.getSystemService(AudioManager::class.java)!!
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        val s = Hote.lancer(SonnerieActivity::class.java)
        assertTrue(Hote.textes(s).any { it.startsWith("Ton téléphone est en mode SILENCIEUX") })
        Hote.toucher(s, "Remettre la sonnerie")
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        // The ring volume is restored to three quarters of its maximum with integer division, so a
        // maximum of 7 gives 21 / 4 = 5.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING) * 3 / 4, audio.getStreamVolume(AudioManager.STREAM_RING))
        assertTrue(Hote.textes(s).contains("Faire sonner pour essayer"))
    }

    /** Job 16 : la taille des lettres, dite, et le réglage qui l'agrandit. */
    @Test
    fun laVue() {
        val v = Hote.lancer(VueActivity::class.java)
        assertTrue(Hote.textes(v).contains("Tes lettres sont à la taille normale."))
        Hote.toucher(v, "Agrandir les lettres")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(v).nextStartedActivity.action)
    }

    /** Job 17 : une application arrivée hier est listée avec sa date et sa provenance. */
    @Test
    fun lesNouveautes() {
        // One day ago counts as recent; the second package is 61 days old and must not be listed.
        val hier = System.currentTimeMillis() - 86_400_000L
        val pm = shadowOf(Hote.app.packageManager)
        for ((paquet, quand) in listOf("com.exemple.loto" to hier, "com.exemple.vieux" to hier - 60L * 86_400_000L)) {
            pm.installPackage(PackageInfo().apply {
                packageName = paquet; firstInstallTime = quand
                applicationInfo = ApplicationInfo().apply { packageName = paquet; nonLocalizedLabel = paquet.substringAfterLast('.') }
            })
            // Each package gets an activity with a MAIN/LAUNCHER filter so that it appears as a
            // launchable app.
            pm.addActivityIfNotPresent(ComponentName(paquet, "$paquet.Main"))
            pm.addIntentFilterForActivity(ComponentName(paquet, "$paquet.Main"),
                android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // Only loto gets an install source, the Play Store package, which the screen words as
        // Venue du Play Store.
        pm.setInstallSourceInfo("com.exemple.loto", "com.android.vending", "com.android.vending")
        val n = Hote.lancer(NouveautesActivity::class.java)
        // The date line uses the French day-and-month form, such as 5 mars.
        val date = SimpleDateFormat("d MMMM", Locale.FRENCH).format(Date(hier))
        // The list of texts is passed as the failure message, so a failed run prints what the
        // screen actually showed.
        assertTrue(Hote.textes(n).toString(), Hote.textes(n).containsAll(listOf("loto", "Arrivée le $date  ·  Venue du Play Store")))
        assertFalse(Hote.textes(n).contains("vieux"))
        Hote.toucher(n, "Je ne la reconnais pas")
        // The button acts on the one listed app through a package: Uri.
        assertEquals("package:com.exemple.loto", shadowOf(n).nextStartedActivity.data.toString())
    }

    @Test
    fun lesHeuresDuCalme() {
        // 21 to 8 wraps past midnight, with the start counted in and the end left out: 23 and 7
        // are quiet, 8 and 20 are not.
        val nuit = Soir.Reglage(true, 21, 8)
        assertEquals(listOf(true, true, false, false), listOf(23, 7, 8, 20).map { Soir.dansLeCalme(nuit, it) })
        val jour = Soir.Reglage(true, 9, 17)
        assertEquals(listOf(true, false, false), listOf(9, 17, 3).map { Soir.dansLeCalme(jour, it) })
        // Equal start and end give no quiet hour, a switched-off setting is never quiet, and 24
        // falls outside every window.
        assertFalse(Soir.dansLeCalme(Soir.Reglage(true, 8, 8), 8))
        assertFalse(Soir.dansLeCalme(nuit.copy(actif = false), 23))
        assertFalse(Soir.dansLeCalme(nuit, 24))
        // An out-of-range start is clamped, so 25 becomes 23; a field that is not a number
        // switches the whole setting off.
        Hote.poser("soir.txt", "oui 25 8\n")
        assertEquals(Soir.Reglage(true, 23, 8), Soir.lire(Hote.app))
        Hote.poser("soir.txt", "oui neuf 8")
        assertEquals(Soir.ETEINT, Soir.lire(Hote.app))
        // Scam alerts get through quiet hours and suspect ones do not.
        assertTrue(Soir.laisserPasser("arnaque") && !Soir.laisserPasser("suspect"))
    }

    @Test
    fun lesMomentsDuJour() {
        // The calm flag wins at any hour; without it, 19 and 6 count as evening and 7 and 18 as
        // day.
        assertEquals(Heures.Moment.CALME, Heures.moment(12, true))
        assertEquals(listOf(Heures.Moment.SOIR, Heures.Moment.SOIR, Heures.Moment.JOUR, Heures.Moment.JOUR),
            listOf(19, 6, 7, 18).map { Heures.moment(it, false) })
        // Each RGB channel is multiplied and truncated while alpha is kept: 0x80 × 0.82 = 104.96
        // gives 0x68, 0x40 gives 0x34, 0xC0 gives 0x9D. A factor above 1 leaves the colour
        // unchanged, alpha 0x80 included.
        assertEquals(0xFF68349D.toInt(), Heures.assombrir(0xFF8040C0.toInt(), 0.82f))
        assertEquals(0x80804020.toInt(), Heures.assombrir(0x80804020.toInt(), 1.5f))
        val a = Ambiance("a", "A", "", Ambiance.CLES.associateWith { 0xFF646464.toInt() })
        val soir = Heures.teintesDuMoment(a, Heures.Moment.CALME)
        // In the calm moment bg drops from 0x64 (100) to 0x46 (70) while cream stays as it is; for
        // the day moment the very same map is returned.
        assertEquals(0xFF464646.toInt(), soir["bg"])
        assertEquals(0xFF646464.toInt(), soir["cream"])
        assertTrue(Heures.teintesDuMoment(a, Heures.Moment.JOUR) === a.teintes)
    }

    @Test
    fun laPremiereCauseQuiCompte() {
        fun geste(mode: Int = AudioManager.RINGER_MODE_NORMAL, volume: Int = 7, casque: Boolean = false, npd: Boolean = false) =
            Sonnerie.enMots(Sonnerie.Etat(mode, volume, 7, casque, npd)).geste
        // Silent or vibrate comes first, even at volume 0 with headphones. A volume of 0 or 2
        // comes next, with the third argument fixed at 7. At volume 3, headphones together with
        // do-not-disturb point to Bluetooth before do-not-disturb.
        assertEquals("remettre_la_sonnerie", geste(AudioManager.RINGER_MODE_SILENT, volume = 0, casque = true))
        assertEquals("remettre_la_sonnerie", geste(AudioManager.RINGER_MODE_VIBRATE))
        assertEquals("monter_le_son", geste(volume = 0, casque = true))
        assertEquals("monter_le_son", geste(volume = 2))
        assertEquals("voir_le_bluetooth", geste(volume = 3, casque = true, npd = true))
        assertEquals("voir_ne_pas_deranger", geste(npd = true))
        assertEquals("essayer", geste())
        // With both volume figures at 0 the volume is not judged, and the advice is simply to try.
        assertEquals("essayer", Sonnerie.enMots(Sonnerie.Etat(AudioManager.RINGER_MODE_NORMAL, 0, 0, false, false)).geste)
        assertEquals("La sonnerie est au maximum.", Sonnerie.volumeEnMots(14, 15))
        assertEquals("Je ne peux pas mesurer le volume.", Sonnerie.volumeEnMots(1, 0))

        // Scales up to 1.15 lead to the text-size advice and 1.2 to the display-size advice; at
        // 1.8 the flag chooses between trying the magnifier and turning it on.
        assertEquals(listOf("taille_du_texte", "taille_du_texte", "taille_de_l_affichage", "essayer_la_loupe", "allumer_la_loupe"),
            listOf(0.9f to false, 1.15f to false, 1.2f to false, 1.8f to true, 1.8f to false).map { Vue.conseil(it.first, it.second).geste })
        assertEquals("Tes lettres sont PLUS PETITES que la normale.", Vue.tailleEnMots(0.9f))
        assertEquals("Tes lettres sont un peu agrandies.", Vue.tailleEnMots(1.05f))

        // 60 reads as more than half, 59 as half with the charging note appended, and 19 as very
        // little with a prompt to dock.
        assertEquals("Il reste plus de la moitié de la force", BatterieEnMots.enMots(60, false))
        assertEquals("Il reste la moitié de la force · en charge sur son socle", BatterieEnMots.enMots(59, true))
        assertEquals("Il reste très peu de force — pose-la sur son socle", BatterieEnMots.enMots(19, false))
    }
}
