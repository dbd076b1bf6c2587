#!/usr/bin/env bash
# Starts S3Mock (com.adobe.testing:s3mock, from Maven Central), the stand-in server for both the
# MinIO and the Aliyun OSS servers, on 127.0.0.1:${S3MOCK_PORT:-9090} unless something already answers there.
set -euo pipefail
PORT=${S3MOCK_PORT:-9090}
VERSION=3.12.0
JAR="$HOME/.m2/repository/com/adobe/testing/s3mock/$VERSION/s3mock-$VERSION-exec.jar"
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }
answers && exit 0
[ -f "$JAR" ] || mvn -q -B dependency:get -Dartifact="com.adobe.testing:s3mock:$VERSION:jar:exec" -Dtransitive=false
nohup java -jar "$JAR" --http.port="$PORT" --server.port=0 > "${TMPDIR:-/tmp}/s3mock.log" 2>&1 &
for _ in $(seq 120); do
    answers && exit 0
    sleep 1
done
echo "S3Mock did not answer on port $PORT; see ${TMPDIR:-/tmp}/s3mock.log" >&2
exit 1
