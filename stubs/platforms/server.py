#!/usr/bin/env python3
"""A stand-in for the kg and mg music platform services that KgCatalog and MgCatalog call.

It answers their search, playlist square, playlist detail (kg share page too), board songs and
lyric requests from data.json beside this file, and their cover and playlist images (a plain
one-colour PNG from the id, drawn as stubs/lxserver draws its covers), on the ports the URLs name:
plain HTTP and TLS (cert.pem/key.pem, trusted by truststore.p12). The JVM reaches it through the
host names in the hosts file (-Djdk.net.hosts.file) - the URLs in the code stay as they are.

Short links (data.json's "shortLinks", host + path -> target) are answered with a 302. Their hosts
resolve to a documentation address in the hosts file, because PlaylistLinkResolver refuses short
links on local addresses; plain HTTP reaches this server as their proxy (-Dhttp.proxyHost).

    python3 stubs/platforms/server.py [http_port=80] [https_port=443]
"""
import base64
import hashlib
import importlib.util
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
KG, MG, SHORT_LINKS = DATA["kg"], DATA["mg"], DATA["shortLinks"]
SONGS = {p: {s["id"]: s for s in DATA[p]["songs"]} for p in ("kg", "mg")}
LYRIC_HOST = "https://d.musicapp.migu.cn"
IMAGE_PATHS = ("/stdmusic/", "/custom/", "/prod/cover/", "/prod/playlist/")
_LXSERVER = importlib.util.spec_from_file_location("lxserver", os.path.join(HERE, os.pardir, "lxserver", "server.py"))
LXSERVER = importlib.util.module_from_spec(_LXSERVER)
_LXSERVER.loader.exec_module(LXSERVER)


class NotFound(Exception):
    pass


def digest(text):
    return hashlib.md5(text.encode()).hexdigest().upper()


def matches(song, keyword):
    keyword = keyword.strip().lower()
    return bool(keyword) and any(keyword in song[k].lower() for k in ("name", "singer", "album"))


def page_of(items, page, size):
    start = (max(page, 1) - 1) * size
    return items[start:start + size]


def playlist(platform, pid):
    for item in DATA[platform]["playlists"]:
        if pid in (item["id"], item.get("gcid")):
            return item
    raise NotFound(pid)


def board(platform, bid):
    for item in DATA[platform]["boards"]:
        if item["id"] == bid:
            return item
    raise NotFound(bid)


def songs_of(platform, ids):
    return [SONGS[platform][i] for i in ids]


def kg_hash(song, kind):
    return song["hash"] if kind == "128k" else digest(song["hash"] + kind)


def kg_search_item(song, keyword):
    sizes = song["sizes"]
    # The service marks the matched words; the app strips the tags.
    name = song["name"].replace(keyword, "<em>%s</em>" % keyword) if keyword else song["name"]
    return {"Audioid": song["id"], "SongName": name, "SingerName": song["singer"],
            "AlbumName": song["album"], "AlbumID": song["albumId"], "FileHash": song["hash"],
            "Image": "http://imge.kugou.com/stdmusic/{size}/%s.jpg" % song["albumId"],
            "Duration": song["duration"], "FileSize": sizes.get("128k", 0),
            "HQFileSize": sizes.get("320k", 0), "HQFileHash": kg_hash(song, "320k") if "320k" in sizes else "",
            "SQFileSize": sizes.get("flac", 0), "SQFileHash": kg_hash(song, "flac") if "flac" in sizes else ""}


def kg_rank_item(song):
    sizes = song["sizes"]
    return {"audio_id": int(song["id"]), "songname": song["singer"] + " - " + song["name"],
            "singername": song["singer"], "remark": song["album"], "album_id": song["albumId"],
            "hash": song["hash"], "filesize": sizes.get("128k", 0), "duration": song["duration"] * 1000,
            "320filesize": sizes.get("320k", 0), "320hash": kg_hash(song, "320k") if "320k" in sizes else "",
            "sqfilesize": sizes.get("flac", 0), "sqhash": kg_hash(song, "flac") if "flac" in sizes else "",
            "trans_param": {"union_cover": "http://imge.kugou.com/stdmusic/{size}/%s.jpg" % song["albumId"]}}


