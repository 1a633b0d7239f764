"""Stand-in for the cloud storages the app calls: 115 and PikPak (see the README, "Stand-ins").

Working replacements over the folder of media made at run time (<run dir>/media), loaded by
standin.py, which dispatches on the Host header:
- 115: QR login (qrcodeapi.115.com, passportapi.115.com, the scan page on 115.com), the web API
  (webapi.115.com: file listing pages, starred files, watch history, playback link), adding offline
  tasks (clouddownload.115.com) and the media host (vod.115.com) that serves the bytes to the agent and
  cookie the link was made for.
- PikPak: WebDAV (dav.pikpak.ai, Basic auth DAV_USER / DAV_PASSWORD) answering PROPFIND and
  redirecting GET to dl.mypikpak.com, which serves the bytes; the drive API
  (api-drive.mypikpak.com) taking a personal access token, which this module signs and writes to
  <run dir>/pikpak-token.txt.
Account state (stars, history, offline tasks) lives in <run dir>/storage-state.json.
"""
import base64
import email.utils
import hashlib
import hmac
import json
import mimetypes
import os
import secrets
import subprocess
import threading
import time
import urllib.parse
from xml.sax.saxutils import escape

import standin
from standin import file_reply

ACCOUNT_115 = "310000123"
DAV_USER = "m1user"
DAV_PASSWORD = "m1pass"
PIKPAK_SUBJECT = "m1user"
PIKPAK_CLIENT = "m1-standin-client"
CDN_115 = "vod.115.com"
DAV_HOST = "dav.pikpak.ai"
DAV_REDIRECT = "dl.mypikpak.com"
PIKPAK_API = "api-drive.mypikpak.com"
VIDEO = {"mp4", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v", "ts", "rmvb", "mpg", "mpeg", "m2ts"}

_lock = threading.RLock()
_tickets = {}
_durations = {}


def run_dir():
    return standin.RUN_DIR


def media_dir():
    return run_dir() / "media"


def _secret():
    path = run_dir() / "storage-secret"
    with _lock:
        if not path.exists():
            path.write_text(secrets.token_hex(32))
        return path.read_text().strip().encode()


def sign(*parts):
    return hmac.new(_secret(), "|".join(parts).encode(), hashlib.sha256).hexdigest()


def load_state():
    path = run_dir() / "storage-state.json"
    state = json.loads(path.read_text()) if path.exists() else {}
    for key, value in (("stars", []), ("history", {}), ("offline115", []), ("pikpak_tasks", [])):
        state.setdefault(key, value)
    return state


def save_state(state):
    path = run_dir() / "storage-state.json"
    path.with_suffix(".tmp").write_text(json.dumps(state, ensure_ascii=False, indent=1))
    path.with_suffix(".tmp").replace(path)


def ext(name):
    return name.rsplit(".", 1)[1].lower() if "." in name else ""


def mime(name):
    return {"mkv": "video/x-matroska", "ts": "video/mp2t", "m2ts": "video/mp2t", "rmvb": "application/vnd.rn-realmedia-vbr",
            "flv": "video/x-flv"}.get(ext(name)) or mimetypes.guess_type(name)[0] or "application/octet-stream"


def ident(kind, rel):
    return str(int(hashlib.sha1((kind + ":" + rel).encode()).hexdigest()[:13], 16) or 1)


def entries():
    """Every file and folder under media, as dicts with rel (posix path), dir, parent rel."""
    root = media_dir()
    found = []
    for folder, dirs, files in os.walk(root):
        dirs[:] = sorted(d for d in dirs if not d.startswith("."))
        base = os.path.relpath(folder, root).replace(os.sep, "/")
        base = "" if base == "." else base
        for name, is_dir in [(d, True) for d in dirs] + [(f, False) for f in sorted(files) if not f.startswith(".")]:
            rel = base + "/" + name if base else name
            stat = os.stat(os.path.join(folder, name))
            found.append({"rel": rel, "name": name, "dir": is_dir, "parent": base, "size": 0 if is_dir else stat.st_size,
                          "mtime": int(stat.st_mtime), "ctime": int(stat.st_ctime)})
    return found


def duration(entry):
    key = (entry["rel"], entry["size"], entry["mtime"])
    if key not in _durations:
        try:
            out = subprocess.run(["ffprobe", "-v", "quiet", "-show_entries", "format=duration", "-of", "json",
                                  str(media_dir() / entry["rel"])], capture_output=True, timeout=20).stdout
            _durations[key] = round(float(json.loads(out)["format"]["duration"]), 3)
        except (OSError, ValueError, KeyError, subprocess.SubprocessError):
            _durations[key] = 0
    return _durations[key]


def reply(status, body, headers=None):
    return status, headers or {}, body


# ---------------------------------------------------------------------------------------------
# 115

def fid(entry):
    return ident("file", entry["rel"])


def cid(rel):
    return ident("dir", rel) if rel else "0"


def pick_code(entry):
    return "d" + hashlib.sha1(("pc:" + entry["rel"]).encode()).hexdigest()[:17]


def _cookies(req):
    values = {}
    for part in (req.headers.get("Cookie") or "").split(";"):
        name, _, value = part.strip().partition("=")
        if name:
            values[name] = value
    return values


def session_115(req):
    """The account of a valid login cookie, else None."""
    c = _cookies(req)
    uid, cid_, seid = c.get("UID", ""), c.get("CID", ""), c.get("SEID", "")
    if uid and cid_ and hmac.compare_digest(seid, sign("115-seid", uid, cid_)):
        return uid.split("_")[0]
    return None


def fail_115(errno, error):
    return reply(200, {"state": False, "errno": errno, "errNo": errno, "error": error})


def q(req, name, default=""):
    return req.query.get(name, [default])[0]


def qrcode_api(req):
    if req.path == "/api/1.0/web/1.0/token/":
        uid = secrets.token_hex(20)
        now = str(int(time.time()))
        with _lock:
            _tickets[uid] = {"polls": 0, "scanned": False, "used": False}
        return reply(200, {"state": 1, "code": 0, "message": "", "data": {
            "uid": uid, "time": now, "sign": sign("115-ticket", uid, now), "qrcode": "https://115.com/scan/dg-" + uid}})
    if req.path == "/get/status/":
        uid, when, signature = q(req, "uid"), q(req, "time"), q(req, "sign")
        if not hmac.compare_digest(signature, sign("115-ticket", uid, when)):
            return reply(200, {"state": 0, "code": 40199001, "message": "invalid sign", "data": {}})
        with _lock:
            ticket = _tickets.setdefault(uid, {"polls": 0, "scanned": False, "used": False})
            ticket["polls"] += 1
            # The phone's part: the code counts as scanned on the second poll and confirmed on the
            # third, unless the scan page (115.com/scan/dg-<uid>) confirmed it earlier.
            status = 2 if ticket["scanned"] or ticket["polls"] >= 3 else ticket["polls"] - 1
            if ticket["used"]:
                status = -1
            ticket["confirmed"] = status == 2
        return reply(200, {"state": 1, "code": 0, "message": "", "data": {
            "msg": ["等待扫码", "已扫码", "已确认", "已过期"][status], "status": status, "version": "v1"}})
    return fail_115(404, "not found")


def scan_page(req):
    if req.path.startswith("/scan/dg-"):
        uid = req.path[len("/scan/dg-"):]
        with _lock:
            if uid not in _tickets:
                return reply(404, "unknown code", {"Content-Type": "text/plain; charset=utf-8"})
            _tickets[uid]["scanned"] = True
        return reply(200, "<html><body>已确认登录</body></html>", {"Content-Type": "text/html; charset=utf-8"})
    return reply(404, "not found")


def passport_api(req):
    if req.path == "/app/1.0/web/1.0/login/qrcode/" and req.method == "POST":
        uid = req.form().get("account", "")
        with _lock:
            ticket = _tickets.get(uid)
            if not ticket or not ticket.get("confirmed") or ticket["used"]:
                return reply(200, {"state": 0, "code": 40101017, "errno": 40101017, "message": "二维码未确认", "data": {}})
            ticket["used"] = True
        user = "%s_A1_%d" % (ACCOUNT_115, int(time.time()))
        cid_ = secrets.token_hex(16)
        return reply(200, {"state": 1, "code": 0, "message": "", "data": {
            "user_id": int(ACCOUNT_115), "user_name": "m1user",
            "cookie": {"UID": user, "CID": cid_, "SEID": sign("115-seid", user, cid_), "KID": secrets.token_hex(16)}}})
    return fail_115(404, "not found")


def _file_item(entry, stars):
    item = {"fid": fid(entry), "cid": cid(entry["parent"]), "uid": int(ACCOUNT_115), "aid": 1, "n": entry["name"],
            "s": entry["size"], "sta": 1, "pc": pick_code(entry), "m": 1 if entry["rel"] in stars else 0,
            "t": time.strftime("%Y-%m-%d %H:%M", time.localtime(entry["mtime"])), "te": str(entry["mtime"]),
            "tp": str(entry["ctime"]), "tu": str(entry["mtime"]), "ico": ext(entry["name"])}
    if ext(entry["name"]) in VIDEO:
        item.update({"iv": 1, "play_long": duration(entry)})
    return item


def files_115(req, stars):
    folder = q(req, "cid", "0")
    offset = max(0, int(q(req, "offset", "0") or 0))
    limit = min(1150, max(1, int(q(req, "limit", "20") or 20)))
    order, ascending = q(req, "o", "user_utime"), q(req, "asc", "0") == "1"
    all_entries = entries()
    folders = {cid(e["rel"]): e["rel"] for e in all_entries if e["dir"]}
    if folder != "0" and folder not in folders:
        return fail_115(20130827, "目录不存在")
    base = folders.get(folder, "")

    # The app lists every file below the folder (cur=0) and no folders (show_dir=0).
    chosen = [e for e in all_entries if not e["dir"] and (not base or e["rel"].startswith(base + "/"))]
    if q(req, "type") == "4":
        chosen = [e for e in chosen if ext(e["name"]) in VIDEO]
    if q(req, "star") == "1":
        chosen = [e for e in chosen if e["rel"] in stars]
    key = (lambda e: e["name"].lower()) if order == "file_name" else (lambda e: e["mtime"])
    chosen.sort(key=lambda e: (key(e), e["rel"]), reverse=not ascending)
    page = chosen[offset:offset + limit]
    return reply(200, {"state": True, "error": "", "errNo": 0, "count": len(chosen), "offset": offset, "limit": limit,
                       "page_size": limit, "aid": "1", "cid": folder, "order": order, "is_asc": 1 if ascending else 0,
                       "star": q(req, "star", "0"), "type": int(q(req, "type", "0") or 0),
                       "data": [_file_item(e, stars) for e in page]})


def web_api(req):
    account = session_115(req)
    if account is None:
        return fail_115(99, "请重新登录")
    with _lock:
        state = load_state()
        stars = set(state["stars"])
        if req.path == "/files" and req.method == "GET":
            return files_115(req, stars)
        if req.path == "/history/list" and req.method == "GET":
            offset, limit = int(q(req, "offset", "0") or 0), int(q(req, "limit", "32") or 32)
            by_rel = {e["rel"]: e for e in entries() if not e["dir"]}
            rows = sorted(((rel, h) for rel, h in state["history"].items() if rel in by_rel),
                          key=lambda row: -row[1]["time"])
            items = [{"file_id": fid(by_rel[rel]), "pick_code": pick_code(by_rel[rel]), "file_name": by_rel[rel]["name"],
                      "play_long": str(duration(by_rel[rel])), "current_time": str(h["current_time"]),
                      "played_end": h["played_end"], "time": h["time"], "type": 3} for rel, h in rows]
            return reply(200, {"state": True, "error": "", "errNo": 0,
                               "data": {"total": len(items), "list": items[offset:offset + limit]}})
    if req.path == "/files/video" and req.method == "GET":
        code = q(req, "pickcode")
        entry = next((e for e in entries() if not e["dir"] and pick_code(e) == code), None)
        if entry is None:
            return fail_115(50003, "文件不存在")
        if ext(entry["name"]) not in VIDEO:
            return fail_115(50028, "非视频文件")
        expires = str(int(time.time()) + 4 * 3600)
        agent = req.headers.get("User-Agent", "")
        user = _cookies(req)["UID"]
        url = "https://%s/%s/%s?t=%s&s=%s" % (CDN_115, fid(entry), urllib.parse.quote(entry["name"]), expires,
                                             sign("115-cdn", fid(entry), expires, user, agent))
        return reply(200, {"state": True, "error": "", "errNo": 0, "file_id": fid(entry), "pick_code": code,
                           "file_name": entry["name"], "file_size": str(entry["size"]),
                           "play_long": duration(entry), "video_url": url})
    return fail_115(404, "not found")


def cdn_115(req):
    """The media host: the link's agent and the login cookie it was made for must come along."""
    parts = req.path.strip("/").split("/", 1)
    entry = next((e for e in entries() if not e["dir"] and fid(e) == parts[0]), None) if len(parts) == 2 else None
    expires, signature = q(req, "t"), q(req, "s")
    user = _cookies(req).get("UID", "")
    if entry is None or entry["name"] != parts[1]:
        return reply(404, "not found")
    if (not expires.isdigit() or int(expires) < time.time() or session_115(req) is None or
            not hmac.compare_digest(signature, sign("115-cdn", parts[0], expires, user, req.headers.get("User-Agent", "")))):
        return reply(403, "forbidden")
    if req.method not in ("GET", "HEAD"):
        return reply(405, "method not allowed")
    return file_reply(req, media_dir() / entry["rel"], mime(entry["name"]))


def _btih(magnet):
    params = urllib.parse.parse_qs(urllib.parse.urlsplit(magnet).query)
    for value in params.get("xt", []):
        if value.lower().startswith("urn:btih:"):
            digest = value[9:]
            if len(digest) == 32:
                digest = base64.b32decode(digest.upper()).hex()
            if len(digest) == 40 and all(c in "0123456789abcdefABCDEF" for c in digest):
                return digest.lower(), params.get("dn", [digest.lower()])[0]
    return None, None


def offline_115(req):
    if session_115(req) is None:
        return fail_115(99, "请重新登录")
    form = dict(req.form(), **{k: v[0] for k, v in req.query.items()})
    action = form.get("ac", "")
    with _lock:
        state = load_state()
        if action == "add_task_url":
            url = form.get("url", "")
            info_hash, name = _btih(url)
            if info_hash is None:
                return fail_115(10004, "链接无效")
            if any(t["info_hash"] == info_hash for t in state["offline115"]):
                return fail_115(10008, "任务已存在")
            state["offline115"].append({"info_hash": info_hash, "name": name, "url": url})
            save_state(state)
            return reply(200, {"state": True, "errno": 0, "errtype": "suc", "info_hash": info_hash, "name": name, "url": url})
    return fail_115(10001, "unknown action")


# ---------------------------------------------------------------------------------------------
# PikPak WebDAV

def _media_path(path):
    parts = [p for p in path.split("/") if p]
    if any(p in (".", "..") or p.startswith(".") for p in parts):
        return None
    return media_dir().joinpath(*parts)


def _dav_response(path, full, is_dir):
    stat = full.stat()
    href = urllib.parse.quote("/" if path == "/" else path.rstrip("/") + ("/" if is_dir else ""), safe="/")
    name = "" if path == "/" else path.rstrip("/").rsplit("/", 1)[1]
    props = ["<D:displayname>%s</D:displayname>" % escape(name),
             "<D:resourcetype>%s</D:resourcetype>" % ("<D:collection/>" if is_dir else ""),
             "<D:getlastmodified>%s</D:getlastmodified>" % email.utils.formatdate(stat.st_mtime, usegmt=True),
             '<D:getetag>"%x-%x"</D:getetag>' % (int(stat.st_mtime), stat.st_size)]
    if not is_dir:
        props += ["<D:getcontentlength>%d</D:getcontentlength>" % stat.st_size,
                  "<D:getcontenttype>%s</D:getcontenttype>" % escape(mime(name))]
    return ("<D:response><D:href>%s</D:href><D:propstat><D:prop>%s</D:prop>"
            "<D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>") % (escape(href), "".join(props))


def dav(req):
    auth = req.headers.get("Authorization") or ""
    expected = "Basic " + base64.b64encode(("%s:%s" % (DAV_USER, DAV_PASSWORD)).encode()).decode()
    if not hmac.compare_digest(auth.encode(), expected.encode()):
        return reply(401, "unauthorized", {"WWW-Authenticate": 'Basic realm="PikPak"'})
    path = "/" + req.path.strip("/")
    full = _media_path(path)
    if full is None or not full.exists():
        return reply(404, "not found")
    if req.method == "PROPFIND":
        depth = (req.headers.get("Depth") or "infinity").strip()
        if depth not in ("0", "1"):
            return reply(403, '<?xml version="1.0" encoding="utf-8"?><D:error xmlns:D="DAV:"><D:propfind-finite-depth/></D:error>',
                         {"Content-Type": "application/xml; charset=utf-8"})
        parts = [_dav_response(path, full, full.is_dir())]
        if depth == "1" and full.is_dir():
            for child in sorted(full.iterdir()):
                if not child.name.startswith("."):
                    parts.append(_dav_response(path.rstrip("/") + "/" + child.name, child, child.is_dir()))
        body = '<?xml version="1.0" encoding="utf-8"?>\n<D:multistatus xmlns:D="DAV:">%s</D:multistatus>' % "".join(parts)
        return reply(207, body, {"Content-Type": "application/xml; charset=utf-8"})
    if req.method in ("GET", "HEAD"):
        if full.is_dir():
            return reply(403, "folder")
        expires = str(int(time.time()) + 4 * 3600)
        location = "https://%s/download%s?e=%s&s=%s" % (DAV_REDIRECT, urllib.parse.quote(path), expires,
                                                        sign("dav", path, expires))
        return reply(302, b"", {"Location": location})
    return reply(405, "method not allowed", {"Allow": "PROPFIND, GET, HEAD"})


def dav_redirect(req):
    if not req.path.startswith("/download/") or req.method not in ("GET", "HEAD"):
        return reply(404, "not found")
    path = req.path[len("/download"):]
    expires, signature = q(req, "e"), q(req, "s")
    if not expires.isdigit() or int(expires) < time.time() or not hmac.compare_digest(signature, sign("dav", path, expires)):
        return reply(403, "link expired")
    full = _media_path(path)
    if full is None or not full.is_file():
        return reply(404, "not found")
    return file_reply(req, full, mime(full.name))


# ---------------------------------------------------------------------------------------------
# PikPak drive API

def _b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def make_token(days=30):
    """A personal access token (JWT, HS256) for the stand-in account."""
    now = int(time.time())
    header = _b64(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    payload = _b64(json.dumps({"iss": "https://" + PIKPAK_API, "sub": PIKPAK_SUBJECT, "aud": PIKPAK_CLIENT,
                               "exp": now + days * 86400, "iat": now, "scope": "cloud_download"}).encode())
    signature = _b64(hmac.new(_secret(), (header + "." + payload).encode(), hashlib.sha256).digest())
    return header + "." + payload + "." + signature


def _token_claims(req):
    auth = req.headers.get("Authorization") or ""
    token = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
    parts = token.split(".")
    if len(parts) != 3:
        return None
    expected = _b64(hmac.new(_secret(), (parts[0] + "." + parts[1]).encode(), hashlib.sha256).digest())
    if not hmac.compare_digest(parts[2], expected):
        return None
    try:
        claims = json.loads(base64.urlsafe_b64decode(parts[1] + "=" * (-len(parts[1]) % 4)))
    except ValueError:
        return None
    if claims.get("exp", 0) <= time.time() or claims.get("aud") != req.headers.get("X-Client-ID"):
        return None
    if not (req.headers.get("X-Device-ID") or "").strip():
        return None
    return claims


def _api_error(status, error, code, description):
    return reply(status, {"error": error, "error_code": code, "error_description": description})


def _iso(seconds):
    return time.strftime("%Y-%m-%dT%H:%M:%S.000+00:00", time.gmtime(seconds))


def _task_view(task):
    progress = min(100, int((time.time() - task["created"]) * 10))
    phase = "PHASE_TYPE_COMPLETE" if progress == 100 else "PHASE_TYPE_RUNNING"
    return {"kind": "drive#task", "id": task["id"], "name": task["name"], "type": "offline", "user_id": PIKPAK_SUBJECT,
            "statuses": [], "status_size": 1, "params": {"url": task["url"]}, "file_id": task["file_id"],
            "file_name": task["name"], "file_size": "0", "message": "Saved" if progress == 100 else "Saving",
            "created_time": _iso(task["created"]), "updated_time": _iso(min(time.time(), task["created"] + 10)),
            "third_task_id": "", "phase": phase, "progress": progress, "icon_link": "", "callback": "", "space": ""}


def drive_api(req):
    claims = _token_claims(req)
    if claims is None:
        return _api_error(401, "unauthenticated", 16, "token invalid or expired")
    if req.path == "/drive/v1/about" and req.method == "GET":
        usage = sum(e["size"] for e in entries())
        return reply(200, {"kind": "drive#about", "quota": {"kind": "drive#quota", "limit": str(6 * 1024 ** 4),
                                                             "usage": str(usage), "usage_in_trash": "0",
                                                             "play_times_limit": "-1", "play_times_usage": "0"},
                           "expires_at": "", "quotas": {}})
    if req.path == "/drive/v1/files" and req.method == "POST":
        if "cloud_download" not in str(claims.get("scope", "")).split():
            return _api_error(403, "insufficient_scope", 8, "cloud_download scope required")
        body = req.json() or {}
        url = (body.get("url") or {}).get("url", "") if isinstance(body.get("url"), dict) else ""
        info_hash, name = _btih(url)
        if body.get("kind") != "drive#file" or body.get("upload_type") != "UPLOAD_TYPE_URL" or info_hash is None:
            return _api_error(400, "invalid_argument", 3, "kind drive#file, upload_type UPLOAD_TYPE_URL and a magnet url needed")
        with _lock:
            state = load_state()
            task = next((t for t in state["pikpak_tasks"] if t["hash"] == info_hash), None)
            if task is None:
                task = {"id": "VN" + sign("pikpak-task", info_hash)[:18].upper(), "hash": info_hash,
                        "name": body.get("name") if body.get("name") and body.get("name") != url else name,
                        "url": url, "created": int(time.time()),
                        "file_id": "VN" + sign("pikpak-file", info_hash)[:18].upper()}
                state["pikpak_tasks"].append(task)
                save_state(state)
        view = _task_view(task)
        return reply(200, {"upload_type": "UPLOAD_TYPE_URL", "url": {"kind": "upload#url"},
                           "file": {"kind": "drive#file", "id": task["file_id"], "name": task["name"],
                                    "phase": view["phase"], "parent_id": body.get("parent_id", "")},
                           "task": view})
    return _api_error(404, "not_found", 5, "no such endpoint")


def write_token():
    path = run_dir() / "pikpak-token.txt"
    try:
        claims = json.loads(base64.urlsafe_b64decode(path.read_text().split(".")[1] + "=="))
        if claims["exp"] > time.time() + 86400:
            return
    except (OSError, ValueError, KeyError, IndexError):
        pass
    path.write_text(make_token() + "\n")


write_token()

HOSTS = {
    "qrcodeapi.115.com": qrcode_api,
    "passportapi.115.com": passport_api,
    "115.com": scan_page,
    "webapi.115.com": web_api,
    "clouddownload.115.com": offline_115,
    CDN_115: cdn_115,
    DAV_HOST: dav,
    DAV_REDIRECT: dav_redirect,
    PIKPAK_API: drive_api,
}
