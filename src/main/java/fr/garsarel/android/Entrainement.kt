/*
 * Holds the fixed practice content: a list of scolding words and three scenes. Each scene is built
 * from a key, a menu title and promise, the heading and message to show, the labels of the right
 * and wrong gestures, the answer text for each, and a closing flag. EntrainementActivity walks
 * SCENES to draw its menu and reads these fields as the user moves through a scene. Nothing here
 * dials, sends or deletes anything: it is only text plus one flag per scene.
 */
package fr.garsarel.android

/**
 * Les exercices de sécurité, vécus ICI — où une erreur ne coûte rien.
 * Écrans FICTIFS : aucun numéro n'est composé, aucun message n'est envoyé,
 * rien n'est effacé, même quand l'utilisateur « se trompe ».
 */
object Entrainement {

    /** Les mots qui « grondent » — ceux qu'un écran de sécurité devrait
     *  éviter quand il s'adresse à la personne. */
    val MOTS_QUI_GRONDENT = listOf(
        "erreur", "faute", "vous avez mal", "tu as mal", "il ne fallait pas",
        "attention !", "danger !", "jamais faire ça", "c'est grave"
    )

    /**
     * The list order is the menu order, since the activity adds one card per scene while
     * iterating. The first positional argument is the key that scene(cle) matches, so keys should
     * stay distinct: lookup returns the first match. The trailing unnamed boolean is true for
     * "arnaque" and "alerte" and false for "appel". contenu is both shown as the fake message and,
     * when the activity passes it on, sent as EXTRA_TEXT.
     */
    val SCENES = listOf(
        Scene(
            "arnaque",
            titre = "Un message d'arnaque arrive",
            promesse = "Tu apprends à le reconnaître et à ne pas y répondre.",
            entete = "Un message vient d'arriver",
            contenu = "Bonjour maman, j'ai changé de numéro, mon téléphone est cassé. " +
                "Enregistre ce numéro. Peux-tu m'avancer 300 euros ? " +
                "Je te rembourse dès que possible, ne dis rien à papa.",
            bonGeste = "Ne pas répondre",
            mauvaisGeste = "Répondre tout de suite",
            quandBon = "C'est exactement ça. Un enfant qui change vraiment de numéro ne " +
                "demande pas d'argent dans le même message, et ne demande pas non plus de " +
                "cacher quelque chose à l'autre parent. Le bon réflexe : appeler ton enfant " +
                "sur son ANCIEN numéro, celui que tu connais déjà.",
            quandMauvais = "Ce n'était pas le bon geste, et ce n'est pas grave : c'est pour ça " +
                "qu'on s'entraîne. Ce message est une arnaque très répandue — on ne répond pas, " +
                "on appelle son enfant sur son ancien numéro. Tu peux réessayer autant de fois " +
                "que tu veux.",
            true,
        ),
        Scene(
            "appel",
            titre = "Un inconnu m'appelle",
            promesse = "Tu apprends à décrocher, ou à laisser sonner.",
            entete = "Le téléphone sonne",
            contenu = "Numéro inconnu\n06 39 98 45 90",
            bonGeste = "Laisser sonner",
            mauvaisGeste = "Décrocher",
            quandBon = "Bien joué. Un numéro que tu ne connais pas peut toujours laisser un " +
                "message. Si c'est important, on te rappellera — ou tu écouteras la messagerie " +
                "tranquillement, quand tu voudras.",
            quandMauvais = "Tu as décroché : on a parfaitement le droit, et c'est souvent " +
                "quelqu'un de bien. Retiens seulement la règle qui protège de tout : au " +
                "téléphone, on ne donne JAMAIS un code, un mot de passe, ni un numéro de " +
                "carte. À personne, même à quelqu'un qui dit venir de la banque.",
            false,
        ),
        Scene(
            "alerte",
            titre = "Une fenêtre me fait peur",
            promesse = "Tu apprends que la fermer ne casse rien.",
            entete = "Une fenêtre s'ouvre sur ton écran",
            contenu = "ALERTE DE SÉCURITÉ : votre téléphone est infecté, 3 virus détectés. " +
                "Appelez le support technique immédiatement au 01 99 00 12 00 pour réparer.",
            bonGeste = "Fermer la fenêtre",
            mauvaisGeste = "Appeler le numéro",
            quandBon = "Parfait. Une page internet ne peut pas savoir si ton téléphone a un " +
                "virus : elle l'invente pour te faire peur. La fermer ne casse jamais rien " +
                "— jamais.",
            quandMauvais = "Au bout de ce numéro, il n'y a pas de réparateur : il y a celui " +
                "qui a écrit le message. Il demandera d'installer quelque chose, ou de payer. " +
                "La réponse est toujours la même : fermer la fenêtre, et ne jamais appeler le " +
                "numéro affiché dessus.",
            true,
        ),
    )

    /**
     * Returns the first scene whose key equals cle, or null when none matches. The comparison is
     * exact and case-sensitive: scene("appel") gives the second entry, while scene("Appel") gives
     * null.
     */
    fun scene(cle: String) = SCENES.firstOrNull { it.cle == cle }
}
