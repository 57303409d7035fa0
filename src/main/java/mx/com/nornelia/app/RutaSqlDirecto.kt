package mx.com.nornelia.app

import mx.com.nornelia.shared.RutaPlanSql
import mx.com.nornelia.shared.SentenciaRuta
import org.json.JSONArray
import org.json.JSONObject

object RutaSqlDirecto {
    /**
     * SHA-256 over the fields the order plan stores: header values, then each line's code,
     * quantity, price and note in line order. Numbers are normalized ("2.50" and "2.5" agree, as do
     * 7 and "7"), so the payload kept on the phone and its JSON round trips give the same value.
     */
    fun huella(pedido: JSONObject): String {
        val forma = JSONArray()
        listOf("uuid", "dispositivo", "recorrido", "visita", "nombre_cliente", "nota").forEach { forma.put(pedido.optString(it)) }
        listOf("empresa", "bodega", "caja", "serie", "empleado", "cliente").forEach { forma.put(pedido.optLong(it)) }
        forma.put(pedido.optBoolean("cliente_temporal"))
        val partidas = pedido.getJSONArray("partidas")
        for (i in 0 until partidas.length()) {
            val p = partidas.getJSONObject(i)
            forma.put(JSONArray().put(p.optString("codigo")).put(numero(p.optString("cantidad")))
                .put(numero(p.optString("precio"))).put(p.optString("nota")))
        }
        return CatalogoCache.hash("ruta-pedido-1|$forma")
    }

    private fun numero(v: String) = v.trim().toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: v

    /**
     * Saves the order in one transaction and returns its header as stored on the server.
     */
    fun guardar(servidor: ServidorMovilManager, pedido: JSONObject, pin: String): JSONObject {
        servidor.ejecutarLoteRuta(pasos(RutaPlanSql.planPedido(pedido.toString(), pin, huella(pedido))))
        return JSONObject(servidor.consultar(
            "SELECT id,uuid,datos_hash,foliounico,total,formulario,estado,nombre_cliente,cliente,creado FROM ruta_pedidos WHERE uuid=%s",
            listOf(pedido.getString("uuid"))
        ).single())
    }

    /**
     * Reads back the steps RutaPlanSql serializes as [{sql, parametros, error}].
     */
    internal fun pasos(plan: String): List<SentenciaRuta> {
        val json = JSONArray(plan)
        return List(json.length()) { i ->
            val o = json.getJSONObject(i); val p = o.getJSONArray("parametros")
            SentenciaRuta(o.getString("sql"), List(p.length()) { if (p.isNull(it)) null else p.get(it) }, o.getString("error"))
        }
    }
}
