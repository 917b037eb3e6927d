#!/usr/bin/env bash
# Runs the command it is given against a MariaDB server of the project's own: mariadbd listens on
# 127.0.0.1 (port DB_PORT, 3307 unless set) with its data in db/data, the database DB_NAME (dormeza
# unless set) and its user are created and db/schema.sql is loaded, then the command runs with
# DB_URL, DB_USER and DB_PASSWORD set. A server this script started is stopped when the command ends;
# one that is already up on that port is used as it is.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
data="$root/db/data"
port="${DB_PORT:-3307}"
name="${DB_NAME:-dormeza}"
sock="/tmp/dormeza-mariadb-$port.sock"
client=(mariadb --no-defaults --socket="$sock" -uroot)

if ! "${client[@]}" -e 'SELECT 1' >/dev/null 2>&1; then
    if [ ! -d "$data/mysql" ]; then
        mariadb-install-db --no-defaults --datadir="$data" --user="$(id -un)" \
            --auth-root-authentication-method=normal >/dev/null
    fi
    mariadbd --no-defaults --datadir="$data" --user="$(id -un)" --bind-address=127.0.0.1 \
        --port="$port" --socket="$sock" --log-error="$data/error.log" &
    server=$!
    trap 'kill "$server"; wait "$server" || true' EXIT
    for _ in $(seq 120); do
        "${client[@]}" -e 'SELECT 1' >/dev/null 2>&1 && break
        sleep 0.5
    done
fi

"${client[@]}" -e "CREATE DATABASE IF NOT EXISTS \`$name\`;
    CREATE USER IF NOT EXISTS 'dormeza'@'127.0.0.1' IDENTIFIED BY 'dormeza';
    GRANT ALL ON \`$name\`.* TO 'dormeza'@'127.0.0.1';"
"${client[@]}" "$name" < "$root/db/schema.sql"

export DB_URL="jdbc:mariadb://127.0.0.1:$port/$name" DB_USER=dormeza DB_PASSWORD=dormeza
"$@"
