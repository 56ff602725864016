#!/bin/bash
# Starts the Eclipse IDE workbench with the plug-in and the host stand-ins installed.
#   ./run.sh [workspace-folder] [more Eclipse arguments, e.g. -debug .options]
# Settings (environment): CCS_PORT (the HTTP server's port, system property ccs.port; default 8080),
# JAVA_OPTS (more JVM options). Builds first when target/eclipse is missing. Runs under Xvfb when there
# is no DISPLAY, and starts the workbench again when it exits with code 23 (a restart).
cd "$(dirname "$0")"
HERE=$(pwd)
WS=$(realpath -m "${1:-$HERE/target/workspace}")
shift
[ -f target/eclipse/configuration/config.ini ] || mvn -q -B package || exit 1
if [ -z "$DISPLAY" ] && [ -z "$RUN_IN_XVFB" ]; then
  RUN_IN_XVFB=1 exec xvfb-run -a -s "-screen 0 1400x900x24" "$0" "$WS" "$@"
fi
E=$HERE/target/eclipse
rc=23
while [ $rc = 23 ]; do
  java -Dccs.port="${CCS_PORT:-8080}" $JAVA_OPTS -jar "$E/launcher.jar" -install "$E" -configuration "$E/configuration" \
    -data "$WS" -nosplash -consoleLog -clean "$@"
  rc=$?
done
exit $rc
