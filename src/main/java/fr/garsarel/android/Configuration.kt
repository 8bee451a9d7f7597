package fr.garsarel.android

/** Ce qui est posé : les tuiles, un numéro d'aide, un prénom. */
data class Configuration(
    val tuiles: List<Tuile>,   // les tuiles de l'écran
    val numeroAide: String,    // à qui appeler en cas de besoin
    val prenomAidant: String   // le prénom de la personne qui aide
)
