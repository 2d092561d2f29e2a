/*
 * Finds a phone maker's own autostart settings screen and opens it, or falls back to this app's
 * details page in the system settings. The candidates are fixed component names, tried in list
 * order. ecraDoFabricante turns each one into an explicit new-task intent and keeps the first one
 * the package manager resolves. temEcraProprio only reports whether such a screen exists, while
 * abrir starts that screen or the fallback and reports which one it opened. Both run the lookup
 * again on every call, so nothing is cached between them.
 */
package pt.garribex.emeralerta

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Ecrãs de "início automático" que alguns fabricantes (Xiaomi, Huawei/Honor, Oppo/Realme,
 * Vivo, Asus, Letv...) acrescentam ao Android: sem a app autorizada aí, os PUSH não a acordam.
 */
object InicioAutomatico {

    // The packages are also listed under <queries> in the manifest, so that they resolve.
    private val ECRAS = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"),
    )

    // O primeiro ecrã do fabricante que existe neste telemóvel, ou null.
    private fun ecraDoFabricante(context: Context): Intent? = ECRAS
        .map { Intent().setComponent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        .firstOrNull { context.packageManager.resolveActivity(it, 0) != null }

    /**
     * True when at least one listed component resolves on this device; when none does, abrir takes
     * the app-details fallback.
     */
    fun temEcraProprio(context: Context): Boolean = ecraDoFabricante(context) != null

    /**
     * Abre o ecrã do fabricante e devolve true; sem ele, abre os detalhes da app nas
     * definições e devolve false.
     */
    fun abrir(context: Context): Boolean {
        val ecra = ecraDoFabricante(context)
        // NEW_TASK is set on both branches because the caller may pass a context that is not an
        // activity, such as the application.
        context.startActivity(
            ecra ?: Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // False means only the generic app-details page was started.
        return ecra != null
    }
}
