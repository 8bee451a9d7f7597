/*
 * Listens to the phone's notifications, keeps a small in-memory list of the readable ones, and
 * checks messages from a fixed set of messaging packages for scams. Every posted notification
 * first goes through garder into the shared enAttente map. Messaging text of 12 characters or more
 * then goes to Arnaque.analyser and is logged by category to a file. Only the "arnaque" category
 * becomes a warning notification, and quiet hours can hold that warning back. The companion offers
 * the list and a removal call to other code through the service reference, which is set only
 * between onListenerConnected and onListenerDisconnected.
 */
package fr.garsarel.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class Bouclier : NotificationListenerService() {

    companion object {
        const val CANAL = "garsarel_bouclier"
        /**
         * Set while the listener is bound; when it is null, ecarter still drops the entry from the
         * list but cancels nothing in the status bar.
         */
        private var service: Bouclier? = null

        // Notifications en attente, gardées en mémoire vive uniquement
        private val enAttente = java.util.LinkedHashMap<String, EnAttente>()

        /**
         * Returns a sorted copy, newest postTime first, so callers never iterate the live map.
         */
        fun ceQuiAttend(): List<EnAttente> = synchronized(enAttente) {
            enAttente.values.sortedByDescending { it.quand }
        }

        // Retire la notification de la barre et de la liste d'attente
        fun ecarter(cle: String): Boolean {
            // Returns true whenever no exception is thrown, even if the key was not in the list; a
            // failing cancel returns false before the list is touched.
            return try {
                service?.cancelNotification(cle)
                synchronized(enAttente) {
                    enAttente.remove(cle)
                    true
                }
            } catch (e: Exception) {
                false
            }
        }

        // Les messageries surveillées : SMS et applis de discussion
        val MESSAGERIES = setOf(
            "com.google.android.apps.messaging",
            "com.android.mms",
            "com.samsung.android.messaging",
            "com.huawei.message",
            "com.android.messaging",
            "com.whatsapp",
            "com.whatsapp.w4b",
            "org.telegram.messenger",
            "com.facebook.orca"
        )
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        service = this
        // Au branchement, les notifications déjà posées entrent dans la liste
        try {
            // Adds notifications that were already showing when the listener bound;
            // activeNotifications may be null, and any failure is ignored.
            activeNotifications?.forEach { garder(it) }
        } catch (e: Exception) {
        }
    }

    override fun onListenerDisconnected() {
        service = null
        super.onListenerDisconnected()
    }

    // Une notification retirée quitte la liste d'attente
    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        synchronized(enAttente) { enAttente.remove(sbn.key) }
    }

    private fun garder(sbn: StatusBarNotification) {
        try {
            // Skips this app's own notifications, so the warnings posted by prevenir never enter
            // the list.
            if (sbn.packageName == packageName) return
            if (!sbn.isClearable) return // celles du système : on n'y touche pas
            val n = sbn.notification ?: return
            val e = n.extras ?: return
            val titre = e.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
            // The body is the longer of the short text and the expanded text, so a 40-character
            // expanded text wins over a 10-character short one; when both are missing the body is
            // empty.
            val corps = listOfNotNull(
                e.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
                e.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
            ).maxByOrNull { it.length }.orEmpty()
            if (titre.isBlank() && corps.isBlank()) return
            synchronized(enAttente) {
                // When the map already holds 121 entries, the oldest is dropped before the insert,
                // so it never exceeds 121; re-posting an existing key replaces its value without
                // moving it in the order.
                if (enAttente.size > 120) enAttente.remove(enAttente.keys.first())
                enAttente[sbn.key] = EnAttente(
                    sbn.key, sbn.packageName, titre, corps, sbn.postTime
                )
            }
        } catch (e: Exception) {
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Toutes les notifications sont gardées, avant même le tri des messageries
        garder(sbn)
        try {
            if (sbn.packageName !in MESSAGERIES) return
            val n = sbn.notification ?: return
            val extras = n.extras ?: return
            // Uses the same longest-text rule as garder; with no text at all, the message is not
            // examined.
            val texte = listOfNotNull(
                extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
                extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
            ).maxByOrNull { it.length } ?: return
            // Texts under 12 characters are neither analysed nor logged.
            if (texte.length < 12) return

            val verdict = Arnaque.analyser(texte)
            // Logged for every analysed message, whatever its category and before any quiet-hours
            // check.
            inscrire(sbn.packageName, verdict.categorie)

            // Le registre note chaque examen ; l'alerte respecte les heures
            // calmes, sauf si Soir la laisse passer
            val nuit = Soir.dansLeCalme(Soir.lire(this), Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
            // Other categories stop here after being logged.
            if (verdict.categorie != "arnaque") return
            if (nuit && !Soir.laisserPasser(verdict.categorie)) return

            prevenir(texte, verdict)
        } catch (e: Exception) {
        }
    }

    private fun prevenir(texte: String, v: Arnaque.Verdict) {
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val canal = NotificationChannel(
                CANAL, "Sérazen veille sur tes messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Prévient quand un message ressemble à une arnaque" }
            // Creating a channel with an id that already exists leaves a single channel, so this
            // can run on every alert.
            nm.createNotificationChannel(canal)
            val intention = Intent(this, PartageActivity::class.java).apply {
                putExtra(Intent.EXTRA_TEXT, texte)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            // The text's hash is both the request code and the notification id, so the same text
            // again replaces the earlier alert, and FLAG_UPDATE_CURRENT refreshes the text handed
            // to PartageActivity.
            val attente = PendingIntent.getActivity(
                this, texte.hashCode(), intention,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The expanded text shows the verdict's first reason, or the verdict itself when there
            // are no reasons.
            val notif = Notification.Builder(this, CANAL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Attention — ce message veut te tromper")
                .setContentText("Touche ici : je t'explique pourquoi, calmement.")
                .setStyle(
                    Notification.BigTextStyle().bigText(
                        (v.raisons.firstOrNull() ?: v.verdict) +
                            "\n\nNe réponds pas, ne rappelle aucun numéro. Touche ici pour tout comprendre."
                    )
                )
                .setContentIntent(attente)
                .setAutoCancel(true)
                .build()
            nm.notify(texte.hashCode(), notif)
        } catch (e: Exception) {
        }
    }

    private fun inscrire(appli: String, categorie: String) {
        try {
            val f = File(filesDir, "messages_examines.txt")
            // Past 100,000 bytes the log is emptied, which also moves the start date that
            // BouclierActivity shows.
            if (f.length() > 100_000) f.writeText("")
            // Each line is time|package|category, where the time has day, month, hour and minutes
            // but no year; BouclierActivity counts the lines ending in |arnaque.
            val quand = SimpleDateFormat("dd/MM à HH'h'mm", Locale.FRENCH).format(Date())
            // JAMAIS le contenu — seulement qu'on a veillé
            f.appendText("$quand|$appli|$categorie\n")
        } catch (e: Exception) {
        }
    }
}
