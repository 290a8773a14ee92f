#!/usr/bin/env bash
# Copies src/main/java less the files on pom.xml's <excluded.sources> list to the folder the
# compilers read (run by exec-maven-plugin in generate-sources).
# usage: filter-src.sh <src-dir> <dest-dir> <list, one path a line, relative to src-dir>
set -euo pipefail
src=$1 dest=$2 list=$3
rm -rf "$dest"; mkdir -p "$dest"
printf '%s\n' "$list" | sed -e 's/^[[:space:]]*//' -e 's/[[:space:]]*$//' -e '/^$/d' -e 's#^#./#' > "$dest.excluded"
tar -C "$src" --anchored --no-wildcards --exclude-from="$dest.excluded" -cf - . | tar -C "$dest" -xf -
echo "filter-src.sh: $(find "$dest" -type f | wc -l) source files in, $(wc -l < "$dest.excluded") left out"
