#!/usr/bin/env python3
"""Stand-in for the two HTTPS services the app talks to, which can't be had here (the assistant and
the messenger), with a plain stand-in for the Google sign-in page. One process on 127.0.0.1, data in
memory. Only the model is missing: the assistant's reply is computed from the prompt and says so.

    python3 stubs/server.py --port 8080 [--seed stubs/seed.json] [--user name:password ...]
        [--min-version N] [--latest N] [--important] [--notes TEXT] [--apk URL] [--message TEXT]

The app's HTTP client is pointed here so that https://HOST/PATH?Q arrives as
http://127.0.0.1:PORT/HOST/PATH?Q; the first path segment names the service.
"""

import argparse
import email.parser
import email.policy
import itertools
import json
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

ASSISTANT = "assistant.app-service.example"
MESSENGER = "messenger.app-service.example"
LOGIN = "login.example"
POWERS = ("rename", "avatar", "members", "delete", "threads")
BUMP_WINDOW = 5      # seconds between two bumps that pair
ONLINE_WINDOW = 60   # seconds since a user was last seen for them to count as online
QUEUE_WINDOW = 30    # seconds a roulette waiter stays queued without polling


class Refused(Exception):
    """A refusal: args are the HTTP status and the error text."""


def need(cond, status, error):
    if not cond:
        raise Refused(status, error)


def stamp(t):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(t))


def flag(v):
    return v in (True, 1, "1", "true")


def text(r, key):
    return str(r.get(key, "")).strip()


def number(v):
    try:
        return int(v)
    except (TypeError, ValueError):
        return 0


lock = threading.Lock()
ids = itertools.count(1)
users = {}          # id -> {id, username, password, avatar (mime, bytes) or None, seen}
tokens = {}         # token -> user id
dialogs = {}        # assistant chat id -> {id, uid, title, messages}
images = {}         # image name -> (uid, mime, bytes)
chats = {}          # messenger chat id -> {id, kind, title, members, room, owner, admins, threads, ...}
messages = {}       # message id -> {id, chat, uid, body, reply_to, file, reactions, at}
files = {}          # file id -> {id, name, mime, data}
requests = {}       # contact request id -> (from uid, to uid)
blocks = set()      # (blocker, blocked)
nicknames = {}      # (uid, peer) -> nickname
local_avatars = {}  # (uid, peer) -> (mime, bytes)
calls = {}          # call id -> {id, kind, ref_id, caller, status, video, states {uid: state}}
signals = []        # {id, call, from_user, to_user, signal, payload}
queue = {}          # roulette: waiting uid -> last poll time
paired = {}         # roulette: uid -> chat id not yet reported
bumps = {}          # uid -> time of the last bump
bumped = {}         # uid -> bump answer not yet reported
version = {}


# --- people and chats ---

def add_user(name, password=None):
    u = {"id": next(ids), "username": name, "password": password, "avatar": None, "seen": 0}
    users[u["id"]] = u
    return u


def user_named(name):
    return next((u for u in users.values() if u["username"].lower() == name.strip().lower()), None)


def issue_token(uid):
    token = secrets.token_hex(32)
    tokens[token] = uid
    return token


def new_chat(kind, title="", members=(), **extra):
    c = {"id": next(ids), "kind": kind, "title": title, "members": list(members), "msgs": [],
         "read": {}, "cleared": {}, **extra}
    chats[c["id"]] = c
    return c


def direct_between(a, b, create=True):
    for c in chats.values():
        if c["kind"] == "direct" and set(c["members"]) == {a, b}:
            return c
    return new_chat("direct", members=(a, b)) if create else None


def members_of(c):
    return chats[c["room"]]["members"] if c["kind"] == "thread" else c["members"]


def chat_for(uid, kind, cid):
    c = chats.get(number(cid))
    need(c and c["kind"] == kind and uid in members_of(c), 404, "No such chat.")
    return c


def peer_of(c, uid):
    return next((m for m in c["members"] if m != uid), 0)


def blocked_between(a, b):
    return (a, b) in blocks or (b, a) in blocks


def powers(room, uid):
    if room["owner"] == uid:
        return {p: True for p in POWERS}
    return dict(room["admins"].get(uid) or {p: False for p in POWERS})


