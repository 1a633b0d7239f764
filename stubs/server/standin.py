#!/usr/bin/env python3
"""Stand-in for the internet servers the app calls (see the README, "Stand-ins").

One HTTPS (and WSS) server on 127.0.0.1:443 answering every host name the app uses. It
dispatches on the Host header to the HOSTS dicts of storage.py (115, PikPak) and services.py
(account, billing, subtitles, metadata, remote jobs, downloads). Python 3 standard library only.

Handler interface: handler(req) -> (status, headers, body) with body bytes, str, dict/list (JSON)
or a FileBody (see file_reply), or ("websocket", fn) where fn(ws) runs on the connection's thread.

Usage: standin.py [--dir RUN_DIR] [--port 443]; RUN_DIR defaults to <repo>/.standin and holds
server.crt/server.key, media/ and standin.log.
"""
import base64
import hashlib
import importlib
import json
import os
import socket
import ssl
import struct
import sys
import threading
import time
import traceback
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

# storage.py and services.py import helpers from "standin"; make that name this module.
sys.modules.setdefault("standin", sys.modules[__name__])

RUN_DIR = Path(os.environ.get("STANDIN_DIR") or Path(__file__).resolve().parents[2] / ".standin")
HOSTS = {}
_log_lock = threading.Lock()
_log_file = None


def log(line):
    with _log_lock:
        if _log_file:
            _log_file.write(time.strftime("%Y-%m-%d %H:%M:%S ") + line + "\n")
            _log_file.flush()


class FileBody:
    """A byte range of a file, streamed by the server."""

    def __init__(self, path, start, length):
        self.path, self.start, self.length = path, start, length


