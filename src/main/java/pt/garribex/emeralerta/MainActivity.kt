/*
 * Main screen that hosts the Capacitor web layer, with AlarmePlugin registered so the web code can
 * call it.
 */
package pt.garribex.emeralerta

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/**
 * Ecrã principal: a camada web (Capacitor), com o [AlarmePlugin] registado na bridge.
 */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before super.onCreate, which builds the bridge.
        registerPlugin(AlarmePlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