def room_detail(room, uid):
    members = [{"id": m, "username": users[m]["username"], "owner": m == room["owner"], "admin": m in room["admins"],
                **{"can_" + k: v for k, v in powers(room, m).items()}} for m in room["members"]]
    return {"room": {"id": room["id"], "title": room["title"]},
            "powers": {"owner": room["owner"] == uid, **powers(room, uid)}, "members": members,
            "threads": [{"id": t, "title": chats[t]["title"]} for t in room["threads"]]}


def chat_name(c, uid):
    if c["kind"] == "direct":
        peer = peer_of(c, uid)
        return nicknames.get((uid, peer)) or users[peer]["username"]
    return c["title"] or c["kind"].capitalize()


def visible(c, uid):
    start = c["cleared"].get(uid, 0)
    return [messages[m] for m in c["msgs"] if m > start]


def reactions(m, uid):
    return [{"emoji": e, "count": len(who), "mine": uid in who} for e, who in m["reactions"].items() if who]


def preview(m):
    return m["body"] or (files[m["file"]]["name"] if m["file"] else "")


def line(m, uid):
    out = {"id": m["id"], "mine": m["uid"] == uid, "author": users[m["uid"]]["username"],
           "body": m["body"], "reply": "", "reactions": reactions(m, uid), "created_at": stamp(m["at"])}
    if m["reply_to"] in messages:
        out["reply"] = preview(messages[m["reply_to"]])
    if m["file"]:
        f = files[m["file"]]
        out["file"] = {"id": f["id"], "name": f["name"], "mime": f["mime"]}
    return out


def can_send(c, uid):
    return not (c["kind"] == "direct" and blocked_between(uid, peer_of(c, uid)))


def post(c, uid, body, reply_to=0, file=None):
    m = {"id": next(ids), "chat": c["id"], "uid": uid, "body": body, "reply_to": number(reply_to),
         "file": file, "reactions": {}, "at": time.time()}
    if m["reply_to"] not in c["msgs"]:
        m["reply_to"] = 0
    messages[m["id"]] = m
    c["msgs"].append(m["id"])
    c["read"][uid] = m["id"]
    return m


def presence(uid):
    seen = users[uid]["seen"]
    online = time.time() - seen < ONLINE_WINDOW
    shown = "online" if online else ("last seen " + stamp(seen) + " UTC" if seen else "not seen yet")
    return {"online": online, "text": shown, "seen_at": stamp(seen) if seen else ""}


def call_json(call, uid):
    return {"id": call["id"], "kind": call["kind"], "ref_id": call["ref_id"], "caller_id": call["caller"],
            "status": call["status"], "state": call["states"].get(uid, ""), "video": call["video"],
            "caller_name": users[call["caller"]]["username"],
            "members": [{"id": m, "username": users[m]["username"], "state": s} for m, s in call["states"].items()]}


# --- assistant ---

def a_login(r):
    u = user_named(text(r, "username"))
    need(u and u["password"] and u["password"] == r.get("password"),
         401, "Wrong username or password.")
    return {"token": issue_token(u["id"]), "username": u["username"]}


def a_logout(r):
    tokens.pop(r.token, None)
    return {}


def new_dialog(uid, title="New chat", lines=()):
    d = {"id": next(ids), "uid": uid, "title": title,
         "messages": [{"id": next(ids), "role": role, "text": said, "image": ""} for role, said in lines]}
    dialogs[d["id"]] = d
    return d


def a_chats(r):
    if r.method == "POST":
        d = new_dialog(r.uid)
        return {"chat": {"id": d["id"], "title": d["title"]}}
    mine = sorted((d for d in dialogs.values() if d["uid"] == r.uid), key=lambda d: -d["id"])
    return {"chats": [{"id": d["id"], "title": d["title"]} for d in mine]}


def own_dialog(r, cid):
    d = dialogs.get(number(cid))
    need(d and d["uid"] == r.uid, 404, "No such chat.")
    return d


def a_chat(r):
    return {"messages": own_dialog(r, r.q.get("id"))["messages"]}


