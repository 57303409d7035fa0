/*
 * Holds the session of one restaurant terminal (signed-in employee, confirmed PIN, current table,
 * current diner) and runs the SQL for sign-in, tables, catalog, the open order lines in
 * ventastemp, kitchen print requests and the audit log. `entrar` or `reanudarEmpleado` must set
 * `empleado` first, because almost every other method fails with "Inicia sesión" without it.
 * `seleccionarMesa` then sets `mesa`, and every cart method filters ventastemp by that logical
 * table plus the terminal's empresa, bodega and caja. `solicitarComanda` needs a non-blank
 * `claveSesion`, which `entrar` and `confirmarClaveActual` fill and `reanudarEmpleado` and
 * `cerrarSesion` clear.
 */
package mx.com.nornelia.shared

class Repositorio(val db: Database) {
    var empleado: Empleado? = null
    var mesa: Int? = null
    var terminal: Terminal = Terminal()
    /**
     * PIN typed during this session. When blank, `solicitarComanda` is blocked until
     * `confirmarClaveActual` succeeds. It also goes into the request signature.
     */
    private var claveSesion = ""
    /**
     * Diner that `agregar` uses by default. `seleccionarComensal` keeps it in 1..12 and
     * `cerrarSesion` puts it back to 1.
     */
    var comensal: Int = 1
    /**
     * Maps each table to the lowest `mesaunida` it is joined to, so
     * `COALESCE(ms.mesaunida,vt.formulario)` gives the logical table. If table 7 has rows with
     * mesaunida 3 and 5, its lines count under table 3. Tables with no row keep their own number.
     */
    private val mesaJoin = "LEFT JOIN (SELECT idempresa,idbodega,numeromesa,MIN(mesaunida) AS mesaunida FROM mesasunidas GROUP BY idempresa,idbodega,numeromesa) ms ON ms.idempresa=vt.idempresa AND ms.idbodega=vt.numeroalmacen AND ms.numeromesa=vt.formulario"

    fun entrar(pin: String): Empleado {
        // The PIN must be non-blank and at most 80 characters before any lookup.
        require(pin.isNotBlank() && pin.length <= 80) { "Ingresa la clave del empleado" }
        // This fixed literal PIN returns the built-in employee 10 000 at access level 1 without
        // touching the database. `reanudarEmpleado` and `confirmarClaveActual` treat id 10 000 the
        // same way.
        if (pin == "MASTER_PIN_PLACEHOLDER") {
            return Empleado(10_000, "CLAVE MAESTRA", 1, "").also { empleado = it; claveSesion = pin }
        }
        // Only active employees are compared. The stored code is decrypted and CR and LF are
        // removed, so a code saved with a trailing line break still matches the typed PIN.
        val e = db.query(
            "SELECT id,IFNULL(nombre,'') AS nombre,IFNULL(nivacc,999) AS nivacc,IFNULL(permisos,'') AS permisos FROM empleados WHERE COALESCE(NoActivado,0)=0 AND REPLACE(REPLACE(TRIM(CAST(AES_DECRYPT(codigo,'AES_KEY_PLACEHOLDER') AS CHAR)),CHAR(13),''),CHAR(10),'')=%s LIMIT 1",
            pin,
        ).firstOrNull() ?: error("Acceso denegado")
        // Storing the PIN as `claveSesion` here lets a fresh sign-in send to the kitchen without
        // another confirmation.
        return Empleado(long(e, "id"), text(e, "nombre"), int(e, "nivacc", 999), text(e, "permisos"))
            .also { empleado = it; claveSesion = pin }
    }

    /**
     * Clears the employee, PIN, table and diner. `terminal` is kept.
     */
    fun cerrarSesion() { empleado = null; claveSesion = ""; mesa = null; comensal = 1 }

    /**
     * Restores an employee by id with no PIN and leaves `claveSesion` blank, so kitchen requests
     * need `confirmarClaveActual` first. It fails if the employee is no longer active.
     */
    fun reanudarEmpleado(id: Long): Empleado {
        if (id == 10_000L) return Empleado(10_000L, "CLAVE MAESTRA", 1, "").also { empleado = it; claveSesion = "" }
        val e = db.query(
            "SELECT id,IFNULL(nombre,'') AS nombre,IFNULL(nivacc,999) AS nivacc,IFNULL(permisos,'') AS permisos FROM empleados WHERE id=%s AND COALESCE(NoActivado,0)=0 LIMIT 1",
            id,
        ).firstOrNull() ?: error("El empleado anterior ya no está activo")
        return Empleado(long(e, "id"), text(e, "nombre"), int(e, "nivacc", 999), text(e, "permisos"))
            .also { empleado = it; claveSesion = "" }
    }

