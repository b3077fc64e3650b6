#!/usr/bin/env python3
"""Stand-in for the podcasts' real feed hosts: a static HTTP server on 127.0.0.1.

It serves this folder: the RSS feeds podcast31886.xml, podcast31887.xml and audio320728.xml, their
episode files under audio/ (also remote_1.mp3, the remote track of Audio320728, and live.mp3, the
audio of its live stream), 7.html (the live stream server's status page: current listeners, status,
peak, max, unique listeners, bitrate, song title) and error.html (text/html where audio is
expected, for error paths).

Usage: python3 stubs/feedserver/serve.py [port]   (default 8765, the port the app's arrays name)
"""
import functools
import http.server
import os
import sys


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    folder = os.path.dirname(os.path.abspath(__file__))
    handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), handler)
    print("feed server on http://127.0.0.1:%d/" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
