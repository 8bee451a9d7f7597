/*
 * A screen that explains why the ringer cannot be heard and offers one fix. onCreate applies the
 * theme, gets the AudioManager and builds the screen; onResume builds it again. Each build reads
 * the phone's live audio state through observer and passes it to Sonnerie.enMots. The result gives
 * a sentence to show and a geste key that picks at most one remedy button, and a test-ring button
 * is always added after it. The remedy actions change the audio state and then call construire, so
 * the screen redraws from fresh readings.
 */
package fr.garsarel.android

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Pourquoi je n'entends pas sonner le téléphone.
 *
 * On lit l'état RÉEL du téléphone (silencieux, vibreur, volume, casque,
 * « Ne pas déranger »), on le montre, et on propose le remède qui convient.
 */
class SonnerieActivity : Activity() {

    /**
     * Set in onCreate before the first construire; observer and the remedy methods all read it.
     */
    private lateinit var audio: AudioManager

    override fun onCreate(etat: Bundle?) {
        super.onCreate(etat)
        // Only the first component of the chosen ambiance is kept, and it is applied before any
        // view exists.
        val (ambiance) = Ambiances.choisie(this)
        Ambiances.appliquer(ambiance)
        audio = getSystemService(AUDIO_SERVICE) as AudioManager
        construire()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the screen is built twice on first launch;
        // rebuilding here shows settings the user changed in system screens.
        construire()                    // reflète les changements sans quitter
    }

    /**
     * Builds a new view tree on every call and keeps no views between calls, so calling it again
     * after a change is enough to redraw.
     */
    private fun construire() {
        val racine = Ecran.colonne(this)
        Ecran.barre(this, racine)
        Ecran.entete(this, racine, "Je n'entends pas sonner",
            "voyons pourquoi, c'est presque toujours simple")

        val etat = observer()
        val constat = Sonnerie.enMots(etat)

        racine.addView(bloc(titre = null, corps = constat.phrase))
        // Example: vibrate mode, a headset connected and Do Not Disturb on give the volume line
        // followed by three more lines.
        racine.addView(bloc(
            titre = "Ce que je vois",
            corps = Sonnerie.volumeEnMots(etat.volume, etat.volumeMax) + "\n" +
                when (etat.mode) {
                    AudioManager.RINGER_MODE_SILENT -> "Le téléphone est en silencieux."
                    AudioManager.RINGER_MODE_VIBRATE -> "Le téléphone est en vibreur."
                    else -> "Le téléphone est réglé pour sonner."
                } +
                (if (etat.casque) "\nUn casque ou une enceinte sans fil est branché." else "") +
                (if (etat.nePasDeranger) "\n« Ne pas déranger » est allumé." else "")))

        // Le remède proposé selon ce qui cloche.
        when (constat.geste) {
            "monter_le_son" -> racine.addView(Ecran.bouton(this, "Monter le son de la sonnerie",
                Palette.LIGNE_VIVE, Palette.CREAM) { monterLeSon() }, marge(20))
            "remettre_la_sonnerie" -> racine.addView(Ecran.bouton(this, "Remettre la sonnerie",
                Palette.LIGNE_VIVE, Palette.CREAM) { remettreLaSonnerie() }, marge(20))
            "voir_le_bluetooth" -> racine.addView(Ecran.bouton(this, "Voir ce qui est branché",
                Palette.LIGNE_VIVE, Palette.CREAM) {
                ouvrir(Settings.ACTION_BLUETOOTH_SETTINGS)
            }, marge(20))
            "voir_ne_pas_deranger" -> racine.addView(Ecran.bouton(this, "Éteindre « Ne pas déranger »",
                Palette.LIGNE_VIVE, Palette.CREAM) {
                // Runs before the settings screen opens; a geste value not matched here adds no
                // remedy button.
                Ecran.parole(this, "Je n'ai pas le droit de l'éteindre moi-même : je t'ouvre l'écran du téléphone. Cherche « Ne pas déranger » et éteins l'interrupteur.")
                ouvrir("android.settings.ZEN_MODE_SETTINGS")
            }, marge(20))
        }

        // Toujours l'essai.
        racine.addView(Ecran.bouton(this, "Faire sonner pour essayer",
            Palette.PANEL2, Palette.CREAM) { essayer() }, marge(10))

        // setContentView replaces whatever tree an earlier build set.
        setContentView(Ecran.defilante(this, racine))
    }

    /** L'état RÉEL du téléphone : jamais de supposition. */
    private fun observer(): Sonnerie.Etat {
        // True only for Bluetooth A2DP or SCO outputs and wired headsets or headphones; other
        // output types, such as USB, do not count, and any failure counts as no headset.
        val casque = try {
            audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            }
        } catch (e: Exception) {
            false
        }

