#!/usr/bin/env python3
"""Stand-in for the outside services the program calls, on one local port (default 8089).

Not the real services: a small local replacement for runs and tests here.
- Ollama:      POST /api/generate              {model, prompt, stream} -> {response}
- AWS Bedrock: POST /model/{modelId}/invoke    Anthropic messages body -> {content: [{text}]}
- GitHub API:  POST /repos/{owner}/{repo}/pulls needs an "Authorization: token ..." header
                                                -> 201 {number, html_url}
The LLM answers are built from the "Signature:" lines of the prompt: a sentence from the method
name, then @param, @return and @throws lines, one answer per method, separated the way the
prompt asks.

Usage: python3 stubs/stubs.py [port]
"""
import itertools
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODIFIERS = {"public", "protected", "private", "static", "final", "abstract", "synchronized",
             "native", "default", "strictfp"}
pull_numbers = itertools.count(1)


def split_top_level(text):
    """Splits at commas that are not inside <...>."""
    parts, depth, current = [], 0, ""
    for char in text:
        depth += char == "<"
        depth -= char == ">"
        if char == "," and depth == 0:
            parts.append(current)
            current = ""
        else:
            current += char
    return [p.strip() for p in parts + [current] if p.strip()]


def document(signature):
    match = re.match(r"(.*?)(\w+)\s*\((.*)\)\s*(?:throws\s+(.*))?$", signature.strip())
    if not match:
        return "Performs this operation."
    prefix, name, params, throws = match.groups()
    words = [w for w in prefix.split() if w not in MODIFIERS and not w.startswith("@")]
    return_type = re.sub(r"^<[^>]*>\s*|<.*", "", " ".join(words)).strip()
    sentence = " ".join(re.findall(r"[A-Z]?[a-z0-9]+|[A-Z]+(?![a-z])", name)).lower()
    lines = [sentence[:1].upper() + sentence[1:] + "."]
    for param in split_top_level(params):
        param_name = param.split()[-1]
        lines.append(f"@param {param_name} the {param_name}")
    if return_type and return_type != "void":
        lines.append(f"@return the {return_type} result")
    for exception in split_top_level(throws or ""):
        lines.append(f"@throws {exception} if the operation fails")
    return "\n".join(lines)


def answer(prompt):
    answers = [document(s) for s in re.findall(r"^Signature: (.*)$", prompt, re.M)]
    separator = re.search(r"line holding only (\S+) between", prompt)
    return f"\n{separator.group(1) if separator else '-----'}\n".join(answers)


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        data = b""
        while size := int(self.rfile.readline().split(b";")[0], 16):
            data += self.rfile.read(size)
            self.rfile.readline()
        self.rfile.readline()
        return data

    def do_POST(self):
        try:
            body = json.loads(self.read_body() or b"{}")
        except json.JSONDecodeError:
            return self.send_json(400, {"message": "body is not JSON"})
        path = self.path.split("?")[0]
        if path == "/api/generate":
            if not body.get("prompt"):
                return self.send_json(400, {"error": "prompt is required"})
            return self.send_json(200, {"model": body.get("model"), "response": answer(body["prompt"]),
                                        "done": True})
        if re.fullmatch(r"/model/[^/]+/invoke", path):
            messages = body.get("messages") or []
            if not body.get("anthropic_version") or not messages:
                return self.send_json(400, {"message": "anthropic_version and messages are required"})
            return self.send_json(200, {"type": "message", "role": "assistant",
                                        "content": [{"type": "text", "text": answer(messages[-1]["content"])}],
                                        "stop_reason": "end_turn"})
        pulls = re.fullmatch(r"/repos/([^/]+)/([^/]+)/pulls", path)
        if pulls:
            token = (self.headers.get("Authorization") or "").removeprefix("token").strip()
            if not token:
                return self.send_json(401, {"message": "Requires authentication"})
            missing = [k for k in ("title", "head", "base") if not body.get(k)]
            if missing:
                return self.send_json(422, {"message": "Validation Failed", "missing": missing})
            number = next(pull_numbers)
            owner, repo = pulls.groups()
            return self.send_json(201, {"number": number, "title": body["title"],
                                        "html_url": f"http://{self.headers['Host']}/{owner}/{repo}/pull/{number}"})
        self.send_json(404, {"message": "Not Found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    print(f"stubs listening on 127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
