/*
 * Merges submitted filter values into the current ones and checks them, and renders the HTML
 * filter drawer from a filter map. `aplicar` keeps only the known keys from the new values and
 * forces bodega and caja to 0 when a parent level is 0. It rejects negative ids and invalid dates
 * or times, fills blanks with defaults and puts the two dates in order. `panel` reads the same
 * keys to build a summary line, the date section and the empresa, bodega, caja and serie selects.
 */
package mx.com.nornelia.shared

object FiltrosOperativos {
    /**
     * Whitelist for `aplicar`: only these keys from the new values can override the current map,
     * while other keys already in the current map pass through untouched.
     */
    private val campos = setOf(
        "desde", "hasta", "empresa", "bodega", "caja", "serie", "horaDesde", "horaHasta", "fechas", "horas",
        "archivo", "usarCorte", "corte", "corteFinal", "soloSaldo"
    )

    fun aplicar(actual: Map<String, Any?>, p: Map<String, Any?>, hoy: String): Map<String, Any?> {
        // On a shared key the right-hand map wins, so current empresa 2 with submitted empresa 0
        // gives 0.
        val filtros = actual + p.filterKeys { it in campos }
        // The hierarchy cascades downward: empresa 0 forces bodega and caja to 0, and bodega 0
        // forces only caja to 0. For example, empresa 3, bodega 0, caja 5 becomes caja 0.
        val normalizados = when {
            filtros.int("empresa") == 0 -> filtros + mapOf("bodega" to 0, "caja" to 0)
            filtros.int("bodega") == 0 -> filtros + mapOf("caja" to 0)
            else -> filtros
        }
        // `require` throws IllegalArgumentException with a message naming the field, so one
        // negative id rejects the whole filter set.
        listOf("empresa", "bodega", "caja", "serie", "corte").forEach { campo ->
            require(normalizados.int(campo) >= 0) { "Selecciona valores válidos para $campo" }
        }
        // A blank date falls back to `hoy`, and `hoy` goes through the same validation, so a
        // malformed `hoy` throws whenever a date is blank.
        val desde = aplicarFecha(normalizados, hoy, "desde")
        val hasta = aplicarFecha(normalizados, hoy, "hasta")
        val horaDesde = aplicarHora(normalizados, "horaDesde", "00:00:00")
        val horaHasta = aplicarHora(normalizados, "horaHasta", "23:59:59")
        // `minOf` and `maxOf` compare the strings lexicographically, which matches calendar order
        // for zero-padded year-month-day text, so reversed dates are swapped. The hours are not
        // swapped, so horaDesde may still be later than horaHasta.
        return normalizados + mapOf(
            "desde" to minOf(desde, hasta),
            "hasta" to maxOf(desde, hasta),
            "horaDesde" to horaDesde,
            "horaHasta" to horaHasta,
            "corte" to if (normalizados.bool("usarCorte")) normalizados.int("corte") else 0
        )
    }

