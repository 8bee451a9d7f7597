/*
 * Handles whatever is shared into the app: a shared stream Uri takes priority, and the method
 * returns early after building the photo screen, so any text in the same share is ignored. A photo
 * is copied into the private "photos_montrees" folder. If the copy worked, a button for each of up
 * to eight saved contacts renames the newest file in that folder into that person's album and then
 * opens PhotosActivity. Shared text goes through Arnaque.analyser, and its verdict, reasons and
 * gestures are laid out as cards in one scrolling column. A dial button is added only when the
 * house configuration holds a help number. Every step appends short lines to journal.txt.
 */
package fr.garsarel.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import java.io.File
import java.io.FileOutputStream

/**
 * Reçoit ce qu'on partage vers l'application.
 *
 *  - photo  -> copiée dans un dossier privé. Rien ne l'envoie.
 *  - texte  -> analysé avec Arnaque.analyser, expliqué en phrases simples,
 *              avec un bouton « En parler à X » qui compose le numéro du proche
 *              enregistré dans la maison.
 */
class PartageActivity : Activity() {

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        // Destructuring keeps only the first component of what Ambiances.choisie returns, and it
        // is applied before any view is built.
        val (bonneAmbiance) = Ambiances.choisie(this)
        Ambiances.appliquer(bonneAmbiance)

        // A missing intent or missing text extra becomes an empty string, which leads to the
        // blank-text help screen further down.
        val texteRecu = intent?.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        val leTexte = texteRecu.trim()

        val colonne = Ecran.colonne(this)
        Ecran.barre(this, colonne)

        // --- Photo partagée ---
        val photo = intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (photo != null) {
            // No person is passed, so the default empty name gives a file outside any album; a
            // contact button may rename it afterwards.
            val gardee = garderLaPhoto(photo)
            Ecran.entete(
                this, colonne,
                if (gardee) "Je l'ai gardée" else "Je n'ai pas pu la garder",
                if (gardee) "tu la retrouveras dans « Mes photos »" else "la photo n'est pas perdue, elle reste où elle était"
            )
            colonne.addView(
                bloc(
                    null,
                    if (gardee)
                        "Elle est maintenant dans « Mes photos », en grand. Personne d'autre ne la voit : elle reste sur ce téléphone."
                    else
                        "Le téléphone ne m'a pas laissé la copier. Ce n'est pas grave : elle est toujours là où on te l'a envoyée."
                )
            )
            // On propose de ranger cette photo avec celles d'un proche.
            val mesProches = Proches.lire(this)
            // The "who sent it" question appears only when the copy succeeded and contacts exist,
            // since renaming would otherwise target a missing or older file.
            if (gardee && mesProches.isNotEmpty()) {
                colonne.addView(
                    Ecran.texte(this, "De qui vient cette photo ?", 22f, Palette.GOLD, true)
                        .apply { setPadding(0, Ecran.dp(this@PartageActivity, 24), 0, Ecran.dp(this@PartageActivity, 2)) }
                )
                colonne.addView(
                    bloc(
                        null,
                        "Si tu me le dis, je pourrai te montrer « toutes les photos de cette personne » d'un seul geste. Si tu preferes ne rien dire, ce n'est pas grave du tout."
                    )
                )
                // Only the first eight contacts get a button; with 12 saved contacts, contacts 9
                // to 12 are not offered.
                for (proche in mesProches.take(8)) {
                    colonne.addView(
                        Ecran.bouton(this, proche.nom, Palette.PANEL2, Palette.CREAM) {
                            // This renames whichever file in the folder was modified last, which
                            // is expected to be the photo copied a moment ago.
                            renommerLaDerniere(proche.nom)
                            Ecran.parole(this, "C'est note : cette photo est rangee avec celles de ${proche.nom}.")
                            Ecran.ouvrir(this, Intent(this, PhotosActivity::class.java))
                            finish()
                        },
                        marge(10)
                    )
                }
            }
            colonne.addView(
                Ecran.bouton(this, "Voir mes photos", Palette.LIGNE_VIVE, Palette.CREAM) {
                    Ecran.ouvrir(this, Intent(this, PhotosActivity::class.java))
                    finish()
                },
                marge(20)
            )
            colonne.addView(
                Ecran.bouton(this, "Revenir", Palette.PANEL2, Palette.CREAM) { finish() },
                marge(10)
            )
            setContentView(Ecran.defilante(this, colonne))
            return
        }

