#!/usr/bin/env python3
"""Stand-in for the app's remote policy server (no real one can be had).

Serves stubs/policy.json at http://127.0.0.1:<port>/policy.json, the address that
res/values/strings.xml names as remote_policy_url. The file is re-read on every request,
so editing it (e.g. "disabled": true, or a "minVersionCode" above the app's versionCode 4)
changes what the next app start sees; stop the server to make the app's update check
report it unreachable.

Usage: python3 stubs/policy_server.py [port]   (port defaults to 8765)
"""
import http.server
import os
import sys

POLICY = os.path.join(os.path.dirname(os.path.abspath(__file__)), "policy.json")


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/policy.json":
            self.send_error(404)
            return
        with open(POLICY, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print(f"policy stand-in: http://127.0.0.1:{port}/policy.json -> {POLICY}", flush=True)
    http.server.HTTPServer(("127.0.0.1", port), Handler).serve_forever()
