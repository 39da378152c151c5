#!/usr/bin/env python3
"""Stand-in for the app's backend (https://backend.example, which can't be had here).

Serves GET /api/groups and POST /api/driver/register on a loopback port, keeping its drivers in memory.
Start: python3 stubs/backend.py PORT   (then set backend_url to http://127.0.0.1:PORT)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

GROUPS = {1: "София", 2: "Пловдив", 3: "Варна"}
drivers = {}  # phoneUuid -> {"major", "minor", "name"}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path != "/api/groups":
            return self.answer(404, {"detail": "Not found"})
        self.answer(200, {"groups": [{"id": i, "name": n} for i, n in GROUPS.items()]})

    def do_POST(self):
        if self.path != "/api/driver/register":
            return self.answer(404, {"detail": "Not found"})
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.answer(400, {"detail": "Invalid JSON"})
        fields = [str(req.get(k) or "").strip() for k in ("firstName", "lastName", "phoneUuid")]
        if not all(fields):
            return self.answer(400, {"detail": "firstName, lastName and phoneUuid are required"})
        first, last, phone = fields
        group = req.get("groupId")
        if group not in GROUPS:
            return self.answer(400, {"detail": f"Unknown group: {group}"})
        if phone in drivers:
            return self.answer(409, {"detail": f"Phone {phone} is already registered"})
        # major is the group, minor the driver's number within it
        minor = 1 + sum(1 for d in drivers.values() if d["major"] == group)
        if minor > 65535:
            return self.answer(409, {"detail": "The group is full"})
        drivers[phone] = {"major": group, "minor": minor, "name": f"{first} {last}"}
        self.answer(200, drivers[phone])


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
