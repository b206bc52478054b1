#!/usr/bin/env bash
# Builds the library and runs its tests (./build.sh) or its example (./build.sh example).
# First it installs into the local Maven repository what Maven cannot put on a class path as it
# is: the DCloud OkHttp stand-in (stubs/dcloud-okhttp), and the classes.jar of the AARs that the
# build uses (React Native 0.59.10's AAR comes from its npm package).
set -euo pipefail
cd "$(dirname "$0")"
MVN="mvn -B -q"
WORK=target/deps
mkdir -p "$WORK"

# OpenSSL for the msec stand-in, aapt and the framework resources for the test resource APK
if [ ! -f /usr/include/openssl/evp.h ] || ! command -v aapt >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q && apt-get install -y -q libssl-dev aapt android-framework-res
fi

installed() { [ -f "$HOME/.m2/repository/$1" ]; }

install_classes() { # aar groupId artifactId version
    rm -rf "$WORK/aar" && mkdir -p "$WORK/aar"
    unzip -q -o "$1" classes.jar -d "$WORK/aar"
    $MVN install:install-file -Dfile="$WORK/aar/classes.jar" -DgroupId="$2" -DartifactId="$3" \
        -Dversion="$4" -Dclassifier=classes -Dpackaging=jar -DgeneratePom=true
}

installed com/valvivik/stubs/dcloud-okhttp/3.12.13/dcloud-okhttp-3.12.13.jar \
    || $MVN -f stubs/dcloud-okhttp/pom.xml install

central_aar() { # groupId artifactId version: an AAR from Maven Central
    local path="${1//.//}/$2/$3/$2-$3-classes.jar"
    if ! installed "$path"; then
        $MVN dependency:copy -Dartifact="$1:$2:$3:aar" -DoutputDirectory="$WORK"
        install_classes "$WORK/$2-$3.aar" "$1" "$2" "$3"
    fi
}
central_aar com.koushikdutta.async androidasync 3.1.0
# React Native's logging (FLog), which its ModuleSpec calls
central_aar com.facebook.fresco fbcore 1.10.0
# Robolectric's own AAR dependencies
central_aar androidx.test monitor 1.8.0
central_aar androidx.test.espresso espresso-idling-resource 3.7.0

if ! installed com/facebook/react/react-native/0.59.10/react-native-0.59.10-classes.jar; then
    (cd "$WORK" && npm pack --silent react-native@0.59.10 >/dev/null)
    tar -xzf "$WORK/react-native-0.59.10.tgz" -C "$WORK" \
        package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar
    install_classes "$WORK/package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar" \
        com.facebook.react react-native 0.59.10
fi

if [ "${1:-test}" = example ]; then
    mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
else
    mvn -B test
fi
