#!/usr/bin/env bash
# Maven knows no AAR: this unpacks the AARs that the build copied to target/aar (target/aar-test
# for the tests) onto the class paths, and links the app's, Capacitor's and the AARs' resources
# with aapt into target/resources.ap_ and R.java, which Robolectric reads as Android's build would.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/generated-sources/r $t/classes $t/test-classes/com/android/tools

res=(-S src/main/res -S $capacitor/res)
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
for aar in $t/aar-test/*.aar; do
    unzip -p "$aar" classes.jar > $t/aar-x/test.jar
    unzip -qo $t/aar-x/test.jar -d $t/test-classes
done

# aapt v1 reads no <id name=".."/>, and its framework (API 29) has no android:lStar (API 31).
find $t/aar-x -path '*/res/values*' -name '*.xml' \
    -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/name="android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework "${res[@]}" \
    -A src/main/assets -A $capacitor/assets -J $t/generated-sources/r --extra-packages $packages -F $t/resources.ap_
# AppCompat reads the field that the dropped attribute would have given.
grep -rl 'ColorStateListItem_lStar' $t/generated-sources/r | xargs sed -i \
    's/\(int ColorStateListItem_lStar *= *\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\2;/'

# Robolectric registers the manifest's broadcast receivers from the XML manifest.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > $t/test-classes/com/android/tools/test_config.properties
