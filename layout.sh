#!/bin/bash
# Lays out the workbench under $1 (target/eclipse): wraps the few plain jars as bundles (bnd),
# names the framework jar as the Equinox launcher wants it and writes configuration/config.ini.
set -e
E=$1
P=$E/plugins
T=$(dirname "$E")/tools
mkdir -p "$E/nonosgi" "$E/wrap" "$E/configuration"
cp "$T/org.eclipse.equinox.launcher.jar" "$E/launcher.jar"
wrap() { # jar bsn version
  local jar=$1 bsn=$2 ver=$3
  [ -f "$P/$jar" ] || return 0
  mv "$P/$jar" "$E/nonosgi/"
  printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: *;version="%s";-noimport:=true\nImport-Package: *;resolution:=optional\n' \
    "$bsn" "$ver" "$ver" > "$E/wrap/$bsn.bnd"
  java -jar "$T/biz.aQute.bnd.jar" wrap -f -p "$E/wrap/$bsn.bnd" -b "$bsn" -v "$ver" -o "$P/$bsn-$ver.jar" "$E/nonosgi/$jar" > /dev/null
}
wrap batik-css-1.17.jar org.apache.batik.css 1.17.0
wrap batik-util-1.17.jar org.apache.batik.util 1.17.0
wrap batik-constants-1.17.jar org.apache.batik.constants 1.17.0
wrap batik-i18n-1.17.jar org.apache.batik.i18n 1.17.0
wrap batik-shared-resources-1.17.jar org.apache.batik.shared.resources 1.17.0
wrap xmlgraphics-commons-2.9.jar org.apache.xmlgraphics 2.9.0
wrap xml-apis-ext-1.3.04.jar org.w3c.css.sac 1.3.0
wrap commons-logging-1.0.4.jar org.apache.commons.logging 1.0.4
# its manifest imports javax.servlet.jsp and more without resolution:=optional
wrap commons-jxpath-1.3.jar org.apache.commons.jxpath 1.3.0
[ -f "$P/animal-sniffer-annotations-1.9.jar" ] && mv "$P/animal-sniffer-annotations-1.9.jar" "$E/nonosgi/"
# the launcher finds the framework only as plugins/org.eclipse.osgi_<version>.jar
cp "$P/org.eclipse.osgi-3.21.0.jar" "$P/org.eclipse.osgi_3.21.0.jar"
entries=()
for j in "$P"/*.jar; do
  bsn=$(unzip -p "$j" META-INF/MANIFEST.MF | tr -d '\r' | sed -e ':a;N;$!ba;s/\n //g' | grep '^Bundle-SymbolicName:' | sed 's/^Bundle-SymbolicName: *//; s/;.*//; s/ //g')
  [ -z "$bsn" ] && { echo "skip non-OSGi $j" >&2; continue; }
  [ "$bsn" = org.eclipse.osgi ] && continue
  case $bsn in
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) s='@2:start' ;;
    org.eclipse.core.runtime) s='@start' ;;
    *) s='' ;;
  esac
  entries+=("reference\\:file\\:$j$s")
done
{
  echo "osgi.bundles=$(IFS=,; echo "${entries[*]}" | sed 's/,/,\\\n  /g')"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
  echo "eclipse.ignoreApp=false"
  echo "osgi.noShutdown=false"
} > "$E/configuration/config.ini"
