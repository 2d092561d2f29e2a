package pt.garribex.emeralerta

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmePluginTest {
    @Test
    fun verificarPermissoes() {
        val resposta = CamadaWeb().chamar("verificarPermissoes")
        assertTrue(resposta.toString(), resposta.getBoolean("success"))
        val dados = resposta.getJSONObject("data")
        assertEquals(true, dados.getBoolean("canalAlarme"))
        println(dados)
    }
}
