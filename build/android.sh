#!/usr/bin/env bash
# Android steps of the Maven build (run by maven-antrun-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the
# class paths, compiles the app's and the libraries' resources with Debian's aapt into R and
# target/resources.ap_, writes Robolectric's test_config.properties, and makes the TLS key and
# trust stores of the server replacement in stubs/server.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
unpacked=$target/aar-unpacked
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/no-path"
# The test JVM's PATH: which and cat, as a phone has them, and no su.
for tool in which cat; do ln -sf "$(command -v $tool)" "$target/no-path/$tool"; done

res_dirs=()
packages=()
for aar in $(find "$target/aar" -name '*.aar' | sort); do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # Library resources that Debian's aapt 10 does not take as they are.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's/"@id\//"@+id\//g' {} +
        fi
        case "$aar" in
            */androidx/test/*) classes=$target/test-classes ;;
            *) classes=$target/classes ;;
        esac
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        touch "$dir/.done"
    fi
    case "$aar" in */androidx/test/*) continue ;; esac
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
cmd=(aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34
     -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -I "$framework"
     -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_")
echo "${cmd[*]}" > "$target/aapt-cmd.txt"
"${cmd[@]}"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.eldenia.water
EOF

tls=$target/stub-tls
if [ ! -f "$tls/trust.jks" ]; then
    mkdir -p "$tls"
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=server.example -ext SAN=dns:server.example,dns:www.company.example \
        -storetype JKS -keystore "$tls/server.jks" -storepass changeit -keypass changeit
    keytool -exportcert -rfc -alias server -keystore "$tls/server.jks" -storepass changeit -file "$tls/server.crt"
    keytool -importcert -noprompt -alias server -file "$tls/server.crt" -storetype JKS -keystore "$tls/trust.jks" -storepass changeit
fi
