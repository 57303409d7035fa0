#!/usr/bin/python3
# Stands in for the image search that ProductoImagenUi.url asks (GET /customsearch/v1?...&num=N&q=TEXT,
# answered as JSON {"items": [{"title", "link", "image": {"thumbnailLink"}}]}). It searches the files of
# its folder (default stubs/imagenes/) by name: a file matches when a word of q equals a word of its name
# (split on - _ . and spaces, case ignored); more matching words rank first. GET /imagenes/FILE serves the file.
# Start: /usr/bin/python3 stubs/imagenes.py --port 8091
# and point the app at it with -Dnornelia.imagenes.url=http://127.0.0.2:8091
import argparse
import json
import mimetypes
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit


def palabras(texto):
    return {p for p in re.split(r"[\s\-_.]+", texto.lower()) if p}


def buscar(carpeta, q, num):
    buscadas = palabras(q)
    puntos = []
    for nombre in sorted(os.listdir(carpeta)):
        n = len(buscadas & palabras(os.path.splitext(nombre)[0]))
        if n:
            puntos.append((-n, nombre))
    return [nombre for _, nombre in sorted(puntos)[:num]]


class Manejador(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.startswith("/imagenes/"):
            ruta = os.path.join(self.server.carpeta, os.path.basename(unquote(url.path[len("/imagenes/"):])))
            if not os.path.isfile(ruta):
                return self.responder(404, "text/plain", b"No existe")
            with open(ruta, "rb") as f:
                return self.responder(200, mimetypes.guess_type(ruta)[0] or "application/octet-stream", f.read())
        if url.path != "/customsearch/v1":
            return self.responder(404, "text/plain", b"No existe")
        p = parse_qs(url.query)
        q = p.get("q", [""])[0]
        num = int(p.get("num", ["10"])[0] or 10)
        base = "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address[:2])
        items = []
        for nombre in buscar(self.server.carpeta, q, num):
            link = base + "/imagenes/" + quote(nombre)
            items.append({"title": nombre, "link": link, "image": {"thumbnailLink": link}})
        self.responder(200, "application/json", json.dumps({"items": items}).encode())

    def responder(self, estado, tipo, cuerpo):
        self.send_response(estado)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(cuerpo)))
        self.end_headers()
        self.wfile.write(cuerpo)


if __name__ == "__main__":
    a = argparse.ArgumentParser()
    a.add_argument("--host", default="127.0.0.2")
    a.add_argument("--port", type=int, default=8091)
    a.add_argument("--carpeta", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "imagenes"))
    o = a.parse_args()
    servidor = ThreadingHTTPServer((o.host, o.port), Manejador)
    servidor.carpeta = o.carpeta
    servidor.serve_forever()
