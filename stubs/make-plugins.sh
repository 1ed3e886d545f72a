#!/usr/bin/env bash
# STAND-IN for the maker's published plug-ins: compiles the stand-in plug-ins in stubs/ against
# the built classes (run `mvn -B package` first) and lays them out as binary plug-in modules in
# LIBRARY_FOLDER, which stubs/RepoServer.java then serves as the `public` repository:
#   dorriria-api/1.0/              the plug-in API (dorriria.api.*) that plug-in modules compile against
#   dorriria-build.java/1.0/       the Java builder (dorriria.build.java.compile.JavaBuilder)
#   dorriria-repo.svn/trunk/134/   the Subversion repository provider (what InstallRepoProvider installs)
# Usage: bash stubs/make-plugins.sh LIBRARY_FOLDER
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
classes="$stubs/../target/classes"
library=$1
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

# plugin DIR CLASS DECLARATION SOURCES...: compiles the sources into DIR's release jar, writes its meta
plugin() {
  local dir=$library/$1 class=$2 declaration=$3
  shift 3
  rm -rf "$work/classes" && mkdir -p "$work/classes" "$dir/meta" "$dir/release/_default/main"
  javac -nowarn -encoding UTF-8 -cp "$classes" -d "$work/classes" "$@"
  jar cf "$dir/release/_default/main/java.classes.jar" -C "$work/classes" .
  echo '<dorriria-module/>' > "$dir/meta/module.xml"
  echo "<dorriria-build-plugin><$declaration class=\"$class\"/></dorriria-build-plugin>" > "$dir/meta/build-plugin.xml"
}

mkdir -p "$library/dorriria-api/1.0/meta" "$library/dorriria-api/1.0/release/_default/main"
echo '<dorriria-module/>' > "$library/dorriria-api/1.0/meta/module.xml"
jar cf "$library/dorriria-api/1.0/release/_default/main/java.classes.jar" -C "$classes" dorriria/api
plugin dorriria-build.java/1.0 dorriria.build.java.compile.JavaBuilder declare-builder \
  "$stubs"/dorriria/build/java/compile/*.java
if [ -d "$stubs/dorriria/repo/svn" ]; then
  plugin dorriria-repo.svn/trunk/134 dorriria.repo.svn.SvnRepositoryProvider declare-repository-provider \
    "$stubs"/dorriria/repo/svn/*.java
fi
