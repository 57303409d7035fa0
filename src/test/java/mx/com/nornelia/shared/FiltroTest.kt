/*
 * Checks how Filtro builds a WHERE fragment with %s placeholders and its parameter list from
 * dates, hours, cut and company, warehouse, caja and serie ids. It also checks how
 * Reportes.movimientos uses it for layaway items read from the archive table. Reportes talks to
 * the database only through Plataforma.call, so the SQL and parameters can be captured and
 * examined.
 */
package mx.com.nornelia.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FiltroTest {
    @Test fun fechasInvertidasSeOrdenan() {
        // A start date after the end date is swapped, so the range still reads start ≤ end.
        assertEquals(" AND DATE(v.fecha)>=DATE(%s) AND DATE(v.fecha)<=DATE(%s)" to listOf("2024-05-01", "2024-05-10"), Filtro("2024-05-10", "2024-05-01").where("v"))
    }

    @Test fun horasConFechasYSinFechas() {
        val f = Filtro("2024-05-01", "2024-05-02", horas = true, horaDesde = "08:00", horaHasta = "18:30:00")
        // With hours, the date and hour columns are joined into one TIMESTAMP on each side.
        // Parameters come in pairs: date, hour.
        assertEquals(" AND TIMESTAMP(v.fecha,v.hora)>=TIMESTAMP(%s,%s) AND TIMESTAMP(v.fecha,v.hora)<=TIMESTAMP(%s,%s)" to listOf("2024-05-01", "08:00", "2024-05-02", "18:30:00"), f.where("v"))
        // Without dates, only the hour column is compared. Column names can be passed in for
        // another table.
        assertEquals(" AND pc.horacancelacion>=%s AND pc.horacancelacion<=%s" to listOf("08:00", "18:30:00"), f.copy(fechas = false).where("pc", "fechacancelacion", "horacancelacion"))
        assertEquals("" to emptyList<Any?>(), f.copy(fechas = false, horas = false).where("v"))
    }

    @Test fun corteYColumnasDeEmpresaBodegaCajaSerie() {
        val f = Filtro("2024-05-01", "2024-05-01", empresa = 1, bodega = 2, caja = 3, serie = 4, corte = 9, fechas = false)
        // The cut comes first, then company, warehouse, caja and serie, with parameters in the
        // same order.
        assertEquals(" AND v.idcorte=%s AND v.idempresa=%s AND v.numeroalmacen=%s AND v.nocaja=%s AND v.serieticket=%s" to listOf<Any?>(9, 1, 2, 3, 4), f.where("v"))
        // campos renames the id columns; a blank name drops that condition. With alias ce the cut
        // column is foliocierrevta.
        assertEquals(" AND ce.foliocierrevta=%s AND ce.idempresa=%s AND ce.idbodega=%s" to listOf<Any?>(9, 1, 2), f.where("ce", campos = listOf("idempresa", "idbodega", "", "")))
        // corteFinal switches the cut column to idcortefinal.
        assertEquals(" AND ce.idcortefinal=%s AND ce.idempresa=%s" to listOf<Any?>(9, 1), f.copy(corteFinal = true).where("ce", campos = listOf("idempresa")))
    }

    @Test fun fechaUHoraInvalidaSeRechaza() {
        // A month without its leading zero and an hour of "8" are both refused.
        assertThrows(IllegalArgumentException::class.java) { Filtro("2024-5-01", "2024-05-01").where("v") }
        assertThrows(IllegalArgumentException::class.java) { Filtro("2024-05-01", "2024-05-01", horas = true, horaDesde = "8").where("v") }
    }

    @Test fun apartadosDejanFueraArchivoTurnoCajaYSerie() {
        var enviado = emptyMap<String, Any?>()
        // The Plataforma records the payload of each call and answers an empty array.
        val db = Database(object : Plataforma { override fun call(operation: String, payload: String) = "[]".also { enviado = Json.obj(payload) } })
        Reportes(db).movimientos(Filtro("2024-05-01", "2024-05-02", empresa = 1, bodega = 2, caja = 3, serie = 4, corte = 7, archivo = true), "apartados")
        val sql = text(enviado, "sql")
        // Archive layaways read apartados2 and filter by company and warehouse, but not by caja or
        // cut.
        assertTrue(sql, "FROM apartados2 a" in sql && "a.idempresa=%s AND a.numeroalmacen=%s" in sql && "nocaja" !in sql && "idcorte" !in sql)
        // Parameters are the two dates and then company and warehouse as Long values.
        assertEquals(listOf<Any?>("2024-05-01", "2024-05-02", 1L, 2L), enviado["params"])
    }
}
