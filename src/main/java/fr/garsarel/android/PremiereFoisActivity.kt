/*
 * Walks a first-time user through setup, one question per screen, in the order given by
 * Installation.ORDRE, with rang pointing at the current entry. Each time the step changes, montrer
 * throws away the whole view and rebuilds it, so typed values are kept in the prenom, nomProche
 * and numeroProche fields rather than in the widgets. The contact step can hand off to the system
 * contact picker; onActivityResult copies the chosen name and number into those fields and
 * rebuilds the same screen. The final screen summarises what was actually saved, writes
 * premiere_fois.txt and opens MaisonActivity.
 */
package fr.garsarel.android

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import java.io.File

/**
 * La première fois : l'installation, une question par écran, dans
 * l'ordre d'Installation.ORDRE.
 */
class PremiereFoisActivity : Activity() {

    /**
     * Index into Installation.ORDRE. It only grows through suivant and is reset to 0 by "Revenir
     * en arrière", so montrer's ORDRE[rang] stays in range.
     */
    private var rang = 0

    // ce qui a été saisi pendant cette installation
    private var prenom = ""
    /**
     * Holds what was typed or picked for the contact so it survives montrer rebuilding the screen.
     * It is cleared once the contact is added.
     */
    private var nomProche = ""
    private var numeroProche = ""

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        // l'ambiance choisie s'applique avant de dessiner
        val (ambiance) = Ambiances.choisie(this)
        // Applied before montrer so the first screen is built with the chosen ambiance's colours.
        Ambiances.appliquer(ambiance)
        montrer()
    }

    /**
     * Builds a new column on every call and replaces the content view with it. Widgets from the
     * previous call are discarded, which is why every screen pre-fills its fields from the
     * activity's properties.
     */
    private fun montrer() {
        val etape = Installation.ORDRE[rang]
        val page = Ecran.colonne(this)
        Ecran.barre(this, page)
        Ecran.entete(this, page, Installation.question(etape), Installation.sousTitre(etape))
        // rang is zero-based, so rang 2 is shown as "étape 3 sur" followed by ORDRE.size.
        Ecran.texte(this, "étape ${rang + 1} sur ${Installation.ORDRE.size}", 17f, Palette.SOFT).apply {
            gravity = Gravity.CENTER; page.addView(this)
        }
        when (etape) {
            Installation.Etape.PRENOM  -> ecranPrenom(page)
            Installation.Etape.PROCHE  -> ecranProche(page)
            Installation.Etape.PASSION -> ecranPassion(page)
            Installation.Etape.PORTIER -> ecranPortier(page)
            Installation.Etape.ESSAI   -> ecranEssai(page)
            Installation.Etape.PRET    -> ecranPret(page)
        }
        setContentView(Ecran.defilante(this, page))
    }

    private fun suivant() {
        // At the last entry it calls finish instead of moving on. Only the "C'est bon" button on
        // the PRET screen writes premiere_fois.txt.
        if (rang < Installation.ORDRE.size - 1) { rang++; montrer() } else finish()
    }

    // ─── LES ÉCRANS ──────────────────────────────────────────────────────

    private fun ecranPrenom(page: LinearLayout) {
        page.addView(bloc(null, "Dis-moi ton prénom, et je te dirai bonjour avec.\n\n" +
            "Si tu préfères, on peut sauter : je dirai « Bonjour » tout court, et ça marchera pareil."))

        val champ = champ("Ton prénom", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        // Re-filled from prenom, so coming back through "Revenir en arrière" shows the name
        // entered earlier.
        champ.setText(prenom)
        page.addView(champ, marge(14))

        page.addView(Ecran.bouton(this, "C'est bien mon prénom", Palette.LIGNE_VIVE, Palette.CREAM) {
            // The cleaned-up name is stored, not the raw text. It may be blank if the user left
            // the field empty.
            prenom = Installation.prenomPropre(champ.text.toString())
            suivant()
        }, marge(20))
        page.addView(passer())
    }

    private fun ecranProche(page: LinearLayout) {
        // Reads the contacts already saved on disk, not just the ones added in this session.
        val dejaLa = Proches.lire(this)
        // on dit qui est déjà posé
        if (dejaLa.isNotEmpty()) page.addView(bloc(null,
            "Déjà là : ${dejaLa.joinToString(", ") { it.nom }}.\n" +
            "Tu peux en ajouter un autre, ou passer."))

        page.addView(bloc(null, "C'est la personne qu'on appelle quand quelque chose ne va pas. " +
            "Son visage apparaîtra dans « Téléphoner », et il suffira de le toucher pour l'appeler.\n\n" +
            "Je ne regarde pas ton répertoire : tu me donnes UN numéro, celui-là seulement."))

        val champNom = champ("Son prénom", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        // Both fields are re-filled from the properties. After a return from the picker, they show
        // the picked contact.
        champNom.setText(nomProche)
        page.addView(champNom, marge(14))

        val champNum = champ("Son numéro", InputType.TYPE_CLASS_PHONE)
        champNum.setText(numeroProche)
        page.addView(champNum, marge(10))

        page.addView(Ecran.bouton(this, "Le choisir dans mon répertoire", Palette.PANEL2, Palette.CREAM) {
            // on garde le prénom déjà écrit
            nomProche = champNom.text.toString()
            try {
                // Request code 1 is the only code onActivityResult accepts.
                startActivityForResult(
                    Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 1)
            } catch (e: Exception) {
                Ecran.parole(this, "Ce téléphone ne sait pas ouvrir son répertoire. " +
                    "Écris le numéro à la main, c'est aussi bien.")
            }
        }, marge(12))

        page.addView(Ecran.bouton(this, "Ajouter cette personne", Palette.LIGNE_VIVE, Palette.CREAM) {
            val p = Installation.prenomPropre(champNom.text.toString())
            val n = champNum.text.toString()
            // The name is checked first, then the number, so a blank name is reported even when
            // the number is also invalid.
            when {
                p.isBlank() -> Ecran.parole(this,
                    "Il me faut son prénom, sinon je ne saurai pas quoi écrire sous son visage.")
                !Installation.numeroValable(n) -> Ecran.parole(this,
                    "Ce numéro ne ressemble pas à un numéro français. " +
                    "Vérifions-le ensemble : un numéro faux, c'est un appel qui ne part pas le jour où il faut.")
                else -> {
                    // Only reached after numeroValable accepted the raw text. The number is
                    // normalised before it is stored.
                    val nume = Installation.numeroEnClair(n)
                    // on ajoute, on ne remplace pas
                    if (Proches.ajouter(this, Proche(p, nume, "", ""))) {
                        // Called only when Proches.ajouter reports success, so maison.json never
                        // points to a contact that failed to save.
                        poserLaMaison(p, nume)
                        nomProche = ""; numeroProche = ""
                        Ecran.parole(this, "$p est posé. Tu pourras l'appeler en touchant son prénom.")
                        // on RESTE ici : encore une personne, ou passer
                        montrer()
                    } else Ecran.parole(this,
                        "Je n'ai pas réussi à l'écrire. Rien n'est perdu : tes proches d'avant sont toujours là.")
                }
            }
        }, marge(20))
        page.addView(passer())
    }

    /**
     * Checks run in order: no data returns at once, then any other request code or a cancelled
     * result is ignored.
     */
    override fun onActivityResult(code: Int, resultat: Int, data: Intent?) {
        super.onActivityResult(code, resultat, data)
        val uri = data?.data ?: return
        if (code != 1 || resultat != RESULT_OK) return
        try {
            // The cursor is closed by use. If query returns null, nothing is read, but montrer
            // still runs.
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (!c.moveToFirst()) return
                val iNom = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val iNum = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                // A column index of -1 means the column is absent, so each field is updated only
                // when its column exists.
                if (iNom >= 0) nomProche = Installation.prenomPropre(c.getString(iNom) ?: "")
                if (iNum >= 0) numeroProche = Installation.numeroEnClair(c.getString(iNum) ?: "")
            }
            montrer() // on réaffiche avec le nom déjà écrit
        } catch (e: Exception) {
            Ecran.parole(this, "Je n'ai pas pu lire ce contact. Écris son numéro à la main, c'est aussi bien.")
        }
    }

    private fun ecranPassion(page: LinearLayout) {
        // One button is shown per bundled ambiance, and the chosen one is saved by its id.
        page.addView(bloc(null, "Sérazen s'habillera de ce que tu aimes. Ce n'est pas un réglage : " +
            "c'est juste une question.\n\nEt ça se change quand tu veux."))
        Ambiances.embarquees(this).forEach { a ->
            page.addView(Ecran.bouton(this, a.nom, Palette.PANEL2, Palette.CREAM) {
                // on écrit le choix, puis on l'applique
                try { File(filesDir, "ambiance.txt").writeText(a.id) } catch (_: Exception) {}
                Ambiances.appliquer(a)
                Ecran.parole(this, "C'est joli, ça. ${a.sousTitre}.")
                suivant()
            }, marge(10))
        }
        page.addView(passer())
    }

    private fun ecranPortier(page: LinearLayout) {
        page.addView(bloc(null, "Quand quelqu'un que tu ne connais pas appelle, " +
            "je peux l'empêcher de faire sonner ton téléphone. Il pourra toujours laisser un message.\n\n" +
            "★ Je ne raccroche JAMAIS au nez de personne : je fais seulement le silence. " +
            "Et tes proches sonnent toujours."))
        page.addView(Ecran.bouton(this, "Oui, filtre les inconnus", Palette.LIGNE_VIVE, Palette.CREAM) {
            // Opens the call-filter screen without calling suivant, so the user comes back to this
            // same step and moves on with "Non" or "Passer".
            Ecran.ouvrir(this, Intent(this, PortierActivity::class.java))
        }, marge(20))
        page.addView(Ecran.bouton(this, "Non, laisse tout sonner", Palette.PANEL2, Palette.CREAM) {
            suivant()
        }, marge(10))
        page.addView(passer())
    }

    private fun ecranEssai(page: LinearLayout) {
        page.addView(bloc(null, "Le mieux, c'est d'avoir vu Sérazen agir AVANT d'en avoir besoin.\n\n" +
            "Je te montre un faux message d'arnaque — pour de faux, rien ne partira, rien ne sera cassé. " +
            "Tu verras comment je l'explique."))
        page.addView(Ecran.bouton(this, "Montre-moi", Palette.LIGNE_VIVE, Palette.CREAM) {
            Ecran.ouvrir(this, Intent(this, EntrainementActivity::class.java))
        }, marge(20))
        // This step has no "Passer" button. "Une autre fois" is the way forward, and "Montre-moi"
        // leaves rang unchanged.
        page.addView(Ecran.bouton(this, "Une autre fois", Palette.PANEL2, Palette.CREAM) { suivant() }, marge(10))
    }

    private fun ecranPret(page: LinearLayout) {
        // le récapitulatif se lit sur ce qui est réellement posé
        val proches = Proches.lire(this)
        // Destructuring keeps only the first component of what Ambiances.choisie returns.
        val (ambiance) = Ambiances.choisie(this)
        // Any exception while checking the role counts as not filtering. The SDK check runs before
        // RoleManager is touched, since the class exists only from API 29.
        val filtrage = try {
            // The && stops evaluation on older versions, and a null RoleManager compares as not
            // equal to true, which gives false.
            Build.VERSION.SDK_INT >= 29 &&
                getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
        } catch (e: Exception) { false }

        val lignes = Installation.recapitulatif(prenom, proches, ambiance.nom, filtrage)
        // Each summary line is prefixed with a bullet, and the lines are joined by newlines into a
        // single card.
        page.addView(bloc(null, lignes.joinToString("\n") { "•  $it" }))

        // Adds one titled card per missing item. With nothing missing, no card is added.
        Installation.ceQuiManque(prenom, proches).forEach {
            page.addView(bloc("Ce qui manque encore", it))
        }

        page.addView(bloc(null, "Tout ça se change quand tu veux, dans « Comment faire ? ». Rien n'est définitif ici."))

        page.addView(Ecran.bouton(this, "C'est bon, on y va", Palette.LIGNE_VIVE, Palette.CREAM) {
            // The marker is written before MaisonActivity opens, and finish removes this activity
            // from the back stack.
            marquerFait()
            Ecran.ouvrir(this, Intent(this, MaisonActivity::class.java))
            finish()
        }, marge(24))
        page.addView(Ecran.bouton(this, "Revenir en arrière", Palette.PANEL, Palette.SOFT) {
            // Only the step index is reset. prenom and the contact fields keep their values, so
            // the screens come back pre-filled.
            rang = 0; montrer()
        }, marge(10))
    }

    /**
     * Pose le proche dans la maison (maison.json).
     */
    private fun poserLaMaison(prenomAidant: String, numero: String) {
        // Any write failure is silently ignored. The contact is still saved through Proches, and
        // the success message is still shown.
        try {
            // ÉCRIRE, pas ajouter : la maison ne contient que le proche
            // qu'on vient d'installer.
            File(filesDir, "maison.json")
                .writeText(Installation.maisonEnJson(prenomAidant, numero))
        } catch (e: Exception) { }
    }

    private fun marquerFait() {
        // Writes the marker that the "C'est bon" button relies on. A write failure is ignored, and
        // the button still opens MaisonActivity.
        try { File(filesDir, "premiere_fois.txt").writeText("fait") } catch (e: Exception) { }
    }

    // ─── ÉLÉMENTS ────────────────────────────────────────────────────────

    private fun passer() = Ecran.bouton(this, "Passer cette question", Palette.PANEL, Palette.SOFT) { suivant() }
        .apply { layoutParams = marge(12) }

    /**
     * 18 dp padding on all sides and a minimum height of 64 dp give a large touch target.
     */
    private fun champ(indice: String, type: Int) = EditText(this).apply {
        hint = indice; inputType = type; textSize = 22f
        setTextColor(Palette.CREAM); setHintTextColor(Palette.SOFT)
        background = Ecran.carte(this@PremiereFoisActivity, Palette.PANEL2, Palette.LIGNE_VIVE)
        setPadding(Ecran.dp(this@PremiereFoisActivity, 18), Ecran.dp(this@PremiereFoisActivity, 18),
            Ecran.dp(this@PremiereFoisActivity, 18), Ecran.dp(this@PremiereFoisActivity, 18))
        minHeight = Ecran.dp(this@PremiereFoisActivity, 64)
    }

    /**
     * Full width and wrap-content height, with the top gap given in dp, so marge(14) means a 14 dp
     * gap above the view.
     */
    private fun marge(haut: Int) = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = Ecran.dp(this@PremiereFoisActivity, haut)
    }

    /**
     * The card sets its own layoutParams, so page.addView(bloc(...)) without arguments gets a 12
     * dp top margin.
     */
    private fun bloc(titre: String?, corps: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = Ecran.carte(this@PremiereFoisActivity)
        setPadding(Ecran.dp(this@PremiereFoisActivity, 18), Ecran.dp(this@PremiereFoisActivity, 14),
            Ecran.dp(this@PremiereFoisActivity, 18), Ecran.dp(this@PremiereFoisActivity, 14))
        // The gold title line is added only when titre is non-null. Every screen except the "Ce
        // qui manque encore" cards passes null.
        titre?.let { addView(Ecran.texte(this@PremiereFoisActivity, it, 21f, Palette.GOLD, true)) }
        addView(Ecran.texte(this@PremiereFoisActivity, corps, 19f, Palette.CREAM).apply {
            setLineSpacing(Ecran.dp(this@PremiereFoisActivity, 4).toFloat(), 1f)
        })
        layoutParams = marge(12)
    }
}
