#!/bin/bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after maven-dependency-plugin has
# copied the AARs to $T/aar/main (compile+runtime scope) and $T/aar/test (test-only scope).
#  1. unpacks each AAR's classes.jar (+ libs/*.jar) into target/classes or target/test-classes,
#     which Maven already has on the compile/test class paths;
#  2. fixes the AAR res folders for Debian's aapt v1 and compiles app + AAR resources into
#     target/robolectric/app.ap_ (read by Robolectric via com/android/tools/test_config.properties);
#  3. writes R.java for every library package into target/generated-sources/aapt, checks that the
#     hand-written app R.java agrees with the compiled table, and drops aapt's app R.java.
# Usage: aapt-res.sh <project basedir> <project build directory>
set -euo pipefail
export LC_ALL=C
BASE=$1
T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
AP=$T/robolectric/app.ap_
GEN=$T/generated-sources/aapt
WORK=$T/aar-unpacked
STAMP=$T/robolectric/.stamp

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
HAND_R=$BASE/src/main/java/${APP_PKG//.//}/R.java

# Up to date? (inputs: these scripts, manifest, app res, hand-written R, copied AARs)
if [[ -f $STAMP && -f $AP && -d $GEN ]] &&
   [[ -z $(find "$0" "$BASE/tools" "$MANIFEST" "$APP_RES" "$HAND_R" "$T/aar" -newer "$STAMP" -print -quit) ]]; then
    echo "aapt-res: up to date"
    exit 0
fi

unpack_classes() { # <jar> <dest dir>; a module-info.class in target/classes would switch surefire to the module path
    unzip -qq -o "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class' '*/module-info.class' \
        2> >(grep -v 'excluded filename not matched' >&2)
}

rm -rf "$WORK" "$GEN" "$T/robolectric"
mkdir -p "$WORK" "$GEN" "$T/robolectric" "$T/classes" "$T/test-classes"

RES_ARGS=()
PKGS=()
for scope in main test; do
    dest=$T/classes; [[ $scope == test ]] && dest=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
        [[ -e $aar ]] || continue
        d=$WORK/$scope/$(basename "$aar" .aar)
        mkdir -p "$d"
        unzip -q -o "$aar" -d "$d"
        [[ -f $d/classes.jar ]] && unpack_classes "$d/classes.jar" "$dest"
        for j in "$d"/libs/*.jar; do [[ -e $j ]] && unpack_classes "$j" "$dest"; done
        if [[ -d $d/res && -n $(ls -A "$d/res") ]]; then
            if [[ $scope == test ]]; then
                echo "aapt-res: WARNING test-scope AAR $(basename "$aar") has resources; ignored" >&2
                continue
            fi
            # aapt v1 fixes: <id name="x"/> is an aapt2-only shorthand; android:lStar (API 31) is not
            # in the API 29 framework-res.apk. Renaming the styleable entry to an app attr called
            # android_lStar keeps the generated field name R.styleable.ColorStateListItem_android_lStar
            # (androidx.core's ColorStateListInflaterCompat reads it on SDK >= 31).
            find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
                -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
            RES_ARGS+=(-S "$d/res")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
            [[ -n $pkg && $pkg != "$APP_PKG" ]] && PKGS+=("$pkg")
        fi
    done
done

python3 "$BASE/tools/pin-ids.py" "$BASE" $(printf '%s\n' "${RES_ARGS[@]}" | grep -v '^-S$')
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$MANIFEST" -S "$APP_RES" "${RES_ARGS[@]}" -I "$FW" \
    -F "$AP" -J "$GEN" --extra-packages "$EXTRA"

# The hand-written app R.java must agree with what aapt assigned (ids pinned by public.xml); R.java
# names resources that no job uses and that res/ therefore leaves out: only a different value fails.
fields() { # prints class.field=0xvalue for every int field with a hex literal
    local cls="" line
    while IFS= read -r line; do
        [[ $line =~ class[[:space:]]+([A-Za-z0-9_]+)[[:space:]]*\{ ]] && cls=${BASH_REMATCH[1]}
        [[ $line =~ int[[:space:]]+([A-Za-z0-9_]+)[[:space:]]*=[[:space:]]*(0x[0-9a-fA-F]+) ]] &&
            echo "$cls.${BASH_REMATCH[1]}=${BASH_REMATCH[2],,}"
    done < "$1" | sort -t= -k1,1
}
GEN_R=$GEN/${APP_PKG//.//}/R.java
BAD=$(join -t= <(fields "$HAND_R") <(fields "$GEN_R") | awk -F= '$2 != $3 { print $1 "=" $2 }')
if [[ -n $BAD ]]; then
    echo "aapt-res: hand-written $HAND_R disagrees with aapt (pin these in res/values/public.xml):" >&2
    echo "$BAD" | while IFS= read -r f; do
        echo "  have $f, aapt: $(fields "$GEN_R" | grep "^${f%%=*}=")" >&2
    done
    exit 1
fi
rm -f "$GEN_R"
touch "$STAMP"
echo "aapt-res: built $AP; R.java for ${#PKGS[@]} library packages"
