#!/usr/bin/env bash
# Unpacks the support library's AARs onto the classpath and has Debian's aapt make R and the
# resource package that Robolectric reads. Called by the pom with the build directory.
set -euo pipefail
out=$1
aars=$out/aars
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$out/aar/$name
	rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
	# Robolectric's own AARs belong to the tests only.
	case $name in androidx.test*) dest=$out/test-classes ;; *) dest=$out/classes ;; esac
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
	if [ "$dest" = "$out/classes" ] && [ -d "$dir/res" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml \
	-S src/main/res "${res_args[@]}" --extra-packages "$extra" "${assets[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=com.ixlerel.dev22199.app756175\n' \
	"$(cd "$out" && pwd)/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
