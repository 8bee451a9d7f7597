package fr.garsarel.android

/**
 * Agrandir les caractères : dit, en français de tous les jours, la taille qu'ont les lettres,
 * et quel geste essayer ensuite.
 */
object Vue {

    /** À partir de ce facteur, les lettres sont déjà agrandies. */
    private const val SEUIL_AGRANDI = 1.2f

    /**
     * Each bound belongs to exactly one band: 0.9 counts as smaller, 1.05 as a little enlarged,
     * 1.2 as well enlarged, and 1.8 or more as maximum.
     */
    fun tailleEnMots(facteur: Float): String = when {
        facteur <= 0.9f -> "Tes lettres sont PLUS PETITES que la normale."
        facteur < 1.05f -> "Tes lettres sont à la taille normale."
        facteur < SEUIL_AGRANDI -> "Tes lettres sont un peu agrandies."
        facteur < 1.45f -> "Tes lettres sont bien agrandies."
        facteur < 1.8f -> "Tes lettres sont très agrandies."
        else -> "Tes lettres sont au maximum."
    }

    /** Une suggestion : la phrase à dire et le geste à proposer. */
    data class Conseil(val phrase: String, val geste: String)

    /**
     * The branches are tested in order, and each assumes the ones above failed. loupeActive only
     * matters once facteur is at least 1.8.
     */
    fun conseil(facteur: Float, loupeActive: Boolean): Conseil = when {
        facteur <= 0.9f -> Conseil(
            phrase = "Tes lettres sont plus petites que la normale — c'est sans doute arrivé sans que tu le veuilles. " +
                "Remettons-les au moins à la taille normale : tu liras tout de suite mieux.",
            geste = "taille_du_texte",
        )
        // tailleEnMots uses the same SEUIL_AGRANDI, so "un peu agrandies" always gets this advice.
        facteur < SEUIL_AGRANDI -> Conseil(
            phrase = "Tu peux agrandir les lettres de tout le téléphone : les messages, les noms, les boutons. " +
                "C'est le premier geste à essayer, et il ne casse rien — on peut revenir en arrière quand on veut.",
            geste = "taille_du_texte",
        )
        facteur < 1.8f -> Conseil(
            phrase = "Tes lettres sont déjà agrandies. Si ce n'est pas encore assez, on peut agrandir " +
                "TOUT l'affichage : les boutons et les images grossissent aussi. " +
                "On voit moins de choses à la fois, mais elles sont plus grosses.",
            geste = "taille_de_l_affichage",
        )
        loupeActive -> Conseil(
            phrase = "Tes lettres sont au maximum et la loupe est déjà en place. " +
                "Pour lire un papier ou une étiquette, sers-toi de la loupe : trois petits coups sur l'écran l'agrandissent.",
            geste = "essayer_la_loupe",
        )
        else -> Conseil(
            phrase = "Tes lettres sont au maximum. Il reste la LOUPE : elle agrandit un instant ce que tu regardes, " +
                "sans rien changer au reste. C'est très utile pour lire une étiquette ou un papier.",
            geste = "allumer_la_loupe",
        )
    }
}
