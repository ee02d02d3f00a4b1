#!/usr/bin/env bash
# Unpacks the fetched AARs, puts their classes in target/classes, makes R and the resource APK
# with Debian's aapt, and makes the key and hosts file of the backend replacement (stubs/).
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/backend
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*'; done
  fi
done
res=() pkgs=()
for d in $t/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # The first commit holds androidx/cardview/R.java with its own ids.
  [ -n "$p" ] && [ "$p" != androidx.cardview ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
# Published scripts that the app's web views load, taken from the registries at build time:
# R.raw.mathjax (MathJax 3.2.2's es5/tex-mml-chtml.js, fetched by Maven) and R.raw.jquery_min
# (jQuery 3.8.0's dist/jquery.min.js, from the npm registry).
raw=$t/generated-res/raw
mkdir -p $raw
[ -s $raw/mathjax.js ] || unzip -p $t/webjars/mathjax-3.2.2.jar \
  META-INF/resources/webjars/mathjax/3.2.2/es5/tex-mml-chtml.js > $raw/mathjax.js
if [ ! -s $raw/jquery_min.js ]; then
  (cd $t && npm pack --silent jquery@3.8.0 >/dev/null)
  tar -xzOf $t/jquery-3.8.0.tgz package/dist/jquery.min.js > $raw/jquery_min.js
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $t/generated-res "${res[@]}" \
  -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
hosts=$(grep -rhoE 'https?://[a-zA-Z0-9.-]+\.example\b' src/main/java | sed 's|.*://||' | sort -u)
for h in $hosts; do echo "127.0.0.1 $h"; done > $t/backend/hosts
if [ ! -f $t/backend/backend.p12 ]; then
  san=$(echo "$hosts" | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=learn.example \
    -ext "SAN=$san,ip:127.0.0.1" -storetype PKCS12 -keystore $t/backend/backend.p12 \
    -storepass changeit -keypass changeit >/dev/null 2>&1
fi
