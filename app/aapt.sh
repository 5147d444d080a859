# Makes R (for the app and the libraries it unpacks) and the resource package that Robolectric reads.
set -e
out=${1:-target}
libs=../support/target/aar
mkdir -p "$out/generated-sources/r"
args=() pkgs=()
for d in "$libs"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
