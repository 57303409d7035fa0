/*
 * Checks the report screens against fixed stub data for one day and company 1: series totals, date
 * and hour validation, the movements ticket with chosen sections, credits, wallets, invoice detail
 * and the log with share and CSV export. Most reports are opened with ir and then filtered with
 * dia. Sharing is checked through compartido, which reads the document out of the last chooser
 * intent, so each share action must come right before its check.
 */
package mx.com.nornelia.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reportes del menú sobre los movimientos del 2025-01-15 de stubs/datos.sql (empresa 1), por `NorneLia.send` como la página. */
@RunWith(RobolectricTestRunner::class)
class ReportesTest {
    private lateinit var a: MainActivity

    @Before fun entrar() {
        a = abrirApp().get().apply { entrarTienda() }
    }

    private fun send(action: String, json: String = "{}") = a.send(action, json)
    private fun ir(pantalla: String) = send("ir", """{"pantalla":"$pantalla"}""")
    /**
     * Fixes both ends of the range to the same day, with 0 meaning all for bodega, caja and
     * series, and blank hour limits.
     */
    private fun dia() = send("filtrosAplicar", """{"desde":"2025-01-15","hasta":"2025-01-15","empresa":"1","bodega":"0","caja":"0","serie":"0","fechas":true,"horaDesde":"","horaHasta":""}""")
    /** El documento que la última acción entregó a la hoja de compartir, con su tipo y nombre. */
    private fun compartido(mime: String = "text/html", nombre: String? = null): String {
        // The started activity is a chooser, and the real share intent is carried inside it as
        // EXTRA_INTENT.
        val i = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(mime, i.type)
        // The subject, meaning the file name, is only checked when one is given.
        nombre?.let { assertEquals(it, i.getStringExtra(Intent.EXTRA_SUBJECT)) }
        return i.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test fun seriesSeparaActivaYPasivaConSusPagos() {
        ir("series"); val html = dia()
        // The total of $89.50 is the sum of the active series ($17.50) and the passive series
        // ($72.00), each with one sale.
        contiene(html, "2025-01-15 — 2025-01-15 · Empresa 1", "<span>Total vendido</span><b>$89.50</b>", "<span>Serie Activa</span><b>$17.50 · 1</b>",
            "<span>Serie Pasiva</span><b>$72.00 · 1</b>", "<span>EFECTIVO</span><b>$56.00</b>", "<span>• Serie 2 Activa</span><b>$17.50</b>", "<path d='M115 115")
    }

    @Test fun unaFechaInvalidaSeRechaza() {
        ir("bitacora")
        // A day 30 in the second month does not exist, so the whole filter is rejected while the
        // log screen stays open.
        contiene(send("filtrosAplicar", """{"desde":"2025-02-30","hasta":"2025-03-01"}"""), "Fecha inválida", "Bitácora de movimientos")
        contiene(send("filtrosAplicar", """{"desde":"15/01/2025"}"""), "Fecha inválida")
        contiene(send("filtrosAplicar", """{"desde":"2025-01-15","hasta":"2025-01-15","horas":true,"horaDesde":"25:00"}"""), "Hora inválida")
    }

    @Test fun elTicketDeMovimientosTraeLasSeccionesElegidasYLasRecuerda() {
        ir("movimientos"); dia()
        val eleccion = """{"codigos":true,"familias":false,"pagos":false,"cancelados":true,"taras":true,"apartados":false,"ingresos":false,"gastos":true,"resumen":false}"""
        val ticket = send("movimientosReporte", eleccion)
        contiene(ticket, "VENTAS POR CÓDIGO", "00100 - COCA COLA 600 ML", "<span>TOTAL</span><b>$89.50</b>", "GASTOS", "COMPRA DE HIELO", "<b>$50.00</b>",
            "CANCELADOS", "VENTA CANCELADA · 2025-01-15", "2025-01-15 — 2025-01-15 · Empresa 1", "REPORTE DE TARAS", "REJA")
        assertFalse("INGRESOS POR TIPO" in ticket)
        // A tare that belongs to a cancelled sale must be left out even though the tare section is
        // on.
        assertFalse("La tara de la venta cancelada no cuenta", "HUACAL" in ticket)
        // Going back must show the last choice again, with checked boxes for selected sections and
        // none for pagos.
        contiene(send("atras"), "name='codigos' checked", "name='pagos' >", "name='gastos' checked")
        send("movimientosCompartir", eleccion)
        contiene(compartido(), "RESUMEN DE MOVIMIENTOS", "COMPRA DE HIELO")
    }

    @Test fun creditosLlevaALasNotasDelCliente() {
        contiene(ir("creditos"), "<h3>TIENDA DON PEPE</h3><strong>$16.00</strong>", "name='soloSaldo'", "data-action='credito' data-json='{&quot;id&quot;:&quot;2&quot;}'")
        contiene(send("credito", """{"id":"2"}"""), "<b>T-9003</b>", "data-metric='cargo'>$36.00", "data-metric='abono'>$20.00", "data-metric='saldo'>$16.00")
    }

    @Test fun monederosMuestraSaldoIngresosYEgresos() {
        contiene(ir("monederos"), "<h3>ABARROTES LUPITA</h3><strong>$70.00</strong>", "MON-9001", "<h3>ABARROTES LUPITA</h3><strong>$50.00</strong>", "MON-9002")
        contiene(send("monedero", """{"id":"MON-9001"}"""), "Ingresos del monedero MON-9001", "RECARGA", "data-metric='importe'>$100.00",
            "Egresos del monedero MON-9001", "VENTAS", "data-metric='importe'>$30.00")
    }

    @Test fun laFacturaMuestraEmisorReceptorConceptosYLigaSat() {
        ir("facturas"); val lista = dia()
        contiene(lista, "<h3>FACTURA</h3><strong>$116.00</strong>", "GUADALUPE PEREZ LOPEZ", "5E2D6AFF-2DD7-43D1-83D3-14C1ACA396D9")
        // Takes the numeric invoice id from the HTML-escaped data-json of the XML button.
        val id = Regex("data-action='facturaXml' data-json='\\{&quot;id&quot;:(\\d+)\\}'").find(lista)!!.groupValues[1]
        contiene(send("facturaXml", """{"id":$id}"""), "<h2>Emisor</h2>", "<td>Rfc</td><td>AES010101AB1</td>", "<h2>Receptor</h2>", "PELG800101AB1",
            "<td>COCA COLA 600 ML</td>", "default.aspx?id=5E2D6AFF-2DD7-43D1-83D3-14C1ACA396D9&amp;re=AES010101AB1&amp;rr=PELG800101AB1&amp;tt=0000000116.000000&amp;fe=E%2B%2FAb9z%3D")
        contiene(send("atras"), "Reporte de facturas")
    }

    @Test fun laBitacoraSeMuestraCompartePorDocumentoYExportaEnCsv() {
        ir("bitacora")
        contiene(dia(), "CANCELACION DE TICKET", "ADMINISTRADOR", "data-metric='#'>2<", "data-metric='conImporte'>1<", "data-metric='importe'>$18.00<")
        send("compartirReporte", """{"reportKey":"bitacora"}""")
        contiene(compartido(), "<h1>Bitácora de movimientos</h1>", "ABARROTES LA ESPERANZA SA DE CV", "2025-01-15 — 2025-01-15 · Empresa 1", "<td>APERTURA DE CAJA</td>")
        send("exportar", """{"reportKey":"bitacora"}""")
        // The CSV arrives as shared text; it is split into lines to check the header and one data
        // row.
        val csv = compartido("text/csv", "Bitácora de movimientos.csv").lines()
        assertEquals("Fecha,Hora,Operación,Detalle,Autorizó,Importe", csv[0])
        assertTrue("2025-01-15,09:45:00 AM,CANCELACION DE TICKET,Folio T-9004,ADMINISTRADOR,18" in csv)
        contiene(send("reporteHtml", """{"reportKey":"bitacora"}"""), "<h1>Bitácora de movimientos</h1>", "<td>CANCELACION DE TICKET</td>", "<td>APERTURA DE CAJA</td>")
        // reporteHtml renders inside the app, so no new activity may have been started.
        assertNull(shadowOf(a).nextStartedActivity)
        contiene(send("atras"), "data-report-key='bitacora'")
    }
}
