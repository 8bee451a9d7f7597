package fr.garsarel.android

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntrainementTest {

    /** Job 25 : la scène d'arnaque passe la main au vrai moteur ; l'appel inconnu, non. */
    @Test
    fun lArnaqueSExpliquePourDeVrai() {
        val e = Hote.lancer(EntrainementActivity::class.java)
        Hote.toucher(e, "Un message d'arnaque arrive")
        Hote.toucher(e, "Ne pas répondre")
        assertTrue(Hote.textes(e).contains("C'est le bon geste"))
        Hote.toucher(e, "Voir comment je l'explique")
        val verdict = Hote.textes(Hote.suivant(e))
        assertTrue(verdict.contains("OUI, c'est très probablement une arnaque"))
        assertTrue(verdict.any { it.startsWith("Bonjour maman, j'ai changé de numéro") })

        Hote.toucher(e, "Essayer autre chose")
        Hote.toucher(e, "Un inconnu m'appelle")
        Hote.toucher(e, "Décrocher")
        assertTrue(Hote.textes(e).contains("On recommencera, sans souci"))
        assertFalse(Hote.textes(e).contains("Voir comment je l'explique"))
    }

    /** Aucun texte d'entraînement ne gronde. */
    @Test
    fun aucunMotQuiGronde() {
        for (s in Entrainement.SCENES) for (t in listOf(s.quandBon, s.quandMauvais, s.promesse))
            for (mot in Entrainement.MOTS_QUI_GRONDENT) assertFalse("${s.cle} : $mot", t.lowercase().contains(mot))
    }
}
