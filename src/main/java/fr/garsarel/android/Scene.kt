package fr.garsarel.android

/**
 * Une situation de la démo : une promesse et deux gestes possibles — le bon et le mauvais, chacun
 * avec sa réponse. [passeAuMoteur] = la démo passe la main au moteur après cette scène.
 */
data class Scene(
    val cle: String,
    val titre: String,
    val promesse: String,
    val entete: String,
    val contenu: String,
    val bonGeste: String,
    val mauvaisGeste: String,
    val quandBon: String,
    val quandMauvais: String,
    val passeAuMoteur: Boolean
)
