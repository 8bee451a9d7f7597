package fr.garsarel.android

/**
 * Une tuile de l'écran d'accueil : un identifiant, un libellé à afficher,
 * et le [geste] qu'elle déclenche.
 */
data class Tuile(val id: String, val libelle: String, val geste: String)
