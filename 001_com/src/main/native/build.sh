#!/bin/sh
# Builds the physics JNI library libixledex-physics.so over Debian's Bullet (libbullet-dev)
# into the given output directory, which then goes on java.library.path.
# Usage: build.sh OUTPUT_DIR
set -e
OUT=${1:?usage: build.sh OUTPUT_DIR}
DIR=$(cd "$(dirname "$0")" && pwd)
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$OUT"
g++ -O2 -shared -fPIC -o "$OUT/libixledex-physics.so" "$DIR"/*.cpp \
	-I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I/usr/include/bullet \
	-lBulletSoftBody -lBulletDynamics -lBulletCollision -lLinearMath
