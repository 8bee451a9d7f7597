package fr.garsarel.android

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import org.json.JSONObject

/** Une ambiance partagée : des teintes toujours complètes (jamais de repli à
 * mi-chemin), des matières optionnelles (fond, carte, filet), un langage
 * optionnel (les clés ouvertes de Langage). Les réglages d'ouverture (voile,
 * coin, filet, tempo, teinture) ont des défauts consignés dans les constantes
 * ci-dessous. */
data class Ambiance(
    val id: String,
    val nom: String,
    val sousTitre: String,
    val teintes: Map<String, Int>,
    val matieres: Map<String, String> = emptyMap(),
    val voileFond: Float = 0.55f,
    val voileCarte: Float = 0.7f,
    val coinDp: Int = COIN_DEFAUT,
    val filetDp: Int = FILET_DEFAUT,
    val tempoMs: Int = TEMPO_DEFAUT,
    val teinture: String = TEINTURE_DEFAUT,
    val langage: Map<String, String> = emptyMap()
) {
    companion object {
        /** Défauts consignés. Garde-fous dans lire() : bornes aux valeurs _MAX,
         * teinture hors liste → défaut. */
        const val COIN_DEFAUT = 16        // dp
        const val COIN_MAX = 48
        const val FILET_DEFAUT = 2        // dp
        const val FILET_MAX = 8
        const val TEMPO_DEFAUT = 0        // ms
        const val TEMPO_MAX = 600
        const val TEINTURE_DEFAUT = "voile"

        /** Les huit clés de teintes — une clé manquante ou mal formée rend
         * l'ambiance entière illisible. */
        val CLES = listOf("bg", "panel", "panel2", "ligne", "ligne_vive", "cream", "soft", "gold")
        val TEINTURES = setOf("voile", "grain")

        fun lire(json: String?): Ambiance? {
            // A null or blank input returns null without trying to parse.
            if (json.isNullOrBlank()) return null
            // Tout échec de lecture rend null.
            return try {
                val o = JSONObject(json)
                val id = o.optString("id")
                val nom = o.optString("nom")
                // With no "teintes" object the whole ambiance is rejected.
                val t = o.optJSONObject("teintes") ?: return null
                if (id.isNullOrBlank() || nom.isNullOrBlank()) return null
                // Chaque clé exigée DOIT être là et au format #RRGGBB.
                val teintes = HashMap<String, Int>()
                for (cle in CLES) {
                    // optString returns "" for a missing key, which fails the pattern and rejects
                    // the ambiance.
                    val hex = try { t.optString(cle) } catch (_: Exception) { return null }
                    // Exactly six hex digits, so no alpha channel can be given.
                    if (!hex.matches(Regex("^#[0-9A-Fa-f]{6}$"))) return null
                    teintes[cle] = couleur(hex)
                }
                // Matières optionnelles : valeurs non vides prises telles quelles.
                val m = o.optJSONObject("matieres")
                val matieres = HashMap<String, String>()
                var voileFond = 0.55f
                var voileCarte = 0.7f
                if (m != null) {
                    for (cle in listOf("fond", "carte", "filet")) {
                        val v = m.optString(cle)
                        if (!v.isNullOrBlank()) matieres[cle] = v
                    }
                    // The veils are only read when "matieres" exists. Otherwise they keep the same
                    // defaults as the constructor.
                    voileFond = m.optDouble("voile_fond", 0.55).toFloat()
                    voileCarte = m.optDouble("voile_carte", 0.7).toFloat()
                }
                // Réglages ouverts : bornés, défaut si absent.
                val f = o.optJSONObject("formes")
                // optInt falls back to the default on a missing or non-numeric value. A value of
                // 100 becomes 48, and -5 becomes 0.
                val coinDp = (f?.optInt("coin", COIN_DEFAUT) ?: COIN_DEFAUT).coerceIn(0, COIN_MAX)
                val filetDp = (f?.optInt("filet", FILET_DEFAUT) ?: FILET_DEFAUT).coerceIn(0, FILET_MAX)
                val mv = o.optJSONObject("mouvements")
                val tempoMs = (mv?.optInt("tempo", TEMPO_DEFAUT) ?: TEMPO_DEFAUT).coerceIn(0, TEMPO_MAX)
                // Any teinture outside TEINTURES, including a misspelling, falls back to "voile".
                val teinture = o.optString("teinture", TEINTURE_DEFAUT)
                    .takeIf { it in TEINTURES } ?: TEINTURE_DEFAUT
                // Langage optionnel : les clés ouvertes du lexique (Langage.OUVERTES)
                // prises si non vides, les autres ignorées.
                val lg = o.optJSONObject("langage")
                val langage = HashMap<String, String>()
                if (lg != null) {
                    // Only keys listed in Langage.OUVERTES are read. Other keys in "langage" are
                    // ignored.
                    for (cle in Langage.OUVERTES) {
                        val v = lg.optString(cle)
                        if (!v.isNullOrBlank()) langage[cle] = v
                    }
                }
                // A missing sous_titre becomes an empty string rather than a rejection.
                Ambiance(id, nom, o.optString("sous_titre"), teintes, matieres,
                    voileFond, voileCarte, coinDp, filetDp, tempoMs, teinture, langage)
            } catch (_: Exception) {
                null
            }
        }

        /** "#RRGGBB" → 0xAARRGGBB Android, opaque. */
        fun couleur(hex: String): Int = 0xFF000000.toInt() or hex.substring(1).toInt(16)

        /** Luminance relative et contraste au sens WCAG 2.1, sur des canaux 8 bits. */
        private fun lin(c: Int): Double {
            val s = c / 255.0
            return if (s <= 0.03928) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
        }

        fun luminance(c: Int): Double =
            0.2126 * lin((c shr 16) and 0xFF) +
            0.7152 * lin((c shr 8) and 0xFF) +
            0.0722 * lin(c and 0xFF)

        fun contraste(a: Int, b: Int): Double {
            val la = luminance(a)
            val lb = luminance(b)
            // The ratio runs from 1 to 21. White on black gives 1.05 / 0.05 = 21, and same on same
            // gives 1.
            return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
        }

        /** Les paires texte × fond dont le contraste est sous le seuil
         * (4,5 pour cream et soft, 3 pour gold), une ligne par défaut trouvé. */
        fun defautsDeLecture(a: Ambiance): List<String> {
            val out = ArrayList<String>()
            for (f in listOf("bg", "panel", "panel2")) {
                for ((m, seuil) in listOf("cream" to 4.5, "soft" to 4.5, "gold" to 3.0)) {
                    // This needs every CLES key in teintes, which lire() guarantees.
                    val r = contraste(a.teintes[m]!!, a.teintes[f]!!)
                    if (r < seuil) out.add("%s : %s sur %s = %.2f (seuil %.1f)".format(a.id, m, f, r, seuil))
                }
            }
            return out
        }
    }
}
