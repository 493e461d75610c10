#!/usr/bin/env python3
"""Stand-in for the kiosk's media server, which can't be had here.
Usage: media_server.py PORT TOKEN FOLDER. Lists FOLDER's files for TOKEN and serves their bytes.
"""
import json
import os
import sys
from http.server import HTTPServer, BaseHTTPRequestHandler
from urllib.parse import quote, unquote

PORT, TOKEN, FOLDER = int(sys.argv[1]), sys.argv[2], sys.argv[3]
MEDIA_PATH = "/vetrina/media/"


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body):
        self.send_response(code)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if self.path != "/vetrina/player_get_media_list.php":
            return self.send(404, b"")
        try:
            token = json.loads(self.rfile.read(int(self.headers["Content-Length"]))).get("apiToken")
        except (ValueError, TypeError, AttributeError):
            token = None
        if token != TOKEN:
            reply = {"ok": False, "message": "invalid token"}
        else:
            base = "http://" + self.headers["Host"] + MEDIA_PATH
            names = sorted(n for n in os.listdir(FOLDER) if os.path.isfile(os.path.join(FOLDER, n)))
            reply = {"ok": True, "media": [{"filename": n, "url": base + quote(n)} for n in names]}
        self.send(200, json.dumps(reply).encode())

    def do_GET(self):
        name = unquote(self.path[len(MEDIA_PATH):]) if self.path.startswith(MEDIA_PATH) else ""
        path = os.path.join(FOLDER, name)
        if not name or "/" in name or not os.path.isfile(path):
            return self.send(404, b"")
        with open(path, "rb") as f:
            self.send(200, f.read())


HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
