-- Stand-in for the store's chat server: Prosody on loopback for the domain chat.example, with
-- HTTP file upload (XEP-0363) on upload.chat.example. stubs/prosody.sh installs it as
-- /etc/prosody/prosody.cfg.lua, makes the certificate, the accounts, and starts Prosody.
pidfile = "/run/prosody/prosody.pid"
interfaces = { "127.0.0.2" }
c2s_ports = { 5222 }
http_ports = { }
https_ports = { 5281 }
https_certificate = "/etc/prosody/certs/chat.example.crt"
https_key = "/etc/prosody/certs/chat.example.key"
-- Upload links point at this machine; requests for any host go to the upload component.
http_external_url = "https://127.0.0.2:5281/"
http_default_host = "upload.chat.example"
certificates = "certs"
authentication = "internal_hashed"
storage = "internal"
modules_enabled = { "disco", "roster", "saslauth", "tls", "ping", "offline", "posix" }
modules_disabled = { "s2s" }
log = { info = "/var/log/prosody/prosody.log", error = "/var/log/prosody/prosody.err" }

VirtualHost "chat.example"

Component "upload.chat.example" "http_file_share"
    http_file_share_size_limit = 2 * 1024 * 1024
