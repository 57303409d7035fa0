#!/usr/bin/python3
# Stands in for the cloud SQL endpoint https://nube-caja.example/api/sql_cloud.php that
# ModuloSqlCloudMovil and ServidorMovilManager.ejecutarLoteRuta call (request and answer as in
# ContratoCloud). It runs the SQL it receives on a MariaDB, with its %s parameters bound, and
# answers JSON: status, message, rows, affected_rows, insert_id, statement_index.
# The host nube-caja.example (and its subdomains) maps to --mysql-host; other hosts are used as sent.
# Start: /usr/bin/python3 stubs/sql_cloud.py --port 8089 --mysql-host 127.0.0.2
# and point the app at it with -Dnornelia.cloud.url=http://127.0.0.2:8089
# Needs Debian's python3-pymysql.
import argparse
import base64
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import pymysql
from pymysql.constants import CLIENT

NUBE = "nube-caja.example"


def sentencias(sql, params, escapar):
    """Splits the script at ; outside quotes and fills each %s outside quotes with an escaped
    parameter, in order. Inside '...' and "..." a backslash escapes the next character."""
    partes, actual, comilla, n, i = [], [], None, 0, 0
    while i < len(sql):
        c = sql[i]
        if comilla:
            if c == "\\" and comilla != "`" and i + 1 < len(sql):
                actual.append(sql[i:i + 2]); i += 2; continue
            if c == comilla:
                comilla = None
        elif c in "'\"`":
            comilla = c
        elif sql.startswith("%s", i):
            if n >= len(params):
                raise ValueError("Faltan parámetros para la consulta SQL.")
            actual.append(escapar(params[n])); n += 1; i += 2; continue
        elif c == ";":
            partes.append("".join(actual)); actual = []; i += 1; continue
        actual.append(c); i += 1
    partes.append("".join(actual))
    return [p.strip() for p in partes if p.strip()]


def valor_json(v):
    if isinstance(v, (bytes, bytearray)):
        return base64.b64encode(v).decode()
    if hasattr(v, "is_finite"):  # Decimal
        return float(v)
    return str(v)  # date, datetime, time, timedelta


def ejecutar(pedido, mysql_host):
    host = str(pedido.get("host") or "").lower()
    if host == NUBE or host.endswith("." + NUBE):
        host = mysql_host
    conexion = pymysql.connect(
        host=host, port=int(pedido.get("port") or 3306), user=pedido.get("user"),
        password=pedido.get("password") or "", database=pedido.get("database"),
        charset="utf8mb4", autocommit=True, client_flag=CLIENT.FOUND_ROWS, connect_timeout=10)
    indice = 0
    try:
        lista = sentencias(pedido.get("sql") or "", pedido.get("params") or [], conexion.escape)
        filas, afectadas, insert_id = [], 0, 0
        with conexion.cursor() as cursor:
            for indice, sentencia in enumerate(lista, 1):
                cursor.execute(sentencia)
                if cursor.description:
                    nombres = [d[0] for d in cursor.description]
                    filas = [dict(zip(nombres, fila)) for fila in cursor.fetchall()]
                else:
                    afectadas += max(cursor.rowcount, 0)
                    insert_id = cursor.lastrowid or insert_id
        if pedido.get("operation") == "CONSULTAR":
            return {"status": "success", "rows": filas}
        return {"status": "success", "affected_rows": afectadas, "insert_id": insert_id}
    except Exception as error:
        try:
            conexion.rollback()
        except Exception:
            pass
        mensaje = error.args[1] if isinstance(error, pymysql.MySQLError) and len(error.args) > 1 else str(error)
        return {"status": "error", "message": mensaje, "statement_index": indice}
    finally:
        conexion.close()


class Manejador(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            pedido = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)))
            respuesta = ejecutar(pedido, self.server.mysql_host)
        except Exception as error:
            respuesta = {"status": "error", "message": error.args[1] if isinstance(error, pymysql.MySQLError) and len(error.args) > 1 else str(error)}
        cuerpo = json.dumps(respuesta, default=valor_json).encode()
        self.send_response(200 if respuesta["status"] == "success" else 500)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(cuerpo)))
        self.end_headers()
        self.wfile.write(cuerpo)


if __name__ == "__main__":
    argumentos = argparse.ArgumentParser(description="Stand-in for the cloud SQL endpoint api/sql_cloud.php")
    argumentos.add_argument("--host", default="127.0.0.2", help="address to listen on")
    argumentos.add_argument("--port", type=int, default=8089)
    argumentos.add_argument("--mysql-host", default="127.0.0.2", help="MariaDB that nube-caja.example stands for")
    a = argumentos.parse_args()
    servidor = ThreadingHTTPServer((a.host, a.port), Manejador)
    servidor.mysql_host = a.mysql_host
    servidor.serve_forever()
