"""Stand-in services for the app's own servers (see the README, "Stand-ins"), served by standin.py
(handler interface in its docstring: HOSTS maps a host name to handler(req) -> (status, headers, body)
or ("websocket", fn)).

- accounts.example: plain sign-in stand-in. Users live in memory. Password login registers an
  unknown email on first use (the app has no sign-up) and sets the password of an account that has
  none. An email code is sent nowhere: the stand-in makes a 6-digit code and appends
  "<ms> <email> <challengeID> <code>" to .standin/services/email-codes.log.
- commerce.example: plain billing stand-in. Balance and ledger per account; redemption codes are the
  lines "<code> <seconds>" of .standin/services/redeem-codes.txt (made on first start); each code
  can be redeemed by one account. Billing answers unpaid: checkouts and orders stay "pending",
  isPro stays false.
- subtitles-api.example: plain stand-in (the recognizer cannot be rebuilt). A chunk's cues are
  computed from the posted WAV: one cue per 4 s of audio, its text the file's code or name, the time
  span and the loudness of that span. Each chunk charges its whole seconds of audio from the
  account's balance and is refused with 402 when the balance is short. "Translation" returns the
  source text.
- metadata.example: working replacement over stubs/server/metadata.json (code -> actresses, tags,
  cover); prefixes are the prefixes of its codes; covers are small JPEGs made at run time by ffmpeg.
- player-metadata.example: shared covers. Contributions need a token listed in
  .standin/services/cover-tokens.txt (made on first start); claim gives a lease, upload stores the
  JPEG under its SHA-256, the change feed and the events websocket announce it.
- m1player-commerce.example: pairing, job queue and live channel for remote downloads, and browser
  pairing. A browser (or a test acting as one) creates a pairing with POST /v1/browser-pair, shows
  "link" (https://m1player-commerce.example/pair?id=<id>&key=<base64url AES-256 key>, the form
  BrowserPairLink reads) as a QR code, reads GET /v1/browser-pair/<id> for the sealed configuration once the app
  approved it, and queues magnets with POST /v1/remote115/submit or /v1/remotepikpak/submit
  ({"uid", "token", "magnet"}, the receiver's uid and token from the configuration).
- downloads.example: serves the offline speech model path with 1 MiB of computed bytes; the real
  model's size and checksum cannot be met here.
"""
import base64
import hashlib
import json
import math
import os
import re
import secrets
import struct
import subprocess
import threading
import time

import standin

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(str(standin.RUN_DIR), "services")
os.makedirs(RUN, exist_ok=True)
CODES_LOG = os.path.join(RUN, "email-codes.log")
REDEEM_FILE = os.path.join(RUN, "redeem-codes.txt")
TOKEN_FILE = os.path.join(RUN, "cover-tokens.txt")

lock = threading.RLock()
users = {}          # email -> user
sessions = {}       # token -> (email, expiresAt ms)
challenges = {}     # challengeID -> (email, code)
redeemed = {}       # code -> account id
orders = {}         # orderID -> order
pairings = {}       # uid -> pairing
remote_jobs = {}    # job id -> job
browser_pairs = {}  # id -> browser pairing
channels = {}       # account id -> set of websockets
contributions = {}  # code -> lease
covers = {}         # sha256 -> jpeg bytes
cover_codes = {}    # code -> cover URL
changes = []        # (sequence, code, coverURL)
cover_sockets = set()
rendered = {}       # cover name -> jpeg bytes

OFFERS = [("hours-10", "字幕时长 10 小时", 36000, 990), ("hours-50", "字幕时长 50 小时", 180000, 3990)]


def now_ms():
    return int(time.time() * 1000)


def made_file(path, make):
    if not os.path.exists(path):
        with open(path, "w") as out:
            out.write(make())
    with open(path) as source:
        return [line.split() for line in source if line.strip()]


REDEEM_CODES = {parts[0]: int(parts[1]) for parts in made_file(
    REDEEM_FILE, lambda: "".join("M1R-%s %d\n" % (secrets.token_hex(6).upper(), 3600) for _ in range(50)))}
