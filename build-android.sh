#!/usr/bin/env bash
# Does what Gradle's Android plugin would: fetches Capacitor and the libraries, unpacks their classes into target/classes,
# links the resources with aapt and configures Robolectric. Run by Maven as: build-android.sh <capacitor version>
set -euo pipefail
cd "$(dirname "$0")"
T=target CAP=target/capacitor-android-$1 FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# 1. Capacitor's Android library, from npm: Java sources, res/ and assets/native-bridge.js
[ -d $CAP ] || (mkdir -p $CAP && cd $CAP && npm pack --silent "@capacitor/android@$1" >/dev/null && tar xzf *.tgz)
CAP=$CAP/package/capacitor/src/main
# 2. The libraries, each without its dependencies (their POMs name AARs as jars, which Maven can't resolve)
LIBS="androidx.activity:activity:1.9.2:aar androidx.annotation:annotation:1.8.1:jar
androidx.annotation:annotation-experimental:1.4.1:aar androidx.annotation:annotation-jvm:1.8.1:jar
androidx.appcompat:appcompat:1.7.0:aar androidx.appcompat:appcompat-resources:1.7.0:aar
androidx.arch.core:core-common:2.2.0:jar androidx.arch.core:core-runtime:2.2.0:aar
androidx.collection:collection:1.4.2:jar androidx.collection:collection-jvm:1.4.2:jar
androidx.concurrent:concurrent-futures:1.1.0:jar androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar
androidx.core:core:1.15.0:aar androidx.core:core-ktx:1.15.0:aar androidx.credentials:credentials:1.3.0:aar
androidx.cursoradapter:cursoradapter:1.0.0:aar androidx.customview:customview:1.0.0:aar
androidx.drawerlayout:drawerlayout:1.0.0:aar androidx.emoji2:emoji2:1.3.0:aar
androidx.emoji2:emoji2-views-helper:1.3.0:aar androidx.fragment:fragment:1.8.4:aar
androidx.interpolator:interpolator:1.0.0:aar androidx.lifecycle:lifecycle-common:2.6.2:jar
androidx.lifecycle:lifecycle-livedata:2.6.2:aar androidx.lifecycle:lifecycle-livedata-core:2.6.2:aar
androidx.lifecycle:lifecycle-process:2.6.2:aar androidx.lifecycle:lifecycle-runtime:2.6.2:aar
androidx.lifecycle:lifecycle-viewmodel:2.6.2:aar androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2:aar
androidx.loader:loader:1.0.0:aar androidx.profileinstaller:profileinstaller:1.3.1:aar
androidx.resourceinspection:resourceinspection-annotation:1.0.1:jar androidx.savedstate:savedstate:1.2.1:aar
androidx.startup:startup-runtime:1.1.1:aar androidx.tracing:tracing:1.2.0:aar
androidx.vectordrawable:vectordrawable:1.1.0:aar androidx.vectordrawable:vectordrawable-animated:1.1.0:aar
androidx.versionedparcelable:versionedparcelable:1.1.1:aar androidx.viewpager:viewpager:1.0.0:aar
androidx.webkit:webkit:1.12.1:aar com.google.android.libraries.identity.googleid:googleid:1.1.1:aar
com.google.guava:listenablefuture:1.0:jar org.apache.cordova:framework:10.1.1:aar org.jetbrains:annotations:23.0.0:jar
org.jetbrains.kotlin:kotlin-stdlib:1.8.22:jar org.jetbrains.kotlin:kotlin-stdlib-common:1.8.22:jar
org.jetbrains.kotlin:kotlin-stdlib-jdk7:1.8.20:jar org.jetbrains.kotlin:kotlin-stdlib-jdk8:1.8.20:jar
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.6.4:jar org.jetbrains.kotlinx:kotlinx-coroutines-core:1.7.3:jar
org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.7.3:jar androidx.test:monitor:1.8.0:aar"
if [ ! -d $T/libs ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>0</version><dependencies>'
    for l in $LIBS; do IFS=: read -r g a v t <<< "$l"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; echo '</dependencies></project>'; } > $T/libs.xml
  mvn -q -B -f $T/libs.xml dependency:copy-dependencies -DoutputDirectory=libs
fi
# 3. Each jar's and AAR's classes go into target/classes, on the compile and test class paths
rm -rf $T/aar && mkdir -p $T/aar $T/classes
RES=() PKGS=()
for jar in $T/libs/*.jar; do unzip -q -o "$jar" -d $T/classes; done
for aar in $T/libs/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -q -o "$j" -d $T/classes; done
  [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] || continue
  # aapt (v1) knows <item type="id"/> but not aapt2's shorthand <id/>
  sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' "$d"/res/values*/*.xml
  # API 29's framework-res lacks android:lStar: a local android_lStar keeps R.styleable.ColorStateListItem_android_lStar
  sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$d"/res/values/values.xml
  RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# 4. Link: the app's res first (it overrides), then Capacitor's, then the libraries'
rm -rf $T/merged-assets && mkdir -p $T/generated-sources/r $T/merged-assets
cp -r $CAP/assets/. src/main/assets/. $T/merged-assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res -S $CAP/res "${RES[@]}" -A $T/merged-assets \
  --extra-packages "$(IFS=:; echo "com.getcapacitor.android:${PKGS[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
# The committed R.java is the app's R (res/values/public.xml pins its ids): fail on any other id, drop the generated one
GEN_R=$T/generated-sources/r/com/lanvivan/app/R.java
for pair in $(grep -oE '[A-Za-z0-9_]+ = 0x7f[0-9a-f]{6}' src/main/java/com/lanvivan/app/R.java | tr -d ' '); do
  grep -q "int $pair;" $GEN_R || { echo "R.java: $pair is not the id aapt gave" >&2; exit 1; }
done
rm $GEN_R
# 5. Robolectric's binary resources
mkdir -p $T/test-classes/com/android/tools
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$PWD/$T/resources.ap_" \
  "android_merged_assets=$PWD/$T/merged-assets" android_custom_package=com.lanvivan.app > $T/test-classes/com/android/tools/test_config.properties
