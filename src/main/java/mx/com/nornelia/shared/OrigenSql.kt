/*
 * Keeps SQL text as templates under fixed string keys and hands a template back on request,
 * throwing for any key it does not hold. The object fills no values itself. Templates mark their
 * inputs in two ways: positional `%s` markers and named `{name}` markers such as `{tabla}` or
 * `{having}`. Literal `%` (as in `'%Y-%m-%d'` or `CONCAT(..., '%')`) and literal braces (as in
 * `'{}'`, or `'{{}}'` in one template) also appear in the text, so whatever fills the markers must
 * tell them apart. Some entries, such as the one starting with `),0) as vtemp,`, are not complete
 * statements and form valid SQL only when joined with other text.
 */
package mx.com.nornelia.shared

/**
 * Catálogo de consultas SQL.
 *
 * Las claves siguen la convención:
 *     archivo_0, archivo_1, ...
 */
object OrigenSql {

    /**
     * The map is built once, when the object is first used, with `mapOf`. Under `mapOf`, a
     * repeated key silently keeps only the last pair, so a new entry must use an unused name. The
     * key suffixes are not contiguous: `StockMovilLib` jumps from `_8` to `_11`, and
     * `MainPage_xaml` goes from `_0` to `_2`. Code must therefore name each key exactly rather
     * than build keys by counting. Because the property is public, a caller can also read
     * `queries[key]` directly and get null for an absent key instead of the exception that `get`
     * throws.
     */
    val queries: Map<String, String> = mapOf(
        "AjusteStockMovilLib_0" to """
insert into movbodega
    (stockactual, ultimostock, fechaultimostock, codigo, cantidad,
     idalmacen, fecha, hora, movalta, movinventariado, idconcepto,
     idencturno, numtransferencia, tipocomprobante, idempresa,
     idcajero, foliocompra, idcajacaptura, status)
values
    ({Cant(cantidadAplicada)}, {Cant(stockEncontrado)}, now(),
     '{codSql}', {Cant(Math.Abs(cantidad))},
     {bodega}, curdate(), curtime(), {baja0Alta1}, 1, {concepto},
     {idEncTurno}, {folio}, 'ajuste', {idEmpresa},
     {idCajero}, '{folioAjuste}', {idCajaCaptura}, {status});""",

        "AjusteStockMovilLib_1" to """
update almacen set
    diferenciaactual      = 0,
    ultimostock           = {Cant(stockEncontrado)},
    inventariado          = 1,
    ultimoquemodifico     = {idEncTurno},
    fechaultimoincalmacen = now()
where codigo = '{codSql}';""",

        "AjusteStockMovilLib_2" to """
update almacen set
    diferenciaactual      = {Cant(dif)},
    ultimostock           = {Cant(stockEncontrado)},
    inventariado          = 1,
    ultimoquemodifico     = {idEncTurno},
    fechaultimoincalmacen = now(),
    faltantes             = faltantes + {Cant(Math.Abs(cantidad))}
where codigo = '{codSql}';""",

        "AjusteStockMovilLib_3" to """
update almacen set
    diferenciaactual      = {Cant(Math.Abs(cantidad))},
    ultimostock           = {Cant(stockEncontrado)},
    inventariado          = 1,
    ultimoquemodifico     = {idEncTurno},
    fechaultimoincalmacen = now(),
    sobrantes             = sobrantes + {Cant(Math.Abs(cantidad))}
where codigo = '{codSql}';""",

        "BitacoraMasterMovilLib_0" to """
INSERT INTO master
    (fecha, hora, encargado, cajero, quienautoriza, operacion, monto, memo, folio,
     cliente, clavecliente, origen, idcaja, idempresa, idcajero, idrespturno,
     seleccionado, transferido, fechatransferidotpv, idbodega)
VALUES
    (%s, %s, %s, %s, %s, %s, %s, %s, %s,
     %s, %s, %s, %s, %s, %s, %s,
     '', 0, NULL, %s);""",

        "BitacoraMovilService_0" to """
SELECT
    master.id AS id,
    DATE_FORMAT(master.fecha, '%Y-%m-%d') AS fecha,
    TIME_FORMAT(master.hora, '%r') AS hora,
    CAST(IF(master.origen IS NULL, 'na', master.origen) AS CHAR) AS origen,
    IFNULL(master.memo,'') AS detalle,
    ROUND(IFNULL(master.monto,0), 2) AS importe,
    CAST(IF(master.quienautoriza > 0, empleados.nombre, master.quienautoriza) AS CHAR) AS autorizo,
    IFNULL(master.operacion,'') AS resumen,
    IFNULL(master.encargado,0) AS encargado,
    IFNULL(master.cajero,0) AS cajero,
    IFNULL(master.idempresa,0) AS empresa,
    IFNULL(master.idbodega,0) AS bodega,
    IFNULL(master.idcaja,0) AS caja
FROM master
LEFT JOIN empleados ON empleados.id = master.quienautoriza
WHERE 1=1
""",

        "CarteraCreditosMovilService_0" to """
CREATE TABLE {tablacompras}(
    id INT NOT NULL AUTO_INCREMENT,
    idcliente INT DEFAULT 0,
    compras DOUBLE DEFAULT 0,
    primer_mov VARCHAR(19) DEFAULT '',
    ultimo_mov VARCHAR(19) DEFAULT '',
    PRIMARY KEY(id),
    INDEX idx_idcliente(idcliente)
);""",

        "CarteraCreditosMovilService_1" to """
CREATE TABLE {tablapagos}(
    id INT NOT NULL AUTO_INCREMENT,
    idcliente INT DEFAULT 0,
    pagos DOUBLE DEFAULT 0,
    primer_mov VARCHAR(19) DEFAULT '',
    ultimo_mov VARCHAR(19) DEFAULT '',
    PRIMARY KEY(id),
    INDEX idx_idcliente(idcliente)
);""",

        "CarteraCreditosMovilService_2" to """
CREATE TABLE {tablapagosf}(
    id INT NOT NULL AUTO_INCREMENT,
    idcliente INT DEFAULT 0,
    pagos DOUBLE DEFAULT 0,
    primer_mov VARCHAR(19) DEFAULT '',
    ultimo_mov VARCHAR(19) DEFAULT '',
    PRIMARY KEY(id),
    INDEX idx_idcliente(idcliente)
);""",

        "CarteraCreditosMovilService_3" to """
UPDATE ventas2
SET fechavence = DATE_ADD(fecha, INTERVAL plazodiascredito DAY)
WHERE plazodiascredito > 0
  AND fechavence IS NULL;""",

        "CarteraCreditosMovilService_4" to """
INSERT INTO {tablacompras}
(idcliente, compras, primer_mov, ultimo_mov)
SELECT
    clavecliente,
    COALESCE(ROUND(SUM(cantidad * preciovendido), 2), 0) AS compras,
   MIN(fecha) AS primer_mov,
MAX(fecha) AS ultimo_mov
FROM ventas2
WHERE tipopago = 2
  AND ticketcancelado = 0
  AND IFNULL(clavecliente,0) > 0
GROUP BY clavecliente;""",

        "CarteraCreditosMovilService_5" to """
INSERT INTO {tablapagos}
(idcliente, pagos, primer_mov, ultimo_mov)
SELECT
    idcliente,
    COALESCE(ROUND(SUM(ABS(importe)), 2), 0) AS pagos,
   MIN(fecha) AS primer_mov,
MAX(fecha) AS ultimo_mov
FROM cajaentradas
WHERE idorigen IN(4,5,21)
  AND IFNULL(idcliente,0) > 0
  AND idlineaventa > 0
  AND soloreferencia = 0
  AND fuebonificado = 0
  AND ingresocancelado = 0
  AND concepto <> 'bonificacion'
GROUP BY foliounico, idcliente;""",

        "CarteraCreditosMovilService_6" to """
INSERT INTO {tablapagosf}
(idcliente, pagos, primer_mov, ultimo_mov)
SELECT
    idcliente,
    COALESCE(ROUND(SUM(pagos),2),0) AS pagos,
    MIN(primer_mov) AS primer_mov,
    MAX(ultimo_mov) AS ultimo_mov
FROM {tablapagos}
GROUP BY idcliente;""",

        "CarteraCreditosMovilService_7" to """
SELECT COUNT(*) AS total
FROM information_schema.tables
WHERE table_schema = DATABASE()
  AND table_name IN ('{tablacompras}', '{tablapagosf}');""",

        "CarteraCreditosMovilService_8" to """
SELECT
    lacompra.idcliente AS id,
    IFNULL(MAX(clientes.nombre),'') AS cliente,
    '' AS departamento,

    ROUND(COALESCE(MAX(lacompra.compras),0),2) AS cargos,
    ROUND(COALESCE(MAX(elpago.pagos),0),2) AS abonos,

    ROUND(
        COALESCE(MAX(lacompra.compras),0) -
        COALESCE(MAX(elpago.pagos),0),
    2) AS saldo,

    IFNULL(MIN(lacompra.primer_mov),'') AS primer_cargo,
    IFNULL(MAX(lacompra.ultimo_mov),'') AS ultimo_cargo,
    IFNULL(MIN(elpago.primer_mov),'') AS primer_abono,
    IFNULL(MAX(elpago.ultimo_mov),'') AS ultimo_abono,

   DATEDIFF(
    CURDATE(),
    IF(
        MAX(elpago.ultimo_mov) IS NULL OR MAX(elpago.ultimo_mov) = '',
        MAX(lacompra.ultimo_mov),
        MAX(elpago.ultimo_mov)
    )
) AS diferencia_dias

FROM {tablacompras} AS lacompra

LEFT JOIN clientes
    ON clientes.id = lacompra.idcliente

LEFT JOIN {tablapagosf} AS elpago
    ON elpago.idcliente = lacompra.idcliente

WHERE IFNULL(lacompra.idcliente,0) > 0

GROUP BY lacompra.idcliente

{having}

ORDER BY cliente;""",

        "CarteraCreditosMovilService_9" to """
SELECT
    v.foliounico,
    DATE_FORMAT(v.fecha, '%Y-%m-%d') AS fecha,
    CAST(v.hora AS CHAR) AS hora,
    IFNULL(v.serieticket,0) AS serie,
    IFNULL(v.ticketcancelado,0) AS cancelado,

    ROUND(IFNULL(SUM(v.cantidad * v.preciovendido),0),2) AS cargo,

    ROUND(IFNULL(c.abonos,0),2) AS abono,

    ROUND(
        IF(
            IFNULL(v.ticketcancelado,0) = 1,
            0,
            IFNULL(SUM(v.cantidad * v.preciovendido),0) - IFNULL(c.abonos,0)
        ),
    2) AS saldo

FROM ventas2 v

LEFT JOIN
(
    SELECT
        foliounico,
        idcliente,
        ROUND(IFNULL(SUM(ABS(importe)),0),2) AS abonos
    FROM cajaentradas
    WHERE idorigen IN(4,5,21)
      AND idlineaventa > 0
      AND soloreferencia = 0
      AND fuebonificado = 0
      AND ingresocancelado = 0
      AND concepto <> 'bonificacion'
      AND IFNULL(idcliente,0) = %s
    GROUP BY foliounico, idcliente
) c
ON c.foliounico = v.foliounico
AND c.idcliente = v.clavecliente

WHERE v.tipopago = 2
  AND IFNULL(v.clavecliente,0) = %s

GROUP BY
    v.foliounico,
    v.ticketcancelado

ORDER BY v.serieticket ASC, MAX(v.id) DESC;""",

        "ClaveConceptoMovilControl_xaml_0" to """
SELECT upper(descripcion) as descripcion
FROM c_productosyservicios
WHERE clave=%s
  AND clave IS NOT NULL
  AND TRIM(clave) <> ''
  AND TRIM(clave) <> '{}'
  AND descripcion IS NOT NULL
  AND TRIM(descripcion) <> ''
  AND TRIM(descripcion) <> '{}'
LIMIT 1""",

        "ClaveConceptoMovilControl_xaml_1" to """
SELECT upper(descripcion) as descripcion
FROM unidad
WHERE clave=%s
  AND clave IS NOT NULL
  AND TRIM(clave) <> ''
  AND TRIM(clave) <> '{}'
  AND descripcion IS NOT NULL
  AND TRIM(descripcion) <> ''
  AND TRIM(descripcion) <> '{}'
LIMIT 1""",

        "ClaveConceptoMovilControl_xaml_2" to """
SELECT upper(nombre) as descripcion
FROM linea
WHERE id=%s
  AND nombre IS NOT NULL
  AND TRIM(nombre) <> ''
  AND TRIM(nombre) <> '{}'
LIMIT 1""",

        "ClaveConceptoMovilControl_xaml_3" to """
SELECT upper(nombre) as descripcion
FROM modelo
WHERE id=%s
  AND nombre IS NOT NULL
  AND TRIM(nombre) <> ''
  AND TRIM(nombre) <> '{}'
LIMIT 1""",

        "ClaveConceptoMovilControl_xaml_4" to """
SELECT
    upper(clave) as clave,
    upper(descripcion) as descripcion
FROM c_productosyservicios
WHERE clave IS NOT NULL
  AND TRIM(clave) <> ''
  AND TRIM(clave) <> '{}'
  AND descripcion IS NOT NULL
  AND TRIM(descripcion) <> ''
  AND TRIM(descripcion) <> '{}'""",

        "ClaveConceptoMovilControl_xaml_5" to """
SELECT
    upper(clave) as clave,
    upper(descripcion) as descripcion
FROM unidad
WHERE clave IS NOT NULL
  AND TRIM(clave) <> ''
  AND TRIM(clave) <> '{}'
  AND descripcion IS NOT NULL
  AND TRIM(descripcion) <> ''
  AND TRIM(descripcion) <> '{}'""",

        "ClaveConceptoMovilControl_xaml_6" to """
SELECT
    id as clave,
    upper(nombre) as descripcion
FROM linea
WHERE id IS NOT NULL
  AND nombre IS NOT NULL
  AND TRIM(nombre) <> ''
  AND TRIM(nombre) <> '{}'""",

        "ClaveConceptoMovilControl_xaml_7" to """
SELECT
    id as clave,
    upper(nombre) as descripcion
FROM modelo
WHERE id IS NOT NULL
  AND nombre IS NOT NULL
  AND TRIM(nombre) <> ''
  AND TRIM(nombre) <> '{}'""",

        "CodigoBuscaControl_xaml_0" to """
SELECT codigo
FROM almacen
WHERE codigo=%s
LIMIT 1""",

        "CodigoBuscaControl_xaml_1" to """
SELECT UCASE(codigo) AS codigo,
       UCASE(nombre) AS nombre
FROM almacen
WHERE (nombre LIKE %s OR codigo LIKE %s)
  AND codigo IS NOT NULL
  AND TRIM(codigo) <> ''
  AND nombre IS NOT NULL
  AND TRIM(nombre) <> ''
ORDER BY
 CASE
   WHEN UCASE(TRIM(codigo)) = UCASE(TRIM(%s)) THEN 0
   WHEN UCASE(TRIM(codigo)) LIKE CONCAT(UCASE(TRIM(%s)), '%') THEN 1
   WHEN UCASE(TRIM(nombre)) LIKE CONCAT(UCASE(TRIM(%s)), '%') THEN 2
   ELSE 3
 END,
 nombre
LIMIT %s""",

        "ComplementoPagoHtmlBuilderMovil_0" to """SELECT
                          empresa,
                          titulo,
                          servicios,
                          direccion,
                          email,
                          eslogan2
                      FROM generales
                      WHERE UPPER(TRIM(IFNULL(rfc,''))) = %s
                      LIMIT 1;""",

        "ConfigConexionesPage_xaml_0" to """
SELECT grupopropietarios.basedatos,
       grupopropietarios.servidor,
       grupopropietarios.usuario,
       grupopropietarios.clave,
       grupopropietarios.puerto
FROM grupopropietarios
WHERE grupopropietarios.id = {idGrupo}
  AND grupopropietarios.activa = 1""",

        "DameCodigoNMovil_0" to """
SELECT codigo
FROM almacen
WHERE codigo BETWEEN %s AND %s
  AND LENGTH(TRIM(codigo)) = 5
  AND TRIM(codigo) REGEXP '^[0-9]{5}$'
ORDER BY codigo ASC""",

        "FacturacionMovilService_0" to """
SELECT
    documentos.id AS id,

    IF(
        documentos.versioncfd = '' OR documentos.versioncfd IS NULL,
        '3.3',
        documentos.versioncfd
    ) AS cfdi,

    CAST(
        IF(
            documentos.demo = 1,
            'DEMO',
            IF(
                documentos.estatus = 0,
                CONCAT('CANCELADO ', documentos.fechacancel),
                'VIGENTE'
            )
        ) AS CHAR
    ) AS estatus,

    IF(
        documentos.total > 0,
        ROUND(documentos.total,2),
        ROUND(documentos.importetotrel,2)
    ) AS importe,

    IF(
        clientes.nombrefactura IS NULL OR clientes.nombrefactura = '',
        'PUBLICO EN GENERAL',
        UCASE(clientes.nombrefactura)
    ) AS nombre_cliente,

    CAST(IFNULL(documentos.fechatimbrado,'') AS CHAR) AS timbrado,

    IF(documentos.incluir = 1, documentos.serie, '') AS serie,
    documentos.folio AS folio,

    {CampoTipoDocumento()} AS tipo_documento,

    UCASE(documentos.rfc) AS rfc_factura,
    UCASE(documentos.foliofiscalcfdi) AS uuid,
    documentos.rfcfactura AS emisor,

    CAST(
        IF(
            clientes.nombrefactura IS NULL OR clientes.nombrefactura = '',
            'facturacion@correo.example',
            clientes.mailfactura
        ) AS CHAR
    ) AS mailfactura

FROM {tabla} documentos

LEFT JOIN clientes 
    ON clientes.id = documentos.idcliente

WHERE {filtroFecha}
  {filtroEmpresa}
  AND documentos.foliofiscalcfdi IS NOT NULL
  AND TRIM(documentos.foliofiscalcfdi) <> ''

ORDER BY
    documentos.fechaoriginal DESC,
    documentos.idempresa,
    documentos.idbodega,
    documentos.idcajafactura,
    documentos.serie,
    documentos.folio DESC;""",

        "FacturaHtmlBuilderMovil_0" to """SELECT
                          empresa,
                          titulo,
                          servicios,
                          direccion,
                          email,
                          eslogan2
                      FROM generales
                      WHERE UPPER(TRIM(IFNULL(rfc,''))) = %s
                      LIMIT 1;""",

        "FacturaPrinterMovil_0" to """
SELECT IFNULL(tipocomprobante,'') AS tipocomprobante
FROM {tabla}
WHERE id = %s
LIMIT 1;""",

        "FacturaPrinterMovil_1" to """
SELECT 
    IFNULL(xmltexto,'') AS xmltexto,
    archivoxml
FROM {tabla}
WHERE id = %s
LIMIT 1;""",

        "FacturaPrinterMovil_2" to """
SELECT 
    IFNULL(serie,'') AS serie,
    IFNULL(folio,'') AS folio,
    IFNULL(fecha,'') AS fecha,
    IFNULL(idempresa,0) AS idempresa,
    IFNULL(idbodega,0) AS idbodega
FROM {tabla}
WHERE id = %s
LIMIT 1;""",

        "FiltroEmpresaMovilControl_xaml_0" to """
SELECT DISTINCT
    id AS idserie,
    IFNULL(descripcion,'') AS nombre
FROM st
WHERE 1=1""",

        "FiltroEmpresaMovilControl_xaml_1" to """
SELECT 
    MIN(id) AS id,
    UCASE(IFNULL(rfc,'')) AS rfc
FROM generales
GROUP BY UCASE(IFNULL(rfc,''))
ORDER BY MIN(id)""",

        "FiltroEmpresaMovilControl_xaml_2" to """
SELECT
    MIN(idbodega) AS idbodega,
    idempresa,
    UCASE(IFNULL(nombrebodega,'')) AS nombrebodega
FROM generalesbodega
GROUP BY idempresa, UCASE(IFNULL(nombrebodega,''))
ORDER BY idempresa, MIN(idbodega)""",

        "FiltroEmpresaMovilControl_xaml_3" to """
SELECT DISTINCT nocaja AS nocaja
FROM generalescaja
WHERE idempresa = %s
  AND idbodega = %s
ORDER BY nocaja""",

        "GridBusquedaUniversalPage_xaml_1" to """
SELECT {CampoIdCrud} AS clave
FROM {TablaCrud}
WHERE UPPER(TRIM({CampoDescripcionCrud})) = UPPER(TRIM(%s))
LIMIT 1""",

        "GridBusquedaUniversalPage_xaml_2" to """
INSERT INTO {TablaCrud} ({CampoDescripcionCrud})
VALUES (%s)""",

        "GridBusquedaUniversalPage_xaml_3" to """
DELETE FROM {TablaCrud}
WHERE {CampoIdCrud} = %s
LIMIT 1""",

        "MainPage_xaml_0" to """
SELECT 
    id,
    IFNULL(nombre,'') AS nombre,
    IFNULL(nivacc,999) AS nivacc,
    IFNULL(permisos,'') AS permisos
FROM empleados
WHERE id = %s
LIMIT 1""",

        "MainPage_xaml_2" to """
SELECT 
    UCASE(IFNULL(empresa,'')) AS empresa,
    UCASE(IFNULL(rfc,'')) AS rfc
FROM generales
WHERE id = %s
LIMIT 1""",

        "MainPage_xaml_3" to """
SELECT IFNULL(nombrebodega,'') AS nombrebodega
FROM generalesbodega
WHERE idempresa = %s
  AND idbodega = %s
LIMIT 1""",

        "MonederoMovilService_0" to """
SELECT 
    UCASE(cajaentradas.foliounicomonedero) AS foliounicomonedero,
    clientes.id AS id,
    UCASE(clientes.nombre) AS cliente,

    ROUND(COALESCE(ingresos.importe,0),2) AS ingreso,
    ROUND(COALESCE(egresos.salidas,0),2) AS egreso,

    ROUND(
        COALESCE(ingresos.importe,0) - 
        COALESCE(egresos.salidas,0),
    2) AS saldo

FROM (((cajaentradas

LEFT JOIN (
    SELECT 
        cajaentradas.foliounicomonedero, 
        SUM(ABS(cajaentradas.importe)) AS salidas
    FROM cajaentradas
    WHERE IF(idtipopago <> 7, entradasalida = 1, importe < 0)
      AND cajaentradas.soloreferencia = 0
      AND cajaentradas.ingresocancelado = 0
    GROUP BY cajaentradas.foliounicomonedero
) AS egresos
ON egresos.foliounicomonedero = cajaentradas.foliounicomonedero)

LEFT JOIN (
    SELECT 
        cajaentradas.foliounicomonedero, 
        SUM(ABS(cajaentradas.importe)) AS importe, 
        foliounico
    FROM cajaentradas
    WHERE idorigen IN(3,21)
      AND IF(idtipopago <> 11, cajaentradas.importe > 0, cajaentradas.importe < 0)
    GROUP BY cajaentradas.foliounicomonedero
) AS ingresos
ON ingresos.foliounicomonedero = cajaentradas.foliounicomonedero
OR ingresos.foliounico = cajaentradas.foliounicomonedero)

LEFT JOIN clientes 
ON clientes.id = cajaentradas.idcliente)

WHERE cajaentradas.foliounicomonedero <> ''

GROUP BY cajaentradas.foliounicomonedero

{having}

ORDER BY clientes.nombre;""",

        "MonederoMovilService_1" to """
SELECT 
    idorigen AS i,
    CONCAT(DATE_FORMAT(fecha,'%Y-%m-%d'),' ',CAST(hora AS CHAR)) AS fecha,
    ROUND(SUM(ABS(importe)),2) AS importe,
    UCASE(nota) AS metodo_de_pago,
    UCASE(concepto) AS concepto,
    UCASE(foliounico) AS foliounico,
    idserie AS serie
FROM cajaentradas
WHERE (foliounicomonedero = %s OR foliounico = %s)
  AND idorigen IN(3,21)
  AND IF(idtipopago <> 11, cajaentradas.importe > 0, cajaentradas.importe < 0)
GROUP BY foliounico, fecha, hora
ORDER BY id DESC;""",

        "MonederoMovilService_2" to """
SELECT 
    cajaentradas.idorigen AS i,

    CASE cajaentradas.idorigen
        WHEN 1 THEN 'VENTAS'
        WHEN 2 THEN 'APARTADOS'
        WHEN 3 THEN 'MONEDERO'
        WHEN 4 THEN 'CRÉDITOS'
        WHEN 5 THEN 'TALLER'
        WHEN 6 THEN 'CASETA'
        WHEN 7 THEN 'SERVICIOS'
        WHEN 8 THEN 'ESTACIONAMIENTO'
        ELSE 'OTROS'
    END AS origen,

    CONCAT(DATE_FORMAT(cajaentradas.fecha,'%Y-%m-%d'),' ',CAST(cajaentradas.hora AS CHAR)) AS fecha,
    ROUND(ABS(SUM(cajaentradas.importe)),2) AS importe,
    UCASE(cajaentradas.foliounico) AS foliounico,
    UCASE(nota) AS nota_concepto,
    cajaentradas.idcajero AS cajero

FROM cajaentradas

WHERE foliounicomonedero = %s
  AND (idtipopago = 7 OR cajaentradas.entradasalida = 1)
  AND cajaentradas.soloreferencia = 0
  AND cajaentradas.ingresocancelado = 0

GROUP BY cajaentradas.foliounico

ORDER BY cajaentradas.id DESC;""",

        "NotaDetalleMovilControl_xaml_0" to """
SELECT
    v.foliounico AS folio,
    v.id AS id,
    IFNULL(v.codigo,'') AS codigo,
    CAST(IF(v.servicioespecial IS NULL, a.nombre, v.servicioespecial) AS CHAR) AS descripcion,
    ROUND(IFNULL(v.cantidad,0),2) AS cantidad,
    ROUND(IFNULL(v.preciovendido,0),2) AS vendido,
    ROUND(IFNULL(v.preciovendido * v.cantidad,0),2) AS importe
FROM ventas2 v
LEFT JOIN almacen a ON a.codigo = v.codigo
WHERE v.foliounico = %s
ORDER BY v.foliounico, v.id;""",

        "NotaDetalleMovilControl_xaml_1" to """
SELECT
    ce.foliounico AS folio,
    ce.id AS id,
    CAST(IFNULL(ce.nota,'') AS CHAR) AS documento,
    CAST(CONCAT(ce.fecha,' ',ce.hora) AS CHAR) AS fecha,
    ROUND(IFNULL(ce.importe,0),2) AS importe,
    CAST(
        CASE
            WHEN IFNULL(ce.idorigen,0) = 21 THEN 'salida'
            WHEN ce.importe < 0 THEN 'salida'
            ELSE 'pago'
        END AS CHAR
    ) AS movimiento
FROM cajaentradas ce
WHERE ce.foliounico = %s
  AND ce.soloreferencia = 0
ORDER BY ce.foliounico, ce.fecha ASC, ce.hora ASC, ce.id ASC;""",

        "NuevoCodigoProductoPage_xaml_0" to """
SELECT codigo
FROM almacen
WHERE codigo = %s
   OR codigo_proveedor = %s
   OR codigoreferencia = %s
LIMIT 1""",

        "ProductoInfoCard_xaml_0" to """
SELECT id
FROM empleados
WHERE NoActivado = 0
AND id = %s
AND (
    nivacc <= 1
    OR CONCAT(',', REPLACE(IFNULL(permisos, ''), ' ', ''), ',') LIKE %s
)
LIMIT 1""",

        "ProductoInfoCard_xaml_1" to """
SELECT usapreciolocal
FROM generalesbodega
WHERE idempresa = %s AND idbodega = %s
LIMIT 1""",

        "ProductoInfoCard_xaml_2" to """
SELECT listaprecios
FROM generales
WHERE id = %s
LIMIT 1""",

        "ProductoInfoCard_xaml_3" to """SELECT id, rfc FROM generales WHERE id = %s LIMIT 1""",

        "ProductoInfoCard_xaml_4" to """
SELECT idbodega, nombrebodega
FROM generalesbodega
WHERE idempresa = %s AND idbodega = %s
LIMIT 1""",

        "ProductoInfoCard_xaml_5" to """
SELECT codigo
FROM almacen
WHERE codigo_proveedor = %s
AND codigo <> %s
LIMIT 1""",

        "ProductoInfoCard_xaml_6" to """
INSERT INTO almacen
(
    codigo,
    nombre,
    precio,
    kgmpza,
    linea,
    modelo,
    productofraccionario,
    tiva,
    ieps,
preciocto,
preciocostoreal,
    moneda,
    monedacvl,
    codigo_proveedor,
    clavedeunidadsat,
    claveproductosat
)
VALUES
(
    %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s
)
ON DUPLICATE KEY UPDATE
    nombre = VALUES(nombre),
    precio = VALUES(precio),
    kgmpza = VALUES(kgmpza),
    linea = VALUES(linea),
    modelo = VALUES(modelo),
    productofraccionario = VALUES(productofraccionario),
    tiva = VALUES(tiva),
    ieps = VALUES(ieps),
    preciocostoreal = VALUES(preciocostoreal),
    preciocto = VALUES(preciocto),
    moneda = VALUES(moneda),
    monedacvl = VALUES(monedacvl),
    codigo_proveedor = VALUES(codigo_proveedor),
    clavedeunidadsat = VALUES(clavedeunidadsat),
    claveproductosat = VALUES(claveproductosat)""",

        "ProductoInfoCard_xaml_7" to """
  SELECT empresa AS idempresa, bodega AS idbodega
    FROM inventario_concentrado_global_d1
   WHERE codigo = %s

  UNION
""",

        "ProductoInfoCard_xaml_8" to """
  SELECT gb.idempresa AS idempresa, gb.idbodega AS idbodega
    FROM generalesbodega gb
   WHERE gb.idempresa > 0
     AND gb.idbodega > 0

  UNION
""",

        "ProductoInfoCard_xaml_9" to """
SELECT
  k2.idempresa,
  k2.idbodega,
  MAX(CONCAT(k2.idempresa, ' - ', COALESCE(e.rfc,''))) AS empresa,
  MAX(CONCAT(k2.idbodega, ' - ', COALESCE(b.nb,'local'))) AS bodega
FROM (
""",

        "ProductoInfoCard_xaml_10" to """
  SELECT mb.idempresa, mb.idalmacen AS idbodega
    FROM movbodega mb
   WHERE mb.codigo = %s
     AND mb.transferenciadesactivada = 0
     AND mb.idempresa > 0
     AND mb.idalmacen > 0
     AND mb.fecha = CURDATE()

  UNION

  SELECT mb2.idempresa, mb2.idalmacen AS idbodega
    FROM movbodega2 mb2
   WHERE mb2.codigo = %s
     AND mb2.transferenciadesactivada = 0
     AND mb2.idempresa > 0
     AND mb2.idalmacen > 0
     AND mb2.fecha = CURDATE()

  UNION

  SELECT v2.idempresa, v2.numeroalmacen AS idbodega
    FROM ventas2 v2
   WHERE v2.codigo = %s
     AND v2.ticketcancelado <> 1
     AND v2.idempresa > 0
     AND v2.numeroalmacen > 0
     AND v2.fecha = CURDATE()

  UNION

  SELECT va.idempresa, va.numeroalmacen AS idbodega
    FROM ventas2archivo va
   WHERE va.codigo = %s
     AND va.ticketcancelado = 0
     AND va.idempresa > 0
     AND va.numeroalmacen > 0

  UNION

  SELECT vt.idempresa, vt.numeroalmacen AS idbodega
    FROM ventastemp vt
   WHERE vt.codigo = %s
     AND vt.idempresa > 0
     AND vt.numeroalmacen > 0
     AND vt.fecha = CURDATE()

  UNION

  SELECT ia.empresa AS idempresa, ia.almacen AS idbodega
    FROM ingredientesafectados ia
   WHERE ia.codigo = %s
     AND ia.empresa > 0
     AND ia.almacen > 0
     AND ia.fecha = CURDATE()

  UNION

  SELECT ap.idempresa, ap.numeroalmacen AS idbodega
    FROM apartados2 ap
   WHERE ap.codigo = %s
     AND ap.idempresa > 0
     AND ap.numeroalmacen > 0
     AND ap.statusind = 0
     AND ap.cancelado = 0
     AND ap.entregado = 0
     AND ap.fecha = CURDATE()

  UNION

  SELECT cm.idempresa, cm.idbodega
    FROM cambiosmercancia cm
   WHERE cm.codigo = %s
     AND cm.cancelado = 0
     AND cm.idempresa > 0
     AND cm.idbodega > 0
     AND cm.fecha = CURDATE()

  UNION

  SELECT ob.idempresa, ob.idbodega
    FROM obsequiosconsignacion ob
   WHERE ob.codigo = %s
     AND ob.cancelado = 0
     AND ob.idempresa > 0
     AND ob.idbodega > 0
     AND ob.fecha = CURDATE()
) AS k2
LEFT JOIN (
  SELECT id AS idempresa, UPPER(COALESCE(rfc,'')) AS rfc
  FROM generales
) AS e
  ON e.idempresa = k2.idempresa
LEFT JOIN (
  SELECT idempresa, idbodega, UPPER(COALESCE(NULLIF(nombrebodega,''),'local')) AS nb
  FROM generalesbodega
) AS b
  ON b.idempresa = k2.idempresa
 AND b.idbodega = k2.idbodega
GROUP BY k2.idempresa, k2.idbodega
ORDER BY k2.idempresa, k2.idbodega""",

        "ProductoInfoCard_xaml_11" to """
SELECT 1 AS ok
FROM information_schema.tables
WHERE table_schema = DATABASE()
AND table_name = 'inventario_concentrado_global_d1'
LIMIT 1""",

        "ProductoInfoCard_xaml_12" to """
UPDATE fotosmercancia
SET foto = %s
WHERE codigo = %s""",

        "ProductoInfoCard_xaml_13" to """
INSERT INTO fotosmercancia(codigo, foto)
VALUES(%s, %s)""",

        "ProductoInfoCard_xaml_14" to """select foto from fotosmercancia where codigo = %s and foto is not null limit 1""",

        "StockMovilLib_0" to """
select 1 as ok
from information_schema.tables
where table_schema = database()
  and table_name = %s
limit 1""",

        "StockMovilLib_1" to """
select case
         when max(date(fechahora)) = curdate() then 1
         else 0
       end as ok
from {tabla}""",

        "StockMovilLib_2" to """
select case
         when max(date(ultimavta)) = curdate() then 1
         else 0
       end as ok
from {tabla}""",

        "StockMovilLib_3" to """
select total
from {tabla}
where codigo = %s
and empresa = %s
and bodega = %s
limit 1""",

        "StockMovilLib_4" to """
select
  total,
  altas,
  bajas,
  ventas2,
  ventas2archivo,
  consumidos,
  afectados_pos,
  afectados_neg,
  cambios,
  obsequios,
  en_proceso,
  apartados
from {tabla}
where codigo = %s
and empresa = %s
and bodega = %s
limit 1""",

        "StockMovilLib_5" to """
select case when a.productofraccionario = 1
            and (i.cantidad = 0 or i.cantidad is null)
       then 1 else 0 end as flag2
  from almacen a
  left join ingredientes i on i.codigomadre = a.codigo
 where a.codigo = %s
 limit 1""",

        "StockMovilLib_6" to """
select unidadescompone,
        cast(if(nombreunidadcom is null or nombreunidadcom = '', kgmpza, nombreunidadcom) as char) as unidad
   from almacen
  where codigo = %s
  limit 1""",

        "StockMovilLib_7" to """
  coalesce((select sum(vt.cantidad)
            from ventastemp vt
            where vt.codigo = %s""",

        "StockMovilLib_8" to """),0) as vtemp,

  coalesce((select sum(ing.cantidad * vt.cantidad)
            from ventastemp vt
            join ingredientes ing on ing.codigomadre = vt.codigo
            where ing.codigo = %s""",

        "StockMovilLib_11" to """
select
  coalesce((select sum(mb.cantidad)
            from movbodega mb
            where mb.codigo = %s and mb.movalta = 1 and mb.transferenciadesactivada = 0""",

        "StockMovilLib_12" to """),0) as altas,

  coalesce((select sum(mb.cantidad)
            from movbodega mb
            where mb.codigo = %s and mb.movalta = 0 and mb.transferenciadesactivada = 0""",

        "StockMovilLib_13" to """),0) as bajas_mb,

  coalesce((select sum(mb2.cantidad)
            from movbodega2 mb2
            where mb2.codigo = %s and mb2.movalta = 1 and mb2.transferenciadesactivada = 0""",

        "StockMovilLib_14" to """),0) as altas2,

  coalesce((select sum(mb2.cantidad)
            from movbodega2 mb2
            where mb2.codigo = %s and mb2.movalta = 0 and mb2.transferenciadesactivada = 0""",

        "StockMovilLib_15" to """),0) as bajas2,

  coalesce((select sum(v2.cantidad)
            from ventas2 v2
            where v2.codigo = %s and v2.ticketcancelado <> 1""",

        "StockMovilLib_16" to """),0) as ventas_def,

  coalesce((select sum(va.cantidad)
          from ventas2archivo va
          where va.codigo = %s and va.ticketcancelado = 0""",

        "StockMovilLib_17" to """),0) as ventas_arch,

  coalesce((select sum(ing.cantidad * v2.cantidad)
            from ventas2 v2
            join ingredientes ing on ing.codigomadre = v2.codigo
            where ing.codigo = %s and v2.ticketcancelado <> 1""",

        "StockMovilLib_18" to """),0) as consumidosvtas,

  coalesce((select sum(ia.cantidad)
            from ingredientesafectados ia
            where ia.codigo = %s and ia.ticketcancelado = 0""",

        "StockMovilLib_19" to """),0) as afectados_pos,

  coalesce((select sum(ia2.cantidad)
            from ingredientesafectados ia2
            where ia2.codigo = %s and ia2.ticketcancelado = 1""",

        "StockMovilLib_20" to """),0) as afectados_neg,

  coalesce((select sum(cm.cantidad)
            from cambiosmercancia cm
            where cm.codigo = %s and cm.cancelado = 0""",

        "StockMovilLib_21" to """),0) as cambios,

  coalesce((select sum(ob.cantidad)
            from obsequiosconsignacion ob
            where ob.codigo = %s and ob.cancelado = 0""",

        "StockMovilLib_22" to """),0) as obsequios,

  coalesce((select sum(ap.cantidad)
            from apartados2 ap
            where ap.codigo = %s
              and ap.cancelado = 0 """,

        "StockMovilLib_24" to """
    insert into {tablaOut}(
      codigo, nombre, linea_id, linea_nombre, precio, preciocostoreal,
      empresa, bodega,
      altas, bajas, ventas2, ventas2archivo, consumidos,
      afectados_pos, afectados_neg, cambios, obsequios,
      en_proceso, apartados,
      total,
      fechahora, ultimavta
    )
    select
      a.codigo,
      left(coalesce(a.nombre,''), 255) as nombre,
      coalesce(a.linea,0) as linea_id,
      left(coalesce(l.nombre,''), 200) as linea_nombre,

      round(
        case
          when coalesce(
            case g.listaprecios
              when 1 then a.precio2
              when 2 then a.precio3
              when 3 then a.precio4
              when 4 then a.precio5
              when 5 then a.precio6
              else 0
            end
          ,0) = 0
          then coalesce(a.precio,0)
          else
            coalesce(a.precio,0)
            + (coalesce(a.precio,0) * (coalesce(
    case g.listaprecios
      when 1 then a.precio2
      when 2 then a.precio3
      when 3 then a.precio4
      when 4 then a.precio5
      when 5 then a.precio6
      else 0
    end
              ,0) / 100))
        end
      , 4) as precio,

      round(coalesce(a.preciocostoreal,0), 4) as preciocostoreal,

      gb.idempresa as empresa,
      gb.idbodega as bodega,

      0,0,0,0,0,
      0,0,0,0,
      0,0,
      0,
      now(),
      curdate()
    from almacen a
    cross join generalesbodega gb
    left join generales g on g.id = gb.idempresa
    left join linea l on l.id = a.linea
    where trim(coalesce(a.codigo,'')) <> ''
      and gb.idempresa > 0
      and gb.idbodega > 0
      and not exists (
        select 1
          from {tablaOut} t
         where t.codigo = a.codigo
           and t.empresa = gb.idempresa
           and t.bodega = gb.idbodega
      )""",

        "StockMovilLib_25" to """
    create table {tablaOut} (
      id bigint not null auto_increment,

      codigo varchar(200) not null,

     nombre mediumtext,

    linea_id int not null default 0,
    linea_nombre varchar(200) not null default '',

    precio decimal(38,5) not null default 0,
      preciocostoreal decimal(38,5) not null default 0,

      bodega int not null,
      empresa int not null,

      altas decimal(38,5) not null default 0,
      bajas decimal(38,5) not null default 0,
      ventas2 decimal(38,5) not null default 0,
      ventas2archivo decimal(38,5) not null default 0,
      consumidos decimal(38,5) not null default 0,
      afectados_pos decimal(38,5) not null default 0,
      afectados_neg decimal(38,5) not null default 0,
      cambios decimal(38,5) not null default 0,
      obsequios decimal(38,5) not null default 0,

      en_proceso decimal(38,5) not null default 0,
      apartados  decimal(38,5) not null default 0,

      total decimal(38,5) not null default 0,

      fechahora datetime null,
      ultimavta date null,

      primary key (id),
      unique key uk_codigo_emp_bod (codigo, empresa, bodega)
    ) engine=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_general_ci
    """,

        "StockMovilLib_26" to """
    insert into {tablaOut}(
      codigo, nombre, linea_id, linea_nombre, precio, preciocostoreal,
      empresa, bodega,
      altas, bajas, ventas2, ventas2archivo, consumidos,
      afectados_pos, afectados_neg, cambios, obsequios,
      en_proceso, apartados,
      total,
      fechahora, ultimavta
    )
    select
      u.codigo,
      coalesce(a.nombre, '') as nombre,
      coalesce(a.linea,0) as linea_id,
      coalesce(l.nombre,'') as linea_nombre,
      round(
      case
        when coalesce(
          case g.listaprecios
            when 1 then a.precio2
            when 2 then a.precio3
            when 3 then a.precio4
            when 4 then a.precio5
            when 5 then a.precio6
            else 0
          end
        ,0) = 0
        then coalesce(a.precio,0)
        else
          coalesce(a.precio,0)
          + (coalesce(a.precio,0) * (coalesce(
              case g.listaprecios
    when 1 then a.precio2
    when 2 then a.precio3
    when 3 then a.precio4
    when 4 then a.precio5
    when 5 then a.precio6
    else 0
              end
            ,0) / 100))
      end
    , 4) as precio,
      round(coalesce(a.preciocostoreal, 0), 4) as preciocostoreal,

      u.empresa,
      u.bodega,

      round(coalesce(altas.val,0), 5) as altas,
      round(coalesce(bajas.val,0), 5) as bajas,
      round(coalesce(v2.val,0), 5) as ventas2,
      round(coalesce(va.val,0), 5) as ventas2archivo,
      round(coalesce(cons.val,0), 5) as consumidos,
      round(coalesce(afp.val,0), 5) as afectados_pos,
      round(coalesce(afn.val,0), 5) as afectados_neg,
      round(coalesce(cm.val,0), 5) as cambios,
      round(coalesce(ob.val,0), 5) as obsequios,

      round(coalesce(vtemp.val,0) + coalesce(ctemp.val,0), 5) as en_proceso,
      round(coalesce(apart.val,0), 5) as apartados,

      round(
        coalesce(altas.val,0)
        - (
            coalesce(bajas.val,0)
            + coalesce(v2.val,0)
            + coalesce(va.val,0)
            + (coalesce(afp.val,0) - coalesce(afn.val,0))
            + coalesce(cons.val,0)
            + coalesce(cm.val,0)
            + coalesce(ob.val,0)
          )
        - (coalesce(vtemp.val,0) + coalesce(ctemp.val,0))
        - coalesce(apart.val,0)
      , 5) as total,

      now() as fechahora,
      curdate() as ultimavta

    from
    (
      select
        a.codigo,
        eb.empresa,
        eb.bodega
      from almacen a
      cross join
      (
        select distinct empresa, bodega
        from
        (
          select mb.idempresa as empresa, mb.idalmacen as bodega
            from movbodega mb
           where mb.idempresa > 0
             and mb.idalmacen > 0
             {fEmpMb}{fBodMb}{fHoyLessMov}

          union
          select mb2.idempresa as empresa, mb2.idalmacen as bodega
            from movbodega2 mb2
           where mb2.idempresa > 0
             and mb2.idalmacen > 0
             {fEmpMb2}{fBodMb2}{fHoyLessMov2}

          union
          select v2.idempresa as empresa, v2.numeroalmacen as bodega
            from ventas2 v2
           where v2.idempresa > 0
             and v2.numeroalmacen > 0
             {fEmpV2}{fBodV2}{fHoyLessV2}

          union
          select va.idempresa as empresa, va.numeroalmacen as bodega
            from ventas2archivo va
           where va.idempresa > 0
             and va.numeroalmacen > 0
             {fEmpVa}{fBodVa}

          union
          select ia.empresa as empresa, ia.almacen as bodega
            from ingredientesafectados ia
           where ia.empresa > 0
             and ia.almacen > 0
             {fEmpIA}{fBodIA}{fHoyLessIA}

          union
          select ia2.empresa as empresa, ia2.almacen as bodega
            from ingredientesafectados ia2
           where ia2.empresa > 0
             and ia2.almacen > 0
             {fEmpIA2}{fBodIA2}{fHoyLessIA2}

          union
          select cm.idempresa as empresa, cm.idbodega as bodega
            from cambiosmercancia cm
           where cm.idempresa > 0
             and cm.idbodega > 0
             {fEmpCM}{fBodCM}{fHoyLessCM}

          union
          select ob.idempresa as empresa, ob.idbodega as bodega
            from obsequiosconsignacion ob
           where ob.idempresa > 0
             and ob.idbodega > 0
             {fEmpOB}{fBodOB}{fHoyLessOB}

          union
          select vt.idempresa as empresa, vt.numeroalmacen as bodega
            from ventastemp vt
           where vt.idempresa > 0
             and vt.numeroalmacen > 0
             {fEmpVT}{fBodVT}{fHoyLessVT}

          union
          select ap.idempresa as empresa, ap.numeroalmacen as bodega
            from apartados2 ap
           where ap.idempresa > 0
             and ap.numeroalmacen > 0

             and ap.cancelado = 0

             {fEmpAP}{fBodAP}{fHoyLessAP}
        ) t
      ) eb
      where trim(a.codigo) <> ''
    ) u

    left join almacen a on a.codigo = u.codigo
    left join linea l on l.id = a.linea
    left join generales g on g.id = u.empresa

    left join (
      select x.codigo, x.empresa, x.bodega, sum(x.cantidad) as val
      from (
        select mb.codigo, mb.idempresa as empresa, mb.idalmacen as bodega, mb.cantidad
          from movbodega mb
         where mb.movalta=1 and mb.transferenciadesactivada=0 and mb.idempresa>0 and mb.idalmacen>0{fEmpMb}{fBodMb}{fHoyLessMov}
        union all
        select mb2.codigo, mb2.idempresa as empresa, mb2.idalmacen as bodega, mb2.cantidad
          from movbodega2 mb2
         where mb2.movalta=1 and mb2.transferenciadesactivada=0 and mb2.idempresa>0 and mb2.idalmacen>0{fEmpMb2}{fBodMb2}{fHoyLessMov2}
      ) x
      group by x.codigo, x.empresa, x.bodega
    ) altas on altas.codigo=u.codigo and altas.empresa=u.empresa and altas.bodega=u.bodega

    left join (
      select x.codigo, x.empresa, x.bodega, sum(x.cantidad) as val
      from (
        select mb.codigo, mb.idempresa as empresa, mb.idalmacen as bodega, mb.cantidad
          from movbodega mb
         where mb.movalta=0 and mb.transferenciadesactivada=0 and mb.idempresa>0 and mb.idalmacen>0{fEmpMb}{fBodMb}{fHoyLessMov}
        union all
        select mb2.codigo, mb2.idempresa as empresa, mb2.idalmacen as bodega, mb2.cantidad
          from movbodega2 mb2
         where mb2.movalta=0 and mb2.transferenciadesactivada=0 and mb2.idempresa>0 and mb2.idalmacen>0{fEmpMb2}{fBodMb2}{fHoyLessMov2}
      ) x
      group by x.codigo, x.empresa, x.bodega
    ) bajas on bajas.codigo=u.codigo and bajas.empresa=u.empresa and bajas.bodega=u.bodega

    left join (
      select v2.codigo, v2.idempresa as empresa, v2.numeroalmacen as bodega, sum(v2.cantidad) as val
        from ventas2 v2
       where v2.ticketcancelado<>1 and v2.idempresa>0 and v2.numeroalmacen>0{fEmpV2}{fBodV2}{fHoyLessV2}
       group by v2.codigo, v2.idempresa, v2.numeroalmacen
    ) v2 on v2.codigo=u.codigo and v2.empresa=u.empresa and v2.bodega=u.bodega

    left join (
      select va.codigo, va.idempresa as empresa, va.numeroalmacen as bodega, sum(va.cantidad) as val
        from ventas2archivo va
       where va.ticketcancelado=0 and va.idempresa>0 and va.numeroalmacen>0{fEmpVa}{fBodVa}
       group by va.codigo, va.idempresa, va.numeroalmacen
    ) va on va.codigo=u.codigo and va.empresa=u.empresa and va.bodega=u.bodega

    left join (
      select ia.codigo, ia.empresa as empresa, ia.almacen as bodega, sum(ia.cantidad) as val
        from ingredientesafectados ia
       where ia.ticketcancelado=0 and ia.empresa>0 and ia.almacen>0{fEmpIA}{fBodIA}{fHoyLessIA}
       group by ia.codigo, ia.empresa, ia.almacen
    ) afp on afp.codigo=u.codigo and afp.empresa=u.empresa and afp.bodega=u.bodega

    left join (
      select ia2.codigo, ia2.empresa as empresa, ia2.almacen as bodega, sum(ia2.cantidad) as val
        from ingredientesafectados ia2
       where ia2.ticketcancelado=1 and ia2.empresa>0 and ia2.almacen>0{fEmpIA2}{fBodIA2}{fHoyLessIA2}
       group by ia2.codigo, ia2.empresa, ia2.almacen
    ) afn on afn.codigo=u.codigo and afn.empresa=u.empresa and afn.bodega=u.bodega

    left join (
      select ing.codigo as codigo, v2.idempresa as empresa, v2.numeroalmacen as bodega, sum(ing.cantidad * v2.cantidad) as val
        from ventas2 v2
        join ingredientes ing on ing.codigomadre = v2.codigo
       where v2.ticketcancelado<>1 and v2.idempresa>0 and v2.numeroalmacen>0{fEmpV2}{fBodV2}{fHoyLessV2}
       group by ing.codigo, v2.idempresa, v2.numeroalmacen
    ) cons on cons.codigo=u.codigo and cons.empresa=u.empresa and cons.bodega=u.bodega

    left join (
      select cm.codigo, cm.idempresa as empresa, cm.idbodega as bodega, sum(cm.cantidad) as val
        from cambiosmercancia cm
       where cm.cancelado=0 and cm.idempresa>0 and cm.idbodega>0{fEmpCM}{fBodCM}{fHoyLessCM}
       group by cm.codigo, cm.idempresa, cm.idbodega
    ) cm on cm.codigo=u.codigo and cm.empresa=u.empresa and cm.bodega=u.bodega

    left join (
      select ob.codigo, ob.idempresa as empresa, ob.idbodega as bodega, sum(ob.cantidad) as val
        from obsequiosconsignacion ob
       where ob.cancelado=0 and ob.idempresa>0 and ob.idbodega>0{fEmpOB}{fBodOB}{fHoyLessOB}
       group by ob.codigo, ob.idempresa, ob.idbodega
    ) ob on ob.codigo=u.codigo and ob.empresa=u.empresa and ob.bodega=u.bodega

    left join (
      select ap.codigo, ap.idempresa as empresa, ap.numeroalmacen as bodega, sum(ap.cantidad) as val
        from apartados2 ap
       where ap.cancelado=0 
         and ap.idempresa>0 and ap.numeroalmacen>0{fEmpAP}{fBodAP}{fHoyLessAP}
       group by ap.codigo, ap.idempresa, ap.numeroalmacen
    ) apart on apart.codigo=u.codigo and apart.empresa=u.empresa and apart.bodega=u.bodega

    left join (
      select vt.codigo, vt.idempresa as empresa, vt.numeroalmacen as bodega, sum(vt.cantidad) as val
        from ventastemp vt
       where vt.idempresa>0 and vt.numeroalmacen>0{fEmpVT}{fBodVT}{fHoyLessVT}
       group by vt.codigo, vt.idempresa, vt.numeroalmacen
    ) vtemp on vtemp.codigo=u.codigo and vtemp.empresa=u.empresa and vtemp.bodega=u.bodega

    left join (
      select ing.codigo as codigo, vt.idempresa as empresa, vt.numeroalmacen as bodega, sum(ing.cantidad * vt.cantidad) as val
        from ventastemp vt
        join ingredientes ing on ing.codigomadre = vt.codigo
       where vt.idempresa>0 and vt.numeroalmacen>0{fEmpVT}{fBodVT}{fHoyLessVT}
       group by ing.codigo, vt.idempresa, vt.numeroalmacen
    ) ctemp on ctemp.codigo=u.codigo and ctemp.empresa=u.empresa and ctemp.bodega=u.bodega
    """,

        "VentaTouchMovilService_0" to """
SELECT DISTINCT 
       almacen.linea AS codigo,
       UCASE(IFNULL(linea.nombre,'')) AS nombre,
       IFNULL(linea.descripcion, '') AS descripcion,
       linea.foto AS foto,
       IF(linea.foto IS NULL,0,1) AS tiene_foto
FROM almacen
INNER JOIN linea ON linea.id = almacen.linea
WHERE linea.nombre IS NOT NULL
  AND linea.nombre <> '{}'
  AND linea.nombre <> ''
  AND almacen.linea > 0
  AND almacen.soloalmacen = 1
  AND almacen.codigodesactivado = 0
  AND (almacen.taquillamostrardia = 0 OR almacen.taquillamostrardia = DAYOFWEEK(CURDATE()))
  AND (almacen.dianomostrar = 0 OR almacen.dianomostrar <> DAYOFWEEK(CURDATE()))
ORDER BY nombre ASC""",

        "VentaTouchMovilService_1" to """
SELECT DISTINCT
       almacen.modelo AS codigo,
       UCASE(IFNULL(modelo.nombre,'')) AS nombre,
       IFNULL(modelo.descripcion, '') AS descripcion,
       modelo.foto AS foto,
       IF(modelo.foto IS NULL,0,1) AS tiene_foto
FROM almacen
INNER JOIN modelo ON modelo.id = almacen.modelo
WHERE modelo.nombre IS NOT NULL
  AND modelo.nombre <> ''
  AND almacen.modelo > 0
  AND almacen.linea = %s
  AND almacen.soloalmacen = 1
  AND almacen.codigodesactivado = 0
  AND (almacen.taquillamostrardia = 0 OR almacen.taquillamostrardia = DAYOFWEEK(CURDATE()))
  AND (almacen.dianomostrar = 0 OR almacen.dianomostrar <> DAYOFWEEK(CURDATE()))
ORDER BY modelo.nombre ASC""",

        "VentaTouchMovilService_2" to """
FROM almacen
LEFT JOIN imagenes ON imagenes.codigo = almacen.codigo
LEFT JOIN presentacion ON presentacion.id = almacen.presentacion
WHERE almacen.nombre IS NOT NULL
  AND COALESCE(almacen.nombre, '') <> ''
  AND almacen.soloalmacen = 1
  AND almacen.codigodesactivado = 0
  AND (almacen.taquillamostrardia = 0 OR almacen.taquillamostrardia = DAYOFWEEK(CURDATE()))
  AND (almacen.dianomostrar = 0 OR almacen.dianomostrar <> DAYOFWEEK(CURDATE()))""",

        "VentaTouchMovilService_3" to """
SELECT almacen.codigo,
       almacen.id,
       IFNULL(almacen.favorito,0) AS favorito,
       UCASE(
           TRIM(
               CONCAT(
                   IF(
                       presentacion.nombre IS NOT NULL
                       AND presentacion.nombre <> ''
                       AND presentacion.nombre <> '{{}}',
                       CONCAT(presentacion.nombre, ' '),
                       ''
                   ),
                   almacen.nombre
               )
           )
       ) AS nombre,
       almacen.precio,
       imagenes.imagen AS foto,
       IF(imagenes.imagen IS NULL, 0, 1) AS tiene_foto
{where}
ORDER BY almacen.nombre ASC
LIMIT {pageSize} OFFSET {offset}""",

        "VentaTouchTemporalMovilService_0" to """
INSERT INTO ventastemp
(
    clavecliente,
    clavevendedor,
    claveencturno,
    fecha,
    hora,
    cantidad,
    codigo,
    unidad,
    descripcion,
    precio,
    preciovendido,
    movpcte,
    importe,
    linea,
    presentacion,
    clavecajero,
    nocaja,
    tiva,
    nomproveedor,
    modelo,
    pcto,
    productofraccionario,
    formulario,
    serieticket,
    numeroalmacen,
    idempresa,
    numeroclientemesa,
    pcostoultimo,
    entregarenventanilla,
    ieps,
    tasaieps,
    claveproductosat,
    claveunidadmedidasat,
    tipoiva,
    isr,
    tasaisr,
    tc,
    nombremoneda,
    descriplarga,
    interno,
    mesaocupada,
    pcosto
)
VALUES
(
    %s,
    %s,
    %s,
    CURDATE(),
    CURTIME(),
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s
);""",

        "VentaTouchTemporalMovilService_1" to """
SELECT
  id                                        AS i,
  IFNULL(codigo,'')                         AS codigo,
  IFNULL(UCASE(descripcion),'')             AS descripcion,
  IFNULL(UCASE(ventastemp.linea),'')        AS linea,
  IFNULL(UCASE(ventastemp.presentacion),'') AS presentacion,
  SUM(IFNULL(cantidad,0))                   AS cantidad,
  IFNULL(UCASE(unidad),'')                  AS unidad,
  ROUND(MAX(IFNULL(precio,0)),2)            AS precio_lista,
  ROUND(MAX(IFNULL(movpcte,0)),2)           AS movpcte,
  ROUND(MAX(IFNULL(preciovendido,0)),2)     AS precio,
  ROUND(SUM(IFNULL(importe,0)),2)           AS importe,
  ROUND(
      (MAX(IFNULL(precio,0))
       - MAX(IFNULL(preciovendido,0)))
      * SUM(IFNULL(cantidad,0))
     ,2) AS ahorro_unit,
  IFNULL(UCASE(notaderestaurant),'')        AS nota,
  IFNULL(UCASE(matrizcomplementos),'')      AS complementos,
  IFNULL(numeroclientemesa,0)               AS cliente,
  IFNULL(productofraccionario,0)            AS b
FROM ventastemp
WHERE """,

        "VentaTouchTemporalMovilService_3" to """
SELECT
    almacen.codigo AS CodigoP,
    IFNULL(almacen.nombre,'') AS descripcion,
    IFNULL(almacen.kgmpza,'') AS kgmpza,
    IFNULL(linea.nombre,'') AS linea,
    IFNULL(modelo.nombre,'') AS modelo,
    IFNULL(presentacion.nombre,'') AS presentacion,
    IFNULL(almacen.productofraccionario,0) AS productofraccionario,
    IFNULL(almacen.proveedor,'') AS proveedor,
    IFNULL(almacen.entregarenventanilla,0) AS entregarenventanilla,
    IFNULL(almacen.claveproductosat,'') AS claveproductosat,
    IFNULL(almacen.clavedeunidadsat,'') AS clavedeunidadsat,
    IFNULL(almacen.descripcionlarga,'') AS descripcionlarga,
    IFNULL(almacen.tiva,0) AS tiva,
    0 AS pcto,
    IFNULL(almacen.ieps,0) AS ieps,
    0 AS tasaieps,
    IFNULL(almacen.isr,0) AS isr,
    IFNULL(almacen.tasaisr,0) AS tasaisr,
    IFNULL(almacen.tipoiva,1) AS tipoiva,
    IFNULL(almacen.preciocostoreal,0) AS preciocostoreal,
    IFNULL(almacen.costopromedio,0) AS costopromedio,
    IFNULL(almacen.precio,0) AS precio
FROM almacen
LEFT JOIN linea ON linea.id = almacen.linea
LEFT JOIN modelo ON modelo.id = almacen.modelo
LEFT JOIN presentacion ON presentacion.id = almacen.presentacion
WHERE almacen.codigo = %s
LIMIT 1"""
    )

    /**
     * Being an `operator`, this lets callers write `OrigenSql["key"]`. It returns the stored
     * template unchanged and never returns null. The match is exact and case-sensitive. When the
     * key is absent, the Elvis branch calls `error`, which throws `IllegalStateException` with the
     * key in the message. For example, `OrigenSql["MainPage_xaml_0"]` returns the `empleados`
     * select, while `OrigenSql["MainPage_xaml_1"]` throws with the message "Consulta no
     * catalogada: MainPage_xaml_1".
     */
    operator fun get(key: String): String =
        queries[key] ?: error("Consulta no catalogada: $key")
}
