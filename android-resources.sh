#!/usr/bin/env bash
# Build step run by Maven (generate-sources). Maven puts no AAR on a class path, so this unpacks the
# AndroidX AARs that maven-dependency-plugin copied to target/aars: classes of main/ go to
# target/classes, of test/ to target/test-classes. Debian's aapt then links src/main/res with the
# AARs' res into R.java (the project's two packages and each AAR's) and target/resources.ap_,
# the resource apk that Robolectric reads.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res=(-S src/main/res)
packages=com.web.devplugin.face
for aar in "$t"/aars/*/*.aar; do
  kind=$(basename "$(dirname "$aar")")
  dir="$t/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  classes="$t/classes"
  [ "$kind" = test ] && classes="$t/test-classes"
  unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  if [ "$kind" = main ] && [ -d "$dir/res" ]; then
    # aapt 1 refuses a format on an android: attr inside declare-styleable ("already defined").
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    res+=(-S "$dir/res")
    packages+=":$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
