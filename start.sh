#!/bin/sh
# The start (README.md): builds, then runs WordsoupAppActivity in Robolectric with standard input as
# the page's side of the bridge.
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath </dev/null || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/start.classpath)" org.cocos2dx.wordsoup.AppStart
