#!/bin/sh
# Stands in for the Windows host: starts the program on Linux, passing its arguments through
# (e.g. -nosplash -port 4444). WINHOST_MAIN names another main class (e.g. adfilter.HtmlFilter);
# WINHOST_HOME (default target/winhost) holds host.log, registry.txt, commands and answers.
cd "$(dirname "$0")/../.." || exit 1
[ -f target/native/libctlpanel.so ] || mvn -q compile || exit 1
exec java -cp target/classes -Djava.library.path=target/native ${WINHOST_MAIN:+-Dwinhost.main=$WINHOST_MAIN} winhost.Launcher "$@"