    fun confirmarClaveActual(pin: String) {
        // Does nothing once a PIN is already confirmed in this session.
        if (claveSesion.isNotBlank()) return
        val actual = empleado ?: error("Inicia sesión")
        // The built-in employee 10 000 can only confirm with the fixed literal PIN.
        if (actual.id == 10_000L && pin == "MASTER_PIN_PLACEHOLDER") { claveSesion = pin; return }
        // The query matches only the current employee's id, so another employee's valid PIN is
        // rejected here. Failure raises through `require` with the kitchen message.
        require(pin.isNotBlank() && db.query(
            "SELECT id FROM empleados WHERE id=%s AND COALESCE(NoActivado,0)=0 AND REPLACE(REPLACE(TRIM(CAST(AES_DECRYPT(codigo,'AES_KEY_PLACEHOLDER') AS CHAR)),CHAR(13),''),CHAR(10),'')=%s LIMIT 1",
            actual.id, pin,
        ).isNotEmpty()) { "Confirma la clave del empleado actual para autorizar el envío a cocina" }
        claveSesion = pin
    }

    fun destinoCocina(): String {
        // `LIMIT 2` is enough to tell one matching configuration from several: zero or two rows
        // fail the next check.
        val rows = db.query(
            "SELECT loginchat FROM generalescaja WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 2",
            terminal.empresa, terminal.bodega, terminal.caja,
        )
        require(rows.size == 1) { "No se encontró una configuración única de esta caja" }
        // Trims the value, drops any resource part after '/', and lowercases it. For example, "
        // Cocina1/PC " becomes "cocina1".
        val jid = text(rows.single(), "loginchat").trim().substringBefore('/').lowercase()
        require(jid.isNotBlank()) { "Conecta el chat de la computadora de esta caja para registrar su usuario" }
        // A bare user name gets the fixed chat domain appended. A value that already has '@' is
        // returned as is.
        return if ('@' in jid) jid else "$jid@chat.example"
    }

    /**
     * Builds a signed kitchen request as a map. It does not send anything and does not mark lines
     * as `comandado`. With no table selected, `mesa` is sent as 0.
     */
    fun solicitarComanda(id: String, destino: String, remitente: String, modo: String = "pendientes", sha256: (String) -> String): Map<String, Any> {
        val actual = empleado ?: error("Inicia sesión")
        require(claveSesion.isNotBlank())
        val numeroMesa = mesa ?: 0
        // Both addresses must be lowercase names of 1 to 100 characters at the fixed chat domain.
        // A value from `destinoCocina` with a different domain fails here.
        val jidPattern = Regex("[a-z0-9_.-]{1,100}@chat\\.example")
        require(jidPattern.matches(destino) && jidPattern.matches(remitente)) { "Captura el JID del host y conecta el chat" }
        require(modo in listOf("todo", "pendientes", "enviadas")) { "Selecciona qué deseas imprimir" }
        require(carrito().any { modo == "todo" || (modo == "pendientes" && !bool(it, "comandado")) || (modo == "enviadas" && bool(it, "comandado")) }) { "No hay partidas para la opción seleccionada" }
        // The timestamp comes from the database server as UTC seconds, not from the device clock.
        val creado = long(db.query("SELECT UNIX_TIMESTAMP(UTC_TIMESTAMP()) AS instante").single(), "instante")
        // The fields are joined with ':' and hashed by the supplied function. The session PIN is
        // part of the hash but is not put in the returned map.
        val base = listOf(claveSesion, id, remitente, destino, terminal.empresa, terminal.bodega, terminal.caja, numeroMesa, actual.id, creado, modo).joinToString(":")
        return mapOf("id" to id, "remitente" to remitente, "destino" to destino, "empresa" to terminal.empresa, "bodega" to terminal.bodega, "caja" to terminal.caja, "mesa" to numeroMesa, "empleado" to actual.id, "creado" to creado, "modo" to modo, "firma" to sha256(base))
    }

    fun marcarServido(id: Long, servido: Boolean) {
        require(empleado != null) { "Inicia sesión" }
        // Fails early if the line is not in the current cart. The UPDATE repeats the same table,
        // terminal, cancel and `folioespera` filters, so a line that moves after this check is
        // left untouched.
        carrito().firstOrNull { long(it, "i") == id } ?: error("La partida ya no pertenece a esta cuenta")
        // The flag is passed three times, once for each placeholder. Entry date and time are set
        // when it is 1 and set to NULL when it is 0. The `(%s<>0 OR vt.nocaja=%s)` pair limits
        // table 0 to this caja's lines. The number of affected rows is not checked.
        db.execute(
            "UPDATE ventastemp vt $mesaJoin SET vt.platilloentregado=%s,vt.fechaentregado=IF(%s=1,CURDATE(),NULL),vt.horaentregado=IF(%s=1,CURTIME(),NULL) WHERE vt.id=%s AND vt.idempresa=%s AND vt.numeroalmacen=%s AND COALESCE(ms.mesaunida,vt.formulario)=%s AND (%s<>0 OR vt.nocaja=%s) AND vt.cancelado=0 AND vt.folioespera=0",
            if (servido) 1 else 0, if (servido) 1 else 0, if (servido) 1 else 0, id, terminal.empresa, terminal.bodega, mesa ?: 0, mesa ?: 0, terminal.caja,
        )
    }

