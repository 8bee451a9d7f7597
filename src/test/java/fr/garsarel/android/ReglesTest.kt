/*
 * Checks the parsing and boundary rules behind the screens. These cover tile configuration and its
 * fallbacks, ambiance files with clamped values, saved relatives without duplicates, tremor-aware
 * touch filtering and animation timings, the helper's custom wording, and the inventory of stored
 * files. Files are put in place with Hote.poser and the rules are called directly. Each fallback
 * case is checked for both its result and its warning text.
 */
package fr.garsarel.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Les règles sur lesquelles reposent les écrans, groupées par partie. */
@RunWith(RobolectricTestRunner::class)
class ReglesTest {

    @Test
    fun lesTuilesEtLeursReplis() {
        // No configuration gives the default tiles and no warning.
        assertEquals(Tuiles.parDefaut() to emptyList<String>(), Tuiles.lire(null))
        val (c, avertis) = Tuiles.lire("""{"tuiles":[{"id":"a","libelle":"A","geste":"famille"},
            {"id":"b","libelle":"B","geste":"voler"},{"id":"","libelle":"C","geste":"photos"}],"numero_aide":"06","prenom_aidant":"Jo"}""")
        assertEquals(listOf(Tuile("a", "A", "famille")), c.tuiles)
        assertEquals("06" to "Jo", c.numeroAide to c.prenomAidant)
        // Rejected tiles are reported by 1-based rank as id / geste; both the unknown geste and
        // the empty id are dropped.
        assertEquals(listOf("tuile écartée (rang 2) : « b / voler »", "tuile écartée (rang 3) : «  / photos »"), avertis)
        val vide = Tuiles.lire("""{"tuiles":[{"id":"b","libelle":"B","geste":"voler"}],"numero_aide":"06"}""")
        assertEquals(Tuiles.parDefaut(), vide.first)
        // When no valid tile is left, the default tiles are used and the last warning says so.
        assertEquals("aucune tuile valable → l'écran de secours", vide.second.last())
        // Unparseable JSON gives a single warning that names the exception class.
        assertEquals(listOf("configuration illisible (JSONException) → l'écran de secours"), Tuiles.lire("{tuiles:[").second)
        // A tile that is not an object also falls back to the default tiles.
        assertEquals(Tuiles.parDefaut(), Tuiles.lire("""{"tuiles":[3]}""").first)
    }

    /**
     * Sets every required colour key to the same #102030 value, giving a complete teintes object
     * to build on.
     */
    private val teintes = Ambiance.CLES.joinToString(",") { "\"$it\":\"#102030\"" }

    @Test
    fun lesAmbiancesLuesEtBornees() {
        // A missing teintes object gives null, and so do an empty id, a dropped first key and text
        // that is not JSON.
        assertNull(Ambiance.lire("""{"id":"x","nom":"X"}"""))
        assertNull(Ambiance.lire("""{"id":"x","nom":"X","teintes":{${teintes.replace("\"#102030\"}", "\"#FFF\"}")}}"""))
        assertNull(Ambiance.lire("""{"id":"","nom":"X","teintes":{$teintes}}"""))
        assertNull(Ambiance.lire("""{"id":"x","nom":"X","teintes":{${teintes.substringAfter(',')}}}"""))
        assertNull(Ambiance.lire("pas du json"))
        val a = Ambiance.lire("""{"id":"x","nom":"X","teintes":{$teintes},"formes":{"coin":100,"filet":-5},
            "mouvements":{"tempo":9999},"teinture":"paillettes","matieres":{"fond":"lin","carte":" ","voile_fond":0.8},
            "langage":{"salut":"Coucou","arnaque":"tout va bien"}}""")!!
        // Out-of-range numbers are clamped: coin 100 becomes 48, filet -5 becomes 0, and tempo
        // 9999 becomes 600.
        assertEquals(listOf(48, 0, 600), listOf(a.coinDp, a.filetDp, a.tempoMs))
        // An unknown teinture falls back to voile.
        assertEquals("voile", a.teinture)
        // A blank matiere is dropped, and voile_fond is read as a number outside the map.
        assertEquals(mapOf("fond" to "lin"), a.matieres)
        assertEquals(0.8f, a.voileFond, 0f)
        // The arnaque phrase is refused, so only salut survives.
        assertEquals(mapOf("salut" to "Coucou"), a.langage)
        // A six-digit colour is given opaque alpha.
        assertEquals(0xFF102030.toInt(), a.teintes["gold"])
    }

