package fr.garsarel.android

/**
 * Le cartel : version, empreinte et date de compilation, pour reconnaître
 * d'un coup d'œil la build installée.
 */
object Version {
    /** La version lisible. */
    const val VERSION = "1.0"

    /** La date de compilation. */
    const val COMPILE_LE = "26/08/2026 à 09:11"

    /** L'empreinte courte de la build. */
    const val EMPREINTE = "EA88FFA0"

    /** L'étiquette complète, une seule ligne lisible. */
    fun etiquette(): String = "Sérazen Android $VERSION · $EMPREINTE · $COMPILE_LE"
}
