#!/usr/bin/env bash
# Creates the jpos database and user on the local MariaDB server and loads the schema and demo data.
# Run as root (or a MariaDB admin) from the repository root: bash db/setup.sh
set -euo pipefail
cd "$(dirname "$0")/.."
mariadb -u root <<'SQL'
DROP DATABASE IF EXISTS jpos;
CREATE DATABASE jpos CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'jpos'@'localhost' IDENTIFIED BY 'jpos';
GRANT ALL PRIVILEGES ON jpos.* TO 'jpos'@'localhost';
FLUSH PRIVILEGES;
SQL
for f in src/main/resources/db/schema.sql src/main/resources/db/demo.sql; do
  { echo "SET sql_mode='ORACLE';"; cat "$f"; } | mariadb -u root jpos
done