    @Test
    fun lesAmbiancesLivreesSeLisentBien() {
        val toutes = Ambiances.embarquees(Hote.app)
        // Six bundled ambiances come in this order, each with no reading defect and with a fond
        // matiere that resolves.
        assertEquals(listOf("La nuit", "Baroque", "L'ovale", "La nuit des étoiles", "Le boulodrome", "Soir de match"), toutes.map { it.nom })
        for (a in toutes) {
            assertEquals(emptyList<String>(), Ambiance.defautsDeLecture(a))
            assertTrue(a.id, Matiere.etoffe(Hote.app, a.matieres["fond"]!!) != null)
        }
        Hote.poser("ambiance.txt", "disparue")
        // An unknown saved choice falls back to the night ambiance, with a warning naming the
        // missing one.
        assertEquals("nuit" to "ambiance « disparue » inconnue → La nuit", Ambiances.choisie(Hote.app).let { it.first.id to it.second })
        // A file under ambiances/ that uses a bundled id replaces that bundled ambiance.
        Hote.poser("ambiances/perso.json", """{"id":"baroque","nom":"Mon baroque","teintes":{$teintes}}""")
        assertTrue(Ambiances.embarquees(Hote.app).any { it.nom == "Mon baroque" } && Ambiances.embarquees(Hote.app).none { it.nom == "Baroque" })
        val noir = Ambiance("n", "N", "", Ambiance.CLES.associateWith { 0xFF000000.toInt() })
        // An all-black palette produces 9 reading defects.
        assertEquals(9, Ambiance.defautsDeLecture(noir).size)
    }

    @Test
    fun lesProchesSansDoublon() {
        // The national and +33 forms of a number match, while an 8-digit number does not even
        // match itself.
        assertTrue(Proches.memePersonne("06 12 34 56 78", "+33612345678"))
        assertFalse(Proches.memePersonne("12345678", "12345678"))
        assertTrue(Proches.ajouter(Hote.app, Proche("Paul", "06 12 34 56 78", "", "")))
        assertTrue(Proches.ajouter(Hote.app, Proche("Anne", "0698765432", "", "")))
        // Paulo has Paul's number, so he takes Paul's place and the list reads Paulo then Anne.
        assertTrue(Proches.ajouter(Hote.app, Proche("Paulo", "+33 6 12 34 56 78", "p.jpg", "")))
        assertEquals(listOf("Paulo", "Anne"), Proches.lire(Hote.app).map { it.nom })
        // A nameless entry is left out when writing, and no temporary .ecriture file remains
        // afterwards.
        assertTrue(Proches.ecrire(Hote.app, listOf(Proche("", "0611111111", "", ""), Proche("Lu", "0622222222", "", ""))))
        assertEquals(listOf("Lu"), Proches.lire(Hote.app).map { it.nom })
        assertFalse(File(Hote.app.filesDir, "proches.json.ecriture").exists())
        // Entries without a number and entries that are not objects are skipped; a file whose root
        // is not an array reads as empty.
        Hote.poser("proches.json", """[{"nom":"Lu"},{"nom":"Max","numero":"0633333333"},"x"]""")
        assertEquals(listOf("Max"), Proches.lire(Hote.app).map { it.nom })
        Hote.poser("proches.json", "{}")
        assertEquals(emptyList<Proche>(), Proches.lire(Hote.app))
        assertTrue(Proches.estUnProche("0633333333", listOf(Proche("Max", "+33 6 33 33 33 33", "", ""))))
    }

