#!/usr/bin/env bash
# android-res.sh classes <module-dir>
#   unzip classes.jar of every target/aars/*.aar into target/classes
# android-res.sh res <module-dir> [pkg=resdir,...]
#   aapt: R.java for the module, the listed library modules and every AAR
#   (ids non-final), target/res.apk, and test_config.properties for Robolectric
set -euo pipefail
shopt -s nullglob
mode=$1 dir=$(cd "$2" && pwd) t=$(cd "$2" && pwd)/target
case $mode in
classes)
  mkdir -p "$t/classes"
  for aar in "$t"/aars/*.aar; do
    unzip -p "$aar" classes.jar > "$t/aar-classes.jar"
    unzip -qo "$t/aar-classes.jar" -d "$t/classes" -x 'META-INF/*'
  done
  rm -f "$t/aar-classes.jar" ;;
res)
  rm -rf "$t/aar-res" "$t/generated-sources/r"
  mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
  S=(-S "$dir/src/main/res") P=()
  IFS=, read -ra libs <<< "${3:-}"
  for lib in "${libs[@]}"; do
    [ -n "$lib" ] && S+=(-S "${lib#*=}") P+=("${lib%%=*}")
  done
  for aar in "$t"/aars/*.aar; do
    d=$t/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" AndroidManifest.xml R.txt 'res/*' -d "$d" 2>/dev/null || true
    if [ -d "$d/res" ]; then
      # aapt v1 does not know aapt2's <id name=".."/> shorthand
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      S+=(-S "$d/res")
    fi
    # an R class only for AARs whose code uses one (non-empty R.txt)
    [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  [ -d "$dir/src/main/assets" ] && S+=(-A "$dir/src/main/assets")
  extra=$(IFS=:; echo "${P[*]}")
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$dir/src/main/AndroidManifest.xml" "${S[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" ${extra:+--extra-packages "$extra"} -F "$t/res.apk"
  echo "android_resource_apk=$t/res.apk" > "$t/test-classes/com/android/tools/test_config.properties" ;;
esac