        // --- Texte partagé ---
        if (leTexte.isBlank()) {
            Ecran.entete(this, colonne, "Montre-moi le message", "je le regarde avec toi, tranquillement")
            colonne.addView(
                bloc(
                    null,
                    "Pour me montrer un message qui t'inquiète : ouvre-le (dans tes SMS, dans WhatsApp, dans le navigateur), appuie sur « Partager », puis choisis Sérazen dans la liste.\n\nJe ne lis rien tout seul : c'est toi qui me montres."
                )
            )
            setContentView(Ecran.defilante(this, colonne))
            return
        }

        // The category, verdict, reasons and gestures of this result drive every section below.
        val analyse = Arnaque.analyser(leTexte)
        journal("message analysé : ${analyse.categorie}")

        // The subtitle comes from quandDire, so any category it does not list gets the reassuring
        // default.
        Ecran.entete(this, colonne, analyse.verdict, quandDire(analyse.categorie))

        colonne.addView(Ecran.texte(this, "Le message que tu m'as montré", 20f, Palette.GOLD, true)
            .apply { setPadding(0, Ecran.dp(this@PartageActivity, 10), 0, Ecran.dp(this@PartageActivity, 6)) })
        // Long messages are cut to 600 characters, with an ellipsis added only when something was
        // cut; a 750-character message shows its first 600 plus "…".
        colonne.addView(bloc(null, leTexte.take(600) + if (leTexte.length > 600) "…" else ""))

        if (analyse.raisons.isNotEmpty()) {
            colonne.addView(Ecran.texte(this, "Comment je le sais", 22f, Palette.GOLD, true)
                .apply { setPadding(0, Ecran.dp(this@PartageActivity, 20), 0, Ecran.dp(this@PartageActivity, 6)) })
            for (r in analyse.raisons) colonne.addView(bloc(null, r))
        }

        colonne.addView(Ecran.texte(this, "Ce qu'il faut faire", 22f, Palette.GOLD, true)
            .apply { setPadding(0, Ecran.dp(this@PartageActivity, 20), 0, Ecran.dp(this@PartageActivity, 6)) })
        // Each gesture goes on its own line with a bullet; an empty list leaves an empty card.
        colonne.addView(bloc(null, analyse.gestes.joinToString("\n") { "•  $it" }))

