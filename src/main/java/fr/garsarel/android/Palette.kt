/*
 * Holds app-wide colours, the current ambiance and the time-of-day moment as mutable fields, so
 * any view reads whatever values were last assigned when it is created.
 */
package fr.garsarel.android

import android.graphics.Color

object Palette {
    var BG = Color.parseColor("#120709")
    var PANEL = Color.parseColor("#1B0A11")
    var PANEL2 = Color.parseColor("#241016")
    var LIGNE = Color.parseColor("#57203A")
    var LIGNE_VIVE = Color.parseColor("#7E2A4B")
    var CREAM = Color.parseColor("#EFE7D6")
    var SOFT = Color.parseColor("#C3B2A2")
    var GOLD = Color.parseColor("#F0C48A")

    var vivante: Ambiance? = null
    var AMBIANCE = Ambiances.DEFAUT
    var moment: Heures.Moment = Heures.Moment.JOUR
}
