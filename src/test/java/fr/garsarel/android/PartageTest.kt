/*
 * Checks what PartageActivity does with content that another app shares through ACTION_SEND. A
 * shared text gets a scam verdict, the helper from maison.json can be called, and the journal
 * notes the category. A shared image is kept, and tapping a saved relative files it in that
 * relative's album before the photos screen opens. The last test calls Arnaque.analyser directly
 * and covers its four categories (arnaque, suspect, pub, ok) together with their reasons.
 */
package fr.garsarel.android

import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PartageTest {

    /**
     * A child-impersonation text that asks for money; besides the verdict, the screen must also
     * show it word for word.
     */
    private val arnaque = "Bonjour maman, j'ai changé de numéro, mon téléphone est cassé. Peux-tu m'avancer 300 euros ?"

    /** Job 6 : un texte partagé reçoit son verdict, et « En parler à » appelle l'aidant. */
    @Test
    fun unTextePartageEstJuge() {
        Hote.poser("maison.json", Installation.maisonEnJson("Paul", "06 12 34 56 78"))
        val p = Hote.lancer(PartageActivity::class.java, Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arnaque))
        val vu = Hote.textes(p)
        assertTrue(vu.containsAll(listOf("OUI, c'est très probablement une arnaque", "tu as bien fait de me le montrer — ne réponds pas", arnaque)))
        Hote.toucher(p, "En parler à Paul")
        // The dial Uri uses the number exactly as it is written in maison.json, spaces included.
        assertEquals("tel:06 12 34 56 78", shadowOf(p).nextStartedActivity.data.toString())
        // The journal gets one line with the category alone; the shared text itself is not written
        // there.
        assertEquals("message analysé : arnaque\n", File(p.filesDir, "journal.txt").readText())
    }

    /** Job 6 : une photo partagée est gardée, puis rangée avec celles d'un proche. */
    @Test
    fun unePhotoPartageeEstGardeeEtRangee() {
        Proches.ecrire(Hote.app, listOf(Proche("Marie Claire", "0612345678", "", "")))
        val uri = Uri.parse("content://messagerie/photo/7")
        // Robolectric's content resolver returns these three bytes when the activity opens the
        // shared Uri.
        shadowOf(Hote.app.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        val p = Hote.lancer(PartageActivity::class.java, Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri))
        assertTrue(Hote.textes(p).contains("Je l'ai gardée"))
        Hote.toucher(p, "Marie Claire")
        // Exactly one file must land in photos_montrees, and its name must give back the chosen
        // relative's name through Albums.personneDe.
        val gardees = File(p.filesDir, "photos_montrees").listFiles()!!.map { it.name }
        assertEquals("Marie Claire", Albums.personneDe(gardees.single()))
        assertTrue(Hote.suivant(p) is PhotosActivity)
    }

    @Test
    fun lesQuatreVerdicts() {
        val a = Arnaque.analyser(arnaque)
        assertEquals("arnaque", a.categorie)
        // The impersonation reason comes first, ahead of any other reason found in the same text.
        assertTrue(a.raisons.first().startsWith("Quelqu'un se fait passer pour ton enfant"))
        val s = Arnaque.analyser("Merci de rappeler le 06 12 34 56 78")
        assertEquals("suspect", s.categorie)
        // Reasons are listed in order, and the phone-number reason comes last here.
        assertEquals("Il contient un numéro de téléphone à rappeler.", s.raisons.last())
        val pub = Arnaque.analyser("Nos soldes d'hiver : code promo dans la newsletter. Se désinscrire.")
        assertEquals("pub" to listOf("Il parle de promotions et propose de se désinscrire : c'est une publicité, pas une arnaque."),
            pub.categorie to pub.raisons)
        val ok = Arnaque.analyser("On passe dimanche avec les enfants")
        assertEquals("ok" to emptyList<String>(), ok.categorie to ok.raisons)
        // Promotional words combined with an urgent tone give suspect, not pub.
        assertEquals("suspect", Arnaque.analyser("Soldes et promo : urgent !").categorie)
        // Un signe ne compte qu'en mot entier, et une phrase écrite deux fois (avec ou sans accents) ne compte qu'une fois.
        assertEquals("ok", Arnaque.analyser("On se retrouve au café à midi").categorie)
        // A changed number with no request for money stays at suspect, not arnaque.
        assertEquals("suspect", Arnaque.analyser("Coucou c'est Léa, j'ai changé de numéro").categorie)
    }
}
