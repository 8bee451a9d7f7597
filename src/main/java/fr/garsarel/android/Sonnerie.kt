package fr.garsarel.android

import android.media.AudioManager

/**
 * La sonnerie.
 *
 * Pourquoi le téléphone ne sonne-t-il pas ? On regarde :
 *   - le mode de sonnerie (silencieux / vibreur / allumé) ;
 *   - le volume, à quoi il est réglé ;
 *   - si un casque ou une enceinte ne «volent» pas le son ;
 *   - si « Ne pas déranger » est allumé.
 */
object Sonnerie {

    data class Etat(
        val mode: Int,            // AudioManager.RINGER_MODE_*
        val volume: Int,          // volume actuel de la sonnerie
        val volumeMax: Int,       // volume maximal de la sonnerie
        val casque: Boolean,      // un casque / une enceinte sans fil est-il branché ?
        val nePasDeranger: Boolean,
    )

    /** Ce qu'on dit de la sonnerie, et le geste proposé. */
    data class Constat(val phrase: String, val geste: String)

    /**
     * The first matching cause wins. Silent and vibrate modes are reported before volume. A
     * headset is mentioned only when the volume is fine. Do Not Disturb is mentioned only when
     * nothing else explains the silence.
     */
    fun enMots(e: Etat): Constat = when {
        e.mode == AudioManager.RINGER_MODE_SILENT -> Constat(
            "Ton téléphone est en mode SILENCIEUX : il ne sonne pas du tout, " +
                "même pour tes proches. C'est sûrement arrivé sans que tu le veuilles " +
                "— un bouton appuyé dans la poche, cela suffit.",
            "remettre_la_sonnerie"
        )
        e.mode == AudioManager.RINGER_MODE_VIBRATE -> Constat(
            "Ton téléphone est en VIBREUR : il bouge dans la poche, mais il ne fait " +
                "aucun bruit. Si tu le poses sur la table, tu ne peux pas l'entendre.",
            "remettre_la_sonnerie"
        )
        /**
         * The volumeMax > 0 test also guards the division in the next branch.
         */
        e.volumeMax > 0 && e.volume == 0 -> Constat(
            "Le volume de la sonnerie est à ZÉRO. Le téléphone veut bien sonner, " +
                "mais sans aucun son.",
            "monter_le_son"
        )
        /**
         * This uses an integer percentage. For example, 2 of 7 gives 200/7 = 28, which counts as
         * low. 3 of 7 gives 42, which passes.
         */
        e.volumeMax > 0 && e.volume * 100 / e.volumeMax < 30 -> Constat(
            "Le volume de la sonnerie est très bas (moins d'un tiers). Dans une " +
                "autre pièce, tu ne l'entendras pas.",
            "monter_le_son"
        )
        e.casque -> Constat(
            "Un casque ou une enceinte sans fil est relié à ton téléphone : la " +
                "sonnerie part DEDANS, pas dans le téléphone. C'est pour cela que " +
                "la pièce reste silencieuse.",
            "voir_le_bluetooth"
        )
        e.nePasDeranger -> Constat(
            "« Ne pas déranger » est allumé : le téléphone met tout en silence, " +
                "sauf ce que tu as autorisé. C'est utile la nuit, mais gênant le jour.",
            "voir_ne_pas_deranger"
        )
        else -> Constat(
            "Je ne trouve rien d'anormal : le son est allumé et le volume est bon. " +
                "Fais l'essai ci-dessous — si tu entends la sonnerie, tout va bien. " +
                "Sinon, on regardera le haut-parleur ensemble.",
            "essayer"
        )
    }

    /** Le volume dit sans montrer de chiffre. */
    fun volumeEnMots(volume: Int, max: Int): String {
        // A maximum of zero or less would make the division below fail or be meaningless.
        if (max <= 0) return "Je ne peux pas mesurer le volume."
        // Integer division truncates. For example, 6 of 7 gives 85, "bien forte", while 14 of 15
        // gives 93, "au maximum". The value is 0 only when volume × 100 is below max.
        val pourcent = volume * 100 / max
        return when {
            pourcent == 0 -> "La sonnerie est à zéro : aucun son."
            pourcent < 30 -> "La sonnerie est très basse."
            pourcent < 60 -> "La sonnerie est à la moitié."
            pourcent < 90 -> "La sonnerie est bien forte."
            else -> "La sonnerie est au maximum."
        }
    }
}
