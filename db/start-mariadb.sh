#!/usr/bin/env bash
# Starts MariaDB on 127.0.0.1:3306 (when it is not running) and creates the seal database poseal
# (user poseal, password poseal) from db/poseal-mysql.sql and the enterprise seal database zmseal
# (user zmseal, password zmseal) from db/zmseal-mysql.sql. Run as root.
set -euo pipefail
cd "$(dirname "$0")"
if ! mysqladmin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld
  chown mysql:mysql /run/mysqld
  (mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do
    mysqladmin ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS poseal CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'poseal'@'127.0.0.1' IDENTIFIED BY 'poseal';
CREATE USER IF NOT EXISTS 'poseal'@'localhost' IDENTIFIED BY 'poseal';
GRANT ALL ON poseal.* TO 'poseal'@'127.0.0.1';
GRANT ALL ON poseal.* TO 'poseal'@'localhost';
CREATE DATABASE IF NOT EXISTS zmseal CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'zmseal'@'127.0.0.1' IDENTIFIED BY 'zmseal';
CREATE USER IF NOT EXISTS 'zmseal'@'localhost' IDENTIFIED BY 'zmseal';
GRANT ALL ON zmseal.* TO 'zmseal'@'127.0.0.1';
GRANT ALL ON zmseal.* TO 'zmseal'@'localhost';
SQL
mysql -uroot zmseal < zmseal-mysql.sql
mysql -uroot poseal < poseal-mysql.sql