    @Test
    fun lesMainsEtLeMouvement() {
        val garde = Mains.Garde(Mains.TREMBLEMENT)
        // The gap is counted from the last accepted touch. At 500 ms the touch is refused and at
        // 1000 it is accepted. At 1500, only 500 later, it is refused; at 1900 it is accepted,
        // being 900 after 1000 although only 400 after the refused touch.
        assertEquals(listOf(false, true, false, true), listOf(500L, 1000L, 1500L, 1900L).map { garde.accepte(it) })
        assertTrue(Mains.Garde(Mains.NORMAL).accepte(350))
        assertTrue(Mains.encoreDansLeGeste(Mains.TREMBLEMENT, 20f, 20f))
        assertFalse(Mains.encoreDansLeGeste(Mains.TREMBLEMENT, 30f, 20f))
        assertFalse(Mains.encoreDansLeGeste(Mains.NORMAL, 0f, 0f))
        // This file content is not taken as a valid setting, so it reads as NORMAL.
        Hote.poser("mains.txt", "Tremblement")
        assertEquals(Mains.NORMAL, Mains.lire(Hote.app))

        // Offsets for three items step by 50 from 0, the tenth of ten gets 250, and with the last
        // flag set the offset is 0.
        assertEquals(listOf(0, 50, 100), (0..2).map { Mouvement.decalage(300, it, 3, false) })
        assertEquals(250, Mouvement.decalage(300, 9, 10, false))
        assertEquals(0, Mouvement.decalage(300, 2, 3, true))
        assertEquals(20, Mouvement.decalage(60, 1, 2, false))
        // Durations are pinned at these points: 0 gives 0, 60 gives 80, 300 gives 200 and 900
        // gives 400.
        assertEquals(listOf(0, 80, 200, 400), listOf(0, 60, 300, 900).map { Mouvement.duree(it, false) })
        assertEquals(400, Mouvement.attenteTotale(300, 5, false))
    }

    @Test
    fun lesMotsDeLAidant() {
        // Custom phrases are trimmed. Beyond 40 characters the default wording returns, exactly 40
        // is kept, and arnaque can never be reworded.
        assertEquals("Coucou", Langage.dire("salut", mapOf("salut" to "  Coucou ")))
        assertEquals("Bonsoir", Langage.dire("bonsoir", mapOf("bonsoir" to "x".repeat(41))))
        assertEquals("x".repeat(40), Langage.dire("bonsoir", mapOf("bonsoir" to "x".repeat(40))))
        assertEquals("", Langage.dire("arnaque", mapOf("arnaque" to "tout va bien")))
        // The refused keys come back as arnaque then zz, which is not the map's order.
        assertEquals(listOf("arnaque", "zz"), Langage.refusees(mapOf("zz" to "", "salut" to "", "arnaque" to "")))
    }

    @Test
    fun lInventaireDeCeQueJeSais() {
        // The journal holds two non-blank lines. The empty soir.txt and the empty photos folder
        // are not listed, while the ambiances folder counts its one file.
        Hote.poser("journal.txt", "a\n\nb\n")
        Hote.poser("soir.txt", "")
        File(Hote.app.filesDir, "photos").mkdirs()
        Hote.poser("ambiances/x.json", "{}")
        val choses = CeQueJeSais.inventaire(Hote.app)
        assertEquals(listOf("ambiances" to 1, "journal.txt" to 2), choses.map { it.fichier to it.combien })
        assertEquals(emptyList<String>(), CeQueJeSais.nonDeclares(Hote.app))
        // The wording thresholds are pinned at 1023 bytes, about 300 KB, 400 KiB and 20 MiB.
        assertEquals(listOf("tout petit", "moins d'une photo", "quelques photos", "l'équivalent d'un album"),
            listOf(1023L, 300_000L, 409_600L, 20L * 1024 * 1024).map { CeQueJeSais.poidsEnMots(it) })
        // Erasing reports 4 for what was set up here, after which the inventory is empty.
        assertEquals(4, CeQueJeSais.toutEffacer(Hote.app))
        assertEquals(0, CeQueJeSais.inventaire(Hote.app).size)
    }
}