COVER_TOKENS = {parts[0] for parts in made_file(TOKEN_FILE, lambda: secrets.token_hex(32) + "\n")}
with open(os.path.join(HERE, "metadata.json"), encoding="utf-8") as data:
    METADATA = json.load(data)


def error(status, message, **extra):
    return status, {}, dict(extra, error=message)


def body_json(req):
    value = req.json()
    return value if isinstance(value, dict) else {}


def bearer(req):
    value = req.headers.get("Authorization") or ""
    return value[7:].strip() if value.startswith("Bearer ") else None


def session_user(req):
    """The signed-in user of the request's bearer session, or None."""
    with lock:
        session = sessions.get(bearer(req) or "")
        if session is None or session[1] <= now_ms():
            return None
        return users.get(session[0])


def account_json(user):
    return {"id": user["id"], "email": user["email"], "availableSeconds": user["available"],
            "reservedSeconds": 0, "debtSeconds": 0, "isPro": False, "proExpiresAt": None}


def ledger_add(user, kind, seconds):
    user["ledger"].append({"kind": kind, "deltaSeconds": seconds, "createdAt": now_ms()})


def new_user(email):
    user = {"id": secrets.token_hex(12), "email": email, "password": None, "available": 0, "ledger": []}
    users[email] = user
    return user


def signed_in(user):
    token = secrets.token_hex(32)
    expires = now_ms() + 30 * 24 * 3600 * 1000
    sessions[token] = (user["email"], expires)
    return 200, {}, {"sessionToken": token, "expiresAt": expires, "account": account_json(user)}


# accounts.example

def accounts(req):
    data = body_json(req)
    with lock:
        if req.method == "POST" and req.path == "/v1/site/login":
            email = str(data.get("email", "")).strip().lower()
            password = str(data.get("password", ""))
            if "@" not in email or not password:
                return error(400, "请输入邮箱和密码")
            user = users.get(email) or new_user(email)
            if user["password"] is None:
                user["password"] = hashlib.sha256(password.encode()).hexdigest()
            if user["password"] != hashlib.sha256(password.encode()).hexdigest():
                return error(401, "邮箱或密码错误")
            return signed_in(user)
        if req.method == "POST" and req.path == "/v1/site/code/request":
            email = str(data.get("email", "")).strip().lower()
            if "@" not in email:
                return error(400, "邮箱地址无效")
            challenge = secrets.token_hex(16)
            code = "%06d" % secrets.randbelow(1000000)
            challenges[challenge] = (email, code)
            with open(CODES_LOG, "a") as log:
                log.write("%d %s %s %s\n" % (now_ms(), email, challenge, code))
            return 200, {}, {"challengeID": challenge}
        if req.method == "POST" and req.path == "/v1/site/code/verify":
            challenge = challenges.get(str(data.get("challengeID", "")))
            if challenge is None or challenge[1] != str(data.get("code", "")).strip():
                return error(400, "验证码错误或已过期")
            del challenges[str(data.get("challengeID"))]
            return signed_in(users.get(challenge[0]) or new_user(challenge[0]))
        if req.method == "POST" and req.path == "/v1/site/logout":
            sessions.pop(bearer(req) or "", None)
            return 200, {}, {"ok": True}
        if req.method == "DELETE" and req.path == "/v1/site/account":
            user = session_user(req)
            if user is None:
                return error(401, "登录已失效，请重新登录")
            del users[user["email"]]
            for token in [t for t, s in sessions.items() if s[0] == user["email"]]:
                del sessions[token]
            return 200, {}, {"ok": True}
    return error(404, "接口不存在")


# commerce.example

