package pt.garribex.emeralerta

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Plugin Capacitor para o que o JS não consegue fazer:
 *  - obter o token FCM deste telemóvel e guardar/limpar o token da API;
 *  - verificar/abrir definições de notificações, Não Incomodar e bateria;
 *  - mostrar um alarme de teste.
 */
@CapacitorPlugin(name = "AlarmePlugin")
class AlarmePlugin : Plugin() {

    // Token FCM deste telemóvel.
    @PluginMethod
    fun obterTokenFcm(call: PluginCall) {
        // The try only covers synchronous throws, for example Firebase not initialised.
        // Asynchronous failures arrive in the failure listener. Either way the call is resolved or
        // rejected exactly once.
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    val resp = JSObject()
                    resp.put("token", token)
                    call.resolve(resp)
                }
                .addOnFailureListener { e ->
                    call.reject("Não foi possível obter o token FCM: ${e.message}")
                }
        } catch (e: Exception) {
            // Firebase ainda não configurado? Avisa de forma clara.
            call.reject("Firebase ainda não está configurado neste telemóvel: ${e.message}")
        }
    }

    // Guarda o token da API do técnico para as chamadas nativas.
    @PluginMethod
    fun guardarTokenApi(call: PluginCall) {
        val token = call.getString("token")
        // Null and blank tokens are rejected, so ApiCliente never stores an empty token.
        if (token.isNullOrBlank()) {
            call.reject("token em falta.")
            return
        }
        ApiCliente.guardarToken(context, token)
        call.resolve()
    }

    @PluginMethod
    fun limparTokenApi(call: PluginCall) {
        ApiCliente.limparToken(context)
        call.resolve()
    }

    // ---- PERMISSÕES PARA O ALARME "FURAR" O "NÃO INCOMODAR" ----
    // Estas ajudas permitem ao técnico verificar e autorizar, dentro da app,
    // o que o alarme precisa para tocar.

    // Estado atual das autorizações que dependem do telemóvel.
    @PluginMethod
    fun verificarPermissoes(call: PluginCall) {
        val resp = JSObject()

        // 1) Notificações permitidas para a app (no geral).
        val notifOk = NotificationManagerCompat.from(context).areNotificationsEnabled()
        resp.put("notificacoes", notifOk)

        // 2) Canal específico do alarme existe e não está desativado.
        val canal = NotificationManagerCompat.from(context)
            .getNotificationChannel(AlarmeNotificador.CANAL_ALARME)
        // The channel is null until criarCanal has run at least once, which reports false.
        // IMPORTANCE_NONE means the user turned the channel off.
        val canalOk = canal != null &&
                canal.importance != NotificationManager.IMPORTANCE_NONE
        resp.put("canalAlarme", canalOk)

        // 3) Acesso a "Não Perturbar" (necessário para furar o DND via canal).
        val nm = context.getSystemService(NotificationManager::class.java)
        // setBypassDnd on the channel only takes effect while this access is granted.
        resp.put("acessoNaoIncomodar", nm.isNotificationPolicyAccessGranted)

        // 4) Android 14+: notificações em ecrã inteiro.
        val ecraInteiro = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try { NotificationManagerCompat.from(context).canUseFullScreenIntent() }
            catch (_: Exception) { true }
        } else true
        resp.put("ecraInteiro", ecraInteiro)

        // 5) Otimização de bateria ignorada.
        val pm = context.getSystemService(PowerManager::class.java)
        // True when the app is exempt from battery optimisation.
        resp.put("otimizacaoBateria", pm.isIgnoringBatteryOptimizations(context.packageName))

        // 6) Se este telemóvel tem um ecrã próprio de "início automático".
        resp.put("inicioAutomaticoEcraProprio", InicioAutomatico.temEcraProprio(context))
        resp.put("fabricante", Build.MANUFACTURER.orEmpty())

        call.resolve(resp)
    }

    // Atalho para o ecrã "Início automático" do fabricante. ecraProprio diz se
    // abriu um ecrã próprio do fabricante.
    @PluginMethod
    fun abrirInicioAutomatico(call: PluginCall) {
        val resp = JSObject()
        resp.put("ecraProprio", InicioAutomatico.abrir(context))
        call.resolve(resp)
    }

    @PluginMethod
    fun abrirDefinicoesNotificacoes(call: PluginCall) {
        // startActivity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
        val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
        call.resolve()
    }

    // Abre o ecrã onde se autoriza "Acesso a Não Perturbar" para a app.
    @PluginMethod
    fun abrirAcessoNaoIncomodar(call: PluginCall) {
        val i = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
        call.resolve()
    }

    // Abre o ecrã de "mostrar em ecrã inteiro" (Android 14+). Em versões
    // anteriores, abre as definições de notificações da app.
    @PluginMethod
    fun abrirEcraInteiro(call: PluginCall) {
        // ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT exists only from API 34, which is why older
        // versions fall back to the notification settings.
        val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${context.packageName}")
            )
        } else {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).also {
            context.startActivity(it)
        }
        call.resolve()
    }

    @PluginMethod
    fun abrirOtimizacaoBateria(call: PluginCall) {
        // The direct exemption dialog needs the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission in
        // the manifest. If it fails to open, the general optimisation list is shown instead.
        val i = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(i)
        } catch (e: Exception) {
            // fallback: lista de otimizações
            context.startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        call.resolve()
    }

    // Mostra um alarme de teste para o técnico VER o ecrã e ouvir o som e
    // confirmar que funcionam.
    @PluginMethod
    fun testarAlarme(call: PluginCall) {
        // The timestamp makes each test its own notification id, so a new test doesn't replace an
        // earlier one still showing.
        val idTeste = "teste-${System.currentTimeMillis()}"
        AlarmeNotificador.mostrar(
            context,
            ocorrenciaId = idTeste,
            tipo = "Verificação do alarme",
            localidade = "",
            titulo = "",
            cor = "#D9A635",
            teste = true
        )
        // Resolves as soon as the notification is posted, not when the technician responds.
        call.resolve()
    }
}