def kg_detail_item(song):
    bitrates = {"128k": 128, "320k": 320, "flac": 1000}
    return {"audio_id": song["id"], "hash": song["hash"], "songname": song["singer"] + " - " + song["name"],
            "singerinfo": [{"name": n} for n in song["singer"].split("、")], "album_id": song["albumId"],
            "duration": song["duration"], "filesize": song["sizes"].get("128k", 0),
            "relate_goods": [{"bitrate": bitrates[k], "size": v, "hash": kg_hash(song, k)}
                             for k, v in song["sizes"].items()]}


def kg_share_item(song):
    return {"songid": song["id"], "name": song["name"], "singername": song["singer"],
            "album_name": song["album"], "album_id": song["albumId"], "hash": song["hash"],
            "timelen": song["duration"] * 1000, "size": song["sizes"].get("128k", 0)}


def kg_special(item):
    return {"specialid": int(item["id"]), "specialname": item["name"], "intro": item["intro"],
            "nickname": item["author"], "songcount": len(item["songs"]), "total_play_count": item["playCount"],
            "imgurl": "http://c1.kgimg.com/custom/150/%s.jpg" % item["id"]}


def kg_get_special(q):
    tag, sort, page = q.get("c", ""), q.get("t", "5"), int(q.get("p", "1") or 1)
    items = [p for p in KG["playlists"] if not tag or tag in p["tags"]]
    # 5: most played first; anything else: newest first.
    items.sort(key=(lambda p: p["playCount"]) if sort == "5" else (lambda p: p["time"]), reverse=True)
    return {"status": 1, "special_db": [kg_special(p) for p in page_of(items, page, 20)],
            "data": {"total": len(items)}}


def kg_lyric_search(q):
    keyword, hash_, length = q.get("keyword", ""), q.get("hash", "").upper(), int(q.get("timelength", "0") or 0)
    found = [s for s in KG["songs"] if s["lyric"] and hash_ in {kg_hash(s, k) for k in s["sizes"]}]
    if not found:
        found = [s for s in KG["songs"] if s["lyric"] and keyword and (s["name"] in keyword or keyword in s["name"])
                 and (not length or abs(s["duration"] * 1000 - length) <= 3000)]
    return {"status": 200, "candidates": [{"id": s["id"], "accesskey": digest("lyric:" + s["id"]),
                                           "song": s["name"], "singer": s["singer"],
                                           "duration": s["duration"] * 1000} for s in found]}


def kg_lyric_download(q):
    song = SONGS["kg"].get(q.get("id", ""))
    if song is None or not song["lyric"] or q.get("accesskey") != digest("lyric:" + song["id"]):
        raise NotFound(q.get("id"))
    return {"status": 200, "fmt": "lrc", "charset": "utf8",
            "content": base64.b64encode(song["lyric"].encode()).decode()}


def mg_formats(song, key):
    return [{"formatType": t, key: size} for t, size in song["formats"].items()]


def mg_lyric_urls(song):
    urls = {}
    if song["lyric"]:
        urls["lrc"] = "%s/lyric/%s.lrc" % (LYRIC_HOST, song["copyrightId"])
    if song["tlyric"]:
        urls["trc"] = "%s/lyric/%s.trc" % (LYRIC_HOST, song["copyrightId"])
    return urls


def mg_search_item(song):
    urls = mg_lyric_urls(song)
    m, s = divmod(song["duration"], 60)
    return {"id": song["id"], "name": song["name"], "singers": [{"name": n} for n in song["singer"].split("、")],
            "albums": [{"id": song["albumId"], "name": song["album"]}], "copyrightId": song["copyrightId"],
            "lyricUrl": urls.get("lrc", ""), "trcUrl": urls.get("trc", ""), "length": "%02d:%02d" % (m, s),
            "imgItems": [{"img": "%s/prod/cover/%s.jpg" % (LYRIC_HOST, song["albumId"])}],
            "rateFormats": mg_formats(song, "size")}


