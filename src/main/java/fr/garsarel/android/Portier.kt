package fr.garsarel.android

import android.telecom.Call
import android.telecom.CallScreeningService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Le PORTIER d'appels. Je ne lis que le numéro entrant.
 *
 * On ne rejette JAMAIS un appel : un proche fait sonner le téléphone,
 * un inconnu arrive en silence. Chaque appel est noté dans
 * "appels_filtres.txt".
 */
class Portier : CallScreeningService() {
    override fun onScreenCall(details: Call.Details) {
        // A hidden number has no handle, so it becomes an empty string. It is still silenced and
        // logged.
        val numero = details.handle?.schemeSpecificPart.orEmpty()
        val connu = estUnProche(numero)
        // Only the silence depends on the caller being known. Every call still gets through.
        val reponse = CallScreeningService.CallResponse.Builder()
            .setRejectCall(false)            // jamais de refus
            .setDisallowCall(false)          // jamais de blocage
            .setSkipCallLog(false)           // l'appel reste dans le journal du téléphone
            .setSkipNotification(false)
            .setSilenceCall(!connu)          // silence pour l'inconnu
            .build()
        // inscrire swallows its own errors, so the response below is always sent.
        inscrire(numero, connu)
        respondToCall(details, reponse)
    }

    /** Le numéro figure-t-il parmi les proches enregistrés ? */
    private fun estUnProche(numero: String): Boolean = Proches.estUnProche(numero, Proches.lire(this))

    /** Note l'appel ; le fichier est vidé au-delà de 100 000 octets. */
    private fun inscrire(numero: String, connu: Boolean) {
        try {
            val fichier = File(filesDir, "appels_filtres.txt")
            // Once past 100,000 bytes, the log is emptied before the next line is added. Older
            // entries are lost all at once.
            if (fichier.length() > 100_000) fichier.writeText("")
            // The timestamp carries no year.
            val quand = SimpleDateFormat("dd/MM à HH'h'mm", Locale.FRENCH).format(Date())
            fichier.appendText("$quand|$numero|${if (connu) "laissé sonner" else "mis en silence"}\n")
        } catch (_: Exception) {
            // Noter n'est qu'un confort : le portier n'a pas le droit d'en mourir
        }
    }
}
