#!/usr/bin/env python3
"""Stand-in for Conqueror's game server, which is not ours: a plain HTTP server on this machine's
loopback that answers every call of teldetra.server.ServerConn and serves the flag images that
TeldetraTools.LoadFlagFromServer asks for. It keeps everything in memory while it runs.

Calls are POSTs of a form to /conqueror/ACTION carrying gamer_key and unique_key; the reply is a
status (":01" done, ":-100" not signed in, ":-402" device registered under another key, ":100"
rematch asked, ":-200" no game, ":-300" no such game) and then JSON.

    python3 stubs/game_server.py [--port 8765]
"""
import argparse
import json
import struct
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

LOCK = threading.Lock()
PLAYERS = {}   # gamer key -> player
DEVICES = {}   # unique (device) key -> gamer key
GAMES = {}     # game id -> game
MODES = ("2", "3")
COUNTER = [0]


def stats(player, mode):
    return player["stats"].setdefault(mode, {"games_played": 0, "won": 0, "cur_strikes": 0})


def player_json(player, mode):
    if player is None:
        return {}
    s = stats(player, mode)
    return {"name": player["name"], "country": player["country"], "games_played": str(s["games_played"]),
            "won": str(s["won"]), "cur_strikes": str(s["cur_strikes"])}


def login_reply(player):
    nodes = [{"ant_name": player["name"], "local": player["country"], "acraon": "0"}]
    for mode in MODES:
        node = {"mode": mode}
        node.update({k: str(v) for k, v in stats(player, mode).items()})
        nodes.append(node)
    return ":01" + json.dumps(nodes)


def game_reply(game, me, other):
    data = {"game_id": game["id"], "game_status": game["status"], "player_turn": game["turn"],
            "specials_on_board": game["board"],
            "game_conqueror_lines_step": [{"game_tag": t} for t in game["lines"]],
            "myself": player_json(me, game["mode"]), "opponent": player_json(other, game["mode"])}
    return ":01" + json.dumps(data)


def other_of(game, player):
    key = game["guest"] if player["key"] == game["host"] else game["host"]
    return PLAYERS.get(key)


def new_game(gid, mode, host, board):
    game = {"id": gid, "mode": mode, "host": host["key"], "guest": None, "status": "4", "board": board,
            "lines": [], "turn": "0", "rematch": [], "rematch_board": ""}
    GAMES[gid] = game
    host["game"] = gid
    return game


def count_result(game, winner):
    """Winner "0" is the host's team, "1" the guest's."""
    for team, key in (("0", game["host"]), ("1", game["guest"])):
        s = stats(PLAYERS[key], game["mode"])
        s["games_played"] += 1
        if team == winner:
            s["won"] += 1
            s["cur_strikes"] += 1
        else:
            s["cur_strikes"] = 0


def handle(action, form, country):
    key, unique = form.get("gamer_key", ""), form.get("unique_key", "")
    if action == "Registration":
        owner = DEVICES.get(unique)
        if owner is not None and owner != key:
            return ":-402" + json.dumps({"ant_name": PLAYERS[owner]["name"]})
        player = PLAYERS.get(key)
        if player is None:
            player = {"key": key, "unique": unique, "name": form.get("ant_name", ""), "country": country,
                      "stats": {}, "game": None}
            PLAYERS[key] = player
            DEVICES[unique] = key
        return login_reply(player)
    me = PLAYERS.get(key)
    if me is None or me["unique"] != unique:
        return ":-100"
    if action == "GameLogin":
        return login_reply(me)
    game = GAMES.get(me["game"]) if me["game"] else None
    if action == "OpenGame":
        mode = form.get("mode", "")
        if mode == "3":
            for g in GAMES.values():
                if g["mode"] == "3" and g["status"] == "4" and g["host"] != key:
                    g["guest"], g["status"] = key, "5"
                    me["game"] = g["id"]
                    return game_reply(g, me, PLAYERS[g["host"]])
            COUNTER[0] += 1
            return game_reply(new_game("online-%d" % COUNTER[0], mode, me, form.get("board", "")), me, None)
        gid = form.get("game_id", "")
        if not gid or (gid in GAMES and GAMES[gid]["host"] != key):
            return ":-300"
        return game_reply(new_game(gid, mode, me, form.get("board", "")), me, None)
    if action == "ConnectGame":
        g = GAMES.get(form.get("game_id", ""))
        if g is None or g["mode"] != "2" or g["status"] != "4" or g["host"] == key:
            return ":-300"
        g["guest"], g["status"] = key, "5"
        me["game"] = g["id"]
        # Here "myself" is the host who opened the game; the joiner swaps the two sides.
        return game_reply(g, PLAYERS[g["host"]], me)
    if game is None:
        return ":-200"
    if action == "GameInfo":
        return game_reply(game, me, other_of(game, me))
    if action == "GamePlay":
        tag = form.get("game_tag", "")
        if tag != "-1" and tag not in game["lines"]:
            game["lines"].append(tag)
        game["turn"] = form.get("player_turn", game["turn"])
        if form.get("board"):
            game["board"] = form["board"]
        return ":01"
    if action == "CloseGame":
        if game["status"] == "5":
            game["status"] = "6"
            count_result(game, form.get("winner", ""))
        return ":01"
    if action == "StopWait":
        if game["status"] == "4":
            del GAMES[game["id"]]
            me["game"] = None
        return ":01"
    if action == "DontPlayAgain":
        game["rematch"] = []
        return ":01"
    if action == "PlayAgain":
        if key not in game["rematch"]:
            game["rematch"].append(key)
        if len(game["rematch"]) == 1:
            game["rematch_board"] = form.get("board", "")
        elif game["guest"] is not None:
            game.update(status="5", lines=[], turn="0", board=game["rematch_board"], rematch=[])
        return ":100"
    return ":-300"


def flag_png(country):
    """A plain 32x20 flag: one solid colour worked out from the country's name."""
    h = zlib.crc32(country.encode())
    rgb = bytes(((h >> 16) & 255, (h >> 8) & 255, h & 255))
    raw = b"".join(b"\x00" + rgb * 32 for _ in range(20))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 20, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def reply(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path.startswith("/images/flags/"):
            self.reply(flag_png(self.path.rsplit("/", 1)[-1].rsplit(".", 1)[0]), "image/png")
        else:
            self.send_error(404)

    def do_POST(self):
        if not self.path.startswith("/conqueror/"):
            return self.send_error(404)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        lang = self.headers.get("Accept-Language", "")
        country = lang.split("-")[-1] if "-" in lang else ""
        with LOCK:
            answer = handle(self.path[len("/conqueror/"):], form, country)
        self.reply(answer.encode(), "text/plain; charset=utf-8")

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8765)
    port = parser.parse_args().port
    print("Conqueror game server stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
