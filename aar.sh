#!/bin/sh
# Run by maven-antrun (generate-sources) with the project's .aar files as arguments.
set -e
mkdir -p target/classes target/generated-sources/r
cd target
for a in "$@"; do                          # unpack each AAR; its classes go into target/classes
  d=aar/$(basename "$a" .aar)
  mkdir -p $d
  (cd $d && jar xf "$a")
  (cd classes && jar xf ../$d/classes.jar)
done
# R classes for the app and for libraries whose code reads its own R; resources.ap_ is what Robolectric loads
aapt package -f -m -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  $(for r in aar/*/res; do echo -S $r; done) --auto-add-overlay \
  --extra-packages android.support.v7.recyclerview:android.support.v7.appcompat \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
javac -nowarn --release 8 -d classes $(find generated-sources/r -name '*.java')
