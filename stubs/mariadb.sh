#!/usr/bin/env bash
# Stand-in for the store's server: starts Debian's MariaDB on 127.0.0.2:3306 (the app refuses
# localhost/127.0.0.1 as the phone itself), creates the database and its users, loads the schema
# shipped with the main code and the small store data set of stubs/datos.sql.
set -euo pipefail
cd "$(dirname "$0")/.."
cat > /etc/mysql/mariadb.conf.d/99-nornelia.cnf <<'CNF'
[mysqld]
bind-address = 127.0.0.2
port = 3306
CNF
setsid service mariadb restart >/dev/null 2>&1 || setsid service mariadb start
for i in $(seq 30); do mariadb -uroot -e 'SELECT 1' >/dev/null 2>&1 && break; sleep 1; done
mariadb -uroot <<'SQL'
DROP DATABASE IF EXISTS nornelia;
CREATE DATABASE nornelia CHARACTER SET utf8mb4;
INSTALL PLUGIN IF NOT EXISTS ed25519 SONAME 'auth_ed25519';
CREATE OR REPLACE USER 'nornelia'@'%' IDENTIFIED BY 'nornelia123';
CREATE OR REPLACE USER 'nornelia_ed'@'%' IDENTIFIED VIA ed25519 USING PASSWORD('nornelia123');
GRANT ALL ON nornelia.* TO 'nornelia'@'%';
GRANT ALL ON `sin_base`.* TO 'nornelia'@'%';
GRANT ALL ON nornelia.* TO 'nornelia_ed'@'%';
SQL
[ -f src/main/resources/schema.sql ] && mariadb -uroot nornelia < src/main/resources/schema.sql
[ -f stubs/datos.sql ] && mariadb -uroot nornelia < stubs/datos.sql
echo "MariaDB ready at 127.0.0.2:3306 (database nornelia, user nornelia / nornelia123)"