def a_send(r):
    prompt = text(r, "prompt")
    image = r.files.get("image")
    need(prompt or image, 400, "Write something first.")
    d = new_dialog(r.uid) if number(r.get("chat_id")) == 0 else own_dialog(r, r.get("chat_id"))
    if not d["messages"]:
        d["title"] = (prompt or "Photo")[:40]
    name = ""
    if image:
        name = secrets.token_hex(8)
        images[name] = (r.uid, image[1], image[2])
    d["messages"].append({"id": next(ids), "role": "user", "text": prompt, "image": name})
    words = prompt.split()
    reply = "Stand-in reply (no model here): you wrote %d word%s" % (len(words), "" if len(words) == 1 else "s")
    reply += (": " + " ".join(words[:12]) + (" …" if len(words) > 12 else ".")) if words else "."
    if image:
        reply += " You sent a photo of %d bytes (%s)." % (len(image[2]), image[1])
    d["messages"].append({"id": next(ids), "role": "assistant", "text": reply, "image": ""})
    return {"chat_id": d["id"], "messages": d["messages"]}


def a_image(r):
    img = images.get(r.q.get("name", ""))
    need(img and img[0] == r.uid, 404, "No such photo.")
    return (200, img[1], img[2])


# --- messenger ---

def m_chats(r):
    rows = []
    for c in chats.values():
        if r.uid not in members_of(c):
            continue
        shown = visible(c, r.uid)
        if c["kind"] == "direct" and r.uid in c["cleared"] and not shown:  # deleted, nothing new
            continue
        last = shown[-1] if shown else None
        rows.append({"kind": c["kind"], "id": c["id"], "name": chat_name(c, r.uid),
                     "preview": preview(last) if last else "",
                     "unread": bool(last and last["uid"] != r.uid and c["read"].get(r.uid, 0) < last["id"]),
                     "last_id": last["id"] if last else 0})
    rows.sort(key=lambda row: (row["last_id"], row["id"]), reverse=True)
    return {"chats": rows}


def m_version(r):
    return dict(version)


def m_messages(r):
    c = chat_for(r.uid, r.q.get("kind", ""), r.q.get("id"))
    shown = visible(c, r.uid)
    if c["msgs"]:
        c["read"][r.uid] = c["msgs"][-1]
    out = {"messages": [line(m, r.uid) for m in shown], "can_send": can_send(c, r.uid), "blocked": False,
           "can_delete": False, "title": chat_name(c, r.uid),
           "members": [{"id": m, "username": users[m]["username"]} for m in members_of(c) if m != r.uid]}
    if c["kind"] == "direct":
        peer = peer_of(c, r.uid)
        out.update(presence=presence(peer), peer_id=peer, blocked=(r.uid, peer) in blocks,
                   nickname=nicknames.get((r.uid, peer), ""))
    if c["kind"] in ("room", "thread"):
        room = c if c["kind"] == "room" else chats[c["room"]]
        out.update(room_id=room["id"], can_delete=powers(room, r.uid)["delete"])
    return out


def m_send(r):
    c = chat_for(r.uid, r.get("kind"), r.get("id"))
    body = text(r, "body")
    need(body, 400, "Write something first.")
    need(can_send(c, r.uid), 403, "You cannot write in this chat.")
    return {"message": line(post(c, r.uid, body, r.get("reply_to")), r.uid)}


def m_upload(r):
    c = chat_for(r.uid, r.get("kind"), r.get("id"))
    part = r.files.get("file")
    need(part is not None, 400, "No file was sent.")
    need(can_send(c, r.uid), 403, "You cannot write in this chat.")
    f = {"id": next(ids), "name": part[0] or "file", "mime": part[1], "data": part[2]}
    files[f["id"]] = f
    return {"message": line(post(c, r.uid, "", r.get("reply"), f["id"]), r.uid)}


def m_file(r):
    f = files.get(number(r.q.get("id")))  # readable from every chat it was sent or forwarded to
    need(f and any(m["file"] == f["id"] and r.uid in members_of(chats[m["chat"]]) for m in messages.values()),
         404, "No such file.")
    return (200, f["mime"], f["data"])


def message_in(c, mid):
    need(number(mid) in c["msgs"], 404, "No such message.")
    return messages[number(mid)]


def m_forward(r):
    src = chat_for(r.uid, r.get("from_kind"), r.get("from_id"))
    m = message_in(src, r.get("message"))
    dst = chat_for(r.uid, r.get("to_kind"), r.get("to_id"))
    need(can_send(dst, r.uid), 403, "You cannot write in this chat.")
    return {"message": line(post(dst, r.uid, m["body"], 0, m["file"]), r.uid)}


