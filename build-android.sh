#!/usr/bin/env bash
# Android steps of the Maven build (called by maven-antrun-plugin):
#   unpack <target>            unzip each AAR; its classes.jar (and libs/*.jar) go to target/classes,
#                              test AARs' to target/test-aar-classes
#   aapt <target> <framework>  R.java for the app and every AAR package, and target/resources.ap_
#   key <target> <address>     the backend stand-in's TLS key (target/backend.jks), made once, and
#                              target/hosts: stubs/hosts pointed at that loopback address
set -euo pipefail
cmd=$1; target=$2
base=$(cd "$(dirname "$0")" && pwd)

unpack_into() {  # <aar dir> <classes dir>
  local src=$1 out=$2
  mkdir -p "$out"
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    local dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$out" -x "META-INF/*" || [ $? -eq 11 ]; fi
    done
  done
}

case "$cmd" in
  unpack)
    unpack_into "$target/aars" "$target/classes"
    unpack_into "$target/test-aars" "$target/test-aar-classes"
    ;;
  aapt)
    framework=$3
    args=(-S "$base/src/main/res"); pkgs=()
    for aar in "$target"/aars/*.aar; do
      dir="$target/aar/$(basename "$aar" .aar)"
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    done
    [ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
    mkdir -p "$target/generated-sources/r"
    extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
    aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
      -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
    ;;
  key)
    ks="$target/backend.jks"
    if [ ! -f "$ks" ]; then
      san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$base/stubs/hosts")
      keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
        -ext "SAN=$san" -keystore "$ks" -storepass changeit -keypass changeit -storetype JKS
    fi
    sed "s/^127\.0\.0\.1 /$3 /" "$base/stubs/hosts" > "$target/hosts"
    ;;
esac
