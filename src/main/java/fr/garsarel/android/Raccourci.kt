package fr.garsarel.android

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService

/** Le raccourci Sérazen en haut de l'écran : une tuile des réglages rapides qui ramène à la Maison. */
class Raccourci : TileService() {
    override fun onClick() {
        super.onClick()
        val maison = Intent(this, MaisonActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From Android 14 the tile must hand over a PendingIntent; the plain Intent form throws there.
        if (Build.VERSION.SDK_INT >= 34)
            startActivityAndCollapse(PendingIntent.getActivity(this, 0, maison, PendingIntent.FLAG_IMMUTABLE))
        else @Suppress("DEPRECATION") startActivityAndCollapse(maison)
    }
}
