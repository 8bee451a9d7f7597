package fr.garsarel.android

/** Un proche : nom, numéro, photo et visio. */
data class Proche(
    val nom: String,
    val numero: String,
    val photo: String,
    val visio: String,
)