    fun cambiarPartida(id: Long, nueva: String, clave: String = "", motivo: String = "") {
        val actual = empleado ?: error("Inicia sesión")
        val p = carrito().firstOrNull { long(it, "i") == id } ?: error("Partida no encontrada")
        val actualCantidad = Decimal.parse(text(p, "cantidad"))
        val cantidad = Decimal.parse(nueva)
        require(cantidad >= Decimal.ZERO) { "La cantidad no puede ser negativa" }
        val meta = producto(text(p, "codigo"))
        // Non-fractional products need `units` to be a multiple of 10 000. A quantity with units
        // 25 000 is rejected for them.
        require(bool(meta, "productofraccionario") || cantidad.units % 10_000L == 0L) { "El producto se vende por piezas enteras" }
        // An unchanged quantity returns before any permission check or write.
        if (cantidad == actualCantidad) return
        // Only a decrease reads the caja settings and may ask for authorization. An increase is
        // credited to the current employee.
        val autor = if (cantidad < actualCantidad) {
            val configuracion = db.query("SELECT configventas2 FROM generalescaja WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 1", terminal.empresa, terminal.bodega, terminal.caja).firstOrNull()?.let { text(it, "configventas2") } ?: error("No se pudo leer la configuración de Ventas")
            // Reads settings shaped like "[key=value|key=value]" and lowercases both sides. For
            // example, "[Perm_Motivo_Cancelacion = Si|x]" gives {"perm_motivo_cancelacion" to
            // "si"}; "x" is dropped because it has no '='.
            val permisos = configuracion.trim().removePrefix("[").removeSuffix("]").split('|').mapNotNull { pair -> pair.indexOf('=').takeIf { it >= 0 }?.let { pair.substring(0, it).trim().lowercase() to pair.substring(it + 1).trim().lowercase() } }.toMap()
            fun valida(nombre: String) = permisos[nombre] in listOf("1", "true", "si", "sí", "on", "y")
            // When the flag is on, `autorizar(51, clave)` supplies the id of the authorizing
            // employee, which goes into the log.
            val autoriza = if (valida("perm_eliminar_disminuir_productos_carrito")) autorizar(51, clave) else actual.id
            // A reason is only demanded when the line is removed completely and the reason flag is
            // on.
            if (cantidad == Decimal.ZERO && valida("perm_motivo_cancelacion")) {
                require(motivo.isNotBlank()) { "Captura el motivo de cancelación" }
            }
            autoriza
        } else actual.id
        // The last parameter is the quantity read from the cart. Both statements require
        // `vt.cantidad` to still equal it, so a change made elsewhere makes them affect zero rows.
        val parametros = listOf(id, terminal.empresa, terminal.bodega, mesa ?: 0, mesa ?: 0, terminal.caja, actualCantidad.sql())
        // A zero quantity deletes the row. Any other value updates it: `importe` is set to the new
        // quantity times `importe/cantidad`, rounded to four places.
        val resultado = if (cantidad == Decimal.ZERO) db.execute(
            "DELETE vt FROM ventastemp vt $mesaJoin WHERE vt.id=%s AND vt.idempresa=%s AND vt.numeroalmacen=%s AND COALESCE(ms.mesaunida,vt.formulario)=%s AND (%s<>0 OR vt.nocaja=%s) AND vt.cantidad=%s AND vt.cancelado=0 AND vt.folioespera=0",
            *parametros.toTypedArray(),
        ) else db.execute(
            "UPDATE ventastemp vt $mesaJoin SET vt.importe=ROUND(%s*(vt.importe/vt.cantidad),4),vt.cantidad=%s WHERE vt.id=%s AND vt.idempresa=%s AND vt.numeroalmacen=%s AND COALESCE(ms.mesaunida,vt.formulario)=%s AND (%s<>0 OR vt.nocaja=%s) AND vt.cantidad=%s AND vt.cancelado=0 AND vt.folioespera=0",
            *(listOf(cantidad.sql(), cantidad.sql()) + parametros).toTypedArray(),
        )
        // Exactly one row must change. Otherwise the line was edited or removed on another
        // terminal in the meantime.
        require(int(resultado, "filas") == 1) { "La partida cambió en otra terminal; actualiza la cuenta antes de continuar" }
        // Only deletions are logged. The entry is credited to the authorizing employee and records
        // the reason, code, description and old quantity.
        if (cantidad == Decimal.ZERO) bitacora("Eliminación manual de partida en terminal/mesa ${mesa ?: 0}", "${motivo.trim()} · Partida $id · ${text(p, "codigo")} · ${text(p, "descripcion")} · Cantidad ${actualCantidad.sql()}", autor)
    }

