#!/usr/bin/env bash
# Maven can't use AARs: this unpacks the androidx libraries into target/classes (test ones into test-classes),
# runs aapt into target/bravario.ap_ and compiles the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
lib=target/android
main=(
  androidx.compose.ui:ui{,-graphics,-text,-unit,-geometry,-util}-android:1.12.1:aar
  androidx.compose.foundation:foundation{,-layout}-android:1.12.1:aar
  androidx.compose.animation:animation{,-core}-android:1.12.1:aar
  androidx.compose.runtime:runtime{,-saveable,-retain,-annotation}-android:1.12.1:aar
  androidx.compose.material:material-ripple-android:1.12.1:aar androidx.compose.material3:material3-android:1.4.0:aar
  androidx.activity:activity{,-compose}:1.13.0:aar androidx.lifecycle:lifecycle-common-jvm:2.10.0:jar
  androidx.lifecycle:lifecycle-{runtime,viewmodel,viewmodel-savedstate,runtime-compose}-android:2.10.0:aar
  androidx.savedstate:savedstate{,-compose}-android:1.4.0:aar androidx.emoji2:emoji2:1.4.0:aar
  androidx.navigationevent:navigationevent-android:1.0.0:aar androidx.core:core-viewtree:1.0.0:aar
  androidx.customview:customview-poolingcontainer:1.0.0:aar androidx.core:core{,-ktx}:1.18.0:aar
  androidx.arch.core:core-runtime:2.2.0:aar androidx.arch.core:core-common:2.2.0:jar
  androidx.tracing:tracing-android:1.3.0:aar androidx.collection:collection-jvm:1.5.0:jar
  org.jetbrains.kotlinx:kotlinx-coroutines-{core-jvm,android}:1.9.0:jar
)
test=(
  androidx.compose.ui:ui-test{,-junit4}-android:1.12.1:aar androidx.test:core:1.7.0:aar
  androidx.test:monitor:1.8.0:aar androidx.test.ext:junit:1.3.0:aar
  androidx.test.espresso:espresso-{core,idling-resource}:3.7.0:aar
  org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.9.0:jar org.hamcrest:hamcrest-library:1.3:jar
)

fetch() { # fetch DIR CLASSES ARTIFACT...
  local dir=$1 classes=$2 deps="" a g n v t f; shift 2
  for a; do
    IFS=: read -r g n v t <<<"$a"
    deps+="<dependency><groupId>$g</groupId><artifactId>$n</artifactId><version>$v</version><type>$t</type>"
    deps+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  mkdir -p "$dir"
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId>
<version>1</version><dependencies>$deps</dependencies></project>" >"$dir/pom.xml"
  mvn -B -q -f "$dir/pom.xml" dependency:copy-dependencies -DoutputDirectory=jars
  for f in "$dir"/jars/*; do
    case $f in
      *.aar) unzip -qo "$f" -d "$f.d" && unzip -qo "$f.d/classes.jar" -d "$classes" ;;
      *) unzip -qo "$f" -d "$classes" ;;
    esac
  done
}

if [ ! $lib/done -nt "$0" ]; then # the libraries change with this script
  rm -rf $lib
  fetch $lib/main target/classes "${main[@]}"
  fetch $lib/test target/test-classes "${test[@]}"
  # what Debian's aapt (Android 10) can't read
  find $lib/main/jars/*.aar.d/res -path '*values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id /<item type="id" /g' {} +
  touch $lib/done
fi

res=() packages=()
for d in $lib/main/jars/*.aar.d; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf $lib/r && mkdir -p $lib/r
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -J $lib/r \
  -I /usr/share/android-framework-res/framework-res.apk -F target/bravario.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm $lib/r/com/bravario/app/R.java # the app's R.java is hand-written
javac -nowarn -d target/classes $(find $lib/r -name R.java)
