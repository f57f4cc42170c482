"""Dcode's authenticated local helper for approved Project processes, LSP, and MCP.

Reads one JSON line from stdin with host, port, token and workspace, then listens on host:port.
A client's first line is JSON with the token and the argv of the process to start. A wrong token
closes the connection with nothing started; otherwise the process starts in the workspace and the
connection is bridged to its stdin and stdout until it exits.
"""
import hmac
import json
import socketserver
import subprocess
import sys
import threading


def main():
    settings = json.loads(sys.stdin.readline())
    token = settings["token"].encode()
    workspace = settings["workspace"]

    class Client(socketserver.StreamRequestHandler):
        def handle(self):
            try:
                request = json.loads(self.rfile.readline())
                offered = str(request.get("token", "")).encode()
                argv = request.get("argv")
            except (ValueError, AttributeError):
                return
            if not hmac.compare_digest(offered, token):
                return
            if not isinstance(argv, list) or not argv or not all(isinstance(a, str) for a in argv):
                return
            process = subprocess.Popen(argv, cwd=workspace, stdin=subprocess.PIPE,
                                       stdout=subprocess.PIPE)
            threading.Thread(target=self.feed, args=(process,), daemon=True).start()
            for chunk in iter(lambda: process.stdout.read1(65536), b""):
                self.wfile.write(chunk)
                self.wfile.flush()
            process.wait()

        def feed(self, process):
            try:
                for chunk in iter(lambda: self.rfile.read1(65536), b""):
                    process.stdin.write(chunk)
                    process.stdin.flush()
                process.stdin.close()
            except (OSError, ValueError):
                pass

    class Server(socketserver.ThreadingTCPServer):
        allow_reuse_address = True
        daemon_threads = True

    with Server((settings["host"], int(settings["port"])), Client) as server:
        server.serve_forever()


if __name__ == "__main__":
    main()