        // Bouton « En parler à X » : compose le numéro du proche de la maison.
        val config = Tuiles.lire(lireConfiguration()).first
        // A blank first name turns into null, so the label falls back to "un proche" below.
        val prenomAidant = config.prenomAidant.ifBlank { null }
        val numeroAide = config.numeroAide
        // Without a help number, no call button is offered at all.
        if (numeroAide.isNotBlank()) {
            val prenom = prenomAidant ?: "un proche"
            colonne.addView(
                Ecran.bouton(this, "En parler à $prenom", Palette.LIGNE_VIVE, Palette.CREAM) {
                    try {
                        // ACTION_DIAL remplit le clavier du téléphone sans appeler tout seul :
                        // c'est l'utilisateur qui appuie pour vraiment décrocher.
                        startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$numeroAide"))
                        )
                    } catch (e: Exception) {
                        // Pas d'application téléphone (ou droit refusé) : on le dit, on ne plante pas.
                        Ecran.parole(this, "Ce téléphone ne sait pas appeler tout seul. Le numéro de $prenom : $numeroAide")
                    }
                },
                marge(20)
            )
        }

        colonne.addView(
            Ecran.bouton(this, "J'ai compris, revenir", Palette.PANEL2, Palette.CREAM) { finish() },
            marge(10)
        )
        setContentView(Ecran.defilante(this, colonne))
    }

    /**
     * Maps the analysis category to the subtitle; any value other than the three listed gets the
     * "nothing worrying" text.
     */
    private fun quandDire(categorie: String): String = when (categorie) {
        "arnaque" -> "tu as bien fait de me le montrer — ne réponds pas"
        "suspect" -> "il y a des signes qui ne me plaisent pas"
        "pub" -> "ce n'est pas dangereux, juste de la réclame"
        else -> "je n'ai rien vu d'inquiétant — reste prudent quand même"
    }

    /**
     * Full-width, content-height params whose top margin is given in dp and converted for the
     * screen density.
     */
    private fun marge(haut: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = Ecran.dp(this@PartageActivity, haut) }

    /**
     * Builds one card with an optional gold title and a cream body with extra line spacing.
     */
    private fun bloc(titre: String?, corps: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = Ecran.carte(this@PartageActivity)
        setPadding(Ecran.dp(this@PartageActivity, 18), Ecran.dp(this@PartageActivity, 14), Ecran.dp(this@PartageActivity, 18), Ecran.dp(this@PartageActivity, 14))
        if (titre != null) addView(Ecran.texte(this@PartageActivity, titre, 21f, Palette.GOLD, true))
        addView(Ecran.texte(this@PartageActivity, corps, 19f, Palette.CREAM).also {
            it.setLineSpacing(Ecran.dp(this@PartageActivity, 4).toFloat(), 1f)
        })
        // The card carries its own params with an 8 dp top margin, so adding it without params
        // still keeps cards spaced apart.
        layoutParams = marge(8)
    }

    /** Copie la photo partagée dans un dossier privé. Jamais envoyée ailleurs. */
    private fun garderLaPhoto(u: Uri, personne: String = ""): Boolean = try {
        // The private folder is created on first use and shared with renommerLaDerniere.
        val dossier = File(filesDir, "photos_montrees").apply { if (!exists()) mkdirs() }
        // Le nom du fichier porte l'album de la personne (vide si on ne la connaît pas).
        val nom = Albums.nomDeFichier(personne, System.currentTimeMillis())
        // If the resolver returns no stream, nothing is copied and the check below reports
        // failure.
        contentResolver.openInputStream(u)?.use { entree ->
            FileOutputStream(File(dossier, nom)).use { sortie -> entree.copyTo(sortie) }
        }
        // Success means a non-empty file exists, so a zero-byte copy counts as not kept.
        File(dossier, nom).exists() && File(dossier, nom).length() > 0
    } catch (e: Exception) {
        // Only the exception class name is logged, and the caller then shows the "could not keep
        // it" wording.
        journal("photo non gardée : ${e.javaClass.simpleName}"); false
    }

    /** Retrouve la derniere photo recue et la range dans l'album de la personne. */
    private fun renommerLaDerniere(personne: String) {
        try {
            val dossier = File(filesDir, "photos_montrees")
            // A missing folder makes listFiles return null, and an empty folder yields no newest
            // file; in both cases the method returns without logging.
            val plusRecente = dossier.listFiles()?.filter { it.isFile }?.maxByOrNull { it.lastModified() }
                ?: return
            // The new name pairs the person with the current time through Albums.nomDeFichier.
            val nouveauNom = Albums.nomDeFichier(personne, System.currentTimeMillis())
            // A refused rename leaves the file under its old name and is only logged.
            if (!plusRecente.renameTo(File(dossier, nouveauNom))) {
                journal("photo non rangee dans un album (renommage refuse)")
            }
        } catch (e: Exception) {
            journal("photo non rangee : ${e.javaClass.simpleName}")
        }
    }

    /**
     * Returns null when the file is missing or reading throws.
     */
    private fun lireConfiguration(): String? = try {
        val f = File(filesDir, "maison.json")
        if (f.exists()) f.readText() else null
    } catch (e: Exception) { null }

    private fun journal(ligne: String) {
        // A failure to write the log is swallowed, so logging can never interrupt the screen.
        try { File(filesDir, "journal.txt").appendText(ligne + "\n") } catch (e: Exception) {}
    }
}
