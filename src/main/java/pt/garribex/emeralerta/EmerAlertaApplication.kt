package pt.garribex.emeralerta

import android.app.Application

/**
 * Cria o canal de notificação logo ao arranque da aplicação.
 */
class EmerAlertaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs at startup so the channel exists before any push can post to it.
        AlarmeNotificador.criarCanal(this)
    }
}
