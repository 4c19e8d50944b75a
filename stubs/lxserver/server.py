#!/usr/bin/env python3
"""Stand-in for the LXserver music server (the HTTP API of catalog.LxApiService).

Not the real server: a small Python 3 standard-library server that answers every call the app
makes from the catalog in catalog.json beside this file: keyword search with paging, hot searches
and suggestions derived from the songs, leaderboards computed from the songs' play counts and
years, the playlist square with tags and paging, playlist details in pages, timed lyrics with
translations, accounts with tokens and per-account libraries, and playback addresses that point
at a short PCM WAV tone (and a solid PNG cover) this server generates from the song itself.

Usage: python3 server.py <port>
Accounts, tokens and libraries are kept in $LXSERVER_DATA (default: a folder in the temp dir).
"""
import array
import hashlib
import json
import math
import os
import secrets
import struct
import sys
import tempfile
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'catalog.json'), encoding='utf-8') as f:
    CATALOG = json.load(f)
SONGS = {src: {s['id']: s for s in songs} for src, songs in CATALOG['songs'].items()}
QUALITIES = ['128k', '320k', 'flac']
SIZES_MB_PER_MIN = {'128k': 0.94, '320k': 2.34, 'flac': 6.8}
SAMPLE_RATES = {'128k': 16000, '320k': 22050, 'flac': 44100}
SQUARE_LIMIT = 20
DETAIL_LIMIT = 8
BOARD_LIMIT = 30
TONE_SECONDS = 12
LOCK = threading.Lock()


class Store:
    """accounts.json: {"tokens": {token: user}, "lists": {user: ListData}} in the data folder."""

    def __init__(self, folder):
        os.makedirs(folder, exist_ok=True)
        self.path = os.path.join(folder, 'accounts.json')
        self.data = {'tokens': {}, 'lists': {}}
        if os.path.exists(self.path):
            with open(self.path, encoding='utf-8') as f:
                self.data = json.load(f)

    def save(self):
        tmp = self.path + '.tmp'
        with open(tmp, 'w', encoding='utf-8') as f:
            json.dump(self.data, f, ensure_ascii=False)
        os.replace(tmp, self.path)

    def library(self, user, base):
        lists = self.data['lists']
        if user not in lists:
            seed = CATALOG['accounts'][user].get('library', {})
            lists[user] = {
                'loveList': [song_json(base, *key.split(':')) for key in seed.get('loveList', [])],
                'userList': [dict(pl, list=[song_json(base, *k.split(':')) for k in pl['list']],
                                  total=len(pl['list'])) for pl in seed.get('userList', [])],
            }
        return lists[user]