def mg_playlist_song(song):
    urls = mg_lyric_urls(song)
    return {"songId": song["id"], "songName": song["name"], "singerList": [{"name": n} for n in song["singer"].split("、")],
            "album": song["album"], "albumId": song["albumId"], "copyrightId": song["copyrightId"],
            "lrcUrl": urls.get("lrc", ""), "trcUrl": urls.get("trc", ""), "duration": song["duration"],
            "img1": "/prod/cover/%s.jpg" % song["albumId"], "audioFormats": mg_formats(song, "asize")}


def mg_board_song(song):
    urls = mg_lyric_urls(song)
    return {"songId": song["id"], "songName": song["name"], "singer": song["singer"], "album": song["album"],
            "albumId": song["albumId"], "copyrightId": song["copyrightId"], "lrcUrl": urls.get("lrc", ""),
            "trcUrl": urls.get("trc", ""), "duration": song["duration"],
            "img3": "%s/prod/cover/%s.jpg" % (LYRIC_HOST, song["albumId"]), "newRateFormats": mg_formats(song, "size")}


def mg_square(q, by_tag):
    tag = q.get("tagId", "")
    items = sorted((p for p in MG["playlists"] if not by_tag or tag in p["tags"]),
                   key=lambda p: p["playCount"], reverse=True)
    items = page_of(items, int(q.get("pageNumber" if by_tag else "pageNo", "1") or 1), 30)
    if by_tag:
        cards = [{"resId": p["id"], "title": p["name"], "action": "mgmusic://song-list-info?id=" + p["id"],
                  "imageUrl": "%s/prod/playlist/%s.jpg" % (LYRIC_HOST, p["id"])} for p in items]
        return {"code": "000000", "data": {"contentItemList": [{"itemList": cards}]}}
    cards = [{"resType": "2021", "resId": p["id"], "txt": p["name"], "txt2": p["intro"],
              "img": "%s/prod/playlist/%s.jpg" % (LYRIC_HOST, p["id"])} for p in items]
    return {"code": "000000", "data": {"contents": [{"view": "playlist-grid", "contents": cards}]}}


