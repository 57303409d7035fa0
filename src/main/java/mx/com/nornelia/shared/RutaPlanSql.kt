/*
 * Turns a sales-route order or a GPS batch, given as JSON, into an ordered list of parameterized
 * SQL steps, each paired with the error text to report if it fails; the list is returned as JSON
 * for a caller to run in order. pedido and gps first build a shared value map through contexto.
 * They then queue steps in a Lote, which swaps each {name} for %s and captures that name's current
 * value. Checks are written as validar/validarGps steps, so the whole plan is plain SQL whose
 * order matters: insert and lock rows, set session variables, check, then write.
 */
package mx.com.nornelia.shared

internal object RutaPlanSql {
    /**
     * Columns copied by validar when it re-inserts an existing ruta_pedidos row; the list also
     * matches the VALUES order of the header insert in pedido.
     */
    private const val header = "uuid,datos_hash,dispositivo,recorrido,empresa,bodega,caja,serie,empleado,cliente,nombre_cliente,nota,formulario,foliounico"
    /**
     * Columns copied by validarGps when it re-inserts an existing ruta_gps_recorridos row.
     */
    private const val gpsHeader = "uuid,dispositivo,empresa,bodega,caja,empleado,inicio_utc,actualizado_utc"
    /**
     * True for employee 10000 with one fixed pin, or for an existing employee not marked
     * NoActivado whose decrypted codigo, trimmed and stripped of CR and LF, equals {pin}.
     */
    private const val sesion = "(({empleado}=10000 AND {pin}='ADMIN_PIN_PLACEHOLDER') OR EXISTS(SELECT 1 FROM empleados WHERE id={empleado} AND COALESCE(NoActivado,0)=0 AND REPLACE(REPLACE(TRIM(CAST(AES_DECRYPT(codigo,'AES_KEY_PLACEHOLDER') AS CHAR)),CHAR(13),''),CHAR(10),'')={pin}))"
    /**
     * True when the empresa, bodega and caja triple exists in generalescaja.
     */
    private const val caja = "EXISTS(SELECT 1 FROM generalescaja WHERE idempresa={empresa} AND idbodega={bodega} AND nocaja={caja})"

    /**
     * Collects steps against one mutable value map that the caller keeps changing between steps;
     * each step copies values when it is built, so later changes to the map never alter earlier
     * steps.
     */
    private class Lote(val valores: MutableMap<String, Any?>) {
        val pasos = mutableListOf<SentenciaRuta>()
        /**
         * Builds one step: every {name} becomes %s and its value is appended to args in order of
         * appearance, so "id={a} OR x={a}" yields two %s and two copies of a. A name missing from
         * the map throws before anything is queued.
         */
        fun paso(error: String, sql: String) {
            val args = mutableListOf<Any?>()
            val texto = Regex("\\{([a-zA-Z_]+)\\}").replace(sql) {
                val nombre = it.groupValues[1]
                require(valores.containsKey(nombre)) { "Falta parámetro $nombre" }
                args.add(valores[nombre]); "%s"
            }
            pasos.add(SentenciaRuta(texto, args, error))
        }
    }

    private fun Lote.validar(condicion: String, error: String, nuevo: Boolean = false) =
        paso(error, "INSERT INTO ruta_pedidos($header) SELECT $header FROM ruta_pedidos WHERE uuid={uuid} AND ${if (nuevo) "@rv_nuevo=1 AND " else ""}NOT COALESCE(($condicion),0)")

    /**
     * Same collision check as validar, applied to the recorrido row in ruta_gps_recorridos.
     */
    private fun Lote.validarGps(condicion: String, error: String) =
        paso(error, "INSERT INTO ruta_gps_recorridos($gpsHeader) SELECT $gpsHeader FROM ruta_gps_recorridos WHERE uuid={uuid} AND NOT COALESCE(($condicion),0)")

