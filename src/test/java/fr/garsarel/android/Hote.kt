package fr.garsarel.android

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock

/** Ce que fait l'hôte (Android) autour de Sérazen, pour les essais : lancer, lire, toucher, photographier. */
object Hote {

    val app get() = RuntimeEnvironment.getApplication()

    fun poser(nom: String, contenu: String) = File(app.filesDir, nom).apply { parentFile?.mkdirs(); writeText(contenu) }

    fun <T : Activity> lancer(c: Class<T>, intent: Intent = Intent(app, c)): T =
        Robolectric.buildActivity(c, intent.setClass(app, c)).setup().get()

    /** L'écran qu'une activité a demandé d'ouvrir, lancé comme Android le ferait. */
    @Suppress("UNCHECKED_CAST")
    fun suivant(a: Activity): Activity {
        val i = shadowOf(a).nextStartedActivity ?: error("aucun écran ouvert par ${a.javaClass.simpleName}")
        return lancer(Class.forName(i.component!!.className) as Class<Activity>, i)
    }

    fun textes(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { textes(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun textes(a: Activity) = textes(a.window.decorView)

    fun images(v: View): List<android.widget.ImageView> = when (v) {
        is android.widget.ImageView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { images(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Le texte de la dernière boîte de dialogue ouverte (Ecran.parole). */
    fun parole(): String = textes(ShadowDialog.getLatestDialog()!!.window!!.decorView).filter { it.isNotBlank() }.joinToString("\n")

    private fun trouver(v: View, texte: String): View? = when {
        v is TextView && v.text.toString().contains(texte) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { trouver(v.getChildAt(it), texte) }
        else -> null
    }

    /** Toucher la vue qui porte ce texte (ou son cadre touchable), après l'anti-rebond. */
    fun toucher(racine: View, texte: String) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        vue(racine, texte).performClick()
    }

    /** La vue touchable qui porte ce texte. */
    fun vue(racine: View, texte: String): View {
        var v: View? = trouver(racine, texte) ?: error("« $texte » n'est pas à l'écran : ${textes(racine)}")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        return v!!
    }

    fun toucher(a: Activity, texte: String) = toucher(a.window.decorView, texte)

    fun toucher(d: Dialog, texte: String) = toucher(d.window!!.decorView, texte)

    /** Écrire dans le champ qui porte cet indice. */
    fun saisir(v: View, indice: String, texte: String): Boolean = when {
        v is android.widget.EditText && v.hint?.toString() == indice -> { v.setText(texte); true }
        v is ViewGroup -> (0 until v.childCount).any { saisir(v.getChildAt(it), indice, texte) }
        else -> false
    }

    fun saisir(a: Activity, indice: String, texte: String) = check(saisir(a.window.decorView, indice, texte)) { indice }

    /** L'écran tel qu'on le voit, en PNG de 1080×2400 sous target/. */
    fun photographier(a: Activity, nom: String): File {
        val v = a.window.decorView
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 2400)
        val image = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(image))
        return File("target/$nom.png").apply { outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