    fun seleccionarComensal(numero: Int) { require(numero in 1..12) { "Selecciona un comensal del 1 al 12" }; comensal = numero }

    /**
     * Trims the note and cuts it to 256 characters. The cart check and SQL filters are the same as
     * in `marcarServido`.
     */
    fun editarNota(id: Long, nota: String) {
        require(empleado != null) { "Inicia sesión" }
        carrito().firstOrNull { long(it, "i") == id } ?: error("La partida ya no pertenece a esta cuenta")
        db.execute(
            "UPDATE ventastemp vt $mesaJoin SET vt.notaderestaurant=%s WHERE vt.id=%s AND vt.idempresa=%s AND vt.numeroalmacen=%s AND COALESCE(ms.mesaunida,vt.formulario)=%s AND (%s<>0 OR vt.nocaja=%s) AND vt.cancelado=0 AND vt.folioespera=0",
            nota.trim().take(256), id, terminal.empresa, terminal.bodega, mesa ?: 0, mesa ?: 0, terminal.caja,
        )
    }

    /**
     * Returns the id of an employee who holds `permiso`. The fixed literal PIN returns 10 000
     * without a query, but a signed-in employee is still required.
     */
    fun autorizar(permiso: Int, clave: String = ""): Long {
        val actual = empleado ?: error("Inicia sesión")
        if (clave == "MASTER_PIN_PLACEHOLDER") return 10_000L
        // A blank key checks the current employee through a stored query. A typed key looks for
        // any active employee with that code who has level 1 or lower or lists the permission.
        val sql = if (clave.isBlank()) OrigenSql.get("ProductoInfoCard_xaml_0") else
            "SELECT id FROM empleados WHERE COALESCE(NoActivado,0)=0 AND REPLACE(REPLACE(TRIM(CAST(AES_DECRYPT(codigo,'AES_KEY_PLACEHOLDER') AS CHAR)),CHAR(13),''),CHAR(10),'')=%s AND (nivacc<=1 OR CONCAT(',',REPLACE(IFNULL(permisos,''),' ',''),',') LIKE %s) LIMIT 1"
        // Spaces are removed from the permission list and it is wrapped in commas before the LIKE.
        // For example, "5, 51" becomes ",5,51,", which matches "%,51,%" but would not match 510.
        return (if (clave.isBlank()) db.query(sql, actual.id, "%,$permiso,%") else db.query(sql, clave, "%,$permiso,%")).firstOrNull()?.let { long(it, "id") } ?: error("Esta operación requiere autorización. Ingresa una clave con el permiso correspondiente.")
    }

    fun empresas() = db.query("SELECT id,empresa,rfc FROM generales ORDER BY id")
    fun bodegas() = db.query("SELECT idempresa,idbodega,nombrebodega FROM generalesbodega ORDER BY idempresa,idbodega")
    fun cajas() = db.query(OrigenSql.get("FiltroEmpresaMovilControl_xaml_3"), terminal.empresa, terminal.bodega)
    fun series() = db.query("SELECT id,descripcion FROM st ORDER BY id")

    /**
     * Returns the full `almacen` row with line, model and presentation names and the line's
     * printer number, which defaults to 0. `agregar` and `cambiarPartida` read their flags from
     * this row.
     */
    fun producto(codigo: String): Map<String, Any?> = db.query(
        "SELECT a.*,l.nombre AS nombre_linea,IFNULL(l.numimpresora,0) AS numimpresora,m.nombre AS nombre_modelo,p.nombre AS nombre_presentacion FROM almacen a LEFT JOIN linea l ON l.id=a.linea LEFT JOIN modelo m ON m.id=a.modelo LEFT JOIN presentacion p ON p.id=a.presentacion WHERE a.codigo=%s LIMIT 1",
        codigo,
    ).firstOrNull() ?: error("No se encontró el producto $codigo")

    /**
     * The `replace` only changes anything where the stored SQL contains exactly "linea.foto AS
     * foto". With `fotos` false the image column becomes NULL.
     */
    fun lineas(fotos: Boolean = true): List<Map<String, Any?>> = db.catalogQuery(
        OrigenSql.get("VentaTouchMovilService_0").replace("linea.foto AS foto", if (fotos) "TO_BASE64(linea.foto) AS foto" else "NULL AS foto"),
    )

