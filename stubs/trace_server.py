#!/usr/bin/env python3
"""Stand-in for the trace server, which can't be had here: answers the SDK's one call.

Usage: python3 stubs/trace_server.py PORT RECORDS
RECORDS is a JSON file of the installs that each app key's web pages recorded:
{"<appKey>": [{"installId": "...", "params": "..."}]}
"""
import json
import re
import sys
import uuid
from http.server import BaseHTTPRequestHandler, HTTPServer

PATH = re.compile(r"^/install-trace/api/c/([^/]+)$")


class TraceHandler(BaseHTTPRequestHandler):
    records = {}

    def do_POST(self):
        match = PATH.match(self.path)
        if not match:
            self.send_error(404)
            return
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            if not isinstance(body, dict):
                raise ValueError("not a JSON object")
        except ValueError:
            self.send_error(400)
            return
        app_key, clip_id, channel_id = match.group(1), body.get("cP"), body.get("cH")
        installs = self.records.get(app_key)
        if installs is None:
            answer = {"status": 404, "message": "unknown app key " + app_key}
        else:
            found = next((r for r in installs if clip_id and r["installId"] == clip_id), None) or \
                next((r for r in installs if channel_id and r["installId"] == channel_id), None) or \
                {"installId": uuid.uuid4().hex, "params": ""}
            answer = {"status": 200, "message": "success",
                      "data": {"installId": found["installId"], "params": found["params"]}}
        print(f"appKey={app_key} cP={clip_id} cH={channel_id} -> {json.dumps(answer)}", flush=True)
        data = json.dumps(answer).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


def main():
    port, records = int(sys.argv[1]), sys.argv[2]
    with open(records, encoding="utf-8") as fh:
        TraceHandler.records = json.load(fh)
    HTTPServer(("127.0.0.1", port), TraceHandler).serve_forever()


if __name__ == "__main__":
    main()
