#!/usr/bin/env bash
# Unpacks the aars that Maven copied, puts their classes on the classpath (main aars beside the app's classes, the
# test-only ones beside the tests'), compiles the app's resources with each main aar's resources
# through aapt into R.java and a resource apk, and tells Robolectric where they are.
set -euo pipefail
base=$1 target=$2 framework=$3
main=$target/aars/main
for aar in "$target"/aars/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
done
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack_classes() { # aar dir, destination
    local jar
    for jar in "$1"/classes.jar "$1"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && jar xf "$jar" && rm -rf META-INF)
    done
    return 0
}

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$main"/*/; do
    dir=${dir%/}
    unpack_classes "$dir" "$target/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt(1) takes no <id name="x"/> in values files.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for dir in "$target"/aars/test/*/; do
    [ -d "$main/$(basename "$dir")" ] || unpack_classes "${dir%/}" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/svoice.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/svoice.ap_
android_custom_package=com.welvetra.svoice
PROPS