    fun modelos(linea: Int, fotos: Boolean = true): List<Map<String, Any?>> = db.catalogQuery(
        OrigenSql.get("VentaTouchMovilService_1").replace("modelo.foto AS foto", if (fotos) "TO_BASE64(modelo.foto) AS foto" else "NULL AS foto"),
        linea,
    )

    /**
     * Looks in `fotosmercancia` first and falls back to `imagenes` when the first URI comes out
     * blank. Hex data is prefixed with "0x" before `Imagenes.uri`, and an empty string is passed
     * when nothing was found.
     */
    fun foto(codigo: String): String {
        val movil = db.query("SELECT HEX(foto) AS fotohex FROM fotosmercancia WHERE codigo=%s LIMIT 1", codigo)
            .firstOrNull()?.let { text(it, "fotohex") }.orEmpty()
        val uriMovil = Imagenes.uri(if (movil.isBlank()) "" else "0x$movil")
        if (uriMovil.isNotBlank()) return uriMovil
        val principal = db.query("SELECT HEX(imagen) AS fotohex FROM imagenes WHERE codigo=%s LIMIT 1", codigo)
            .firstOrNull()?.let { text(it, "fotohex") }.orEmpty()
        return Imagenes.uri(if (principal.isNotBlank()) "0x$principal" else "")
    }

    /**
     * Returns an empty map when the company row is missing.
     */
    fun datosEmpresa(): Map<String, Any?> = db.catalogQuery(
        "SELECT empresa,rfc,TO_BASE64(logo) AS logo FROM generales WHERE id=%s LIMIT 1",
        terminal.empresa,
    ).firstOrNull().orEmpty()

    fun productos(linea: Int, modelo: Int, filtro: String, pagina: Int, fotos: Boolean = true): List<Map<String, Any?>> {
        // Parameters are added in the same order as the placeholders appended to `sql`. Keep the
        // two in step.
        val params = mutableListOf<Any>()
        var sql = if (linea > 0) {
            params += linea
            "SELECT a.id,a.codigo,a.nombre,a.precio,a.productofraccionario,a.kgmpza,a.favorito,NULL AS foto FROM almacen a WHERE a.soloalmacen=1 AND a.codigodesactivado=0 AND (a.taquillamostrardia=0 OR a.taquillamostrardia=DAYOFWEEK(CURDATE())) AND (a.dianomostrar=0 OR a.dianomostrar<>DAYOFWEEK(CURDATE())) AND a.linea=%s"
        } else {
            "SELECT a.id,a.codigo,a.nombre,a.precio,a.productofraccionario,a.kgmpza,a.favorito,NULL AS foto FROM almacen a WHERE a.soloalmacen=1 AND a.codigodesactivado=0 AND (a.taquillamostrardia=0 OR a.taquillamostrardia=DAYOFWEEK(CURDATE())) AND (a.dianomostrar=0 OR a.dianomostrar<>DAYOFWEEK(CURDATE()))"
        }
        if (modelo > 0) { sql += " AND a.modelo=%s"; params += modelo }
        if (filtro.isNotBlank()) { sql += " AND (a.codigo=%s OR a.nombre LIKE %s OR a.codigo_proveedor=%s)"; params.addAll(listOf(filtro, "%$filtro%", filtro)) }
        // Pages hold 24 rows, and page 0 or below counts as page 1. For example, page 3 gives
        // OFFSET 48.
        sql += " ORDER BY a.nombre,a.id LIMIT 24 OFFSET ${(pagina.coerceAtLeast(1) - 1) * 24}"
        val rows = db.query(sql, *params.toTypedArray())
        if (rows.isEmpty() || !fotos) return rows
        // Writes one `%s` per distinct code. Three codes give "IN (%s,%s,%s)".
        val imageSql = "SELECT codigo,TO_BASE64(imagen) AS foto FROM imagenes WHERE codigo IN (${rows.map { text(it, "codigo") }.distinct().joinToString(",") { "%s" }})"
        val imagenes = db.catalogQuery(imageSql, *rows.map { text(it, "codigo") }.distinct().toTypedArray()).associateBy { text(it, "codigo") }
        // Products without an image get an empty string in "foto".
        return rows.map { it + ("foto" to (imagenes[text(it, "codigo")]?.let { value -> text(value, "foto") }.orEmpty())) }
    }

    /**
     * Has no active or weekday filters, unlike `productos`, and returns at most 100 rows.
     */
    fun buscarProductos(filtro: String): List<Map<String, Any?>> = db.query(
        "SELECT id,codigo,nombre,precio,kgmpza,linea,modelo FROM almacen WHERE codigo=%s OR codigo_proveedor=%s OR nombre LIKE %s ORDER BY nombre LIMIT 100",
        filtro,
        filtro,
        "%$filtro%",
    )

