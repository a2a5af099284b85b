#!/usr/bin/env bash
# Builds pusu and runs all its tests against a throwaway PostgreSQL server on 127.0.0.1,
# which is stopped and removed at the end, pass or fail.
set -euo pipefail
cd "$(dirname "$0")"

PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
export PGHOST=127.0.0.1 PGPORT=${PUSU_TEST_PGPORT:-55432} PGUSER=pusu PGPASSWORD=pusu PGDATABASE=pusu
DATA=$(mktemp -d)

# PostgreSQL refuses to run as root, so root runs it as the postgres user.
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$DATA"

stop() {
    as_pg "$PGBIN/pg_ctl" -D "$DATA/db" -m fast stop >/dev/null 2>&1 || true
    rm -rf "$DATA"
}
trap stop EXIT

as_pg "$PGBIN/initdb" -D "$DATA/db" -U "$PGUSER" --auth=trust >/dev/null
as_pg "$PGBIN/pg_ctl" -D "$DATA/db" -l "$DATA/server.log" -w \
    -o "-h $PGHOST -p $PGPORT -k $DATA" start >/dev/null
"$PGBIN/createdb" "$PGDATABASE"
"$PGBIN/psql" -q -v ON_ERROR_STOP=1 -f src/main/resources/schema.sql

mvn -B test
