#!/usr/bin/env bash
# Creates the jpos database and user on the local MariaDB server and loads the schema and demo data.
# Run as root (or a MariaDB admin) from the repository root: bash db/setup.sh [database name, default jpos]
set -euo pipefail
cd "$(dirname "$0")/.."
db=${1:-jpos}
mariadb -u root <<SQL
DROP DATABASE IF EXISTS $db;
CREATE DATABASE $db CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'jpos'@'localhost' IDENTIFIED BY 'jpos';
GRANT ALL PRIVILEGES ON $db.* TO 'jpos'@'localhost';
FLUSH PRIVILEGES;
SQL
for f in src/main/resources/db/schema.sql src/main/resources/db/demo.sql; do
  { echo "SET sql_mode='ORACLE';"; cat "$f"; } | mariadb -u root "$db"
done
