#!/usr/bin/env python3
"""Build step for the Android parts that Maven has no plugin for.

Usage: android_res.py <project dir> <target dir> <framework-res.apk>

1. Unpacks each AAR that Maven copied to target/aars/{main,test}: its classes.jar and libs/*.jar
   go into target/classes (test AARs into target/test-classes), its res/ is kept for step 2.
2. Compiles and links the libraries' and the app's resources with aapt2, which gives the app's
   R.java (target/generated-sources/r), its symbol table (target/R.txt) and target/resources.ap_.
3. Writes one small R class for each library package, from that library's R.txt with the ids of
   the app's symbol table, since library code reads its own R at run time.
4. Writes the test_config.properties that Robolectric reads to find the manifest and resources.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

APP_PACKAGE = "solutions.safemate.safematetracker"


def unpack_jar(data, out_dir):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            if entry.is_dir() or entry.filename.startswith("META-INF/MANIFEST"):
                continue
            dest = os.path.join(out_dir, entry.filename)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, "wb") as f:
                f.write(jar.read(entry))


def unpack_aar(aar, classes_dir, res_root):
    """Returns (name, package, res dir or None, R.txt text)."""
    name = os.path.basename(aar)[:-len(".aar")]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for jar in [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
            unpack_jar(z.read(jar), classes_dir)
        package = ET.fromstring(z.read("AndroidManifest.xml")).get("package")
        r_txt = z.read("R.txt").decode() if "R.txt" in names else ""
        res_files = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        res_dir = None
        if res_files:
            res_dir = os.path.join(res_root, name)
            shutil.rmtree(res_dir, ignore_errors=True)
            for n in res_files:
                dest = os.path.join(res_dir, n)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with open(dest, "wb") as f:
                    f.write(z.read(n))
            res_dir = os.path.join(res_dir, "res")
    return name, package, res_dir, r_txt


def run(*cmd):
    subprocess.run(cmd, check=True)


def symbols(text):
    """Maps (type, name) to (java type, value) for each line of an R.txt."""
    table = {}
    for line in text.splitlines():
        m = re.match(r"(int\[\]|int) (\w+) (\w+) (.*)", line.strip())
        if m:
            table[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return table


def write_library_r(gen_dir, package, lib_keys, app_table):
    classes = {}
    for key in lib_keys:
        if key in app_table:
            classes.setdefault(key[0], []).append((key[1],) + app_table[key])
    lines = ["package %s;" % package, "", "public final class R {"]
    for res_type in sorted(classes):
        lines.append("  public static final class %s {" % res_type)
        for name, java_type, value in sorted(classes[res_type]):
            lines.append("    public static final %s %s = %s;" % (java_type, name, value))
        lines.append("  }")
    lines.append("}")
    path = os.path.join(gen_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(lines) + "\n")


def main(project, target, framework_res):
    gen_dir = os.path.join(target, "generated-sources", "r")
    res_root = os.path.join(target, "aar-res")
    flat_dir = os.path.join(target, "aapt2")
    shutil.rmtree(gen_dir, ignore_errors=True)
    for d in (gen_dir, res_root, flat_dir):
        os.makedirs(d, exist_ok=True)

    libraries = []
    for scope, classes in (("main", "classes"), ("test", "test-classes")):
        aar_dir = os.path.join(target, "aars", scope)
        if os.path.isdir(aar_dir):
            for aar in sorted(os.listdir(aar_dir)):
                if aar.endswith(".aar"):
                    libraries.append(unpack_aar(os.path.join(aar_dir, aar), os.path.join(target, classes), res_root))

    flats = []
    for name, _, res_dir, _ in libraries:
        if res_dir:
            flat = os.path.join(flat_dir, name + ".zip")
            run("aapt2", "compile", "--dir", res_dir, "-o", flat)
            flats.append(flat)
    app_flat = os.path.join(flat_dir, "app.zip")
    run("aapt2", "compile", "--dir", os.path.join(project, "src", "main", "res"), "-o", app_flat)
    flats.append(app_flat)

    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    r_txt = os.path.join(target, "R.txt")
    apk = os.path.join(target, "resources.ap_")
    link = ["aapt2", "link", "-o", apk, "-I", framework_res, "--manifest", manifest, "--auto-add-overlay",
            "--java", gen_dir, "--output-text-symbols", r_txt]
    for flat in flats:
        link += ["-R", flat]
    run(*link)

    with open(r_txt) as f:
        app_table = symbols(f.read())
    packages = {}
    for _, package, _, lib_r in libraries:
        if package != APP_PACKAGE and lib_r:
            packages.setdefault(package, set()).update(symbols(lib_r).keys())
    for package, keys in packages.items():
        write_library_r(gen_dir, package, keys, app_table)

    config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, APP_PACKAGE))


if __name__ == "__main__":
    main(*sys.argv[1:4])
