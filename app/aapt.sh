#!/usr/bin/env bash
# Links the app's res with every AAR's res through Debian's aapt, writes the library R classes
# (the app keeps its own src/main/java/.../R.java, pinned by res/values/public.xml) and the
# classpath file through which Robolectric finds the linked resources.
set -euo pipefail
main="$1"; aars="$2"; target="$3"
rdir="$target/generated-sources/r"
rm -rf "$rdir"; mkdir -p "$rdir" "$target/test-classes/com/android/tools"
args=(); pkgs=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  # AAR assets go into the APK as in an Android build (pdfbox-android reads its fonts from them).
  [ -d "$dir/assets" ] && args+=(-A "$dir/assets")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" -J "$rdir" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$main/AndroidManifest.xml" | head -1)
rm -f "$rdir/${app_pkg//.//}/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
PROPS
