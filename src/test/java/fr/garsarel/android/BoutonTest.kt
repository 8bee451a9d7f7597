package fr.garsarel.android

import android.app.PendingIntent
import android.content.ComponentName
import android.service.quicksettings.TileService
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoutonTest {

    /** Le raccourci Sérazen : déclaré dans le manifeste, il ramène à la Maison. */
    @Test
    fun leRaccourciRameneALaMaison() {
        val info = Hote.app.packageManager.getServiceInfo(ComponentName(Hote.app, Raccourci::class.java), 0)
        assertEquals("android.permission.BIND_QUICK_SETTINGS_TILE", info.permission)
        val tuile = Robolectric.buildService(Raccourci::class.java).create().get()
        // La barre des réglages rapides est l'hôte : elle reçoit l'écran à ouvrir.
        var recu: PendingIntent? = null
        val iqs = Class.forName("android.service.quicksettings.IQSService")
        val barre = Proxy.newProxyInstance(iqs.classLoader, arrayOf(iqs)) { _, m, args ->
            if (m.name == "startActivity") recu = args!![1] as PendingIntent; null }
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tuile, barre)
        tuile.onClick()
        assertEquals(MaisonActivity::class.java.name, shadowOf(recu!!).savedIntent.component!!.className)
    }
}