    private fun aplicarFecha(filtros: Map<String, Any?>, hoy: String, campo: String): String {
        // The regex requires four-digit year, two-digit month and two-digit day separated by
        // hyphens, so the split always gives three integers.
        val fecha = filtros.text(campo).ifBlank { hoy }
        require(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(fecha)) { "Fecha inválida" }
        val partes = fecha.split('-').map(String::toInt)
        // Gregorian leap rule: year 1900 is not a leap year, year 2000 is.
        val bisiesto = partes[0] % 4 == 0 && (partes[0] % 100 != 0 || partes[0] % 400 == 0)
        val diasPorMes = listOf(31, if (bisiesto) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        // The month check comes first and `&&` short-circuits, so month 00 or 13 fails before
        // `diasPorMes` is indexed out of range.
        require(
            partes[1] in 1..12 &&
                partes[2] in 1..diasPorMes[partes[1] - 1]
        ) { "Fecha inválida" }
        return fecha
    }

    private fun aplicarHora(filtros: Map<String, Any?>, campo: String, defecto: String): String {
        // The caller supplies the default, which is start of day for horaDesde and end of day for
        // horaHasta.
        val hora = filtros.text(campo).ifBlank { defecto }
        // Hours and minutes must be two digits, so "8:30" is rejected while "08:30" and "08:30:15"
        // pass.
        require(Regex("[0-9]{2}:[0-9]{2}(:[0-9]{2})?").matches(hora)) { "Hora inválida" }
        val partes = hora.split(':').map(String::toInt)
        require(
            partes[0] in 0..23 &&
                partes[1] in 0..59 &&
                (partes.getOrElse(2) { 0 }) in 0..59
        ) { "Hora inválida" }
        // Normalizes to HH:MM:SS, for example "08:30" becomes "08:30:00".
        return if (partes.size == 2) "$hora:00" else hora
    }

    /**
     * The selected option is matched on the id as text.
     */
    private fun panelSelect(nombre: String, etiqueta: String, opciones: List<Pair<String, String>>, valor: Int): String =
        Ui.select(nombre, etiqueta, opciones, valor.toString())

    fun panel(
        f: Map<String, Any?>,
        t: Terminal,
        hoy: String,
        empresas: List<Map<String, Any?>>,
        bodegas: List<Map<String, Any?>>,
        cajas: List<Map<String, Any?>>,
        series: List<Map<String, Any?>>,
        soloEmpresa: Boolean = false,
        soloSaldo: Boolean = false,
        mostrarEmpresa: Boolean = true
    ): String {
        val empresaActual = f.int("empresa")
        val bodegaActual = f.int("bodega")
        val cajaActual = f.int("caja")
        val serieActual = f.int("serie")
        // The soloEmpresa summary shows empresa and bodega, and a value of 0 falls back to the
        // terminal's own. Otherwise the summary shows the period and the data source.
        val resumen = if (soloEmpresa) {
            val empresaActiva = empresaActual.takeIf { it != 0 } ?: t.empresa
            val bodegaActiva = bodegaActual.takeIf { it != 0 } ?: t.bodega
            "Empresa $empresaActiva · Bodega $bodegaActiva"
        } else {
            // A missing "fechas" key counts as dates enabled, and only an explicit false shows
            // "Todas las fechas".
            val periodo = if (f.containsKey("fechas") && !f.bool("fechas")) {
                "Todas las fechas"
            } else {
                // These summary dates are read raw with a `hoy` fallback and are not validated
                // here.
                val desde = f.text("desde").ifBlank { hoy }
                val hasta = f.text("hasta").ifBlank { hoy }
                "$desde — $hasta"
            }
            val origen = if (f.bool("archivo")) "Archivo" else "Actual"
            "$periodo · $origen"
        }
        val empresaSelect = panelSelect(
            "empresa", "Empresa",
            listOf("0" to "Todas") + empresas.map { it.text("id") to "${it.text("id")} - ${it.text("empresa")}"},
            empresaActual
        )
        // Each caja option carries its empresa and bodega as data attributes. It is marked
        // selected only when all three ids match the current filter, so the same caja number under
        // another bodega stays unselected.
        val cajaSelect = "<label>Caja<select name='caja'><option value='0'>Todas</option>" + cajas.joinToString("") {
            "<option data-empresa='${it.int("idempresa")}' data-bodega='${it.int("idbodega")}' value='${it.int("nocaja")}' ${
                if (
                    it.int("idempresa") == empresaActual &&
                    it.int("idbodega") == bodegaActual &&
                    it.int("nocaja") == cajaActual
                ) "selected" else ""
            }>${it.int("nocaja")}</option>"
        } + "</select></label>"
        // soloEmpresa mode omits the whole date and corte section.
        val fechas = if (soloEmpresa) "" else {
            val desde = f.text("desde")
            val hasta = f.text("hasta")
            val horaDesde = f.text("horaDesde")
            // The time fields are built as time inputs, then string-replaced into 24-hour text
            // inputs. This replacement depends on `Ui.input` emitting exactly "type='time'". The
            // usarCorte switch is on when corte > 0, which matches `aplicar` zeroing corte when
            // the switch is off.
            val horaHasta = f.text("horaHasta")
            """<section class='filter-section'><h2>📅 Fechas y cortes</h2><div class='date-layout'><div class='date-presets'><button type='button' data-date-preset='hoy'>Hoy</button><button type='button' data-date-preset='mes'>Mes</button><button type='button' data-date-preset='todo'>Todo</button><button type='button' data-date-preset='unica'>Fecha única</button></div><div><div class='product-pair'>${Ui.input("desde", "Fecha inicial", desde.ifBlank { hoy }, "date")}${Ui.input("hasta", "Fecha final", hasta.ifBlank { hoy }, "date")}</div><div class='date-arrows'><button type='button' data-date-shift='-1' data-date-target='ambas' title='Ambas fechas: día anterior' aria-label='Ambas fechas: día anterior'>◀</button><button type='button' data-date-shift='-1' data-date-target='desde' title='Fecha inicial: día anterior' aria-label='Fecha inicial: día anterior'>◀</button><button type='button' data-date-shift='1' data-date-target='desde' title='Fecha inicial: día siguiente' aria-label='Fecha inicial: día siguiente'>▶</button><button type='button' data-date-shift='-1' data-date-target='hasta' title='Fecha final: día anterior' aria-label='Fecha final: día anterior'>◀</button><button type='button' data-date-shift='1' data-date-target='hasta' title='Fecha final: día siguiente' aria-label='Fecha final: día siguiente'>▶</button><button type='button' data-date-shift='1' data-date-target='ambas' title='Ambas fechas: día siguiente' aria-label='Ambas fechas: día siguiente'>▶</button></div><div class='product-pair'>${Ui.input("horaDesde", "Hora inicial", horaDesde.ifBlank { "" }, "time").replace("type='time'", "type='text' class='time-24' placeholder='00:00:00' maxlength='8'")}${Ui.input("horaHasta", "Hora final", horaHasta.ifBlank { "" }, "time").replace("type='time'", "type='text' class='time-24' placeholder='00:00:00' maxlength='8'")}</div></div></div>${Ui.sw("fechas", "Usar fechas", if (f.containsKey("fechas")) f.bool("fechas") else true)}${Ui.sw("horas", "Usar horas", f.bool("horas"))}${Ui.sw("archivo", "Datos de archivo histórico", f.bool("archivo"))}<div class='cut-filter'>${Ui.sw("usarCorte", "Filtrar por corte", f.int("corte") > 0)}${Ui.input("corte", "ID de corte", f.int("corte"), "number")}${Ui.select("corteFinal", "Tipo de corte", listOf("false" to "Parcial", "true" to "Final"), f.bool("corteFinal").toString())}</div></section>"""
        }
        // The form carries `hoy` and the terminal's JSON as data attributes. When mostrarEmpresa
        // is false the empresa section only gets the HTML hidden attribute, so its fields stay in
        // the form. soloEmpresa drops the caja and serie selects, and the soloSaldo switch appears
        // only when that parameter is true.
        return """<div class='filter-summary'><button type='button' data-open-filters>🎛️ Filtros</button><span>${Ui.esc(resumen)}</span></div><dialog class='filter-drawer' id='filtros-operativos'><header><h2>🔎 Filtros</h2><p>Fechas, empresa, bodega y caja</p><button type='button' data-close-filters aria-label='Cerrar filtros'>✖</button></header><form data-action='filtrosAplicar' data-hoy='${Ui.esc(hoy)}' data-local='${Ui.esc(Json.stringify(t.json()))}'><div class='filter-scroll'>$fechas<section ${if (mostrarEmpresa) "" else "hidden"} class='filter-section'><h2>🏢 Empresa, bodega, caja y serie</h2><div class='filter-modes'><button type='button' data-location-mode='todo'>🌐 Todo</button><button type='button' data-location-mode='local'>📍 Local</button></div>$empresaSelect${panelBodegasHtml(bodegas, empresaActual, bodegaActual)}${if (soloEmpresa) "" else cajaSelect + panelSelect("serie", "Serie", listOf("0" to "Todas") + series.map { it.text("id") to "${it.text("id")} - ${it.text("descripcion")}"}, serieActual)}</section>${if (soloSaldo) Ui.sw("soloSaldo", "Solo con saldo", f.bool("soloSaldo")) else ""}</div><div class='filter-footer'><button type='button' data-close-filters>Cerrar</button><button type='submit'>Aplicar</button></div></form></dialog>"""
    }

    /**
     * A bodega option is selected only when both its empresa and bodega ids match, and its
     * data-empresa attribute records which empresa owns it.
     */
    private fun panelBodegasHtml(bodegas: List<Map<String, Any?>>, empresaActual: Int, bodegaActual: Int) =
        "<label>Almacén / Bodega<select name='bodega'><option value='0'>Todas</option>" + bodegas.joinToString("") {
            "<option data-empresa='${it.int("idempresa")}' value='${it.int("idbodega")}' ${
                if (it.int("idempresa") == empresaActual && it.int("idbodega") == bodegaActual) "selected" else ""
            }>${Ui.esc("${it.int("idbodega")} - ${it.text("nombrebodega")}")}</option>"
        } + "</select></label>"
}
