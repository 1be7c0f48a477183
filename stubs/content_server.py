# Stand-in for the content server (content.example / cityguide.example): serves the city's
# contents sync, offers, ads and daodao from DATA_DIR/<city>/*.json and pictures from DATA_DIR.
# Usage: python3 stubs/content_server.py PORT DATA_DIR   (prints "ready" once listening on 127.0.0.1)
# Requests come through an HTTP proxy setting, so the request line may hold an absolute URI.
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_DIR = sys.argv[2]
FILES = {'offers': 'offers.json', 'ads': 'ads.json', 'daodao': 'daodao.json'}


def load(city, name):
    with open(os.path.join(DATA_DIR, city, name), encoding='utf-8') as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype='application/json; charset=utf-8'):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_request(self, form):
        path = urlsplit(self.path).path
        parts = [p for p in path.split('/') if p]
        if len(parts) == 3 and parts[0] == 'api':
            city, method = parts[1], parts[2]
            if not os.path.isdir(os.path.join(DATA_DIR, city)):
                return self.send(404, b'{}')
            if method == 'contents':
                # only items modified after the posted datetime; none posted sends all
                since = (form.get('datetime') or [''])[0]
                data = load(city, 'contents.json')
                out = {k: [i for i in data.get(k, []) if i.get('modified_at', '') > since]
                       for k in ('pictures', 'places', 'topics')}
            elif method in FILES:
                out = load(city, FILES[method])
            else:
                return self.send(404, b'{}')
            return self.send(200, json.dumps(out, ensure_ascii=False).encode('utf-8'))
        file = os.path.join(DATA_DIR, *parts)
        if self.command != 'GET' or not parts or not os.path.isfile(file):
            return self.send(404, b'', 'text/plain')
        with open(file, 'rb') as f:
            self.send(200, f.read(), 'application/octet-stream')

    def do_GET(self):
        self.handle_request(parse_qs(urlsplit(self.path).query))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')
        self.handle_request(parse_qs(body))

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print('ready', flush=True)
    server.serve_forever()
