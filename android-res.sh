#!/bin/bash
# Build step run by Maven: unpacks the AARs that Maven copied to target/aar (classes into the
# class output, Robolectric's own into the test output) and makes R and the resource apk with aapt.
set -e
cd target
mkdir -p tmp generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    case $dir in *monitor*|*espresso*) out=test-classes ;; *) out=classes ;; esac
    unzip -qo "$dir/classes.jar" -d $out
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
