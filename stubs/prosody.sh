#!/usr/bin/env bash
# Stand-in for the store's chat server: starts Debian's Prosody on 127.0.0.2 (c2s 5222, HTTPS upload
# 5281) for the domain chat.example with stubs/prosody/prosody.cfg.lua, a self-signed certificate
# for chat.example, upload.chat.example and 127.0.0.2, and the chat accounts the tests use:
# caja1 (the cash register of stubs/datos.sql) and mesero (a phone).
set -euo pipefail
cd "$(dirname "$0")/.."
install -m 644 stubs/prosody/prosody.cfg.lua /etc/prosody/prosody.cfg.lua
c=/etc/prosody/certs/chat.example
[ -f $c.crt ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=chat.example \
  -addext "subjectAltName=DNS:chat.example,DNS:upload.chat.example,IP:127.0.0.2" -keyout $c.key -out $c.crt 2>/dev/null
chown prosody:prosody $c.key $c.crt
mkdir -p /run/prosody /var/log/prosody && chown -R prosody:prosody /run/prosody /var/log/prosody
prosodyctl stop >/dev/null 2>&1 || true
for u in "caja1 caja123" "mesero mesero123"; do set -- $u; prosodyctl register $1 chat.example $2; done
setsid prosodyctl start >/dev/null 2>&1 < /dev/null
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.2/5222) 2>/dev/null && break; sleep 0.2; done
echo "Prosody ready at 127.0.0.2:5222 (domain chat.example, certificate $c.crt)"
