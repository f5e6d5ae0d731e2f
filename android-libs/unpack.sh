#!/usr/bin/env bash
# Extracts the classes of every library in $1/deps into $1/classes and each AAR's res/ into $1/aars/NAME/.
set -e
out=$1
mkdir -p "$out/classes" "$out/aars"
for f in "$out"/deps/*; do
  name=$(basename "$f")
  case "$f" in
    *.aar)
      d="$out/aars/${name%.aar}"
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$f" classes.jar 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$out/classes" 2>/dev/null ;;
    *.jar) unzip -qo "$f" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$out/classes" 2>/dev/null ;;
  esac
done
