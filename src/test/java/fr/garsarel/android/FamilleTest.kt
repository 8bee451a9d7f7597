package fr.garsarel.android

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FamilleTest {

    /** Job 3 : toucher un proche, puis l'appeler, le voir ou lui écrire. */
    @Test
    fun appelerUnProche() {
        Proches.ecrire(Hote.app, listOf(Proche("Paul", "06 12 34 56 78", "", "oui"), Proche("Anne", "0698765432", "", "")))
        val f = Hote.lancer(FamilleActivity::class.java)
        Hote.toucher(f, "Paul")
        val choix = ShadowDialog.getLatestDialog()
        assertTrue(Hote.textes(choix.window!!.decorView).containsAll(listOf("Appeler Paul", "Voir Paul en vidéo", "Écrire à Paul")))
        Hote.toucher(choix, "Appeler Paul")
        val appel = shadowOf(f).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:06 12 34 56 78", appel.action to appel.data.toString())
        Hote.toucher(f, "Anne")
        assertTrue(Hote.textes(ShadowDialog.getLatestDialog().window!!.decorView).none { it.contains("vidéo") })
        Hote.toucher(ShadowDialog.getLatestDialog(), "Écrire à Anne")
        assertEquals("smsto:0698765432", shadowOf(f).nextStartedActivity.data.toString())
    }

    /** Sans proche : qui les ajoutera, et le répertoire du téléphone. */
    @Test
    fun sansProche() {
        Hote.poser("maison.json", Installation.maisonEnJson("Lucie", "0612345678"))
        val f = Hote.lancer(FamilleActivity::class.java)
        assertTrue(Hote.textes(f).any { it.contains("C'est Lucie qui les ajoutera") })
        Hote.toucher(f, "Ouvrir mon répertoire")
        assertEquals(Intent.CATEGORY_APP_CONTACTS, shadowOf(f).nextStartedActivity.selector!!.categories.single())
    }
}