def handle(path, q):
    """Returns (status, content type, body) for one request."""
    if path == "/song_search_v2":
        keyword = q.get("keyword", "")
        found = [s for s in KG["songs"] if matches(s, keyword)]
        page = page_of(found, int(q.get("page", "1") or 1), int(q.get("pagesize", "20") or 20))
        return json_ok({"status": 1, "data": {"total": len(found), "lists": [kg_search_item(s, keyword) for s in page]}})
    if path == "/yueku/v9/special/getSpecial":
        return json_ok(kg_get_special(q))
    if path.startswith("/yueku/v9/special/single/"):
        item = playlist("kg", path.rsplit("/", 1)[1].split("-")[0])
        rows = json.dumps([kg_detail_item(s) for s in songs_of("kg", item["songs"])], ensure_ascii=False)
        return 200, "text/html; charset=utf-8", "<html><head><title>%s</title><script>\nglobal.data = %s;\n" \
            "global.specialid = %s;\n</script></head><body></body></html>" % (item["name"], rows, item["id"])
    if path.startswith("/songlist/gcid_"):
        item = playlist("kg", path.split("/")[2])
        output = {"info": {"listinfo": {"name": item["name"], "intro": item["intro"], "list_create_username": item["author"],
                                        "pic": "http://c1.kgimg.com/custom/400/%s.jpg" % item["id"]},
                           "songs": [kg_share_item(s) for s in songs_of("kg", item["songs"])]}}
        return 200, "text/html; charset=utf-8", "<html><body><script>window.$output = %s;</script></body></html>" \
            % json.dumps(output, ensure_ascii=False)
    if path == "/api/v3/rank/song":
        item = board("kg", q.get("rankid", ""))
        songs = page_of(songs_of("kg", item["songs"]), int(q.get("page", "1") or 1), int(q.get("pagesize", "100") or 100))
        return json_ok({"status": 1, "data": {"total": len(item["songs"]), "info": [kg_rank_item(s) for s in songs]}})
    if path == "/search":
        return json_ok(kg_lyric_search(q))
    if path == "/download":
        return json_ok(kg_lyric_download(q))
    if path == "/MIGUM2.0/v1.0/content/search_all.do":
        found = [s for s in MG["songs"] if matches(s, q.get("text", ""))]
        page = page_of(found, int(q.get("pageNo", "1") or 1), int(q.get("pageSize", "20") or 20))
        return json_ok({"code": "000000", "songResultData": {"totalCount": str(len(found)),
                                                             "resultList": [[mg_search_item(s)] for s in page]}})
    if path == "/pc/bmw/page-data/playlist-square-recommend/v1.0":
        return json_ok(mg_square(q, False))
    if path == "/pc/v1.0/template/musiclistplaza-listbytag/release":
        return json_ok(mg_square(q, True))
    if path == "/MIGUM3.0/resource/playlist/song/v2.0":
        item = playlist("mg", q.get("playlistId", ""))
        songs = page_of(songs_of("mg", item["songs"]), int(q.get("pageNo", "1") or 1), int(q.get("pageSize", "50") or 50))
        return json_ok({"code": "000000", "data": {"totalCount": len(item["songs"]),
                                                   "songList": [mg_playlist_song(s) for s in songs]}})
    if path == "/MIGUM3.0/resource/playlist/v2.0":
        item = playlist("mg", q.get("playlistId", ""))
        return json_ok({"code": "000000", "data": {"title": item["name"], "summary": item["intro"],
                                                   "ownerName": item["author"], "playCount": item["playCount"],
                                                   "imgItem": {"img": "%s/prod/playlist/%s.jpg" % (LYRIC_HOST, item["id"])}}})
    if path == "/MIGUM2.0/v1.0/content/querycontentbyId.do":
        item = board("mg", q.get("columnId", ""))
        contents = [{"resType": "2", "objectInfo": mg_board_song(s)} for s in songs_of("mg", item["songs"])]
        return json_ok({"code": "000000", "columnInfo": {"title": item["name"], "contents": contents}})
    if path.startswith("/lyric/"):
        name, _, kind = path[len("/lyric/"):].partition(".")
        song = next((s for s in MG["songs"] if s["copyrightId"] == name), None)
        text = song and song.get({"lrc": "lyric", "trc": "tlyric"}.get(kind, ""), "")
        if not text:
            raise NotFound(path)
        return 200, "text/plain; charset=utf-8", text
    if path.startswith(IMAGE_PATHS) and path.endswith(".jpg"):
        return 200, "image/png", LXSERVER.png("platforms", path.rsplit("/", 1)[1][:-len(".jpg")])
    if path == "/":
        return 200, "text/plain; charset=utf-8", "platforms stand-in\n"
    raise NotFound(path)


def json_ok(value):
    return 200, "application/json; charset=utf-8", json.dumps(value, ensure_ascii=False)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        parts = urlsplit(self.path)
        # A proxied request names its host in the path; a direct one in the Host header.
        target = SHORT_LINKS.get((parts.netloc or self.headers.get("Host", "")) + parts.path)
        if target:
            self.send_response(302)
            self.send_header("Location", target)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        try:
            status, kind, body = handle(unquote(parts.path), query)
        except (NotFound, KeyError, ValueError) as error:
            status, kind, body = 404, "application/json; charset=utf-8", json.dumps({"status": 0, "error": str(error)})
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    http_port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    https_port = int(sys.argv[2]) if len(sys.argv) > 2 else 443
    plain = ThreadingHTTPServer(("127.0.0.1", http_port), Handler)
    secure = ThreadingHTTPServer(("127.0.0.1", https_port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    print("platforms stand-in on http %d, https %d" % (http_port, https_port), flush=True)
    plain.serve_forever()


if __name__ == "__main__":
    main()
