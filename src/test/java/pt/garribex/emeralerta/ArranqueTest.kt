/*
 * Checks that app startup alone, with no plugin call, creates the alarm notification channel with
 * high importance.
 */
package pt.garribex.emeralerta

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @Test
    fun arranqueCriaOCanalDeAlarme() {
        val app = RuntimeEnvironment.getApplication()
        // This returns null if startup never created the channel, and the next line would then
        // throw.
        val canal = app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(AlarmeNotificador.CANAL_ALARME)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, canal.importance)
    }
}