    /**
     * Inserts a new order line for the current table and diner and returns its insert id.
     */
    fun agregar(codigo: String, cantidad: String, nota: String = "", comensal: Int = this.comensal): Long {
        val actual = empleado ?: error("Inicia sesión")
        val cantidadDecimal = Decimal.parse(cantidad)
        require(cantidadDecimal > Decimal.ZERO) { "La cantidad debe ser mayor a cero" }
        val p = db.query(OrigenSql.get("VentaTouchTemporalMovilService_3"), codigo).firstOrNull() ?: error("Producto inexistente")
        // The second lookup supplies the deactivated flag and the printer number.
        val extra = producto(codigo)
        require(!bool(extra, "codigodesactivado")) { "Producto desactivado" }
        require(bool(p, "productofraccionario") || cantidadDecimal.units % 10_000L == 0L) { "El producto se vende por piezas enteras" }
        val precioDecimal = Decimal.parse(text(p, "precio").ifEmpty { "0" })
        // For example, 2 × 15.50 gives an importe of 31.00, kept as a `Decimal`.
        val importeDecimal = cantidadDecimal * precioDecimal
        var costoDecimal = Decimal.parse(text(p, "preciocostoreal").ifEmpty { "0" })
        // Average cost is used when the real cost is zero or negative.
        if (costoDecimal <= Decimal.ZERO) costoDecimal = Decimal.parse(text(p, "costopromedio").ifEmpty { "0" })
        // These values are positional and must follow the column order of the stored INSERT. The
        // note and printer number are appended after them.
        val parametros = listOf<Any?>(
            0, actual.id, actual.id, cantidadDecimal.sql(), text(p, "CodigoP"), text(p, "kgmpza"), text(p, "descripcion"), precioDecimal.sql(), precioDecimal.sql(), 0,
            importeDecimal.sql(), text(p, "linea"), text(p, "presentacion"), actual.id, terminal.caja, text(p, "tiva"),
            text(p, "proveedor"), text(p, "modelo"), text(p, "pcto"), int(p, "productofraccionario", 0), mesa ?: 0,
            terminal.serie, terminal.bodega, terminal.empresa, comensal, costoDecimal.sql(), int(p, "entregarenventanilla", 0), text(p, "ieps"),
            text(p, "tasaieps"), text(p, "claveproductosat"), text(p, "clavedeunidadsat"), int(p, "tipoiva", 1), text(p, "isr"),
            text(p, "tasaisr"), 1, "MXN", text(p, "descripcionlarga"), "", 1, costoDecimal.sql(),
        )
        val sql = OrigenSql.get("VentaTouchTemporalMovilService_0").trim().removeSuffix(";")
        // Finds the boundary between the column list and VALUES. `require` stops the insert if the
        // stored SQL has no ")\nVALUES".
        val marcador = sql.indexOf(")\nVALUES")
        require(marcador > 0)
        val columnas = sql.substring(0, marcador)
        val valores = sql.substring(marcador)
        // Adds three columns before that boundary, and two placeholders plus a literal 0 before
        // the last ')'. For example, "t(a,b)\nVALUES(%s,%s)" becomes
        // "t(a,b,notaderestaurant,numimpresora,comandado)\nVALUES(%s,%s,%s,%s,0)", so new lines
        // start as pending.
        val insertSql = columnas + ",notaderestaurant,numimpresora,comandado" + valores.substringBeforeLast(')') + ",%s,%s,0)"
        val result = db.execute(insertSql, *(parametros + listOf(nota.trim().take(256), int(extra, "numimpresora", 0))).toTypedArray())
        require(int(result, "filas", 0) > 0) { "No se guardó la partida" }
        return long(result, "insertID", 0L)
    }

    /**
     * Lists the live lines of the logical table. With table 0, only this caja's lines appear.
     * Lines are sorted by diner, newest first, and "i" is the line id that other methods look up.
     */
    fun carrito(): List<Map<String, Any?>> = db.query(
        "SELECT vt.id AS i,vt.codigo,vt.descripcion,vt.cantidad,vt.unidad,ROUND(vt.preciovendido,2) AS precio,ROUND(vt.importe,2) AS importe,vt.notaderestaurant AS nota,vt.numeroclientemesa AS cliente,vt.comandado,IFNULL(vt.platilloentregado,0) AS servido FROM ventastemp vt $mesaJoin WHERE COALESCE(ms.mesaunida,vt.formulario)=%s AND vt.numeroalmacen=%s AND vt.idempresa=%s AND (COALESCE(ms.mesaunida,vt.formulario)<>0 OR vt.nocaja=%s) AND vt.folioespera=0 AND vt.cancelado=0 ORDER BY vt.numeroclientemesa,vt.id DESC",
        mesa ?: 0, terminal.bodega, terminal.empresa, terminal.caja,
    )