def commerce(req):
    if req.method == "GET" and req.path == "/v1/creem/catalog":
        return 200, {}, {"enabled": True, "products": [
            {"id": id, "title": title, "amountMinor": amount, "currency": "CNY"} for id, title, _, amount in OFFERS]}
    data = body_json(req)
    with lock:
        user = session_user(req)
        if user is None:
            return error(401, "登录已失效，请重新登录")
        if req.method == "GET" and req.path == "/v1/account":
            return 200, {}, account_json(user)
        if req.method == "GET" and req.path == "/v1/ledger":
            return 200, {}, {"entries": list(reversed(user["ledger"]))}
        if req.method == "POST" and req.path == "/v1/redemption/redeem":
            code = str(data.get("code", "")).strip().upper()
            if code not in REDEEM_CODES:
                return error(404, "兑换码无效")
            already = redeemed.get(code) == user["id"]
            if code in redeemed and not already:
                return error(409, "兑换码已被使用")
            if not already:
                redeemed[code] = user["id"]
                user["available"] += REDEEM_CODES[code]
                ledger_add(user, "redemption", REDEEM_CODES[code])
            return 200, {}, {"account": account_json(user), "grantedSeconds": REDEEM_CODES[code],
                             "alreadyRedeemed": already}
        if req.method == "POST" and req.path == "/v1/creem/checkouts":
            offer = next((o for o in OFFERS if o[0] == data.get("productID")), None)
            if offer is None:
                return error(404, "商品不存在")
            order = "M1CRM" + secrets.token_hex(16)
            orders[order] = {"account": user["id"], "product": offer[0], "status": "pending"}
            return 200, {}, {"orderID": order, "checkoutURL": "https://checkout.creem.io/pay/" + order}
        match = re.fullmatch(r"/v1/creem/orders/(M1CRM[a-f0-9]{32})", req.path)
        if req.method == "GET" and match:
            order = orders.get(match.group(1))
            if order is None or order["account"] != user["id"]:
                return error(404, "订单不存在")
            return 200, {}, {"order": {"id": match.group(1), "status": order["status"], "grantedSeconds": 0},
                             "account": account_json(user)}
        if req.method == "POST" and req.path == "/v1/creem/portal":
            return 200, {}, {"url": "https://www.creem.io/my-orders/" + user["id"]}
    return error(404, "接口不存在")


# subtitles-api.example

