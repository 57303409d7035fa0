/*
 * Holds named report queries as SQL text templates. The placeholders {tablaVentas}, {tablaCaja},
 * {filtroVentas} and {filtroCaja} must be replaced before any query can run. Each filter
 * placeholder sits right after "where 1=1" and the fixed conditions, so the filter text is
 * appended as extra conditions.
 */
package mx.com.nornelia.shared

object ConsultasConcentrado {
    /**
     * Every sales query skips cancelled tickets, and the amount columns are rounded to two
     * decimals. Cash-flow rows split by entradasalida: 0 for income, 1 for expenses, with abs
     * applied to importe. The income-by-type query also drops reference-only rows, idorigen 21 and
     * non-positive amounts. In each query the GROUP BY expression repeats the SELECT expression,
     * so editing one requires editing the other. The literal '{}' in the family query is a stored
     * value to treat as missing, not a placeholder.
     */
    val queries = mapOf(
        "CargarVentasPorCodigoAsync" to """select
    v.codigo as codigo,
    cast(if(v.servicioespecial is not null, v.servicioespecial, ifnull(max(a.nombre), 'SIN DESCRIPCION')) as char) as descripcion,
    round(sum(v.cantidad), 2) as cantidad,
    round(sum(v.cantidad * v.preciovendido), 2) as importe
from {tablaVentas} v
left join almacen a on a.codigo = v.codigo
where 1=1
  and v.ticketcancelado = 0
{filtroVentas}
group by v.codigo
order by cantidad desc, v.codigo asc;""",
        "CargarIngresosPorTipoAsync" to """select
    cast(ifnull(nullif(trim(ce.nota), ''), 'SIN DOCUMENTO') as char) as tipo,
    round(sum(ce.importe), 2) as importe
from {tablaCaja} ce
where 1=1
  and ce.soloreferencia = 0
  and ce.ingresocancelado = 0
  and ifnull(ce.idorigen,0) <> 21
  and ce.importe > 0
{filtroCaja}
group by cast(ifnull(nullif(trim(ce.nota), ''), 'SIN DOCUMENTO') as char)
order by tipo asc;""",
        "CargarVentasPorFamiliaAsync" to """select
    cast(case when l.nombre is null or l.nombre = '{}' or trim(l.nombre) = '' then 'SIN FAMILIA' else l.nombre end as char) as familia,
    round(sum(v.cantidad), 2) as cantidad,
    round(sum(v.cantidad * v.preciovendido), 2) as importe
from {tablaVentas} v
left join almacen a on a.codigo = v.codigo
left join linea l on l.id = a.linea
where 1=1
  and v.ticketcancelado = 0
{filtroVentas}
group by case when l.nombre is null or l.nombre = '{}' or trim(l.nombre) = '' then 'SIN FAMILIA' else l.nombre end
order by cantidad desc, familia asc;""",
        "CargarIngresosAsync" to """select
    cast(
        ifnull(
            nullif(trim(concat_ws(' / ', ce.concepto, ce.memo)), ''),
            'INGRESO'
        ) as char
    ) as concepto,
    round(sum(abs(ce.importe)), 2) as importe
from {tablaCaja} ce
where 1=1
  and ce.ingresocancelado = 0
  and ce.entradasalida = 0
{filtroCaja}
group by cast(
    ifnull(
        nullif(trim(concat_ws(' / ', ce.concepto, ce.memo)), ''),
        'INGRESO'
    ) as char
)
order by importe desc, concepto asc;""",
        "CargarGastosAsync" to """select
    cast(
        ifnull(
            nullif(trim(concat_ws(' / ', ce.concepto, ce.memo)), ''),
            'GASTO'
        ) as char
    ) as concepto,
    round(sum(abs(ce.importe)), 2) as importe
from {tablaCaja} ce
where 1=1
  and ce.ingresocancelado = 0
  and ce.entradasalida = 1
{filtroCaja}
group by cast(
    ifnull(
        nullif(trim(concat_ws(' / ', ce.concepto, ce.memo)), ''),
        'GASTO'
    ) as char
)
order by importe desc, concepto asc;""",
        "CargarTarasReporteAsync" to """select
 case
  when t.tipomovimiento=1 and t.pendiente=1 then 'PRESTADAS PENDIENTES'
  when t.tipomovimiento=1 and t.pendiente=0 then 'PRESTADAS DEVUELTAS'
  when t.tipomovimiento=2 then 'A CAMBIO'
  when t.tipomovimiento=3 and t.pagada=1 then 'COBRADAS / PAGADAS'
  when t.tipomovimiento=3 then 'NO PAGADAS'
  else 'SOLO DESTARE' end as estado,
 cast(ifnull(nullif(trim(t.nombretara),''),'TARA') as char) as nombretara,
 sum(t.cantidad) as cantidad,
 sum(t.pesototalkg) as peso,
 sum(t.importe) as importe
from tarasventas t
inner join {tablaVentas} v on v.idtaraventa=t.idventafinal
where ifnull(t.cancelada,0)=0
  and v.ticketcancelado = 0
{filtroVentas}
group by estado, nombretara
order by estado, nombretara;"""
    )
}