    /**
     * Accepts only 32 lowercase hex characters; uppercase or dashed forms are rejected.
     */
    private fun uuid(j: Map<String, Any?>, k: String): String {
        val v = j.getString(k); require(v.matches(Regex("[a-f0-9]{32}"))) { "Identificador de ruta no válido" }; return v
    }
    /**
     * Builds the base map that every step in either plan uses; pin must be non-blank and at most
     * 80 characters.
     */
    private fun contexto(p: Map<String, Any?>, pin: String): MutableMap<String, Any?> {
        require(pin.isNotBlank() && pin.length <= 80) { "Confirma la clave del vendedor" }
        val v = mutableMapOf<String, Any?>(
            "uuid" to uuid(p, "uuid"), "dispositivo" to uuid(p, "dispositivo"),
            "empresa" to p.getInt("empresa"), "bodega" to p.getInt("bodega"),
            "caja" to p.getInt("caja"), "empleado" to p.getLong("empleado"), "pin" to pin
        )
        // All four ids must be positive; zero or negative stops the plan before any SQL is built.
        listOf("empresa", "bodega", "caja", "empleado").forEach { require((v[it] as Number).toLong() > 0) { "Contexto de ruta no válido" } }
        return v
    }

    /**
     * Plans an order: register and lock the device, create or reuse the header, lock it, run the
     * checks, resolve the price list, lock products, then write each line and finalize. huella is
     * stored as datos_hash, and a replay must present the same one.
     */
    fun pedido(p: Map<String, Any?>, pin: String, huella: String): List<SentenciaRuta> {
        val v = contexto(p, pin); val partidas = p.getList("partidas")
        // An empty order or one with more than 200 lines is rejected.
        require(partidas.length() in 1..200) { "Agrega de 1 a 200 partidas" }
        v["visita"] = uuid(p, "visita")
        val temporal = p.bool("cliente_temporal")
        val cliente = p.optLong("cliente")
        // Exactly one mode is allowed: a QR client with a positive id, or a temporary client with
        // id 0 and a name of 1 to 250 characters.
        require(
            (cliente > 0 && !temporal) || (cliente == 0L && temporal && p.optString("nombre_cliente").isNotBlank() && p.optString("nombre_cliente").length <= 250)
        ) { "Selecciona un cliente con QR o captura el nombre del cliente temporal" }
        // metodo has to match the visit recorded by gps for the visit check below to pass.
        v["metodo"] = if (temporal) "temporal" else "qr"
        val serie = p.getInt("serie"); require(serie > 0)
        val recorrido = p.optString("recorrido")
        require(recorrido.isBlank() || recorrido.matches(Regex("[a-f0-9]{32}")))
        val nota = p.optString("nota"); require(nota.length <= 1000)
        v += mapOf(
            "hash" to huella, "serie" to serie, "cliente" to p.optLong("cliente"),
            "nombre" to p.optString("nombre_cliente").ifBlank { "Sin cliente" }.take(250), "nota" to nota,
            "recorrido" to recorrido, "unico" to "R${v["uuid"]}",
            "latitud" to p.opt("latitud"), "longitud" to p.opt("longitud")
        )
        // Every step below reads v as it stands at the moment paso is called.
        val lote = Lote(v)
        // ON DUPLICATE KEY UPDATE uuid=VALUES(uuid) turns a repeat into a no-op, so retries keep
        // the first row.
        lote.paso("No se pudo registrar el dispositivo", "INSERT INTO ruta_dispositivos(uuid,empresa,bodega,caja) VALUES({dispositivo},{empresa},{bodega},{caja}) ON DUPLICATE KEY UPDATE uuid=VALUES(uuid)")
        // Locks the device row and sets @rv_form to 1000000 plus its id. A device registered with
        // another empresa, bodega or caja matches no row, which leaves @rv_form NULL; the next step
        // then re-inserts that device row, and the duplicate key rejects the order.
        lote.paso("El dispositivo pertenece a otra terminal", "SET @rv_form=(SELECT 1000000+id FROM ruta_dispositivos WHERE uuid={dispositivo} AND empresa={empresa} AND bodega={bodega} AND caja={caja} FOR UPDATE)")
        lote.paso("El dispositivo pertenece a otra terminal", "INSERT INTO ruta_dispositivos(uuid,empresa,bodega,caja) SELECT uuid,empresa,bodega,caja FROM ruta_dispositivos WHERE uuid={dispositivo} AND @rv_form IS NULL")
        // Only the first run inserts the header; a retry with the same uuid keeps the stored row,
        // so the hash and context check below compares against the original data. A QR client's
        // name is read from clientes instead of the supplied name.
        lote.paso("No se pudo preparar la cabecera del pedido", "INSERT INTO ruta_pedidos($header,latitud,longitud) VALUES({uuid},{hash},{dispositivo},{recorrido},{empresa},{bodega},{caja},{serie},{empleado},{cliente},IF({cliente}>0,(SELECT COALESCE(NULLIF(nombre,''),nombrefactura) FROM clientes WHERE id={cliente}),{nombre}),{nota},@rv_form,{unico},{latitud},{longitud}) ON DUPLICATE KEY UPDATE uuid=VALUES(uuid)")
        // @rv_nuevo is 1 only while the header is still 'preparando'. Once it is 'guardado', line
        // inserts and most checks are skipped, so resending the same order adds nothing.
        lote.paso("No se pudo bloquear el pedido", "SET @rv_nuevo=(SELECT estado='preparando' FROM ruta_pedidos WHERE uuid={uuid} FOR UPDATE)")
        // @rv_folio is the header id and becomes folioespera on every ventastemp line.
        lote.paso("No se pudo obtener el folio", "SET @rv_folio=(SELECT id FROM ruta_pedidos WHERE uuid={uuid})")
        lote.validar(sesion, "La sesión del vendedor ya no es válida")
        lote.validar(caja, "La caja no pertenece a esta empresa/bodega")
        // Rejects reuse of an order uuid with a different hash or with another empresa, bodega,
        // caja or employee.
        lote.validar("datos_hash={hash} AND empresa={empresa} AND bodega={bodega} AND caja={caja} AND empleado={empleado}", "El identificador ya pertenece a otro pedido")
        lote.validar("{cliente}=0 OR EXISTS(SELECT 1 FROM clientes WHERE id={cliente})", "El cliente ya no existe", true)
        // The order must belong to a visit by this employee whose pedido is this uuid, whose
        // metodo matches, and whose close time is already set. Temporary names are compared byte
        // for byte through BINARY.
        lote.validar("EXISTS(SELECT 1 FROM ruta_visitas WHERE uuid={visita} AND cliente={cliente} AND empleado={empleado} AND empresa={empresa} AND bodega={bodega} AND pedido={uuid} AND metodo={metodo} AND ({cliente}>0 OR BINARY nombre_cliente=BINARY {nombre}) AND fecha_cierre_utc IS NOT NULL)", "Primero confirma la llegada y salida del cliente", true)
        // Requires all four tables to report the InnoDB engine, the one in which these row locks
        // apply.
        lote.validar("(SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME IN('ruta_dispositivos','ruta_pedidos','ruta_pedido_partidas','ventastemp') AND ENGINE='InnoDB')=4", "Las tablas del pedido deben usar InnoDB", true)
        // NULLIF makes a client list of 0 count as unset, so it falls through to the company list.
        lote.paso("No se pudo leer la lista del cliente", "SET @rv_lista_cliente=(SELECT NULLIF(tomarprecionum,0) FROM clientes WHERE id={cliente} FOR UPDATE)")
        // Priority is the client list, then generales.listaprecios, then 0. Example: client 0 and
        // company 3 give 3.
        lote.paso("No se pudo leer la lista de empresa", "SET @rv_lista=COALESCE(@rv_lista_cliente,(SELECT listaprecios FROM generales WHERE id={empresa} FOR UPDATE),0)")
        lote.validar("@rv_lista BETWEEN 0 AND 5", "Lista de precios no compatible", true)
        // Codes are read here, before their own length check, to find duplicates.
        val codigos = (0 until partidas.length()).map { partidas.getRow(it).getString("codigo") }
        require(codigos.distinct().size == codigos.size) { "Hay productos repetidos" }
        // Locks products in sorted code order before any line is written, so two batches that
        // share products take the locks in the same sequence.
        codigos.sorted().forEach { codigo ->
            v["codigo"] = codigo
            lote.paso("No se pudo bloquear el producto", "SET @rv_producto=(SELECT id FROM almacen WHERE codigo={codigo} LIMIT 1 FOR UPDATE)")
        }
        for (i in 0 until partidas.length()) {
            val r = partidas.getRow(i)
            val cantidad = Decimal.parse(r.getString("cantidad"))
            val precio = Decimal.parse(r.getString("precio"))
            // Quantity must be in (0, 999999] and price must not be negative.
            require(cantidad > Decimal.ZERO && cantidad <= Decimal.parse("999999") && precio >= Decimal.ZERO)
            val codigo = r.getString("codigo")
            require(codigo.isNotBlank() && codigo.length <= 60)
            v += mapOf(
                "codigo" to codigo, "cantidad" to cantidad.sql(), "precio" to precio.sql(),
                "renglon" to i, "nota_producto" to r.optString("nota").trim().take(256)
            )
            // Base price is the bodega price when usapreciolocal=1 and that price is positive,
            // otherwise almacen.precio. List n≥1 adds precio(n+1) percent. Example: base 100, list
            // 2 and precio3=10 give 100×1.10 = 110.00. List 0 leaves the base unchanged.
            lote.paso("No se pudo leer el precio del producto", "SET @rv_precio=(SELECT ROUND(IF(COALESCE(g.usapreciolocal,0)=1 AND pr.precio>0,pr.precio,a.precio)*(1+CASE @rv_lista WHEN 1 THEN IFNULL(a.precio2,0) WHEN 2 THEN IFNULL(a.precio3,0) WHEN 3 THEN IFNULL(a.precio4,0) WHEN 4 THEN IFNULL(a.precio5,0) WHEN 5 THEN IFNULL(a.precio6,0) ELSE 0 END/100),2) FROM almacen a LEFT JOIN generalesbodega g ON g.idempresa={empresa} AND g.idbodega={bodega} LEFT JOIN precios pr ON pr.codigo=a.codigo AND pr.idempresa={empresa} AND pr.idbodega={bodega} WHERE a.codigo={codigo} LIMIT 1 FOR UPDATE)")
            // Same base as the step above with no list percentage; it is stored as precio and used
            // for movpcte.
            lote.paso("No se pudo leer el precio base", "SET @rv_base=(SELECT ROUND(IF(COALESCE(g.usapreciolocal,0)=1 AND pr.precio>0,pr.precio,a.precio),2) FROM almacen a LEFT JOIN generalesbodega g ON g.idempresa={empresa} AND g.idbodega={bodega} LEFT JOIN precios pr ON pr.codigo=a.codigo AND pr.idempresa={empresa} AND pr.idbodega={bodega} WHERE a.codigo={codigo} LIMIT 1)")
            // The code must match exactly one active almacen row with soloalmacen unset or 1, and
            // a fractional quantity needs productofraccionario≠0. Example: 2.5 with a
            // non-fractional product gives FLOOR 2 ≠ 2.5 and fails. The client price must be
            // within 0.005 of @rv_precio.
            lote.validar("(SELECT COUNT(*) FROM almacen WHERE codigo={codigo})=1 AND EXISTS(SELECT 1 FROM almacen WHERE codigo={codigo} AND IFNULL(codigodesactivado,0)=0 AND IFNULL(soloalmacen,1)=1 AND (IFNULL(productofraccionario,0)<>0 OR {cantidad}=FLOOR({cantidad}))) AND @rv_precio IS NOT NULL AND ABS(@rv_precio-{precio})<=0.005", "Producto, cantidad o precio cambió. Revisa el pedido.", true)
            // movpcte is the markup over base in percent; base 100 and sold 110 give 10. Base 0
            // gives 0 rather than a division by zero. The importe is rounded to 4 decimals.
            lote.paso("No se pudo guardar una partida del pedido", """
                INSERT INTO ventastemp(clavecliente,clavevendedor,claveencturno,fecha,hora,cantidad,codigo,unidad,descripcion,precio,preciovendido,movpcte,importe,linea,presentacion,clavecajero,nocaja,tiva,nomproveedor,modelo,pcto,productofraccionario,formulario,serieticket,numeroalmacen,idempresa,numeroclientemesa,pcostoultimo,entregarenventanilla,ieps,tasaieps,claveproductosat,claveunidadmedidasat,tipoiva,isr,tasaisr,tc,nombremoneda,descriplarga,interno,mesaocupada,pcosto,folioespera,foliounico,nombreespera,presupuesto,cancelado,notaderestaurant)
                SELECT {cliente},{empleado},{empleado},CURDATE(),CURTIME(),{cantidad},a.codigo,a.kgmpza,a.nombre,@rv_base,@rv_precio,IF(@rv_base>0,(@rv_precio-@rv_base)/@rv_base*100,0),ROUND({cantidad}*@rv_precio,4),ln.nombre,ps.nombre,{empleado},{caja},a.tiva,a.proveedor,m.nombre,0,a.productofraccionario,@rv_form,{serie},{bodega},{empresa},0,IF(a.preciocostoreal>0,a.preciocostoreal,a.costopromedio),0,a.ieps,0,a.claveproductosat,a.clavedeunidadsat,a.tipoiva,a.isr,a.tasaisr,1,'MXN',a.descripcionlarga,'PEDIDO EN RUTA',0,IF(a.preciocostoreal>0,a.preciocostoreal,a.costopromedio),@rv_folio,{unico},(SELECT nombre_cliente FROM ruta_pedidos WHERE uuid={uuid}),'',0,{nota_producto}
                FROM almacen a LEFT JOIN linea ln ON ln.id=a.linea LEFT JOIN modelo m ON m.id=a.modelo LEFT JOIN presentacion ps ON ps.id=a.presentacion WHERE a.codigo={codigo} AND @rv_nuevo=1
            """.trimIndent())
            // Keeps the line detail; renglon is the line's position in the input order, not the
            // sorted lock order.
            lote.paso("No se pudo conservar el detalle del pedido", "INSERT INTO ruta_pedido_partidas(pedido,renglon,codigo,descripcion,cantidad,precio,importe) SELECT {uuid},{renglon},codigo,nombre,{cantidad},@rv_precio,ROUND({cantidad}*@rv_precio,4) FROM almacen WHERE codigo={codigo} AND @rv_nuevo=1")
        }
        v["numero"] = partidas.length()
        // Confirms that every line was written before finalizing; a missing almacen row makes the
        // count fall short.
        lote.validar("(SELECT COUNT(*) FROM ruta_pedido_partidas WHERE pedido={uuid})={numero}", "El pedido no quedó completo", true)
        // The estado='preparando' guard makes finalization happen once; total is the sum of the
        // line amounts.
        lote.paso("No se pudo finalizar el pedido", "UPDATE ruta_pedidos SET total=(SELECT SUM(importe) FROM ruta_pedido_partidas WHERE pedido={uuid}),estado='guardado' WHERE uuid={uuid} AND estado='preparando'")
        return lote.pasos
    }

