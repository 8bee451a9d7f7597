package fr.garsarel.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File

/**
 * Joindre un proche depuis la Maison.
 *
 * Chaque proche est une tuile, avec sa photo si elle existe et son nom dessus.
 * Toucher la tuile propose d'appeler, de voir en vidéo ou d'écrire.
 * Sans proche enregistré, le répertoire du téléphone s'ouvre de là.
 */
class FamilleActivity : Activity() {

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        val ambiance = Ambiances.choisie(this).first
        Ambiances.appliquer(ambiance)

        val page = Ecran.colonne(this)
        Ecran.barre(this, page)
        Ecran.entete(this, page, "Téléphoner", "touche un visage, et ça sonne")

        val proches = Proches.lire(this)
        if (proches.isEmpty()) {
            // Aucun proche : un message adapté au prénom réglé, et l'accès au répertoire.
            val prenom = Tuiles.lire(lireConfiguration()).first.prenomAidant
            page.addView(Ecran.texte(this, Proches.quandPersonne(prenom),
                20f, Palette.CREAM).apply {
                background = Ecran.carte(this@FamilleActivity)
                setPadding(Ecran.dp(this@FamilleActivity, 20),
                    Ecran.dp(this@FamilleActivity, 18),
                    Ecran.dp(this@FamilleActivity, 20),
                    Ecran.dp(this@FamilleActivity, 18))
                setLineSpacing(Ecran.dp(this@FamilleActivity, 4).toFloat(), 1f)
            })
            page.addView(Ecran.bouton(this, "Ouvrir mon répertoire",
                fond = Palette.PANEL2, encre = Palette.CREAM) {
                try {
                    // startActivity throws when no contacts app exists. The catch turns that into
                    // a spoken message.
                    startActivity(Intent.makeMainSelectorActivity(
                        Intent.ACTION_MAIN, Intent.CATEGORY_APP_CONTACTS))
                } catch (e: Exception) {
                    Ecran.parole(this, "Je n'ai pas trouvé le répertoire de ce téléphone.")
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Ecran.dp(this@FamilleActivity, 20)
            })
        } else {
            proches.forEach { page.addView(tuileProche(it)) }
        }

        setContentView(Ecran.defilante(this, page))
    }

    /** Une tuile = une grande photo + son nom dessus. Toucher = choix du geste. */
    private fun tuileProche(p: Proche): View {
        // Every tile has the same fixed height, and CENTER_CROP fills it whatever the photo's
        // shape.
        val hauteur = Ecran.dp(this, 120)
        val rayon = Ecran.dp(this, 18).toFloat()
        return FrameLayout(this).apply {
            background = Ecran.carte(this@FamilleActivity)
            isClickable = true
            setOnClickListener { choixDuGeste(p) }
            // Les coins de la photo suivent ceux de la carte :
            val arrondi = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) {
                    // The outline is read from the view's current size, so it fits whatever size
                    // the tile is given.
                    o.setRoundRect(0, 0, v.width, v.height, rayon)
                }
            }
            val f = Proches.photo(this@FamilleActivity, p)
            if (f != null) {
                addView(ImageView(this@FamilleActivity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    clipToOutline = true
                    outlineProvider = arrondi
                    // BitmapFactory.decodeFile returns null for an unreadable file. The tile then
                    // shows no picture, but the veil and the name are still drawn.
                    setImageBitmap(BitmapFactory.decodeFile(f.absolutePath))
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                // Voile plus opaque à GAUCHE, là où le texte se lit :
                addView(View(this@FamilleActivity).apply {
                    background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(Color.argb(225, 7, 0, 2), Color.argb(50, 7, 0, 2)))
                    clipToOutline = true
                    outlineProvider = arrondi
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
            // Le nom, ancré en bas au début de la ligne :
            addView(Ecran.texte(this@FamilleActivity, p.nom, 26f,
                Palette.CREAM, gras = true).apply {
                setPadding(Ecran.dp(this@FamilleActivity, 20), 0,
                    0, Ecran.dp(this@FamilleActivity, 14))
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hauteur).apply {
                topMargin = Ecran.dp(this@FamilleActivity, 10)
            }
        }
    }

    /** Boîte de choix pour un proche : appeler, voir en vidéo (si prévu),
     *  écrire, ou revenir. */
    private fun choixDuGeste(p: Proche) {
        val content = Ecran.colonne(this)
        Ecran.entete(this, content, p.nom, "que veux-tu faire ?")
        // The dialog is built before its buttons so that each click handler can capture d and
        // close it. Views added to content afterwards still appear, because the dialog holds
        // content itself.
        val d = AlertDialog.Builder(this)
            .setView(Ecran.defilante(this, content)).create()
        content.addView(Ecran.bouton(this, "Appeler ${p.nom}",
            fond = Palette.LIGNE_VIVE, encre = Palette.CREAM) {
            // The dialog is closed before the app is launched, so it is not still open when the
            // user comes back.
            d.dismiss()
            // ACTION_DIAL only opens the dialer with the number filled in. The user still presses
            // call, and no call permission is needed.
            ouvrir(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${p.numero}")), "appeler")
        }, marge())
        // Le lien web de WhatsApp veut le numéro en chiffres seuls.
        if (p.visio.isNotBlank()) content.addView(
            Ecran.bouton(this, "Voir ${p.nom} en vidéo",
                fond = Palette.PANEL2, encre = Palette.CREAM) {
                d.dismiss()
                // Example: "+33 6 12 34 56 78" becomes "33612345678". The plus sign and the spaces
                // are dropped.
                val chiffres = p.numero.filter { it.isDigit() }
                ouvrir(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/$chiffres")), "voir en vidéo")
            }, marge())
        content.addView(Ecran.bouton(this, "Écrire à ${p.nom}",
            fond = Palette.PANEL, encre = Palette.CREAM) {
            d.dismiss()
            // SENDTO with smsto: opens a messaging app already addressed to the number.
            ouvrir(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${p.numero}")), "écrire")
        }, marge())
        content.addView(Ecran.bouton(this, "Revenir",
            fond = Palette.PANEL, encre = Palette.SOFT) { d.dismiss() }, marge())
        // window can be null, so ?. skips the styling rather than failing.
        d.window?.setBackgroundDrawable(
            Ecran.carte(this, Palette.BG, Palette.LIGNE))
        d.show()
    }

    private fun marge() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = Ecran.dp(this@FamilleActivity, 10)
    }

    /** Lance le geste du téléphone ; si aucune application ne sait le faire,
     *  on le signale par la parole. */
    private fun ouvrir(i: Intent, quoi: String) {
        // Any exception is caught, including ActivityNotFoundException when no app handles the
        // intent, so a missing app never closes the screen.
        try { startActivity(i) } catch (e: Exception) {
            Ecran.parole(this,
                "Ce téléphone ne sait pas $quoi depuis Sérazen. On regardera ensemble.")
        }
    }

    /** Contenu de maison.json s'il existe ; null sinon ou en cas d'erreur. */
    private fun lireConfiguration(): String? = try {
        // takeIf returns null for a missing file, so readText runs only on an existing file. A
        // read failure also gives null.
        File(filesDir, "maison.json").takeIf { it.exists() }?.readText()
    } catch (e: Exception) { null }
}
