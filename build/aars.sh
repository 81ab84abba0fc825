#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks each AAR copied to <aars> into a folder of its own
# (its res/ goes to aapt), and its classes.jar (and libs/*.jar) into the class output; the
# test-only AARs into the test class output.
# Arguments: <aars> <classes dir> <test classes dir>
set -e
aars=$1; classes=$2; test_classes=$3
mkdir -p "$classes" "$test_classes"
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    d="$aars/$name"
    out=$classes
    case "$name" in androidx.test.*|androidx.tracing.*) out=$test_classes ;; esac
    [ -f "$out/.aar-$name" ] && continue
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -s "$jar" ] && unzip -l "$jar" | grep -q "\.class$"; then unzip -qo "$jar" -d "$out"; fi
    done
    touch "$out/.aar-$name"
done
