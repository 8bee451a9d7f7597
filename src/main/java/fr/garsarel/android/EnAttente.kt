package fr.garsarel.android

/** Une demande en attente de réponse de l'utilisateur. */
data class EnAttente(
    val cle: String,
    val appli: String,
    val titre: String,    // ce qui est demandé (court)
    val texte: String,    // le détail
    val quand: Long,
)
