#!/usr/bin/env bash
# Makes the app's resources and every R class with Debian's aapt (run by Maven in generate-sources).
# Each AAR in target/aars.txt is unpacked: its classes.jar goes to target/classes, its res/ to aapt.
set -euo pipefail
out=target/aar
rm -rf "$out" && mkdir -p "$out" target/classes
args=() packages=()
for aar in $(tr ':' ' ' < target/aars.txt); do
  dir="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # this aapt wants <item type="id"> where newer AARs write <id>
    find "$dir/res" -name values.xml -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
