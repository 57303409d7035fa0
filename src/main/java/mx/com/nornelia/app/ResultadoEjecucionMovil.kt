package mx.com.nornelia.app

/** Rows changed (matched, for UPDATE) and the AUTO_INCREMENT id the statement generated, or 0. */
data class ResultadoEjecucionMovil(val filas: Int, val insertID: Long)
