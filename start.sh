#!/bin/bash
# Starts the program: builds it, then runs the app from its launcher activity under Robolectric against the stub server
# (app/src/test/java/com/quavarix/mianji/Launch.kt), printing the open screen and saving app/target/screen.png.
set -e
cd "$(dirname "$0")"
mvn -q -B install -DskipTests
mvn -q -B -pl app surefire:test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