    /**
     * Plans a GPS upload for one recorrido: create or lock the recorrido, check the session and
     * ownership, then per point optionally record a visit arrival or close, and store the point.
     */
    fun gps(p: Map<String, Any?>, puntos: List<Map<String, Any?>>, pin: String): List<SentenciaRuta> {
        val v = contexto(p, pin)
        // Accepts at most 100 points, and zero points is allowed.
        require(puntos.length() <= 100)
        v["inicio"] = p.getString("inicio")
        // A blank fin becomes NULL, so the final update keeps the existing fin_utc.
        v["fin"] = p.optString("fin").ifBlank { null }
        val lote = Lote(v)
        // Idempotent: a retry keeps the original inicio_utc and context.
        lote.paso("No se pudo preparar el recorrido", "INSERT INTO ruta_gps_recorridos(uuid,dispositivo,empresa,bodega,caja,empleado,inicio_utc,actualizado_utc) VALUES({uuid},{dispositivo},{empresa},{bodega},{caja},{empleado},{inicio},UTC_TIMESTAMP(3)) ON DUPLICATE KEY UPDATE uuid=VALUES(uuid)")
        // Holds the recorrido row lock for the rest of the plan.
        lote.paso("No se pudo bloquear el recorrido", "SET @rv_recorrido=(SELECT uuid FROM ruta_gps_recorridos WHERE uuid={uuid} FOR UPDATE)")
        lote.validarGps(sesion, "La sesión del vendedor ya no es válida")
        lote.validarGps(caja, "El contexto del recorrido no es válido")
        // A recorrido created by another device, employee or terminal is rejected.
        lote.validarGps("dispositivo={dispositivo} AND empleado={empleado} AND empresa={empresa} AND bodega={bodega} AND caja={caja}", "El recorrido pertenece a otra terminal o vendedor")
        for (i in 0 until puntos.length()) {
            val r = puntos.getRow(i)
            val lat = r.getDouble("latitud"); val lon = r.getDouble("longitud"); val precision = r.getDouble("precision")
            // Rejects NaN, infinities and out-of-range coordinates; accuracy must lie between 0
            // and 10000.
            require(lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0)
            require(precision.isFinite() && precision in 0.0..10000.0)
            v += mapOf(
                "punto" to uuid(r, "uuid"), "fecha" to r.getString("fecha"),
                "latitud" to lat, "longitud" to lon, "precision" to precision,
                "proveedor" to r.optString("proveedor", "gps").take(20)
            )
            // Optional values may be null; they are refreshed on every point so none carry over
            // from the previous one.
            listOf("altitud", "velocidad", "rumbo").forEach { v[it] = r.opt(it) }
            // A point uuid already stored under another recorrido is refused.
            lote.validarGps("NOT EXISTS(SELECT 1 FROM ruta_gps_puntos WHERE uuid={punto} AND recorrido<>{uuid})", "El punto pertenece a otro recorrido")
            // A point counts as a visit event when it has a client id or the temporary flag; the
            // rule below then requires exactly one of the two.
            if (r.optLong("cliente") > 0 || r.bool("cliente_temporal")) {
                val temporal = r.bool("cliente_temporal")
                require((r.optLong("cliente") > 0 && !temporal) || (r.optLong("cliente") == 0L && temporal && r.optString("nombre_cliente").isNotBlank() && r.optString("nombre_cliente").length <= 250)) { "Cliente de visita no válido" }
                v["metodo"] = if (temporal) "temporal" else "qr"
                v["nombre_visita"] = r.optString("nombre_cliente")
                // Visit events need accuracy of 50 or less, which is tighter than the 10000
                // allowed for plain points.
                require(precision <= 50.0) { "La visita requiere una ubicación precisa" }
                // Falls back to the point's fecha when fecha_visita is absent.
                v["fecha_visita"] = r.optString("fecha_visita", r.getString("fecha"))
                v["cliente_visita"] = r.optLong("cliente")
                val pedido = r.optString("pedido"); require(pedido.matches(Regex("[a-f0-9]{32}")))
                v["pedido_visita"] = pedido; v["con_pedido"] = if (r.bool("con_pedido")) 1 else 0
                v["visita"] = uuid(r, "visita")
                val evento = r.getString("tipo_visita")
                require(evento in listOf("inicio", "cierre"))
                // Un cliente por QR debe existir en el maestro; uno temporal se acepta con cliente 0.
                lote.validarGps("({cliente_visita}=0 AND {metodo}='temporal') OR EXISTS(SELECT 1 FROM clientes WHERE id={cliente_visita})", "El cliente de la visita no está disponible")
                // The arrival insert is idempotent, so an existing visit is kept and then checked
                // against this recorrido, client, metodo and pedido.
                if (evento == "inicio") {
                    lote.paso("No se pudo enviar la llegada del cliente", "INSERT INTO ruta_visitas(uuid,recorrido,dispositivo,empresa,bodega,caja,empleado,cliente,nombre_cliente,fecha_utc,latitud,longitud,precision_m,pedido,metodo) VALUES({visita},{uuid},{dispositivo},{empresa},{bodega},{caja},{empleado},{cliente_visita},IF({cliente_visita}=0,{nombre_visita},(SELECT COALESCE(NULLIF(nombre,''),nombrefactura) FROM clientes WHERE id={cliente_visita})),{fecha_visita},{latitud},{longitud},{precision},{pedido_visita},{metodo}) ON DUPLICATE KEY UPDATE uuid=VALUES(uuid)")
                    lote.validarGps("EXISTS(SELECT 1 FROM ruta_visitas WHERE uuid={visita} AND cliente={cliente_visita} AND empleado={empleado} AND recorrido={uuid} AND metodo={metodo} AND pedido={pedido_visita} AND ({cliente_visita}>0 OR BINARY nombre_cliente=BINARY {nombre_visita}))", "La visita no corresponde a este recorrido")
                    // Only QR clients with cliente>0 get a stored location; the duplicate key
                    // clause turns a repeat into a no-op.
                    lote.paso("No se pudo guardar la ubicación del cliente", "INSERT INTO ruta_clientes_ubicacion(cliente,nombre_cliente,latitud,longitud,precision_m,fecha_utc,registrado_utc,empleado,empresa,bodega,visita) SELECT cliente,nombre_cliente,latitud,longitud,precision_m,fecha_utc,UTC_TIMESTAMP(3),empleado,empresa,bodega,uuid FROM ruta_visitas WHERE uuid={visita} AND cliente>0 ON DUPLICATE KEY UPDATE cliente=VALUES(cliente)")
                } else {
                    // El cierre requiere la llegada del mismo cliente y solo se registra una vez.
                    lote.validarGps("EXISTS(SELECT 1 FROM ruta_visitas WHERE uuid={visita} AND cliente={cliente_visita} AND empleado={empleado} AND recorrido={uuid} AND metodo={metodo} AND pedido={pedido_visita} AND ({cliente_visita}>0 OR BINARY nombre_cliente=BINARY {nombre_visita}) AND (cierre_punto='' OR cierre_punto={punto}))", "No se encontró la llegada del mismo cliente")
                    // Rechaza cerrar la visita a más de 150 m de la llegada.
                    lote.validarGps("EXISTS(SELECT 1 FROM ruta_visitas WHERE uuid={visita} AND 6371000*2*ASIN(SQRT(LEAST(1,POW(SIN(RADIANS({latitud}-latitud)/2),2)+COS(RADIANS(latitud))*COS(RADIANS({latitud}))*POW(SIN(RADIANS({longitud}-longitud)/2),2))))<=150)", "Debes terminar la visita cerca del mismo negocio")
                    // Distance uses the haversine formula with a radius of 6371000 m, and
                    // LEAST(1,...) keeps the ASIN argument in range. The update applies only while
                    // cierre_punto is empty. The duration is NULL when the close time precedes the
                    // arrival.
                    lote.paso("No se pudo enviar la salida del cliente", "UPDATE ruta_visitas SET fecha_cierre_utc={fecha_visita},cierre_recibido_utc=UTC_TIMESTAMP(3),cierre_latitud={latitud},cierre_longitud={longitud},cierre_precision_m={precision},cierre_punto={punto},con_pedido={con_pedido},duracion_segundos=IF({fecha_visita}>=fecha_utc,TIMESTAMPDIFF(SECOND,fecha_utc,{fecha_visita}),NULL) WHERE uuid={visita} AND cierre_punto=''")
                }
            }
            // The point is stored after any visit steps; a repeated point uuid leaves the stored
            // row unchanged.
            lote.paso("No se pudo guardar un punto GPS", "INSERT INTO ruta_gps_puntos(uuid,recorrido,dispositivo,empleado,fix_time_utc,server_time_utc,latitud,longitud,altitud,velocidad_mps,rumbo,precision_m,proveedor) VALUES({punto},{uuid},{dispositivo},{empleado},{fecha},UTC_TIMESTAMP(3),{latitud},{longitud},{altitud},{velocidad},{rumbo},{precision},{proveedor}) ON DUPLICATE KEY UPDATE uuid=VALUES(uuid)")
        }
        // Always refreshes actualizado_utc, even when no points were sent.
        lote.paso("No se pudo actualizar el cierre del recorrido", "UPDATE ruta_gps_recorridos SET fin_utc=COALESCE({fin},fin_utc),actualizado_utc=UTC_TIMESTAMP(3) WHERE uuid={uuid}")
        return lote.pasos
    }