    fun mesas(): List<Map<String, Any?>> {
        // Returns one row per visible table. `libre` is 1 when the table has no open session, and
        // `minutos` counts time since the session opened.
        val mesas = db.query(
            "SELECT gm.numeromesa,COALESCE(mg.mesaunida,gm.numeromesa) AS mesa_logica,IF(gm.descripciontemporal<>'',gm.descripciontemporal,gm.nombremesa) AS nombre,gm.numerosillas,gm.idlistaprecios,IFNULL(v.finalizada,1) AS libre,IFNULL(v.idmesero,gm.idmeserodefault) AS mesero,IFNULL(e.nombre,'') AS nombre_mesero,IFNULL(v.reservada,0) AS reservada,IFNULL(TIMESTAMPDIFF(MINUTE,v.inicia,NOW()),0) AS minutos FROM generalesmesas gm LEFT JOIN (SELECT idempresa,idbodega,numeromesa,MIN(mesaunida) AS mesaunida FROM mesasunidas GROUP BY idempresa,idbodega,numeromesa) mg ON mg.idempresa=gm.idempresa AND mg.idbodega=gm.idbodega AND mg.numeromesa=gm.numeromesa LEFT JOIN ventastempmesas v ON v.idterminal=COALESCE(mg.mesaunida,gm.numeromesa) AND v.idempresa=gm.idempresa AND v.idbodega=gm.idbodega AND v.finalizada=0 LEFT JOIN empleados e ON e.id=IFNULL(v.idmesero,gm.idmeserodefault) WHERE gm.idempresa=%s AND gm.idbodega=%s AND gm.oculto=0 ORDER BY gm.numeromesa",
            terminal.empresa, terminal.bodega,
        )
        // Totals per logical table cover only occupied, live lines. They are merged by
        // `mesa_logica`, so tables without lines get no total keys.
        val resumen = db.query("SELECT COALESCE(ms.mesaunida,vt.formulario) AS mesa,SUM(vt.importe) AS total,SUM(vt.cantidad) AS platillos,SUM(IF(IFNULL(vt.platilloentregado,0)=0,vt.cantidad,0)) AS por_servir,SUM(IF(IFNULL(vt.comandado,0)=0,vt.cantidad,0)) AS por_imprimir,COUNT(DISTINCT vt.numeroclientemesa) AS comensales FROM ventastemp vt $mesaJoin WHERE vt.idempresa=%s AND vt.numeroalmacen=%s AND vt.formulario>0 AND vt.folioespera=0 AND vt.cancelado=0 AND vt.mesaocupada=1 GROUP BY COALESCE(ms.mesaunida,vt.formulario)", terminal.empresa, terminal.bodega).associateBy { int(it, "mesa") }
        return mesas.map { it + (resumen[int(it, "mesa_logica")] ?: emptyMap()) }
    }

    fun guardarProducto(datos: Map<String, Any?>, clave: String): String {
        // Authorization for permission 47 happens before any validation.
        val autor = autorizar(47, clave)
        val codigo = text(datos, "codigo").trim()
        require(codigo.isNotEmpty()) { "Captura el código" }
        // Editing cannot change the main code.
        require(text(datos, "codigoOriginal").isBlank() || codigo == text(datos, "codigoOriginal")) { "El código principal se cambia desde la función de cambio de código del host" }
        // A new code must not already exist as a main, supplier or reference code.
        require(!bool(datos, "nuevo") || db.query("SELECT codigo FROM almacen WHERE codigo=%s OR codigo_proveedor=%s OR codigoreferencia=%s LIMIT 1", codigo, codigo, codigo).isEmpty()) { "Ese código ya existe como principal, proveedor o referencia" }
        require(int(datos, "productofraccionario") != 1 || codigo.length <= 5) { "Los códigos de productos fraccionarios admiten hasta cinco caracteres" }
        require(text(datos, "nombre").isNotBlank()) { "Captura el nombre" }
        require(text(datos, "codigo_proveedor").isBlank() || db.query(OrigenSql.get("ProductoInfoCard_xaml_5"), text(datos, "codigo_proveedor"), codigo).isEmpty()) { "El código de proveedor ya pertenece a otro producto" }
        require(Decimal.parse(text(datos, "precio")) >= Decimal.ZERO)
        val costo = Decimal.parse(text(datos, "preciocostoreal").ifEmpty { "0" })
        val sql = OrigenSql.get("ProductoInfoCard_xaml_6")
        db.execute(
            if (bool(datos, "nuevo")) sql.substringBefore("ON DUPLICATE KEY UPDATE") else sql,
            codigo, text(datos, "nombre"), Decimal.parse(text(datos, "precio")).sql(),
            text(datos, "kgmpza").ifBlank { if (int(datos, "productofraccionario") == 1) "Kgm" else "Pza" },
            int(datos, "linea"), int(datos, "modelo"), int(datos, "productofraccionario"),
            text(datos, "tiva").ifEmpty { "0" }, text(datos, "ieps").ifEmpty { "0" },
            text(datos, "preciocto").ifEmpty { "0" }, costo.sql(), text(datos, "moneda").ifEmpty { "MXN" },
            int(datos, "monedacvl", 1), text(datos, "codigo_proveedor"), text(datos, "clavedeunidadsat"),
            text(datos, "claveproductosat"),
        )
        bitacora("EDICIÓN DE PRODUCTO", "Código: $codigo · Autoriza: $autor", autor)
        return codigo
    }

