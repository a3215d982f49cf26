#!/usr/bin/env bash
# Builds the library, compiles the example against it and runs it in this folder.
set -e
cd "$(dirname "$0")"
(cd .. && mvn -q -DskipTests compile)
javac -d classes -cp ../target/classes src/example/*.java
java -cp classes:../target/classes example.Main
