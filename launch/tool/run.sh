#!/usr/bin/env bash
# Starts the configuration tool from what `mvn install` assembled in launch/tool/target/tool:
# writes configuration/config.ini for the bundles in plugins/ and runs the Equinox launcher.
# Extra arguments go to the launcher. IPP_WORKSPACE sets the workspace folder, IPP_VMARGS adds JVM
# options (e.g. -Dhue.bridge.standin=true).
set -euo pipefail
tool="$(cd "$(dirname "$0")" && pwd)/target/tool"
plugins="$tool/plugins"
framework=$(ls "$plugins"/org.eclipse.osgi-[0-9]*.jar)
launcher=$(ls "$plugins"/org.eclipse.equinox.launcher-[0-9]*.jar)
bundles=""
for jar in "$plugins"/*.jar; do
  case "$(basename "$jar")" in
    org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-[0-9]*) continue ;;
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) start="@2:start" ;;
    org.eclipse.core.runtime-*|044_connector-*|stub-panel-*|stub-hue-*) start="@start" ;;
    *) start="" ;;
  esac
  bundles="$bundles${bundles:+,}reference:file:$jar$start"
done
mkdir -p "$tool/configuration"
cat > "$tool/configuration/config.ini" <<INI
osgi.framework=file:$framework
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=com.zennotec.ipp.core.application
INI
# Update checks and help updates ask this machine only. The tool lays out its windows itself, so a
# start does not restore the layout (and key bindings) an earlier start saved: -clearPersistedState.
exec java ${IPP_VMARGS:-} -Dipp.updates.server.url=http://127.0.0.1:9/ -Dcp.updates.server.url=http://127.0.0.1:9/ \
  -Dhelp.updates.server.url=http://127.0.0.1:9/ -Dmbs.storage.root="$tool/storage" \
  -jar "$launcher" -install "$tool" -configuration "$tool/configuration" \
  -data "${IPP_WORKSPACE:-$tool/workspace}" -consoleLog -nosplash -clean -clearPersistedState "$@"
