#!/usr/bin/env bash
# Stand-in (stubs/): copies the redmine_app_stand_in plugin into Debian's Redmine (/usr/share/redmine/plugins),
# migrates its tables, then (re)starts the local server with ../shared/redmine-local.sh. Idempotent.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
redmine=/usr/share/redmine
start=${REDMINE_LOCAL:-$here/../../../shared/redmine-local.sh}
[ -d "$redmine" ] || bash "$start"
mkdir -p "$redmine/plugins"
rm -rf "$redmine/plugins/redmine_app_stand_in"
cp -r "$here/redmine_app_stand_in" "$redmine/plugins/"
cd "$redmine"
RAILS_ENV=production ruby bin/rails redmine:plugins:migrate NAME=redmine_app_stand_in
bash "$start"