        val nePasDeranger = try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Any filter other than INTERRUPTION_FILTER_ALL, such as priority only, alarms only or
            // none, counts as Do Not Disturb being on.
            nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        } catch (e: Exception) {
            false
        }

        // Each reading falls back on its own, so a failed read shows as normal mode with volume 0
        // out of 0 rather than stopping the screen.
        return Sonnerie.Etat(
            mode = try {
                audio.ringerMode
            } catch (e: Exception) {
                AudioManager.RINGER_MODE_NORMAL
            },
            volume = try {
                audio.getStreamVolume(AudioManager.STREAM_RING)
            } catch (e: Exception) {
                0
            },
            volumeMax = try {
                audio.getStreamMaxVolume(AudioManager.STREAM_RING)
            } catch (e: Exception) {
                0
            },
            casque = casque,
            nePasDeranger = nePasDeranger,
        )
    }

    private fun remettreLaSonnerie() {
        try {
            // Android can refuse to change the ringer mode while Do Not Disturb is active if the
            // app lacks notification policy access; the catch then opens the Do Not Disturb
            // settings.
            audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
            // silencieux = true stops monterLeSon from showing its own message and rebuilding, so
            // this method shows one message and rebuilds once.
            monterLeSon(silencieux = true)
            Ecran.parole(this, "C'est fait : ton téléphone sonne de nouveau. Fais l'essai pour l'entendre.")
            construire()
        } catch (e: Exception) {
            Ecran.parole(this, "Le téléphone ne m'a pas laissé faire (${e.javaClass.simpleName}). C'est souvent « Ne pas déranger » : je t'ouvre l'écran.")
            ouvrir("android.settings.ZEN_MODE_SETTINGS")
        }
    }

    /** Remonte la sonnerie aux trois quarts. Ne fait jamais planter. */
    private fun monterLeSon(silencieux: Boolean = false) {
        try {
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_RING)
            // Integer division sets the volume to three quarters of the maximum whatever the
            // current level: a maximum of 7 gives 5, and 15 gives 11. Flags of 0 show no system
            // volume panel.
            audio.setStreamVolume(AudioManager.STREAM_RING, max * 3 / 4, 0)
            if (!silencieux) {
                Ecran.parole(this, "J'ai monté la sonnerie. Fais l'essai : tu devrais l'entendre depuis la pièce d'à côté.")
                construire()
            }
        } catch (e: Exception) {
            if (!silencieux) {
                Ecran.parole(this, "Le téléphone ne m'a pas laissé monter le son.")
            }
        }
    }

    /** Fait sonner la sonnerie pour de vrai, quatre secondes, puis se tait. */
    private fun essayer() {
        try {
            // If no ringtone has been chosen, the system default ringtone URI is used.
            val uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // If getRingtone returns null, play throws, and the catch below shows the failure
            // message.
            val sonnerie = RingtoneManager.getRingtone(this, uri)
            sonnerie.play()
            Ecran.parole(this, "Écoute… Si tu n'entends rien du tout, dis-le à ton aidant : c'est peut-être le haut-parleur.")
            // Stops the ringtone after 4000 ms on the main thread; a failed stop is ignored.
            Handler(mainLooper).postDelayed({
                try {
                    sonnerie.stop()
                } catch (e: Exception) {
                }
            }, 4000)
        } catch (e: Exception) {
            Ecran.parole(this, "Je n'ai pas réussi à faire sonner le téléphone.")
        }
    }

    /**
     * Tries the requested settings screen, then the general settings screen, and shows a message
     * only if both fail.
     */
    private fun ouvrir(action: String) {
        try {
            startActivity(Intent(action))
        } catch (e: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (e2: Exception) {
                Ecran.parole(this, "Je n'ai pas trouvé cet écran de réglages.")
            }
        }
    }

    /**
     * Full-width layout params with the top margin given in dp.
     */
    private fun marge(haut: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = Ecran.dp(this@SonnerieActivity, haut) }

    /**
     * Builds a card with an optional gold title; the body gets 6 dp of top padding only when a
     * title sits above it.
     */
    private fun bloc(titre: String?, corps: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = Ecran.carte(this@SonnerieActivity)
        setPadding(Ecran.dp(this@SonnerieActivity, 18), Ecran.dp(this@SonnerieActivity, 14), Ecran.dp(this@SonnerieActivity, 18), Ecran.dp(this@SonnerieActivity, 14))
        if (titre != null) addView(Ecran.texte(this@SonnerieActivity, titre, 21f, Palette.GOLD, gras = true))
        addView(Ecran.texte(this@SonnerieActivity, corps, 19f, Palette.CREAM).apply {
            setLineSpacing(Ecran.dp(this@SonnerieActivity, 4).toFloat(), 1f)
            if (titre != null) setPadding(0, Ecran.dp(this@SonnerieActivity, 6), 0, 0)
        })
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = Ecran.dp(this@SonnerieActivity, 10)
        }
    }
}
