/*
 * Checks that ConsultaRutaLocal.tablaPrincipal returns the table of the first top-level FROM,
 * lowercased and without schema or backticks. It skips FROM inside subqueries, quoted text and
 * comments, and returns an empty string when that FROM reads a subquery or cannot be found.
 */
package mx.com.nornelia.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class ConsultaRutaLocalTest {
    @Test fun tablaPrincipalTomaElPrimerFromDeNivelSuperior() {
        // The last four cases give "": a subquery source, no FROM at all, and a FROM hidden by an
        // unclosed block comment or a line comment.
        mapOf(
            "select * from `db`.`Ventas` v" to "ventas",
            "SELECT (SELECT x FROM otra) a, 'from y' b /* from z */ FROM clientes WHERE 1" to "clientes",
            "SELECT 'it''s from x', \"a\\\"from\" FROM t" to "t",
            "-- from x\nSELECT a FROM almacen" to "almacen",
            "# from x\nSELECT a FROM Precios" to "precios",
            "SELECT * FROM (SELECT 1) t" to "",
            "SELECT 1" to "",
            "SELECT 1 /* sin cerrar FROM t" to "",
            "SELECT 1 -- FROM t" to "",
        ).forEach { (sql, tabla) -> assertEquals(sql, tabla, ConsultaRutaLocal.tablaPrincipal(sql)) }
    }
}
