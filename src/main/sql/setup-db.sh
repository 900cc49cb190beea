#!/bin/bash
# Installs and starts PostgreSQL with PostGIS (Debian packages) when needed, creates the role
# rwbp and the database given as $1 (default rwbp), and loads the schema, reference and example data.
set -e
DB=${1:-rwbp}
DIR=$(cd "$(dirname "$0")" && pwd)
if ! ls /usr/share/postgresql/15/extension/postgis.control >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql postgresql-15-postgis-3 >/dev/null
fi
if ! pg_lsclusters -h | grep -q online; then
    pg_ctlcluster 15 main start
fi
cd /tmp
su postgres -c "psql -qtc \"SELECT 1 FROM pg_roles WHERE rolname='rwbp'\"" | grep -q 1 \
    || su postgres -c "psql -qc \"CREATE ROLE rwbp LOGIN SUPERUSER PASSWORD 'password'\""
su postgres -c "psql -qc 'DROP DATABASE IF EXISTS $DB'"
su postgres -c "psql -qc 'CREATE DATABASE $DB OWNER rwbp'"
export PGPASSWORD=password
psql -q -v ON_ERROR_STOP=1 -h localhost -U rwbp -d "$DB" -f "$DIR/schema.sql" -f "$DIR/data.sql" >/dev/null
echo "database $DB ready"
