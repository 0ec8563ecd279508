# Stand-in device tools' shared part: sets CPF to a file listing the test class path, made once from Maven;
# an .aar on the list is read through its classes.jar.
CPF=$ROOT/target/helper-host.classpath
if [ ! -s "$CPF" ]; then
    (cd "$ROOT" && mvn -o -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$CPF.new" </dev/null >/dev/null 2>&1)
    mkdir -p "$ROOT/target/aar"
    for a in $(tr ':' '\n' < "$CPF.new" | grep '[.]aar$'); do
        unzip -p "$a" classes.jar > "$ROOT/target/aar/$(basename "$a" .aar).jar"
    done
    sed "s|[^:]*/\([^/:]*\)[.]aar|$ROOT/target/aar/\1.jar|g" "$CPF.new" > "$CPF" && rm "$CPF.new"
fi