def interval(seconds):
    return '%02d:%02d' % (seconds // 60, seconds % 60)


def digest(*parts):
    return hashlib.md5(':'.join(parts).encode('utf-8')).hexdigest()


def song_json(base, source, song_id):
    s = SONGS[source][song_id]
    qualities = [q for q in QUALITIES if q in s.get('qualities', QUALITIES)]
    types = [{'type': q, 'size': '%.2f MB' % (SIZES_MB_PER_MIN[q] * s['seconds'] / 60)} for q in qualities]
    out = {
        'id': song_id, 'songmid': song_id, 'source': source, 'name': s['name'], 'singer': s['singer'],
        'albumName': s['album'], 'albumId': digest(source, s['album'])[:8],
        'interval': interval(s['seconds']), '_interval': s['seconds'],
        'img': '%s/cover/%s/%s.png' % (base, source, song_id),
        'types': types, '_types': {t['type']: {'size': t['size']} for t in types},
    }
    if source == 'kg':
        out['hash'] = digest('kg', song_id).upper()
    if source == 'mg':
        out['copyrightId'] = '6' + digest('mg', song_id)[:10].translate(str.maketrans('abcdef', '123456'))
    return out


def matches(song, words):
    text = ' '.join([song['name'], song['singer'], song['album']]).lower()
    return all(w in text for w in words)


def page_of(items, page, limit):
    page = max(1, page)
    return items[(page - 1) * limit:page * limit]


def timed_lines(lines):
    """Spreads the lines evenly over the generated tone, after a one-second intro."""
    step = (TONE_SECONDS - 1.0) / max(1, len(lines))
    return [(1 + i * step, line) for i, line in enumerate(lines)], step


def lrc(lines):
    timed, _ = timed_lines(lines)
    return '\n'.join('[%02d:%05.2f]%s' % (t // 60, t % 60, line) for t, line in timed)


def lxlyric(lines):
    """Word-timed form: each character gets <offset_ms,duration_ms> within its line."""
    timed, step = timed_lines(lines)
    out = []
    for t, line in timed:
        each = int(step * 1000 * 0.8 / max(1, len(line)))
        words = ''.join('<%d,%d>%s' % (i * each, each, ch) for i, ch in enumerate(line))
        out.append('[%02d:%06.3f]%s' % (t // 60, t % 60, words))
    return '\n'.join(out)


def wav(source, song_id, quality):
    """A fading sine tone whose pitch comes from the song, at the quality's sample rate."""
    rate = SAMPLE_RATES[quality]
    step = 2 * math.pi * (220 + int(digest(source, song_id)[:4], 16) % 660) / rate
    n = rate * TONE_SECONDS
    frames = array.array('h', [int(12000 * (1 - i / n) * math.sin(step * i)) for i in range(n)])
    if sys.byteorder == 'big':
        frames.byteswap()
    frames = frames.tobytes()
    return (b'RIFF' + struct.pack('<I', 36 + len(frames)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16)
            + b'data' + struct.pack('<I', len(frames)) + frames)


def png(source, song_id):
    """A 64x64 cover in one colour taken from the song."""
    rgb = bytes.fromhex(digest(source, song_id, 'cover')[:6])
    raw = b''.join(b'\x00' + rgb * 64 for _ in range(64))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 64, 64, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.dispatch('GET')

    def do_POST(self):
        self.dispatch('POST')

    def dispatch(self, method):
        url = urlparse(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            if method == 'GET' and url.path.startswith(('/audio/', '/cover/')):
                return self.media(url.path)
            route = ROUTES.get((method, url.path))
            if route is None:
                raise ApiError(404, '接口不存在')
            self.send(200, json.dumps(route(self), ensure_ascii=False).encode('utf-8'), 'application/json')
        except ApiError as e:
            self.send(e.status, json.dumps({'success': False, 'message': str(e)}, ensure_ascii=False)
                      .encode('utf-8'), 'application/json')
        except (ValueError, KeyError, TypeError, AttributeError):
            self.send(400, json.dumps({'success': False, 'message': '请求参数无效'}, ensure_ascii=False)
                      .encode('utf-8'), 'application/json')

    def send(self, status, body, kind):
        self.send_response(status)
        self.send_header('Content-Type', kind + ('; charset=utf-8' if kind.endswith('json') else ''))
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        length = int(self.headers.get('Content-Length') or 0)
        return json.loads(self.rfile.read(length).decode('utf-8')) if length else {}

    def arg(self, name, default=''):
        return self.query.get(name, default)

    def source(self):
        source = self.arg('source')
        if source not in SONGS:
            raise ApiError(404, '不支持的平台: ' + source)
        return source

    def base(self):
        return 'http://' + (self.headers.get('Host') or '127.0.0.1')

    def songs(self, source, ids):
        return [song_json(self.base(), source, i) for i in ids if i in SONGS[source]]

    def media(self, path):
        kind, _, rest = path.strip('/').partition('/')
        source, _, name = rest.partition('/')
        stem, ext = os.path.splitext(name)
        songs = SONGS.get(source, {})
        if kind == 'cover' and ext == '.png' and stem in songs:
            return self.send(200, png(source, stem), 'image/png')
        song_id, _, quality = stem.rpartition('_')
        if kind == 'audio' and ext == '.wav' and song_id in songs and quality in SAMPLE_RATES:
            return self.send(200, wav(source, song_id, quality), 'audio/wav')
        raise ApiError(404, '资源不存在')

    # --- account ---
    def user(self):
        with LOCK:
            user = STORE.data['tokens'].get(self.headers.get('x-user-token') or '')
        if user:
            return user
        name, password = self.arg('username'), self.arg('password')
        if not name or not password:
            raise ApiError(401, '请先登录')
        check_password(name, password)
        return name

    def login(self):
        data = self.body()
        name = data.get('username', '')
        check_password(name, data.get('password', ''), status=200)
        token = secrets.token_hex(16)
        with LOCK:
            STORE.data['tokens'][token] = name
            STORE.save()
        return {'success': True, 'token': token, 'message': '登录成功'}

    def get_list(self):
        user = self.user()
        with LOCK:
            library = STORE.library(user, self.base())
            STORE.save()
            return library

    def put_list(self):
        user = self.user()
        data = self.body()
        if not isinstance(data, dict) or not all(isinstance(data.get(k) or [], list)
                                                 for k in ('loveList', 'userList')):
            raise ApiError(400, '列表数据无效')
        with LOCK:
            STORE.data['lists'][user] = {'loveList': data.get('loveList') or [],
                                         'userList': data.get('userList') or []}
            STORE.save()
        return {'success': True}

    # --- catalog ---
    def search(self):
        source, words = self.source(), self.arg('keyword').lower().split()
        found = [s['id'] for s in CATALOG['songs'][source] if words and matches(s, words)]
        return self.songs(source, page_of(found, int(self.arg('page', '1')), int(self.arg('limit', '30'))))

    def hot_search(self):
        ranked = sorted(CATALOG['songs'][self.source()], key=lambda s: -s['plays'])
        words = []
        for s in ranked:
            for word in (s['name'], s['singer']):
                if word not in words:
                    words.append(word)
        return {'source': self.arg('source'), 'list': words[:15]}

    def tip_search(self):
        source, keyword = self.source(), self.arg('keyword').strip().lower()
        tips = []
        for s in sorted(CATALOG['songs'][source], key=lambda s: -s['plays']):
            for word in (s['name'], s['singer'], s['name'] + ' ' + s['singer']):
                if keyword and keyword in word.lower() and word not in tips:
                    tips.append(word)
        return {'list': tips[:10]}

    def boards(self):
        source = self.source()
        return {'source': source, 'list': [{'id': source + '__' + b['id'], 'name': b['name']}
                                           for b in CATALOG['boards']]}

    def board_songs(self):
        source = self.source()
        board = next((b for b in CATALOG['boards'] if source + '__' + b['id'] == self.arg('boardId')), None)
        if board is None:
            raise ApiError(404, '榜单不存在')
        ranked = sorted(CATALOG['songs'][source], key=lambda s: (-s[board['sort']], s['id']))
        page = int(self.arg('page', '1'))
        return {'list': self.songs(source, [s['id'] for s in page_of(ranked, page, BOARD_LIMIT)]),
                'total': len(ranked), 'page': page, 'limit': BOARD_LIMIT}

    def tags(self):
        used = {t for p in self.playlists(self.source()) for t in p['tags']}
        return {'source': self.arg('source'), 'list': [t for t in CATALOG['tags'] if t['id'] in used]}

    def playlists(self, source):
        return [p for p in CATALOG['playlists'] if p['source'] == source]

    def square(self):
        source, tag, page = self.source(), self.arg('tagId'), int(self.arg('page', '1'))
        found = [p for p in self.playlists(source) if not tag or tag in p['tags']]
        key = (lambda p: p['created']) if self.arg('sortId') == 'new' else (lambda p: p['playCount'])
        found.sort(key=key, reverse=True)
        return {'list': [self.summary(p) for p in page_of(found, page, SQUARE_LIMIT)],
                'total': len(found), 'limit': SQUARE_LIMIT, 'page': page}

    def summary(self, p):
        first = p['songs'][0]
        return {'id': p['id'], 'source': p['source'], 'name': p['name'], 'desc': p['desc'],
                'author': p['author'], 'total': len(p['songs']), 'playCount': p['playCount'],
                'img': self.base() + '/cover/%s/%s.png' % (p['source'], first)}

    def detail(self):
        source, page = self.source(), int(self.arg('page', '1'))
        playlist = next((p for p in self.playlists(source) if p['id'] == self.arg('id')), None)
        if playlist is None:
            raise ApiError(404, '歌单不存在')
        return dict(self.summary(playlist), page=page, limit=DETAIL_LIMIT,
                    list=self.songs(source, page_of(playlist['songs'], page, DETAIL_LIMIT)))

    def lyric(self):
        song = self.body()
        source, song_id = song.get('source', ''), song.get('songmid') or song.get('id') or ''
        found = SONGS.get(source, {}).get(song_id)
        if found is None:
            found = next((s for songs in CATALOG['songs'].values() for s in songs
                          if s['name'] == song.get('name')
                          and (not song.get('singer') or s['singer'] == song.get('singer'))), None)
        if found is None:
            raise ApiError(404, '未找到歌词')
        return {'lyric': lrc(found['lyric']), 'tlyric': lrc(found['tlyric']) if found.get('tlyric') else '',
                'rlyric': '', 'lxlyric': lxlyric(found['lyric'])}

    def music_url(self):
        source, song_id = self.source(), self.arg('songmid')
        song = SONGS[source].get(song_id)
        if song is None:
            raise ApiError(404, '歌曲不存在')
        offered = [q for q in QUALITIES if q in song.get('qualities', QUALITIES)]
        wanted = self.arg('quality', '128k')
        rank = QUALITIES.index(wanted) if wanted in QUALITIES else 0
        lower = [q for q in offered if QUALITIES.index(q) <= rank]
        served = lower[-1] if lower else offered[0]
        return {'url': '%s/audio/%s/%s_%s.wav' % (self.base(), source, song_id, served), 'type': served}


def check_password(name, password, status=401):
    account = CATALOG['accounts'].get(name)
    if account is None:
        raise ApiError(status, '用户不存在')
    if account['password'] != password:
        raise ApiError(status, '密码错误')


ROUTES = {
    ('GET', '/api/search'): Handler.search,
    ('GET', '/api/search/hot'): Handler.hot_search,
    ('GET', '/api/search/tip'): Handler.tip_search,
    ('GET', '/api/leaderboard/boards'): Handler.boards,
    ('GET', '/api/leaderboard/list'): Handler.board_songs,
    ('POST', '/api/user/login'): Handler.login,
    ('GET', '/api/songList/tags'): Handler.tags,
    ('GET', '/api/songList/list'): Handler.square,
    ('GET', '/api/songList/detail'): Handler.detail,
    ('GET', '/api/user/list'): Handler.get_list,
    ('POST', '/api/user/list'): Handler.put_list,
    ('POST', '/api/lyric'): Handler.lyric,
    ('GET', '/api/music/url'): Handler.music_url,
}

if __name__ == '__main__':
    port = int(sys.argv[1])
    STORE = Store(os.environ.get('LXSERVER_DATA') or os.path.join(tempfile.gettempdir(), 'lxserver-stub'))
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