def m_react(r):
    c = chat_for(r.uid, r.get("kind"), r.get("id"))
    m = message_in(c, r.get("message"))
    emoji = text(r, "emoji")
    need(emoji, 400, "No reaction given.")
    who = m["reactions"].setdefault(emoji, set())
    who.symmetric_difference_update({r.uid})
    return {"reactions": reactions(m, r.uid)}


def known_peer(r, peer):
    u = users.get(number(peer))
    need(u and u["id"] != r.uid, 404, "No such person.")
    return u["id"]


def m_alias(r):
    action = r.get("action")
    if action == "nickname":
        peer = known_peer(r, r.get("peer"))
        nick = text(r, "nickname")
        if nick:
            nicknames[(r.uid, peer)] = nick
        else:
            nicknames.pop((r.uid, peer), None)
    elif action == "avatar":
        photo = r.files.get("photo")
        need(photo is not None, 400, "No photo was sent.")
        local_avatars[(r.uid, known_peer(r, r.get("peer")))] = (photo[1], photo[2])
    elif action in ("block", "unblock"):
        pair = (r.uid, known_peer(r, r.get("peer")))
        blocks.add(pair) if action == "block" else blocks.discard(pair)
    elif action == "delete":
        c = chat_for(r.uid, r.get("kind"), r.get("id"))
        if c["kind"] in ("direct", "thread"):
            c["cleared"][r.uid] = c["msgs"][-1] if c["msgs"] else 0
        else:
            need(c.get("owner") != r.uid, 403, "The creator cannot leave the group.")
            c["members"].remove(r.uid)
            c.get("admins", {}).pop(r.uid, None)
    else:
        raise Refused(400, "Unknown action.")
    return {}


def m_block(r):
    c = chat_for(r.uid, "direct", r.get("id"))
    pair = (r.uid, peer_of(c, r.uid))
    blocks.add(pair) if r.get("action") == "block" else blocks.discard(pair)
    return {"blocked": pair in blocks}


def m_rooms(r):
    title = text(r, "title")
    need(title, 400, "Give the group a name.")
    return room_detail(new_chat("room", title, [r.uid], owner=r.uid, admins={}, threads=[], avatar=None), r.uid)


NEEDS = {"rename": "rename", "avatar": "avatar", "add_member": "members", "remove_member": "members",
         "thread": "threads", "delete_message": "delete", "appoint": "owner", "powers": "owner", "remove_admin": "owner"}


def m_room(r):
    room = chat_for(r.uid, "room", r.q.get("id") or r.get("id"))
    if r.method == "GET":
        return room_detail(room, r.uid)
    action, target, title = r.get("action"), number(r.get("user_id")), text(r, "title")
    need(action in NEEDS, 400, "Unknown action.")
    mine = {"owner": room["owner"] == r.uid, **powers(room, r.uid)}
    need(mine[NEEDS[action]], 403, "You do not have that power in this group.")
    if action in ("appoint", "powers", "remove_admin", "remove_member"):
        need(target in room["members"] and target != room["owner"], 404, "No such member.")
    if action in ("rename", "thread"):
        need(title, 400, "Give it a name.")
    if action == "rename":
        room["title"] = title
    elif action == "avatar":
        need("avatar" in r.files, 400, "No photo was sent.")
        room["avatar"] = r.files["avatar"][1:]
    elif action == "add_member":
        u = user_named(text(r, "username"))
        need(u, 404, "No such user.")
        need(u["id"] not in room["members"], 400, "Already a member.")
        room["members"].append(u["id"])
    elif action == "remove_member":
        need(mine["owner"] or target not in room["admins"], 403, "Only the creator removes an admin.")
        room["members"].remove(target)
        room["admins"].pop(target, None)
    elif action == "appoint":
        room["admins"][target] = {p: True for p in POWERS}
    elif action == "powers":
        need(target in room["admins"], 400, "Appoint this member first.")
        room["admins"][target] = {p: flag(r.get("can_" + p)) for p in POWERS}
    elif action == "remove_admin":
        room["admins"].pop(target, None)
    elif action == "thread":
        room["threads"].append(new_chat("thread", title, room=room["id"])["id"])
    else:  # delete_message, from the room itself or one of its threads
        c = room
        if r.get("scope") == "thread":
            need(number(r.get("thread_id")) in room["threads"], 404, "No such thread.")
            c = chats[number(r.get("thread_id"))]
        m = message_in(c, r.get("message_id"))
        c["msgs"].remove(m["id"])
        del messages[m["id"]]
    return room_detail(room, r.uid)