    fun codigoLibre(): String {
        // Picks the lowest unused number from 100 to 99 999 and pads it to five digits. If 100 and
        // 101 are used, the result is "00102".
        val usados = db.query(OrigenSql.get("DameCodigoNMovil_0"), "00100", "99999").map { int(it, "codigo") }.toSet()
        return (100..99_999).firstOrNull { it !in usados }?.toString()?.padStart(5, '0') ?: error("No hay códigos automáticos disponibles")
    }

    fun seleccionarMesa(numero: Int) {
        val actual = empleado ?: error("Inicia sesión")
        // Table 0 is selected without any table checks.
        if (numero == 0) { mesa = 0; return }
        var logica = numero
        // Resolves a joined table to its lowest `mesaunida`. If table 8 is joined into 3, the
        // logical table becomes 3.
        db.query("SELECT MIN(mesaunida) AS mesa FROM mesasunidas WHERE numeromesa=%s AND idempresa=%s AND idbodega=%s", numero, terminal.empresa, terminal.bodega).firstOrNull()?.let { val unida = int(it, "mesa"); if (unida > 0) logica = unida }
        val estado = mesas().firstOrNull { int(it, "numeromesa") == logica } ?: error("Mesa inexistente")
        require(!bool(estado, "reservada")) { "La mesa está reservada; revisa su estado en el host" }
        // Opens a session only for a free table. The NOT EXISTS skips the insert when another
        // terminal has just opened one.
        if (bool(estado, "libre")) db.execute(
            "INSERT INTO ventastempmesas(idterminal,idempresa,idbodega,idmesa,idmesero,reservada,finalizada,inicia,idcliente) SELECT gm.numeromesa,gm.idempresa,gm.idbodega,gm.id,%s,0,0,NOW(),0 FROM generalesmesas gm WHERE gm.numeromesa=%s AND gm.idempresa=%s AND gm.idbodega=%s AND gm.oculto=0 AND NOT EXISTS(SELECT 1 FROM ventastempmesas v WHERE v.idterminal=gm.numeromesa AND v.idempresa=gm.idempresa AND v.idbodega=gm.idbodega AND v.finalizada=0)",
            actual.id, logica, terminal.empresa, terminal.bodega,
        )
        // Checks afterwards that an open session exists, whoever created it.
        db.query("SELECT idterminal FROM ventastempmesas WHERE idterminal=%s AND idempresa=%s AND idbodega=%s AND finalizada=0", logica, terminal.empresa, terminal.bodega)
            .isNotEmpty()
            .let { require(it) { "No se pudo abrir la mesa" } }
        // `mesa` changes only after every check passes, so a failure keeps the previous table.
        mesa = logica
    }

    /**
     * Writes an audit row. The employee's name fills both the encargado and cajero columns, and
     * `autor` fills quienautoriza. The default `autor` is the current employee's id, or 0 when
     * there is none, but `empleado` is still required.
     */
    fun bitacora(operacion: String, detalle: String, autor: Long = empleado?.id ?: 0) {
        val actual = empleado ?: error("Inicia sesión")
        db.execute(
            "INSERT INTO master(fecha,hora,encargado,cajero,quienautoriza,operacion,monto,memo,folio,cliente,clavecliente,origen,idcaja,idempresa,idcajero,idrespturno,seleccionado,transferido,fechatransferidotpv,idbodega) VALUES(CURDATE(),CURTIME(),%s,%s,%s,%s,0,%s,0,'',0,'NorneLia Kotlin',%s,%s,%s,%s,'',0,NULL,%s)",
            actual.nombre, actual.nombre, autor.toString(), operacion, detalle,
            terminal.caja, terminal.empresa, actual.id, actual.id, terminal.bodega,
        )
    }
}
