/*
 * Builds a standalone HTML help page once, from an ordered list of titled steps. Each step becomes
 * a numbered heading with its paragraph, and both texts pass through Ui.esc. The page carries its
 * own small inline style and no script, unlike the screens wrapped by Ui.page.
 */
package mx.com.nornelia.shared

/** Manual de uso de Ventas en Ruta; se muestra dentro de un iframe aislado, por eso es un documento completo sin script. */
object ManualVentasRuta {
    /**
     * The list order is the shown numbering, with the first pair under heading 1. Each pair is
     * title to body, written as plain text because both parts are escaped, so markup here would
     * appear literally.
     */
    private val pasos = listOf(
        "Antes de salir" to "Con conexión, pulsa «Descargar / actualizar catálogos». El teléfono guarda productos, precios, clientes y la clave de los QR; con las imágenes activadas también guarda las fotos. Descarga de nuevo cuando cambien los precios.",
        "Activa tu ubicación" to "La jornada trabaja con GPS. Pulsa «Activar mi ubicación» y autoriza la ubicación precisa. El recorrido se guarda en el teléfono y se envía solo cuando hay señal.",
        "Llegada con el cliente" to "Pulsa «Levantar pedido» y lee el QR del negocio para registrar tu llegada. Si el cliente no tiene QR, usa «Cliente nuevo / temporal» y captura su nombre; la llegada se registra con el GPS.",
        "Agrega productos" to "Busca por código o palabras, elige una línea o lee el código de barras con 📷. Con el modo automático cada lectura agrega una unidad; sin él eliges la cantidad. Los productos por pieza sólo aceptan cantidades enteras.",
        "Revisa tu pedido" to "En «Mi pedido» cambia cantidades, agrega notas o quita productos. El total es estimado: los precios se confirman al guardar.",
        "Termina la visita" to "Pulsa «Terminar visita» y lee otra vez el mismo QR cerca del negocio (a menos de 150 m de donde llegaste). Con cliente temporal la salida se registra con el GPS. Sin productos, la visita termina sin pedido.",
        "Sin internet" to "El pedido queda «Guardado en el teléfono · pendiente de envío automático» y se envía solo cuando vuelve la conexión, sin duplicarse. Si la oficina lo marca «Requiere revisión», revisa el aviso y reintenta desde Mi pedido con el mismo identificador.",
        "Pedidos enviados" to "En «Ver mis pedidos» consulta los folios recibidos en la oficina y comparte el pedido por WhatsApp desde «Compartir pedido».",
        "Fin de la jornada" to "Pulsa «Finalizar jornada y cerrar». Si tienes un pedido abierto puedes pausar el GPS y cerrar sin perderlo; al volver, continúa desde «Continuar / finalizar pedido»."
    )

    /**
     * Computed once when the object is initialized and then reused as a fixed string. Its style
     * block is separate from Ui.css, so changes there do not reach this page. mapIndexed adds 1 so
     * the headings count from 1.
     */
    val html: String = "<!doctype html><html lang='es'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>Manual de Ventas en Ruta</title>" +
        "<style>body{font:15px system-ui,Arial,sans-serif;color:#193e2d;margin:0;padding:16px;line-height:1.45}h1{font-size:22px;color:#125c3d;margin:0 0 6px}h2{font-size:16px;color:#13713f;margin:18px 0 4px}p{margin:0}</style></head><body>" +
        "<h1>Ventas en Ruta</h1><p>Trabaja con o sin internet: tus pedidos nunca se pierden.</p>" +
        pasos.mapIndexed { i, (t, d) -> "<h2>${i + 1}. ${Ui.esc(t)}</h2><p>${Ui.esc(d)}</p>" }.joinToString("") + "</body></html>"
}
