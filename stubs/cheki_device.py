#!/usr/bin/env python3
"""Stand-in for one Cheki display device (outside hardware that is not here), speaking the HTTP the
app uses, on port 80 of its own address: GET /getdetails answers "online", GET /reboot answers 200,
POST /data takes a line as plain text (200 = delivered), GET / and GET /img serve the two editor
pages. Sync lines arrive as UDP broadcasts on the port that NetworkService names. Every command and
line it gets is appended to its record file: "GET /path", "DATA line" or "SYNC line".
Usage: cheki_device.py IP RECORD_FILE UDP_PORT (stubs/testlan.sh starts it inside the test LAN)."""
import http.server
import socket
import sys
import threading

ip, record, udp_port = sys.argv[1], sys.argv[2], int(sys.argv[3])
lock = threading.Lock()
PAGES = {"/": "<html><body><h1>Messages Editor</h1><textarea></textarea></body></html>",
         "/img": "<html><body><h1>Image Designer</h1><canvas></canvas></body></html>"}


def note(kind, text):
    with lock, open(record, "a", encoding="utf-8") as out:
        out.write(f"{kind} {text}\n")


class Device(http.server.BaseHTTPRequestHandler):
    def answer(self, code, body, kind="text/plain"):
        data = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        note("GET", self.path)
        if self.path == "/getdetails":
            self.answer(200, "online")
        elif self.path == "/reboot":
            self.answer(200, "rebooting")
        elif self.path in PAGES:
            self.answer(200, PAGES[self.path], "text/html")
        else:
            self.answer(404, "not found")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        if self.path != "/data":
            self.answer(404, "not found")
            return
        for line in body.splitlines():
            note("DATA", line)
        self.answer(200, "ok")

    def log_message(self, *args):
        pass


def receive_sync_lines():
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    # Both stand-ins of the test LAN share one namespace: each gets its copy of a broadcast.
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind(("", udp_port))
    while True:
        data, _ = sock.recvfrom(4096)
        note("SYNC", data.decode())


threading.Thread(target=receive_sync_lines, daemon=True).start()
http.server.ThreadingHTTPServer((ip, 80), Device).serve_forever()