def file_reply(req, path, content_type="application/octet-stream", headers=None):
    """Answers GET/HEAD for a file, honouring a single Range (206 + Content-Range, 416)."""
    size = os.path.getsize(path)
    out = {"Content-Type": content_type, "Accept-Ranges": "bytes",
           "Last-Modified": time.strftime("%a, %d %b %Y %H:%M:%S GMT", time.gmtime(os.path.getmtime(path)))}
    out.update(headers or {})
    spec = (req.headers.get("Range") or "").strip()
    if not spec.startswith("bytes=") or "," in spec:
        return 200, out, FileBody(path, 0, size)
    first, _, last = spec[6:].strip().partition("-")
    try:
        if first == "":
            start, end = max(0, size - int(last)), size - 1
        else:
            start = int(first)
            end = min(int(last), size - 1) if last else size - 1
    except ValueError:
        return 200, out, FileBody(path, 0, size)
    if start >= size or start > end:
        out["Content-Range"] = "bytes */%d" % size
        return 416, out, b""
    out["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
    return 206, out, FileBody(path, start, end - start + 1)


class Headers:
    def __init__(self, message):
        self._message = message

    def get(self, name, default=None):
        value = self._message.get(name)
        return default if value is None else value


class Request:
    def __init__(self, method, target, headers, body, host):
        parsed = urllib.parse.urlsplit(target)
        self.method = method
        self.path = urllib.parse.unquote(parsed.path)
        self.query = urllib.parse.parse_qs(parsed.query, keep_blank_values=True)
        self.headers = headers
        self.body = body
        self.host = host

    def json(self):
        try:
            return json.loads(self.body.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            return None

    def form(self):
        pairs = urllib.parse.parse_qsl(self.body.decode("utf-8", "replace"), keep_blank_values=True)
        return dict(pairs)


class WebSocket:
    """RFC 6455 server side: text frames, client masking, ping/pong, close."""

    def __init__(self, handler):
        self._rfile = handler.rfile
        self._wfile = handler.wfile
        self._send_lock = threading.Lock()
        self.closed = False

    def _frame(self, opcode, payload):
        head = bytes([0x80 | opcode])
        n = len(payload)
        if n < 126:
            head += bytes([n])
        elif n < 65536:
            head += bytes([126]) + struct.pack(">H", n)
        else:
            head += bytes([127]) + struct.pack(">Q", n)
        with self._send_lock:
            self._wfile.write(head + payload)
            self._wfile.flush()

    def send_text(self, text):
        if self.closed:
            raise ConnectionError("websocket closed")
        self._frame(0x1, text.encode("utf-8"))

    def close(self, code=1000):
        if not self.closed:
            self.closed = True
            try:
                self._frame(0x8, struct.pack(">H", code))
            except OSError:
                pass

    def _read(self, n):
        data = self._rfile.read(n)
        if len(data) < n:
            raise ConnectionError("eof")
        return data

    def recv(self):
        message = b""
        try:
            while True:
                b1, b2 = self._read(2)
                fin, opcode = b1 & 0x80, b1 & 0x0F
                n = b2 & 0x7F
                if n == 126:
                    n = struct.unpack(">H", self._read(2))[0]
                elif n == 127:
                    n = struct.unpack(">Q", self._read(8))[0]
                mask = self._read(4) if b2 & 0x80 else None
                payload = self._read(n)
                if mask:
                    payload = bytes(b ^ mask[i % 4] for i, b in enumerate(payload))
                if opcode == 0x8:
                    if not self.closed:
                        self.closed = True
                        with self._send_lock:
                            self._wfile.write(bytes([0x88, len(payload[:2])]) + payload[:2])
                            self._wfile.flush()
                    return None
                if opcode == 0x9:
                    self._frame(0xA, payload)
                    continue
                if opcode == 0xA:
                    continue
                if opcode in (0x1, 0x2):
                    message = payload
                else:
                    message += payload
                if fin:
                    return message.decode("utf-8", "replace")
        except (OSError, ConnectionError, ValueError):
            self.closed = True
            return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "standin/1.0"
    timeout = 300

    def setup(self):
        try:
            self.request.settimeout(self.timeout)
            self.request.do_handshake()
        except (OSError, ssl.SSLError):
            self.request.close()
            raise ConnectionAbortedError
        super().setup()

    def __getattr__(self, name):
        if name.startswith("do_"):
            return self.dispatch
        raise AttributeError(name)

    def log_message(self, format, *args):
        log("%s %s" % (self.client_address[0], format % args))

    def log_request(self, code="-", size="-"):
        pass

    def _body(self):
        if (self.headers.get("Transfer-Encoding") or "").lower() == "chunked":
            data = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if n == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return data
                data += self.rfile.read(n)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def dispatch(self):
        started = time.time()
        body = self._body()
        host = (self.headers.get("Host") or "").strip().lower()
        if host.startswith("["):
            host = host[1:host.find("]")]
        else:
            host = host.rsplit(":", 1)[0] if ":" in host else host
        req = Request(self.command, self.path, Headers(self.headers), body, host)
        handler = HOSTS.get(host)
        try:
            if handler is None:
                result = (404, {}, {"error": "unknown host %s" % host})
            else:
                result = handler(req)
        except Exception:
            log("ERROR %s %s %s\n%s" % (host, self.command, self.path, traceback.format_exc()))
            result = (500, {}, {"error": "internal"})
        if result[0] == "websocket":
            self._websocket(req, result[1], started)
            return
        status, headers, payload = result
        sent = self._send(status, headers or {}, payload)
        log("%s %s %s %s %s %d %.3fs" % (self.client_address[0], host, self.command, self.path, status, sent,
                                         time.time() - started))

    def _send(self, status, headers, payload):
        if isinstance(payload, (dict, list)):
            payload = json.dumps(payload, ensure_ascii=False).encode("utf-8")
            headers = {"Content-Type": "application/json; charset=utf-8", **headers}
        elif isinstance(payload, str):
            payload = payload.encode("utf-8")
            headers = {"Content-Type": "text/plain; charset=utf-8", **headers}
        elif payload is None:
            payload = b""
        length = payload.length if isinstance(payload, FileBody) else len(payload)
        self.send_response(status)
        for name, value in headers.items():
            if name.lower() not in ("content-length", "connection"):
                self.send_header(name, str(value))
        if status not in (101, 204, 304) and not (100 <= status < 200):
            self.send_header("Content-Length", str(length))
        if self.close_connection:
            self.send_header("Connection", "close")
        self.end_headers()
        if self.command == "HEAD" or status in (204, 304):
            self.wfile.flush()
            return 0
        if isinstance(payload, FileBody):
            with open(payload.path, "rb") as f:
                f.seek(payload.start)
                left = payload.length
                while left > 0:
                    chunk = f.read(min(left, 256 * 1024))
                    if not chunk:
                        break
                    self.wfile.write(chunk)
                    left -= len(chunk)
        else:
            self.wfile.write(payload)
        self.wfile.flush()
        return length

    def _websocket(self, req, fn, started):
        key = req.headers.get("Sec-WebSocket-Key")
        if "websocket" not in (req.headers.get("Upgrade") or "").lower() or not key:
            self._send(400, {}, {"error": "websocket upgrade expected"})
            return
        accept = base64.b64encode(hashlib.sha1((key.strip() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                                               .encode()).digest()).decode()
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.wfile.flush()
        log("%s %s WEBSOCKET %s 101 open" % (self.client_address[0], req.host, req.path))
        self.connection.settimeout(None)
        ws = WebSocket(self)
        try:
            fn(ws)
        except Exception:
            log("ERROR websocket %s %s\n%s" % (req.host, req.path, traceback.format_exc()))
        finally:
            ws.close()
            self.close_connection = True
            log("%s %s WEBSOCKET %s closed %.3fs" % (self.client_address[0], req.host, req.path,
                                                      time.time() - started))


class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 128
    allow_reuse_address = True

    def handle_error(self, request, client_address):
        error = sys.exc_info()[1]
        if not isinstance(error, (ConnectionError, ssl.SSLError, socket.timeout, TimeoutError)):
            log("ERROR connection %s\n%s" % (client_address[0], traceback.format_exc()))


def main():
    global RUN_DIR, _log_file
    args = sys.argv[1:]
    port = 443
    while args:
        option = args.pop(0)
        if option == "--dir":
            RUN_DIR = Path(args.pop(0)).resolve()
        elif option == "--port":
            port = int(args.pop(0))
    RUN_DIR.mkdir(parents=True, exist_ok=True)
    _log_file = open(RUN_DIR / "standin.log", "a", encoding="utf-8")
    sys.path.insert(0, str(Path(__file__).resolve().parent))
    for name in ("storage", "services"):
        if (Path(__file__).resolve().parent / (name + ".py")).exists():
            HOSTS.update(importlib.import_module(name).HOSTS)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(RUN_DIR / "server.crt", RUN_DIR / "server.key")
    context.set_alpn_protocols(["http/1.1"])
    server = Server(("127.0.0.1", port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    log("listening on 127.0.0.1:%d for %s" % (port, " ".join(sorted(HOSTS))))
    server.serve_forever()


if __name__ == "__main__":
    main()
