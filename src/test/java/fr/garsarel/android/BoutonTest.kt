package fr.garsarel.android

import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.Intent
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings
import android.content.ComponentName
import android.service.quicksettings.TileService
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoutonTest {

    /** L'accord « modifier les réglages » : ce que Android répond à Settings.System.canWrite. */
    private fun accord(oui: Boolean) = shadowOf(Hote.app.getSystemService(AppOpsManager::class.java)!!)
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Hote.app.packageName,
            if (oui) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)

    @Suppress("UNCHECKED_CAST")
    private fun couches(b: BoutonActivity) =
        BoutonActivity::class.java.getDeclaredField("couches").apply { isAccessible = true }.get(b) as List<LeBouton.Couche>

    /** Job 22 : l'inventaire mesuré, « habille mon téléphone », puis le chemin du retour. */
    @Test
    fun habillerPuisDefaire() {
        accord(false)
        val b = Hote.lancer(BoutonActivity::class.java)
        val vu = Hote.textes(b)
        assertTrue(vu.indexOf("Ce que je ne toucherai pas") < vu.indexOf("La sonnerie quand on t'appelle"))
        assertTrue(vu.contains(LeBouton.resume(couches(b))))
        Hote.toucher(b, "D'accord, habille mon téléphone")
        assertTrue(Hote.textes(b).containsAll(listOf("C'est fait",
            "•  le fond de ton écran d'accueil\n•  le fond de ton écran de réveil\n•  les couleurs du téléphone suivront ce fond\n•  le raccourci Sérazen est en place")))
        assertNotNull(shadowOf(WallpaperManager.getInstance(Hote.app)).getBitmap(WallpaperManager.FLAG_LOCK))
        val retenu = Retour.lire(File(b.filesDir, "retour.txt").readText())
        assertEquals(listOf("ligne_24", "ligne_25", "ligne_27", "ligne_35"), retenu.map { it.cle })
        assertTrue(retenu.all { it.valeur == "" })
        Hote.toucher(b, "Remettre comme c'était")
        assertTrue(Hote.parole().startsWith("Je vais remettre 2 choses :\n•  Le fond de ton écran d'accueil\n•  Le fond de ton écran de réveil"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(b).nextStartedActivity.action)
        assertFalse(File(b.filesDir, "fond_pose.txt").exists())
    }

    /** Aucune couche mesurée ne reste sans sa raison, avec ou sans l'accord des réglages. */
    @Test
    fun chaqueCoucheASaRaison() {
        for (oui in listOf(true, false)) {
            accord(oui)
            val b = Hote.lancer(BoutonActivity::class.java)
            val c = couches(b)
            assertEquals(emptyList<Int>(), LeBouton.sansExplication(c))
            assertEquals(oui, Settings.System.canWrite(Hote.app))
            assertEquals(c.sortedBy { it.ligne }, c)
            // Avec l'accord, la sonnerie n'est pourtant pas changée : on le dit.
            Hote.toucher(b, "D'accord, habille mon téléphone")
            assertEquals(oui, Hote.textes(b).any { it.contains("•  la sonnerie quand on t'appelle") })
        }
        val mots = LeBouton.resume(listOf(LeBouton.Couche(1, "a", LeBouton.Statut.TRANSFORME),
            LeBouton.Couche(2, "b", LeBouton.Statut.REFUSE, "r"), LeBouton.Couche(3, "c", LeBouton.Statut.BLOQUE, "r")))
        assertEquals("Sur ce téléphone : 1 chose que je change tout seul · 2 que je ne peux pas ou ne veux pas toucher.", mots)
        assertEquals(listOf(9), LeBouton.sansExplication(listOf(LeBouton.Couche(9, "x", LeBouton.Statut.GUIDE))))
        assertEquals(listOf(Retour.Avant("ligne_7", "x", "")),
            LeBouton.aEcrireAvant(listOf(LeBouton.Couche(7, "x", LeBouton.Statut.TRANSFORME), LeBouton.Couche(8, "y", LeBouton.Statut.GUIDE, "g")), emptyMap()))
    }

    @Test
    fun leFormatDuRetour() {
        val pas = listOf(Retour.Avant("ligne_24", "Le fond\nd'accueil", "a = b"), Retour.Avant("k", "q", ""))
        val texte = Retour.ecrire(pas)
        assertEquals("ligne_24 = Le fond d'accueil = a = b\nk = q = ", texte)
        assertEquals(listOf(Retour.Avant("ligne_24", "Le fond d'accueil", "a = b"), Retour.Avant("k", "q", "")), Retour.lire(texte))
        assertEquals(listOf(Retour.Avant("a", "b", "c = d"), Retour.Avant("e", "f", "")), Retour.lire("a = b = c = d\nsans separateur\n\ne = f"))
        assertEquals(emptyList<Retour.Avant>(), Retour.lire(null))
        val reste = Retour.cheminDuRetour(pas, mapOf("ligne_24" to "a b"))
        assertEquals(listOf("ligne_24", "k").map { it }, pas.map { it.cle })
        assertEquals(listOf(pas[0]), reste)
        assertEquals("Il n'y a rien à remettre : ton téléphone est déjà comme avant.", Retour.enMots(emptyList()))
        assertEquals("Je vais remettre une seule chose : q.", Retour.enMots(listOf(pas[1])))
    }

    /** Le raccourci Sérazen : déclaré dans le manifeste, il ramène à la Maison. */
    @Test
    fun leRaccourciRameneALaMaison() {
        val info = Hote.app.packageManager.getServiceInfo(ComponentName(Hote.app, Raccourci::class.java), 0)
        assertEquals("android.permission.BIND_QUICK_SETTINGS_TILE", info.permission)
        val tuile = Robolectric.buildService(Raccourci::class.java).create().get()
        // La barre des réglages rapides est l'hôte : elle reçoit l'écran à ouvrir.
        var recu: PendingIntent? = null
        val iqs = Class.forName("android.service.quicksettings.IQSService")
        val barre = Proxy.newProxyInstance(iqs.classLoader, arrayOf(iqs)) { _, m, args ->
            if (m.name == "startActivity") recu = args!![1] as PendingIntent; null }
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tuile, barre)
        tuile.onClick()
        assertEquals(MaisonActivity::class.java.name, shadowOf(recu!!).savedIntent.component!!.className)
    }
}
