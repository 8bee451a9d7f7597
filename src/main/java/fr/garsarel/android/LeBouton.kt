package fr.garsarel.android

/** Le mur du bouton — la transparence radicale.
 *  Chaque couche DU TÉLÉPHONE : que Sérazen la change, qu'il te guide, ou qu'il ne peut
 *  pas et tu dois le savoir. Jamais de « non » sans « pourquoi », jamais de promesse molle.
 *
 *  PHILOSOPHIE :
 *  - Une couche bloquée ou refusée donne sa raison en une ligne.
 *  - Avant de transformer, ce module note ce qu'il y a AVANT — donc il sait défaire. */
object LeBouton {

    /** Ce que Sérazen peut faire de chaque couche. */
    enum class Statut {
        /**
         * TRANSFORME is the only statut that needs no pourquoi in sansExplication, and the only
         * one aEcrireAvant records before changing.
         */
        TRANSFORME,     // je le change moi-même
        GUIDE,          // je t'ouvre l'écran, je te dis quoi toucher
        /**
         * ceQuiNeBougePas lists this with the blocked ones, yet resume counts it apart from them.
         */
        DEMANDE_UN_ACCORD, // il me faut ton accord d'abord
        BLOQUE,         // le téléphone ne me laisse pas faire
        REFUSE,         // je ne le ferai pas
    }

    /**
     * ligne keys the etatActuel lookup and builds the "ligne_N" name in aEcrireAvant. An empty
     * pourquoi is flagged by sansExplication unless statut is TRANSFORME.
     */
    data class Couche(val ligne: Int, val quoi: String, val statut: Statut, val pourquoi: String = "")

    /** Les couches qui ne bougent jamais : bloquées ou refusées, chacune avec sa raison. */
    val TOUJOURS = listOf(
        Couche(36, "Le clavier", Statut.BLOQUE,
            "remplacer le clavier serait un autre métier — et un clavier qu'on ne reconnaît plus fait plus de mal que de bien"),
        Couche(37, "La barre du haut et les gestes du système", Statut.BLOQUE,
            "Android les garde pour lui, sauf sur un téléphone confié à une entreprise"),
        Couche(38, "La structure de l'écran de verrouillage", Statut.BLOQUE,
            "seul le fond peut changer, pas ce qui est écrit dessus"),
        Couche(39, "L'intérieur des autres applications", Statut.BLOQUE,
            "WhatsApp, la banque, les messages : chacune décide de son apparence, et c'est très bien ainsi"),
        Couche(40, "La police du téléphone entier", Statut.BLOQUE,
            "réservée au fabricant — Sérazen, lui, garde sa propre police"),
        Couche(41, "Les fenêtres de mot de passe et de paiement", Statut.REFUSE,
            "on n'y touche JAMAIS. Une application qui redessine un écran de paiement, c'est exactement ce que font les arnaqueurs."),
    )

    /** Le statut dit avec des verbes simples. */
    fun enMots(s: Statut): String = when (s) {
        Statut.TRANSFORME -> "je le fais"
        Statut.GUIDE -> "je t'ouvre l'écran et je te dis quoi toucher"
        Statut.DEMANDE_UN_ACCORD -> "il me faut ton accord d'abord"
        Statut.BLOQUE -> "ce téléphone ne me laisse pas faire"
        Statut.REFUSE -> "je ne le ferai pas"
    }

    /** Le résumé d'une ligne : combien de couches changent, sont guidées, attendent un accord ou ne bougeront pas. */
    fun resume(couches: List<Couche>): String {
        val t = couches.count { it.statut == Statut.TRANSFORME }
        val g = couches.count { it.statut == Statut.GUIDE }
        val a = couches.count { it.statut == Statut.DEMANDE_UN_ACCORD }
        // BLOQUE and REFUSE share one count, so the summary does not tell them apart.
        val refus = couches.count { it.statut == Statut.BLOQUE || it.statut == Statut.REFUSE }
        val parts = mutableListOf<String>()
        if (t > 0) parts += "$t ${if (t == 1) "chose que je change" else "choses que je change"} tout seul"
        if (g > 0) parts += "$g où je te guide"
        if (a > 0) parts += "$a qui demandent ton accord"
        if (refus > 0) parts += "$refus que je ne peux pas ou ne veux pas toucher"
        // Zero counts are left out. For example, 1 TRANSFORME and 2 GUIDE give "Sur ce téléphone :
        // 1 chose que je change tout seul · 2 où je te guide."
        return "Sur ce téléphone : " + parts.joinToString(" · ") + "."
    }

    /** Ce que Sérazen change ou guide. */
    fun ceQuiBouge(couches: List<Couche>): List<Couche> =
        couches.filter { it.statut == Statut.TRANSFORME || it.statut == Statut.GUIDE }

    /** Ce qui ne bouge PAS — dit avec autant de soin que ce qui change. */
    fun ceQuiNeBougePas(couches: List<Couche>): List<Couche> =
        couches.filter { it.statut == Statut.BLOQUE || it.statut == Statut.REFUSE || it.statut == Statut.DEMANDE_UN_ACCORD }

    /** Le garde-fou : les lignes des couches non transformées qui n'ont pas de pourquoi. */
    fun sansExplication(couches: List<Couche>): List<Int> =
        couches.filter { it.statut != Statut.TRANSFORME && it.pourquoi.isBlank() }.map { it.ligne }

    /** Ce qu'il faut noter AVANT de transformer : l'état actuel de chaque couche transformée,
     *  pour pouvoir la remettre comme avant. */
    fun aEcrireAvant(couches: List<Couche>, etatActuel: Map<Int, String>): List<Retour.Avant> =
        couches.filter { it.statut == Statut.TRANSFORME }.map {
            // A couche with no entry in etatActuel is recorded with an empty string.
            Retour.Avant("ligne_${it.ligne}", it.quoi, etatActuel[it.ligne] ?: "")
        }
}
