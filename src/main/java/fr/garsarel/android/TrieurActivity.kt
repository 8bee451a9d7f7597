package fr.garsarel.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Ce qui t'attend, rangé par ce qui compte.
 *
 * On peut « écarter » une carte quand on l'a vue.
 */
class TrieurActivity : Activity() {

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        // Only the first value of the pair is used. The theme is applied before any view is built,
        // so the views built afterwards pick it up.
        val (ambiance, _) = Ambiances.choisie(this)
        Ambiances.appliquer(ambiance)
        construire()
    }

    override fun onResume() {
        super.onResume()
        construire() // revenir de l'autorisation rafraîchit la liste
    }

    private fun construire() {
        val racine = Ecran.colonne(this)
        Ecran.barre(this, racine)
        // L'accès aux notifications est accordé si le paquet figure parmi les écouteurs actifs.
        val autorise = try {
            // A missing setting comes back as null and is treated as an empty list, so access
            // counts as not granted. Any error while reading also counts as not granted.
            val actifs = Settings.Secure.getString(contentResolver, "enabled_notification_listeners") ?: ""
            actifs.contains(packageName)
        } catch (e: Exception) {
            false
        }
        if (!autorise) {
            // Sans l'accès aux notifications, le Trieur ne peut rien voir.
            // On le dit clairement au lieu d'afficher une liste vide muette.
            Ecran.entete(this, racine, "Ce qui t'attend", "il faut d'abord me laisser regarder")
            racine.addView(
                bloc(
                    null,
                    "Pour ranger ce qui t'attend, j'ai besoin que tu me laisses voir les petits messages qui s'affichent en haut de l'écran.\n\n" +
                        "C'est le même accord que pour veiller sur tes messages : une seule fois, et tu peux le retirer quand tu veux.",
                ),
            )
            racine.addView(
                Ecran.bouton(
                    this,
                    "Voir comment faire",
                    Palette.LIGNE_VIVE,
                    Palette.CREAM,
                ) { Ecran.ouvrir(this, Intent(this, BouclierActivity::class.java)) },
                marge(20),
            )
            // Returning here means the waiting items are never read or shown without access.
            setContentView(Ecran.defilante(this, racine))
            return
        }
        val proches = Proches.lire(this)
        val enAttente = Bouclier.ceQuiAttend()
        // Only groups listed in Tri.ORDRE are displayed, in that order. Inside a group, cards keep
        // the order they had in ceQuiAttend().
        val dossiers = enAttente.groupBy { Tri.groupe(it.appli, it.titre, it.texte, proches) }

        // The count covers every waiting item, not just those in displayed groups.
        Ecran.entete(
            this, racine, "Ce qui t'attend",
            if (enAttente.isEmpty()) "rien du tout — c'est très bien" else "${enAttente.size} chose(s), rangées par ce qui compte",
        )

        for (groupe in Tri.ORDRE) {
            val cartes = dossiers[groupe].orEmpty()
            // Les « Tes proches » s'affichent même vides (repère utile) ;
            // les autres dossiers vides restent discrets.
            if (cartes.isEmpty() && groupe != Tri.FAMILLE) continue
            // Le titre du groupe porte la pastille quand elle est visible ;
            // « Ce qui peut presser » a sa propre couleur.
            racine.addView(
                Ecran.texte(
                    this,
                    groupe + if (Pastille.visible(cartes.size)) "   " + Pastille.texte(cartes.size) else "",
                    23f,
                    if (Pastille.visible(cartes.size)) {
                        Pastille.couleur(groupe == Tri.IMPORTANT, Palette.GOLD, Palette.LIGNE_VIVE)
                    } else Palette.GOLD,
                    gras = true,
                ).apply { setPadding(0, Ecran.dp(this@TrieurActivity, 20), 0, Ecran.dp(this@TrieurActivity, 4)) },
            )
            // Only "Tes proches" reaches this branch empty. The loop skips every other empty group
            // above.
            if (cartes.isEmpty()) {
                // Le trou ne se tait pas : on dit pourquoi il est vide.
                racine.addView(bloc(null, Tri.quandVide(groupe)))
                continue
            }
            for (carte in cartes) {
                racine.addView(carteNotification(carte))
            }
        }
        // Each call builds a new tree and replaces the whole content. Nothing from the previous
        // screen is reused.
        setContentView(Ecran.defilante(this, racine))
    }

    /** Une notification à lire : le titre, l'heure, le texte, et écarter une fois vue. */
    private fun carteNotification(n: EnAttente): LinearLayout {
        val boite = LinearLayout(this)
        boite.orientation = LinearLayout.VERTICAL
        boite.background = Ecran.carte(this)
        boite.setPadding(Ecran.dp(this, 18), Ecran.dp(this, 14), Ecran.dp(this, 18), Ecran.dp(this, 12))

        // 24-hour clock with a literal h, so a quand at 2:05 pm shows as "14h05". The Date
        // constructor reads quand as epoch milliseconds.
        val heure = SimpleDateFormat("HH'h'mm", Locale.FRENCH).format(Date(n.quand))
        boite.addView(Ecran.texte(this, "${n.titre.ifBlank { "Message" }}  ·  $heure", 20f, Palette.CREAM, gras = true))
        if (n.texte.isNotBlank()) {
            boite.addView(
                Ecran.texte(this, n.texte, 19f, Palette.SOFT).apply {
                    maxLines = 4
                    setPadding(0, Ecran.dp(this@TrieurActivity, 4), 0, 0)
                },
            )
        }

        val rangee = LinearLayout(this)
        rangee.orientation = LinearLayout.HORIZONTAL
        rangee.gravity = Gravity.END
        // Examiner : seulement pour une messagerie et un texte assez long.
        if (n.appli in Bouclier.MESSAGERIES && n.texte.length > 12) {
            rangee.addView(
                Ecran.bouton(this, "L'examiner", Palette.PANEL2, Palette.CREAM) {
                    startActivity(
                        Intent(this, PartageActivity::class.java)
                            .putExtra(Intent.EXTRA_TEXT, n.texte),
                    )
                },
            )
        }
        rangee.addView(
            Ecran.bouton(this, "J'ai vu", Palette.PANEL, Palette.SOFT) {
                // On success, the whole screen is rebuilt so the dismissed card disappears. On
                // failure, the card stays and only a message is given.
                if (Bouclier.ecarter(n.cle)) construire()
                else Ecran.parole(this, "Je n'ai pas pu l'écarter. Elle reste là, ce n'est pas grave.")
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = Ecran.dp(this@TrieurActivity, 8) },
        )
        boite.addView(
            rangee,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = Ecran.dp(this@TrieurActivity, 8) },
        )

        boite.layoutParams = marge(8)
        return boite
    }

    /**
     * Full width, wrapping its content, with a top margin of haut in dp.
     */
    private fun marge(haut: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = Ecran.dp(this@TrieurActivity, haut) }

    /**
     * A null titre leaves out the title line, leaving just the body text.
     */
    private fun bloc(titre: String?, corps: String): LinearLayout {
        val boite = LinearLayout(this)
        boite.orientation = LinearLayout.VERTICAL
        boite.background = Ecran.carte(this)
        boite.setPadding(Ecran.dp(this, 18), Ecran.dp(this, 14), Ecran.dp(this, 18), Ecran.dp(this, 14))
        if (titre != null) boite.addView(Ecran.texte(this, titre, 21f, Palette.GOLD, gras = true))
        boite.addView(Ecran.texte(this, corps, 19f, Palette.CREAM).apply { setLineSpacing(Ecran.dp(this@TrieurActivity, 4).toFloat(), 1f) })
        boite.layoutParams = marge(8)
        return boite
    }
}