def m_people(r):
    if r.method == "GET":
        return {"incoming": [{"id": rid, "username": users[a]["username"]}
                             for rid, (a, b) in requests.items() if b == r.uid]}
    action = r.get("action")
    if action == "accept":
        req = requests.get(number(r.get("request_id")))
        need(req and req[1] == r.uid, 404, "No such request.")
        del requests[number(r.get("request_id"))]
        return {"direct_id": direct_between(req[0], r.uid)["id"], "name": users[req[0]]["username"]}
    u = user_named(text(r, "username"))
    need(u and u["id"] != r.uid, 404, "No such user.")
    known = direct_between(r.uid, u["id"], create=False)
    if action == "open":
        need(known is not None, 403, "Add this contact first.")
        return {"direct_id": known["id"], "name": u["username"]}
    need(action == "request", 400, "Unknown action.")
    need(known is None, 400, "Already a contact.")
    rid = next((rid for rid, req in requests.items() if req == (r.uid, u["id"])), None) or next(ids)
    requests[rid] = (r.uid, u["id"])
    return {"request_id": rid, "direct_id": 0}


def m_calls(r):
    if r.method == "GET" and "id" not in r.q:
        return {"calls": [call_json(c, r.uid) for c in calls.values()
                          if c["status"] == "ringing" and c["states"].get(r.uid) == "invited"]}
    action = r.get("action")
    if action == "start":
        return start_call(r)
    call = calls.get(number(r.q.get("id") or r.get("call_id")))
    need(call and r.uid in call["states"], 404, "No such call.")
    states = call["states"]
    if r.method == "GET":
        since = number(r.q.get("since"))
        return {"call": call_json(call, r.uid), "signals": [
            {k: s[k] for k in ("id", "from_user", "to_user", "signal", "payload")}
            for s in signals if s["call"] == call["id"] and s["to_user"] == r.uid and s["id"] > since]}
    if action == "accept":
        need(call["status"] != "ended", 400, "The call has ended.")
        states[r.uid], call["status"] = "joined", "active"
    elif action == "decline":
        states[r.uid] = "declined"
        if call["kind"] == "direct" or not any(s in ("invited", "joined") for m, s in states.items() if m != call["caller"]):
            call["status"] = "ended"
    elif action == "end":
        states[r.uid], call["status"] = "left", "ended"
    elif action == "signal":
        to = number(r.get("to_user"))
        need(to in states, 404, "No such member.")
        signals.append({"id": next(ids), "call": call["id"], "from_user": r.uid, "to_user": to,
                        "signal": str(r.get("signal", "")), "payload": str(r.get("payload", ""))})
    else:
        raise Refused(400, "Unknown action.")
    return {"call": call_json(call, r.uid)}


def start_call(r):
    """A direct call rings the peer; a group call rings the room members asked for (all when none)."""
    if r.get("kind") == "direct":
        c = chat_for(r.uid, "direct", r.get("id"))
        need(can_send(c, r.uid), 403, "You cannot call this person.")
        others = [peer_of(c, r.uid)]
    else:
        need(r.get("kind") == "group", 400, "Unknown call kind.")
        c = chat_for(r.uid, "room", r.get("id"))
        asked = [number(u) for u in r.get("users") or []]
        others = [m for m in c["members"] if m != r.uid and (not asked or m in asked)]
    need(others, 400, "Nobody to call.")
    call = {"id": next(ids), "kind": r.get("kind"), "ref_id": c["id"], "caller": r.uid, "status": "ringing",
            "video": flag(r.get("video")), "states": {r.uid: "joined", **{m: "invited" for m in others}}}
    calls[call["id"]] = call
    return {"call": call_json(call, r.uid)}