    /**
     * huella must be 64 lowercase hex characters before the order plan is built.
     */
    fun planPedido(json: String, pin: String, huella: String): String {
        require(huella.matches(Regex("[a-f0-9]{64}")))
        return serializar(pedido(Json.obj(json), pin, huella))
    }
    fun planGps(json: String, puntos: String, pin: String): String =
        serializar(gps(Json.obj(json), Json.parse(puntos).rows(), pin))

    /**
     * Each step becomes an object with sql, parametros and error, in execution order.
     */
    private fun serializar(pasos: List<SentenciaRuta>): String = Json.stringify(pasos.map {
        mapOf("sql" to it.sql, "parametros" to it.parametros, "error" to it.error)
    })
}

internal fun Map<String, Any?>.getString(k: String): String {
    val s = text(k)
    require(containsKey(k)) { "Falta $k" }
    return s
}

internal fun Map<String, Any?>.optString(k: String, s: String = ""): String =
    if (get(k) != null) text(k) else s

internal fun Map<String, Any?>.getInt(k: String): Int = getString(k).toInt()

internal fun Map<String, Any?>.getLong(k: String): Long = getString(k).toLong()

internal fun Map<String, Any?>.optLong(k: String): Long = long(k)

internal fun Map<String, Any?>.getDouble(k: String): Double = getString(k).toDouble()

internal fun Map<String, Any?>.getList(k: String): List<Map<String, Any?>> = get(k).rows()

internal fun Map<String, Any?>.opt(k: String): Any? = get(k)

internal fun List<Map<String, Any?>>.length(): Int = size

internal fun List<Map<String, Any?>>.getRow(i: Int): Map<String, Any?> = this[i]
