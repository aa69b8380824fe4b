# Run by pom.xml (generate-sources) after maven-dependency-plugin copied the AARs to target/aar:
# puts their classes in target/classes, links their res with ours with aapt (target/r/**/R.java,
# target/app.apk), tells Robolectric where that is, and builds the native stand-ins of stubs/
# (libffmpeg.so, libPhoenix_libCodec.so) into target/native over Debian's ffmpeg libraries.
set -e
t=$PWD/target; mkdir -p $t/r $t/classes $t/test-classes/com/android/tools $t/native
S= P=
for f in $t/aar/*.aar; do
  d=${f%.aar}; mkdir -p $d; (cd $d && jar xf $f)
  (cd $t/classes && jar xf $d/classes.jar)
  [ -d $d/res ] && S="$S -S $d/res"
  [ -s $d/R.txt ] && P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# aapt v1 rejects the <id name=".."/> tag that aapt2-era AARs use in values files
sed -i 's/<id /<item type="id" /;s#</id>#</item>#' $t/aar/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S -J $t/r -F $t/app.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $t/app.apk $PWD/src/main/AndroidManifest.xml \
  > $t/test-classes/com/android/tools/test_config.properties
FF="-lavformat -lavcodec -lavutil"
echo | gcc -shared -fPIC -x c - -o $t/native/libffmpeg.so -Wl,--no-as-needed $FF
gcc -shared -fPIC -O2 -I$JDK_HOME/include -I$JDK_HOME/include/linux stubs/phoenix_codec.c \
  -o $t/native/libPhoenix_libCodec.so $FF
