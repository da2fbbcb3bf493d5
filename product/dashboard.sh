#!/bin/sh
# Starts the DashBoard from the build's output (build first: mvn -B verify, or mvn -B install -DskipTests).
# Arguments go to Eclipse, e.g. -data <workspace folder> (default ~/DashBoard/workspace).
here=$(cd "$(dirname "$0")" && pwd)
# Exit code 23: the workbench asked to be restarted (e.g. after installing software), so start it again.
while :; do
	java -cp "$here/target/framework/org.eclipse.osgi.jar:$here/target/classes" com.tallarix.rice.product.Launcher "$@"
	code=$?
	[ $code -eq 23 ] || exit $code
done
