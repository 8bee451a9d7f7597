package fr.garsarel.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallationTest {

    /** Job 2 : l'installation, de la première question au récapitulatif, puis la Maison. */
    @Test
    fun installerDeboutEnBout() {
        val p = Hote.lancer(PremiereFoisActivity::class.java)
        Hote.saisir(p, "Ton prénom", "  Jeanne  ")
        Hote.toucher(p, "C'est bien mon prénom")
        assertTrue(Hote.textes(p).contains("Qui est là pour toi ?"))
        Hote.saisir(p, "Son prénom", "Paul")
        Hote.saisir(p, "Son numéro", "+33 6 12 34 56 78")
        Hote.toucher(p, "Ajouter cette personne")
        assertEquals("Paul est posé. Tu pourras l'appeler en touchant son prénom.", Hote.parole())
        assertEquals(listOf(Proche("Paul", "06 12 34 56 78", "", "")), Proches.lire(p))
        val maison = Tuiles.lire(File(p.filesDir, "maison.json").readText()).first
        assertEquals("Paul" to "06 12 34 56 78", maison.prenomAidant to maison.numeroAide)
        Hote.toucher(p, "Passer cette question")
        Hote.toucher(p, "Baroque")
        assertEquals("baroque", File(p.filesDir, "ambiance.txt").readText())
        Hote.toucher(p, "Non, laisse tout sonner")
        Hote.toucher(p, "Une autre fois")
        val recap = Hote.textes(p).joinToString("\n")
        assertTrue(recap, recap.contains("Je t'appellerai Jeanne\n•  Un proche : Paul (06 12 34 56 78)\n•  L'ambiance : Baroque"))
        Hote.toucher(p, "C'est bon, on y va")
        assertTrue(File(p.filesDir, "premiere_fois.txt").exists())
        assertTrue(Hote.suivant(p) is MaisonActivity)
        assertTrue(p.isFinishing)
    }

    /** Un numéro faux ou un prénom vide n'est pas posé. */
    @Test
    fun unProcheIncompletNEstPasPose() {
        val p = Hote.lancer(PremiereFoisActivity::class.java)
        Hote.toucher(p, "Passer cette question")
        Hote.saisir(p, "Son prénom", "Paul")
        Hote.saisir(p, "Son numéro", "12 34")
        Hote.toucher(p, "Ajouter cette personne")
        assertTrue(Hote.parole().startsWith("Ce numéro ne ressemble pas à un numéro français."))
        Hote.saisir(p, "Son prénom", "   ")
        Hote.saisir(p, "Son numéro", "0612345678")
        Hote.toucher(p, "Ajouter cette personne")
        assertTrue(Hote.parole().startsWith("Il me faut son prénom"))
        assertTrue(Proches.lire(p).isEmpty())
    }

    @Test
    fun lesNumerosEtLesPrenoms() {
        assertTrue(Installation.numeroValable("06 12 34 56 78"))
        assertTrue(Installation.numeroValable("+33 6 12 34 56 78"))
        assertTrue(Installation.numeroValable("0033 6 12 34 56 78"))
        assertFalse(Installation.numeroValable("6 12 34 56 78"))
        assertFalse(Installation.numeroValable("16 12 34 56 78"))
        assertFalse(Installation.numeroValable("0033 6 12 34 56"))
        assertEquals("06 12 34 56 78", Installation.numeroEnClair("0033612345678"))
        assertEquals("06 12 34 56 78", Installation.numeroEnClair("06.12.34.56.78"))
        assertEquals("12 34", Installation.numeroEnClair(" 12 34 "))
        assertEquals("Jean Paul", Installation.prenomPropre("  Jean \n  Paul "))
        assertEquals(24, Installation.prenomPropre("x".repeat(30)).length)
    }

    @Test
    fun leRecapitulatifEtCeQuiManque() {
        val paul = Proche("Paul", "0612345678", "", "")
        assertEquals(listOf("Je ne connais pas encore ton prénom", "Aucun proche posé — « Téléphoner » restera vide",
            "L'ambiance : La nuit", "Tous les appels sonneront, comme avant"),
            Installation.recapitulatif("", emptyList(), "La nuit", false))
        assertEquals("2 proches : Paul, Anne",
            Installation.recapitulatif("Jo", listOf(paul, Proche("Anne", "0698765432", "", "")), "x", true)[1])
        assertEquals("Les appels d'inconnus ne feront plus sonner", Installation.recapitulatif("Jo", listOf(paul), "x", true)[3])
        assertEquals(2, Installation.ceQuiManque("", emptyList()).size)
        assertTrue(Installation.ceQuiManque("Jo", listOf(paul)).isEmpty())
        assertEquals("[{\"nom\":\"Paul\",\"numero\":\"0612345678\",\"photo\":\"\",\"visio\":\"\"}]",
            Installation.prochesEnJson(listOf(paul, Proche(" ", "0611111111", "", ""))).replace(Regex("\\s"), ""))
    }
}
