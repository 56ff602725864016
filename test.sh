#!/bin/bash
# Builds everything, then starts the workbench (./run.sh) on a new workspace with the tests bundle told
# to run its JUnit tests once the workbench is up; they print "N passed, N failed" and the workbench
# closes. Exits non-zero when a test failed or the run did not finish.
cd "$(dirname "$0")"
mvn -q -B package || exit 1
OUT=$(pwd)/target/test-run
rm -rf "$OUT" && mkdir -p "$OUT"
export CCS_PORT=${CCS_PORT:-18080}
export JAVA_OPTS="$JAVA_OPTS -Dwebcontent.tests.out=$OUT/result.txt -Dti-rex-content=$OUT/ti-rex-content"
# the installed compilers and the product search path the tests use
JAVA_OPTS="$JAVA_OPTS -Dccs.compilers.path=$(pwd)/tests/data/compilers -Dccs.products.path=$OUT/products"
timeout 1500 ./run.sh "$OUT/workspace" -debug "$(pwd)/tests/trace.options" > "$OUT/workbench.out" 2>&1
rc=$?
cat "$OUT/workbench.out"
[ -f "$OUT/result.txt" ] || { echo "tests did not finish (workbench exit $rc)"; exit 1; }
cat "$OUT/result.txt"
grep -q ", 0 failed" "$OUT/result.txt"
