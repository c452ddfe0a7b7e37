#!/usr/bin/env bash
# Stand-in for the LXC image server's build: makes the rootfs.tar.xz that stubs/ImageServer.java serves.
# A Debian bookworm rootfs of this machine's architecture made with Debian's debootstrap (minbase, with
# openssh-server and procps), from the Debian mirror in this machine's apt sources, into <outdir>/rootfs,
# packed like an LXC image's rootfs.tar.xz into <outdir>/rootfs.tar.xz. Needs root and debootstrap.
# A finished <outdir> (marker .complete) is reused as it is.
set -euo pipefail
out=$(mkdir -p "$1" && cd "$1" && pwd)
[ -e "$out/.complete" ] && exit 0
suite=bookworm
mirror=$( {
  cat /etc/apt/sources.list /etc/apt/sources.list.d/*.list 2>/dev/null |
    awk -v s=$suite '$1 == "deb" { sub(/\[[^]]*\] */, ""); if ($3 == s) print $2 }'
  for f in /etc/apt/sources.list.d/*.sources; do [ -e "$f" ] && awk -v s=$suite -v RS= '
    { u = ""; ok = 0
      for (i = 1; i <= NF; i++) {
        if ($i == "URIs:") u = $(i + 1)
        if ($i == "Suites:") for (j = i + 1; j <= NF && $j !~ /:$/; j++) if ($j == s) ok = 1
      }
      if (ok && u != "") print u }' "$f"; done
} | head -1)
[ -n "$mirror" ] || { echo "no $suite mirror in this machine's apt sources" >&2; exit 1; }
rm -rf "$out/rootfs" "$out/rootfs.tar.xz"
debootstrap --variant=minbase --include=openssh-server,procps --arch="$(dpkg --print-architecture)" \
  "$suite" "$out/rootfs" "$mirror"
XZ_OPT=-T0 tar -C "$out/rootfs" --numeric-owner -cJf "$out/rootfs.tar.xz" .
touch "$out/.complete"
