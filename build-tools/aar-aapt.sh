#!/bin/sh
# Run by exec-maven-plugin at generate-sources (see pom.xml), from ${project.basedir}.
#   $1 = the AARs Maven resolved for compile scope, $2 = all AARs (incl. test scope),
#        both ':'-separated, in Maven's resolution order. Needs: unzip, aapt (Debian).
# Unpacks each AAR to target/aar/<name>/, puts its classes.jar (and libs/*.jar) on the class
# path (target/classes, or target/test-classes for test-only AARs), then has Debian's aapt
# compile src/main/res plus every library res/ into target/app.ap_ and generate R.java for
# the app package and for every library package that had an R class (non-empty R.txt).
set -eu
MAIN=$1 ALL=$2
T=$PWD/target A=$PWD/target/aar GEN=$PWD/target/generated-sources/r
rm -rf "$A" "$GEN"
mkdir -p "$A" "$GEN" "$T/classes" "$T/test-classes"
RES="" PKGS=""
IFS=:
for f in $ALL; do
  d=$A/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case ":$MAIN:" in
    *":$f:"*) out=$T/classes
      [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES="$RES${RES:+:}-S:$d/res"
      if [ -s "$d/R.txt" ]; then
        p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
        case ":$PKGS:" in *":$p:"*) ;; *) PKGS="$PKGS${PKGS:+:}$p" ;; esac
      fi ;;
    *) out=$T/test-classes ;;
  esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$out"
  done
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A:src/main/assets"
# IFS=: splits $RES/$ASSETS into separate arguments. With several -S the leftmost match
# wins: the app's res overrides any library's. Library dirs follow Maven's pre-order, not a
# strict dependents-first order; harmless for support 28.0.0 (no conflicting duplicates).
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$GEN" --extra-packages "$PKGS" \
  -F "$T/app.ap_"
