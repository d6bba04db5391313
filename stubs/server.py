#!/usr/bin/env python3
"""Stand-in for the app's two servers, which can't be had here: the data server
(www.download.example, GET /json/<name>.py from the JSON files in data/) and the map tile server
(www.tiles.example, GET /files/maps/sqlite/<id>.sqlite: an SQLite map of city <id>, made from its
position in data/BasisDaten.json, every tile a plain solid PNG placeholder). The hosts file beside
it points both names at 127.0.0.1; this listens there on port 80 (or the port given)."""
import json
import math
import os
import sqlite3
import struct
import sys
import tempfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
HALF_LAT, HALF_LON = 0.02, 0.03  # a map covers its city's position plus these, in degrees
MIN_ZOOM, MAX_ZOOM, TILE = 13, 17, 256


def solid_png(rgb, size=TILE):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = (b"\x00" + bytes(rgb) * size) * size
    header = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b"")


def tile_xy(lat, lon, zoom):
    n = 2 ** zoom
    x = int((lon + 180.0) / 360.0 * n)
    y = int((1.0 - math.asinh(math.tan(math.radians(lat))) / math.pi) / 2.0 * n)
    return x, y


def make_map(city, path):
    lat, lon = city["latitude"], city["longitude"]
    north, south, west, east = lat + HALF_LAT, lat - HALF_LAT, lon - HALF_LON, lon + HALF_LON
    db = sqlite3.connect(path)
    db.execute("CREATE TABLE preferences (name TEXT, value TEXT)")
    db.execute("CREATE TABLE tiles (zoom INTEGER, row INTEGER, col INTEGER, image BLOB)")
    db.executemany("INSERT INTO preferences VALUES (?, ?)", [
        ("map.minZoom", MIN_ZOOM), ("map.maxZoom", MAX_ZOOM), ("tile.Length", TILE),
        ("map.center.latitude", lat), ("map.center.longitude", lon),
        ("map.topLeft.latitude", north), ("map.topLeft.longitude", west),
        ("map.bottomRight.latitude", south), ("map.bottomRight.longitude", east)])
    image = solid_png((222, 236, 214))
    for zoom in range(MIN_ZOOM, MAX_ZOOM + 1):
        x0, y0 = tile_xy(north, west, zoom)
        x1, y1 = tile_xy(south, east, zoom)
        db.executemany("INSERT INTO tiles VALUES (?, ?, ?, ?)",
                       [(zoom, y, x, image) for x in range(x0, x1 + 1) for y in range(y0, y1 + 1)])
    db.commit()
    db.close()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        if path.startswith("/json/") and path.endswith(".py"):
            file = os.path.join(DATA, os.path.basename(path)[:-3] + ".json")
            if os.path.isfile(file):
                with open(file, "rb") as f:
                    return self.send(200, f.read(), "application/json")
        elif path.startswith("/files/maps/sqlite/") and path.endswith(".sqlite"):
            city_id = os.path.basename(path)[:-len(".sqlite")]
            with open(os.path.join(DATA, "BasisDaten.json"), encoding="utf-8") as f:
                cities = [c for c in json.load(f)["cities"] if str(c["id"]) == city_id]
            if cities:
                with tempfile.TemporaryDirectory() as tmp:
                    file = os.path.join(tmp, "map.sqlite")
                    make_map(cities[0], file)
                    with open(file, "rb") as f:
                        return self.send(200, f.read(), "application/octet-stream")
        self.send(404, b"not found", "text/plain")

    def send(self, status, body, kind):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