def wav_spans(audio):
    """(seconds, per-4s-span loudness in dBFS) of a 16-bit PCM WAV."""
    if audio[:4] != b"RIFF" or audio[8:12] != b"WAVE":
        raise ValueError("not a WAV")
    position, rate, channels, pcm = 12, 16000, 1, b""
    while position + 8 <= len(audio):
        kind, size = audio[position:position + 4], struct.unpack("<I", audio[position + 4:position + 8])[0]
        chunk = audio[position + 8:position + 8 + size]
        if kind == b"fmt ":
            channels, rate = struct.unpack("<HI", chunk[2:8])
        if kind == b"data":
            pcm = chunk
        position += 8 + size + (size & 1)
    frame = 2 * channels
    spans = []
    step = 4 * rate * frame
    for start in range(0, len(pcm), step):
        part = pcm[start:start + step]
        if len(part) < rate * frame // 10:
            break
        values = struct.unpack("<%dh" % (len(part) // 2), part[:len(part) // 2 * 2])
        power = sum(v * v for v in values) / max(1, len(values))
        spans.append(10 * math.log10(power / 32768.0 ** 2) if power else -96.0)
    return len(pcm) / float(frame * rate), spans


def subtitles(req):
    data = body_json(req)
    with lock:
        user = session_user(req)
        if user is None:
            return error(401, "字幕账户登录已失效")
        if req.method == "POST" and req.path == "/v1/subtitles/chunk":
            try:
                seconds, spans = wav_spans(base64.b64decode(str(data.get("audio", ""))))
            except ValueError:
                return error(400, "音频格式无效")
            charge = int(math.ceil(seconds))
            if charge > user["available"]:
                return error(402, "字幕时长不足，请先兑换或购买")
            user["available"] -= charge
            ledger_add(user, "caption", -charge)
            file = data.get("file") if isinstance(data.get("file"), dict) else {}
            label = file.get("code") or file.get("name") or "M1Player"
            segments = []
            for index, level in enumerate(spans[:120]):
                start, end = index * 4.0, min(seconds, index * 4.0 + 4.0)
                segments.append({"start": start, "end": end,
                                 "source": "%s %.1f-%.1f s %.0f dB" % (label, start, end, level),
                                 "zh": "%s 第 %d 句（%.0f 分贝）" % (label, index + 1, level)})
            return 200, {}, {"account": account_json(user), "segments": segments}
        if req.method == "POST" and req.path == "/v1/subtitles/translate":
            return 200, {}, {"translations": [{"id": s.get("id"), "zh": s.get("source")}
                                              for s in data.get("segments") or [] if isinstance(s, dict)]}
    return error(404, "接口不存在")


# metadata.example

def cover_jpeg(name):
    """A small solid-colour poster for name, made once by ffmpeg."""
    if name not in rendered:
        colour = hashlib.sha256(name.encode()).hexdigest()[:6]
        rendered[name] = subprocess.run(
            ["ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=0x%s:s=300x420" % colour,
             "-frames:v", "1", "-f", "image2pipe", "-c:v", "mjpeg", "-"],
            check=True, capture_output=True).stdout
    return rendered[name]


def metadata(req):
    if req.method == "GET" and req.path == "/v1/metadata/prefixes":
        return 200, {}, {"prefixes": sorted({code.rsplit("-", 1)[0].lower() for code in METADATA})}
    if req.method == "POST" and req.path == "/v1/metadata/lookup":
        codes = [str(code) for code in body_json(req).get("codes") or []]
        items = {}
        for code in codes:
            entry = METADATA.get(code)
            if entry is not None:
                items[code] = {"actresses": entry.get("actresses", []), "tags": entry.get("tags", []),
                               "coverURL": "https://metadata.example/covers/%s.jpg" % code if entry.get("cover") else ""}
        return 200, {}, {"items": items, "missing": [code for code in codes if code not in items]}
    match = re.fullmatch(r"/covers/(.+)\.jpg", req.path)
    if req.method == "GET" and match and METADATA.get(match.group(1), {}).get("cover"):
        return 200, {"Content-Type": "image/jpeg"}, cover_jpeg(match.group(1))
    return error(404, "接口不存在")


# player-metadata.example

def cover_events(ws):
    with lock:
        cover_sockets.add(ws)
    try:
        ws.send_text(json.dumps({"type": "ready"}))
        while True:
            message = ws.recv()
            if message is None:
                break
            if message == "ping":
                ws.send_text("pong")
    finally:
        with lock:
            cover_sockets.discard(ws)


def announce(sockets, message):
    for ws in list(sockets):
        try:
            ws.send_text(json.dumps(message))
        except Exception:
            pass


def player_metadata(req):
    if req.path == "/v1/covers/events":
        return "websocket", cover_events
    if req.method == "GET" and req.path == "/v1/covers/changes":
        after = int((req.query.get("after") or ["0"])[0])
        with lock:
            page = [c for c in changes if c[0] > after][:100]
            more = len([c for c in changes if c[0] > after]) > len(page)
        return 200, {}, {"items": [{"sequence": s, "code": c, "coverURL": u} for s, c, u in page],
                         "hasMore": more, "cursor": page[-1][0] if page else after}
    match = re.fullmatch(r"/covers/([a-f0-9]{64})\.jpg", req.path)
    if req.method == "GET" and match:
        with lock:
            image = covers.get(match.group(1))
        return (200, {"Content-Type": "image/jpeg"}, image) if image else error(404, "封面不存在")
    match = re.fullmatch(r"/v1/cover-contributions/([A-Z0-9]{2,16}-[0-9]{2,8}[A-Z]?)", req.path)
    if not match:
        return error(404, "接口不存在")
    code = match.group(1)
    token = bearer(req)
    if token not in COVER_TOKENS:
        return error(401, "共享封面令牌无效")
    with lock:
        lease = contributions.get(code)
        if lease and lease["until"] <= time.time():
            del contributions[code]
            lease = None
        if req.method == "POST":
            if code in cover_codes:
                return 200, {}, {"status": "exists", "coverURL": cover_codes[code]}
            if lease and lease["token"] != token:
                return 409, {"Retry-After": str(int(lease["until"] - time.time()) + 1)}, {"error": "封面正由他人补图"}
            contributions[code] = {"lease": secrets.token_hex(32), "token": token, "until": time.time() + 600}
            return 200, {}, {"status": "claimed", "lease": contributions[code]["lease"]}
        if not lease or lease["lease"] != req.headers.get("X-Cover-Lease") or lease["token"] != token:
            return error(409, "封面租约无效")
        del contributions[code]
        if req.method == "DELETE":
            return 200, {}, {"ok": True}
        if req.method != "PUT" or not req.body.startswith(b"\xff\xd8") or len(req.body) > 512000:
            contributions[code] = lease
            return error(400, "封面图片无效")
        digest = hashlib.sha256(req.body).hexdigest()
        covers[digest] = req.body
        cover_codes[code] = "https://player-metadata.example/covers/%s.jpg" % digest
        changes.append((len(changes) + 1, code, cover_codes[code]))
        announce(cover_sockets, {"type": "covers_changed"})
        return 200, {}, {"coverURL": cover_codes[code]}


# m1player-commerce.example

def channel(user):
    def run(ws):
        with lock:
            channels.setdefault(user["id"], set()).add(ws)
        try:
            ws.send_text(json.dumps({"type": "ready"}))
            while ws.recv() is not None:
                pass
        finally:
            with lock:
                channels.get(user["id"], set()).discard(ws)
    return run


def job_json(job):
    return {"id": job["id"], "state": job["state"], "message": job["message"],
            "attempt": job["attempt"], "magnet": job["magnet"]}


def remote(req, provider, action):
    data = body_json(req)
    with lock:
        if action == "submit":
            pairing = pairings.get(str(data.get("uid", "")))
            magnet = str(data.get("magnet", "")).strip()
            if pairing is None or pairing["provider"] != provider or pairing["submitToken"] != data.get("token"):
                return error(403, "浏览器配对已失效", code="PAIRING_REQUIRED")
            if not magnet.startswith("magnet:?"):
                return error(400, "磁力链接无效")
            job = {"id": secrets.token_hex(12), "uid": pairing["uid"], "state": "queued", "message": "",
                   "attempt": None, "magnet": magnet, "createdAt": now_ms()}
            remote_jobs[job["id"]] = job
            announce(channels.get(pairing["account"], set()), {"type": "jobs_changed", "provider": provider})
            return 200, {}, {"ok": True, "id": job["id"]}
        user = session_user(req)
        if user is None:
            return error(401, "登录已失效，请重新登录")
        uid = str(data.get("uid", ""))
        pairing = pairings.get(uid)
        if action == "pair":
            if pairing is not None and pairing["account"] != user["id"]:
                return error(409, "配对已被占用")
            pairings[uid] = {"uid": uid, "provider": provider, "account": user["id"],
                             "submitToken": data.get("submitToken"), "receiveToken": data.get("receiveToken"),
                             "providerAccount": data.get("providerAccount")}
            return 200, {}, {"ok": True}
        if (pairing is None or pairing["account"] != user["id"] or pairing["provider"] != provider
                or pairing["receiveToken"] != data.get("receiveToken")):
            return error(403, "浏览器配对已失效", code="PAIRING_REQUIRED")
        mine = sorted((j for j in remote_jobs.values() if j["uid"] == uid), key=lambda j: j["createdAt"])
        if action == "revoke":
            del pairings[uid]
            for job in mine:
                del remote_jobs[job["id"]]
            return 200, {}, {"ok": True}
        if action == "list":
            return 200, {}, {"items": [job_json(j) for j in reversed(mine)]}
        if action == "claim":
            job = next((j for j in mine if j["state"] in ("queued", "claimed")), None)
            if job is not None:
                job.update(state="claimed", attempt=secrets.token_hex(16))
            return 200, {}, {"job": job_json(job) if job else None}
        job = remote_jobs.get(str(data.get("id", "")))
        if job is None or job["uid"] != uid:
            return error(404, "任务不存在")
        if action == "retry":
            if job["state"] not in ("failed", "uncertain"):
                return error(409, "任务状态已变化")
            job.update(state="queued", attempt=None, message="")
            announce(channels.get(user["id"], set()), {"type": "jobs_changed", "provider": provider})
            return 200, {}, {"ok": True}
        if job["attempt"] != data.get("attempt"):
            return error(409, "任务状态已变化")
        if action == "begin" and job["state"] == "claimed":
            job["state"] = "submitting"
            return 200, {}, {"ok": True}
        if action == "complete" and job["state"] == "submitting" and data.get("state") in ("succeeded", "failed", "uncertain"):
            job.update(state=data["state"], message=str(data.get("resultCode", "")))
            return 200, {}, {"ok": True}
        return error(409, "任务状态已变化")


def browser_pair_link(pair_id, key):
    return "https://m1player-commerce.example/pair?id=%s&key=%s" % (pair_id, base64.urlsafe_b64encode(key).decode().rstrip("="))


def m1player_commerce(req):
    match = re.fullmatch(r"/v1/(remote115|remotepikpak)/(pair|claim|begin|complete|list|retry|revoke|submit)", req.path)
    if req.method == "POST" and match:
        return remote(req, "115" if match.group(1) == "remote115" else "pikpak", match.group(2))
    if req.path == "/v1/channel":
        user = session_user(req)
        return ("websocket", channel(user)) if user else error(401, "登录已失效，请重新登录")
    if req.method == "POST" and req.path == "/v1/browser-pair":
        pair_id, key = secrets.token_hex(16), secrets.token_bytes(32)
        with lock:
            browser_pairs[pair_id] = {"status": "pending", "sealedConfig": None, "providers": []}
        return 200, {}, {"id": pair_id, "key": base64.urlsafe_b64encode(key).decode().rstrip("="),
                         "link": browser_pair_link(pair_id, key)}
    match = re.fullmatch(r"/v1/browser-pair/([a-f0-9]{32})", req.path)
    if req.method == "GET" and match:
        with lock:
            pair = browser_pairs.get(match.group(1))
            return (200, {}, dict(pair)) if pair else error(404, "配对不存在")
    if req.method == "POST" and req.path == "/v1/browser-pair/approve":
        data = body_json(req)
        with lock:
            user = session_user(req)
            if user is None:
                return error(401, "登录已失效，请重新登录")
            pair = browser_pairs.get(str(data.get("id", "")))
            if pair is None or pair["status"] != "pending":
                return error(404, "配对二维码已失效，请刷新")
            receivers = [r for r in data.get("receivers") or [] if isinstance(r, dict)]
            for receiver in receivers:
                pairing = pairings.get(str(receiver.get("uid", "")))
                if (pairing is None or pairing["account"] != user["id"] or pairing["provider"] != receiver.get("provider")
                        or pairing["receiveToken"] != receiver.get("receiveToken")):
                    return error(403, "本机接收尚未登记，请稍后重试", code="PAIRING_REQUIRED")
            if not receivers or not data.get("sealedConfig"):
                return error(400, "配对数据无效")
            pair.update(status="approved", sealedConfig=data["sealedConfig"],
                        providers=[r.get("provider") for r in receivers])
        return 200, {}, {"ok": True}
    return error(404, "接口不存在")


# downloads.example

def downloads(req):
    if req.method in ("GET", "HEAD") and req.path == "/downloads/models/ggml-base-q5_1.bin":
        if "model" not in rendered:
            rendered["model"] = b"".join(hashlib.sha256(b"m1whisper stand-in %d" % i).digest() for i in range(32768))
        return 200, {"Content-Type": "application/octet-stream"}, rendered["model"]
    return error(404, "文件不存在")


HOSTS = {
    "accounts.example": accounts,
    "commerce.example": commerce,
    "subtitles-api.example": subtitles,
    "metadata.example": metadata,
    "player-metadata.example": player_metadata,
    "m1player-commerce.example": m1player_commerce,
    "downloads.example": downloads,
}