def m_roulette(r):
    action, now = r.get("action"), time.time()
    for uid, t in list(queue.items()):
        if now - t > QUEUE_WINDOW:
            del queue[uid]
    if action == "leave":
        queue.pop(r.uid, None)
        paired.pop(r.uid, None)
        return {"waiting": False, "pair_id": 0}
    need(action in ("join", "poll"), 400, "Unknown action.")
    if r.uid in paired:
        return {"waiting": False, "pair_id": paired.pop(r.uid)}
    if action == "poll":
        if r.uid in queue:
            queue[r.uid] = now
        return {"waiting": r.uid in queue, "pair_id": 0}
    other = next((uid for uid in queue if uid != r.uid and not blocked_between(uid, r.uid)), None)
    if other is None:
        queue[r.uid] = now
        return {"waiting": True, "pair_id": 0}
    del queue[other]
    c = new_chat("roulette", "Roulette", (other, r.uid))
    paired[other] = c["id"]
    return {"waiting": False, "pair_id": c["id"]}


def m_bump(r):
    act, now = r.get("act"), time.time()
    # An unpaired bump stays open ("waiting") for BUMP_WINDOW seconds, while its bumper polls.
    if act == "poll":
        waiting = now - bumps.get(r.uid, 0) <= BUMP_WINDOW
        return bumped.pop(r.uid, None) or {"paired": False, "waiting": waiting, "direct_id": 0, "name": ""}
    need(act == "bump", 400, "Unknown act.")
    bumped.pop(r.uid, None)
    other = next((uid for uid, t in bumps.items() if uid != r.uid and now - t <= BUMP_WINDOW), None)
    if other is None:
        bumps[r.uid] = now
        return {"paired": False, "waiting": True, "direct_id": 0, "name": ""}
    del bumps[other]
    c = direct_between(r.uid, other)
    bumped[other] = {"paired": True, "direct_id": c["id"], "name": users[r.uid]["username"]}
    return {"paired": True, "direct_id": c["id"], "name": users[other]["username"]}


def m_profile(r):
    u = users[r.uid]
    if "avatar" in r.files:
        u["avatar"] = r.files["avatar"][1:]
    elif r.method == "POST":
        name = text(r, "username")
        need(name, 400, "Give a name.")
        other = user_named(name)
        need(other is None or other is u, 409, "That name is taken.")
        u["username"] = name
    return {"id": u["id"], "username": u["username"], "avatar": u["avatar"] is not None}


def m_avatar(r):
    need(users[r.uid]["avatar"], 404, "No avatar.")
    return (200,) + users[r.uid]["avatar"]


def google_start(r):
    name = (r.q.get("user") or "google-user").strip()
    u = user_named(name) or add_user(name)
    location = "syvitro://oauth?token=%s&username=%s" % (issue_token(u["id"]), quote(u["username"]))
    return (302, location, b"")


A, M = ASSISTANT + "/api/", MESSENGER + "/api/"
ROUTES = {  # host/path -> handler
    A + "login.php": a_login, A + "logout.php": a_logout, A + "chats.php": a_chats, A + "chat.php": a_chat,
    A + "send.php": a_send, A + "image.php": a_image, M + "chats.php": m_chats, M + "version.php": m_version,
    M + "messages.php": m_messages, M + "alias.php": m_alias, M + "room.php": m_room, M + "block.php": m_block,
    M + "upload.php": m_upload, M + "forward.php": m_forward, M + "react.php": m_react, M + "calls.php": m_calls,
    M + "people.php": m_people, M + "bump.php": m_bump, M + "profile.php": m_profile, M + "rooms.php": m_rooms,
    M + "roulette.php": m_roulette, M + "send.php": m_send, MESSENGER + "/file.php": m_file,
    MESSENGER + "/me-avatar.php": m_avatar, LOGIN + "/google-start.php": google_start,
}
NO_TOKEN = (a_login, m_version, google_start)


# --- HTTP ---

def parse_multipart(ctype, data):
    """Form fields and files of a multipart/form-data body: ({name: text}, {name: (filename, mime, bytes)})."""
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + data)
    fields, uploads = {}, {}
    for part in msg.iter_parts():
        name = part.get_param("name", header="content-disposition")
        payload = part.get_payload(decode=True) or b""
        if part.get_filename() is not None:
            uploads[name] = (part.get_filename(), part.get_content_type(), payload)
        else:
            fields[name] = payload.decode("utf-8", "replace")
    return fields, uploads


