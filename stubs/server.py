#!/usr/bin/env python3
"""Stand-in for the app's backend server (login.php, me.php, categories.php, channels.php and
version.php under /api/), for runs and tests on this machine. Python 3 standard library only.

    python3 stubs/server.py [PORT] [DATA_JSON]

Listens on 127.0.0.1 (port 8765 by default) and reads its users, categories, channels and update
info from DATA_JSON (stubs/data.json by default). Issued tokens are kept in memory."""
import datetime
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = {}
TOKENS = {}  # token -> username
USER_KEYS = ('id', 'username', 'name', 'created_at', 'expires_at')
CHANNEL_KEYS = ('id', 'name', 'm3u8_url', 'logo_url')


def public(user):
    return {k: user.get(k) for k in USER_KEYS}


def expired(user):
    raw = user.get('expires_at') or ''
    return raw != '' and datetime.date.fromisoformat(raw[:10]) < datetime.date.today()


class Handler(BaseHTTPRequestHandler):
    def answer(self, obj, status=200):
        body = json.dumps(obj, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def not_found(self):
        self.answer({'ok': False, 'error': 'Ruta no encontrada'}, 404)

    def bearer_user(self):
        auth = self.headers.get('Authorization', '')
        username = TOKENS.get(auth[len('Bearer '):]) if auth.startswith('Bearer ') else None
        return next((u for u in DATA['users'] if u['username'] == username), None)

    def do_POST(self):
        if urlparse(self.path).path != '/api/login.php':
            return self.not_found()
        req = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
        user = next((u for u in DATA['users'] if u['username'] == req.get('username')), None)
        if user is None or user['password'] != req.get('password'):
            return self.answer({'ok': False, 'error': 'Usuario o contraseña incorrectos'})
        if expired(user):
            return self.answer({'ok': False, 'error': 'Tu cuenta está vencida'})
        token = secrets.token_hex(16)
        TOKENS[token] = user['username']
        self.answer({'ok': True, 'token': token, 'user': public(user)})

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/api/version.php':
            return self.answer(DATA['update'])
        if url.path not in ('/api/me.php', '/api/categories.php', '/api/channels.php'):
            return self.not_found()
        user = self.bearer_user()
        if user is None:
            return self.answer({'ok': False, 'error': 'Sesión no válida'}, 401)
        if url.path == '/api/me.php':
            return self.answer({'ok': True, 'user': public(user)})
        if url.path == '/api/categories.php':
            return self.answer({'ok': True, 'categories': [{'id': c['id'], 'name': c['name']} for c in DATA['categories']]})
        category = parse_qs(url.query).get('category_id', [''])[0]
        if not any(str(c['id']) == category for c in DATA['categories']):
            return self.answer({'ok': False, 'error': 'Categoría no encontrada'})
        channels = [{k: ch.get(k) for k in CHANNEL_KEYS} for ch in DATA['channels'] if str(ch['category_id']) == category]
        self.answer({'ok': True, 'channels': channels})


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json')
    with open(path, encoding='utf-8') as f:
        DATA.update(json.load(f))
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print(f'stand-in listening on http://127.0.0.1:{port}/api/', flush=True)
    server.serve_forever()
