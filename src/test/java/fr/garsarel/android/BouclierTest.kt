package fr.garsarel.android

import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import java.io.File
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BouclierTest {

    private val arnaque = "Votre colis est bloqué : frais de douane à payer, cliquez sur le lien."
    private var id = 0

    private fun bouclier() = Robolectric.buildService(Bouclier::class.java).create().get()

    /** Une notification telle qu'Android la remet au service. */
    private fun notif(appli: String, titre: String, texte: String) = StatusBarNotification(appli, appli, ++id, null,
        Process.myUid(), 0, Notification.Builder(Hote.app, "x").setContentTitle(titre).setContentText(texte).build(),
        Process.myUserHandle(), null, 1_000_000L + id)

    private fun alertes() = shadowOf(Hote.app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun journal() = File(Hote.app.filesDir, "messages_examines.txt").readLines()

    /** L'accord donné dans les réglages d'Android : Sérazen parmi les écouteurs de notifications. */
    private fun accorderLEcoute() = Settings.Secure.putString(Hote.app.contentResolver,
        "enabled_notification_listeners", "fr.garsarel.android/fr.garsarel.android.Bouclier")

    @After
    fun viderLAttente() = Bouclier.ceQuiAttend().forEach { Bouclier.ecarter(it.cle) }

    /** Job 7 : une arnaque par WhatsApp déclenche l'alerte, qui ouvre l'explication ; tout est noté sans le texte. */
    @Test
    fun lArnaqueEstSignalee() {
        val b = bouclier()
        b.onNotificationPosted(notif("com.whatsapp", "Colissimo", arnaque))
        val alerte = alertes().single()
        assertEquals("Attention — ce message veut te tromper", alerte.extras.getString(Notification.EXTRA_TITLE))
        val ouvre = shadowOf(alerte.contentIntent).savedIntent
        assertEquals(PartageActivity::class.java.name to arnaque, ouvre.component!!.className to ouvre.getStringExtra("android.intent.extra.TEXT"))
        assertTrue(journal().single().endsWith("|com.whatsapp|arnaque"))
        b.onNotificationPosted(notif("com.android.mms", "Anne", "On arrive dimanche vers midi"))
        b.onNotificationPosted(notif("com.android.mms", "Anne", "Oui"))
        b.onNotificationPosted(notif("com.exemple.jeu", "Jeu", arnaque))
        assertEquals(1, alertes().size)
        assertTrue(journal().last().endsWith("|com.android.mms|ok"))
        assertEquals(2, journal().size)
        assertEquals(4, Bouclier.ceQuiAttend().size)
    }

    /** Job 7 : aux heures calmes, seule l'arnaque passe ; le reste est noté sans alerte. */
    @Test
    fun lesHeuresCalmes() {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        Soir.ecrire(Hote.app, Soir.Reglage(true, h, (h + 1) % 24))
        val b = bouclier()
        b.onNotificationPosted(notif("com.whatsapp", "?", "Urgent : mot de passe et carte bancaire, appelez vite"))
        assertEquals(1, alertes().size)
        b.onNotificationPosted(notif("com.whatsapp", "?", "Votre colis est en route"))
        assertEquals(1, alertes().size)
        assertTrue(journal().last().endsWith("|suspect"))
    }

    /** Job 8 : l'écran du bouclier, avant l'accord puis quand il veille. */
    @Test
    fun lEcranDuBouclier() {
        val avant = Hote.lancer(BouclierActivity::class.java)
        assertTrue(Hote.textes(avant).contains("Ce que je ferais"))
        Hote.toucher(avant, "Oui, veille sur mes messages")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(avant).nextStartedActivity.action)
        accorderLEcoute()
        Hote.poser("messages_examines.txt", "05/03 à 14h07|com.whatsapp|arnaque\n05/03 à 15h00|com.android.mms|ok\n")
        val apres = Hote.textes(Hote.lancer(BouclierActivity::class.java))
        assertTrue(apres.contains("Le bouclier veille"))
        assertTrue(apres.contains("J'ai regardé 2 message(s) depuis le 05/03 à 14h07.\n1 m'ont paru dangereux — je t'avais prévenu(e).\n\nJe ne garde jamais ce qu'ils disaient."))
    }

    /** Job 9 : le courrier rangé, compté sur la Maison, écarté ou examiné. */
    @Test
    fun leCourrier() {
        Proches.ecrire(Hote.app, listOf(Proche("Paul", "0612345678", "", "")))
        val b = bouclier()
        b.onNotificationPosted(notif("com.whatsapp", "Paul", "Je passe demain, je t'embrasse"))
        b.onNotificationPosted(notif("com.whatsapp", "Inconnu", arnaque))
        b.onNotificationPosted(notif("fr.creditagricole.appli", "Ma banque", "Nouveau relevé disponible"))
        val sansAccord = Hote.lancer(TrieurActivity::class.java)
        assertTrue(Hote.textes(sansAccord).contains("il faut d'abord me laisser regarder"))
        accorderLEcoute()
        Hote.poser("premiere_fois.txt", "fait")
        assertTrue(Hote.textes(Hote.lancer(MaisonActivity::class.java)).contains("Mon courrier   3"))
        val t = Hote.lancer(TrieurActivity::class.java)
        val vu = Hote.textes(t)
        assertTrue(vu.containsAll(listOf("3 chose(s), rangées par ce qui compte", "Tes proches   1", "Des messages   1", "Ce qui peut presser   1")))
        assertTrue(vu.indexOf("Tes proches   1") < vu.indexOf("Ce qui peut presser   1"))
        Hote.toucher(t, "L'examiner")
        assertEquals("Je passe demain, je t'embrasse", shadowOf(t).nextStartedActivity.getStringExtra("android.intent.extra.TEXT"))
        Hote.toucher(t, "J'ai vu")
        assertTrue(Hote.textes(t).containsAll(listOf("2 chose(s), rangées par ce qui compte", "Personne de ta famille ne t'a écrit pour l'instant.")))
    }

    @Test
    fun leTriEtLaPastille() {
        val paul = listOf(Proche("Paul", "06 12 34 56 78", "", ""), Proche("Al", "0698765432", "", ""))
        assertEquals(Tri.FAMILLE, Tri.groupe("com.whatsapp", "PAUL", "", paul))
        assertEquals(Tri.FAMILLE, Tri.groupe("com.android.mms", "+33 6 12 34 56 78", "", paul))
        assertEquals(Tri.MESSAGE, Tri.groupe("com.whatsapp", "Alice", "salut", paul))
        assertEquals(Tri.IMPORTANT, Tri.groupe("com.exemple", "Impôts", "", paul))
        assertEquals(Tri.RECLAME, Tri.groupe("com.whatsapp", "Boutique", "Dernière chance : -30 %", paul))
        assertEquals(Tri.RESTE, Tri.groupe("com.exemple", "Météo", "Soleil", paul))
        assertEquals(listOf("", "5", "9+"), listOf(0, 5, 12).map { Pastille.texte(it) })
        assertFalse(Pastille.visible(0))
        assertEquals("un message t'attend", Pastille.enMots(1, "message"))
        assertEquals("plus de neuf photos t'attendent", Pastille.enMots(10, "photo", true))
        assertEquals(0xFF000000.toInt(), Pastille.encre(0xFFF0C48A.toInt(), 0xFFFFFFFF.toInt(), 0xFF000000.toInt()))
    }
}
