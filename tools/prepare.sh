#!/usr/bin/env bash
# Run by the build (process-resources): puts the classes of the support AARs into target/classes and
# packs src/main/res with Debian's aapt into target/resources.ap_, every resource keeping R.java's id.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-res/values
for aar in target/aar/*.aar; do
	[ -e "$aar" ] || continue
	tmp=$(mktemp -d)
	unzip -q -o "$aar" classes.jar -d "$tmp" 2>/dev/null || { rm -rf "$tmp"; continue; }
	unzip -q -o "$tmp/classes.jar" -x "META-INF/*" -d target/classes || [ $? -eq 11 ]
	rm -rf "$tmp"
done
python3 tools/public_ids.py src/main/java/cn/com/alterex/ailink/R.java src/main/res target/generated-res/values
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S target/generated-res \
	-I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