class Req:
    """One request: method, q (query), body (JSON object or form fields), files, uid and token."""
    def get(self, key, default=None):
        return self.body.get(key, default)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def answer(self, method):
        url = urlsplit(self.path)
        r = Req()
        r.method, r.body, r.files, r.uid, r.token = method, {}, {}, 0, None
        r.q = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            ctype = self.headers.get("Content-Type", "")
            if ctype.startswith("multipart/form-data"):
                r.body, r.files = parse_multipart(ctype, data)
            elif data.strip():
                r.body = json.loads(data)
                need(isinstance(r.body, dict), 400, "Send a JSON object.")
            route = ROUTES.get(url.path.lstrip("/"))
            need(route, 404, "No such page.")
            with lock:
                if route not in NO_TOKEN:
                    r.token = self.headers.get("Authorization", "").removeprefix("Bearer ").strip()
                    r.uid = tokens.get(r.token, 0)
                    need(r.uid, 401, "Sign in required.")
                    users[r.uid]["seen"] = time.time()
                out = route(r)
        except Refused as e:
            out = (e.args[0], {"ok": False, "error": e.args[1]})
        except ValueError:
            out = (400, {"ok": False, "error": "Bad request."})
        if isinstance(out, dict):
            out = (200, {"ok": True, **out})
        if isinstance(out[1], dict):
            out = (out[0], "application/json; charset=utf-8", json.dumps(out[1]).encode())
        status, header, data = out  # header: the content type, or the Location of a redirect
        self.send_response(status)
        self.send_header("Location" if status == 302 else "Content-Type", header)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def load_seed(path):
    """Seed file: {"users": {name: password}, "contacts": [[a, b]], "rooms": [{"title", "owner",
    "members": [names], "threads": [titles]}], "messages": [{"from", "to" (a user) or "room"
    (a title, with an optional "thread" title), "body"}], "assistant": [{"user", "title",
    "messages": [[role, text]]}]}. Every part is optional."""
    with open(path, encoding="utf-8") as f:
        seed = json.load(f)
    for name, password in seed.get("users", {}).items():
        add_user(name, password)
    for a, b in seed.get("contacts", []):
        direct_between(user_named(a)["id"], user_named(b)["id"])
    rooms = {}
    for spec in seed.get("rooms", []):
        owner = user_named(spec["owner"])["id"]
        room = new_chat("room", spec["title"], [owner] + [user_named(n)["id"] for n in spec.get("members", [])],
                        owner=owner, admins={}, threads=[], avatar=None)
        room["threads"] = [new_chat("thread", t, room=room["id"])["id"] for t in spec.get("threads", [])]
        rooms[spec["title"]] = room
    for m in seed.get("messages", []):
        uid = user_named(m["from"])["id"]
        c = direct_between(uid, user_named(m["to"])["id"]) if "to" in m else rooms[m["room"]]
        if m.get("thread"):
            c = next(chats[t] for t in c["threads"] if chats[t]["title"] == m["thread"])
        post(c, uid, m["body"])
    for spec in seed.get("assistant", []):
        new_dialog(user_named(spec["user"])["id"], spec.get("title", "Chat"), spec.get("messages", []))


def main():
    p = argparse.ArgumentParser(description="Stand-in for the app's services, on 127.0.0.1.")
    p.add_argument("--port", type=int, default=8080)
    p.add_argument("--seed")
    p.add_argument("--user", action="append", default=[], help="name:password")
    p.add_argument("--min-version", type=int, default=1)
    p.add_argument("--latest", type=int, default=19)
    p.add_argument("--important", action="store_true")
    p.add_argument("--notes", default="")
    p.add_argument("--apk")
    p.add_argument("--message")
    a = p.parse_args()
    version.update(min_version=a.min_version, latest=a.latest, important=a.important, notes=a.notes)
    version.update({k: v for k, v in (("apk", a.apk), ("message", a.message)) if v})  # else the app's own
    if a.seed:
        load_seed(a.seed)
    for spec in a.user:
        name, _, password = spec.partition(":")
        (user_named(name) or add_user(name))["password"] = password
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("stand-in services listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
