#!/usr/bin/env python3
"""Build steps that Maven has no plugin for (run in generate-sources by exec-maven-plugin).

    python3 build/prepare.py MIN_SDK TARGET_SDK "EXCLUDES"

1. Links every file of src/main/java that EXCLUDES (shell globs, one a line) does not name into
   target/src, the one source tree of kotlinc and javac.
2. Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes.jar and
   libs/*.jar into target/classes (those of the tests' AARs in target/test-aars into
   target/test-classes), their res/ (rewritten into the form Debian's aapt takes) into
   target/aar-res.
3. Runs aapt: R.java of the app and of every library package into target/generated-sources/r,
   target/R.txt, and the resource package target/resources.ap_ that Robolectric loads.
4. Compiles the empty native libraries of stubs/native into target/native.
"""
import fnmatch
import os
import re
import shutil
import subprocess
import sys
import zipfile

TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(TOP, "target")
SRC = os.path.join(TOP, "src", "main", "java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.NY19000966.schoolwires.mobile"
# Packages whose R the first commit reads for resources that live in the app's own res/.
EXTRA_PACKAGES = ["net.dorrilin.common", "com.facebook.login", "coil.svg", "com.shockwave.pdfium",
                  "rikka.preference.simplemenu"]


def link_sources(excludes):
    out = os.path.join(TARGET, "src")
    shutil.rmtree(out, ignore_errors=True)
    for folder, _, files in os.walk(SRC):
        for name in files:
            path = os.path.join(folder, name)
            rel = os.path.relpath(path, SRC)
            if any(fnmatch.fnmatch(rel, pattern) for pattern in excludes):
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.symlink(path, dest)
    os.makedirs(out, exist_ok=True)


def fix_values(text):
    """Rewrites value XML that only aapt2 takes into the same meaning for aapt."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)

    def styleable(match):
        return re.sub(r'<attr\b[^>]*name="android:[^"]*"[^>]*>',
                      lambda attr: re.sub(r'\s+format="[^"]*"', "", attr.group(0)), match.group(0))

    text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
    # android:lStar is an API 31 attribute that Debian's framework-res does not know.
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return text


def qualifier_too_new(folder):
    return any(re.fullmatch(r"v(\d+)", q) and int(q[1:]) >= 30 for q in folder.split("-")[1:])


def unpack_classes(aar_path, classes):
    """Extracts an AAR's classes.jar and libs/*.jar into the classes folder."""
    with zipfile.ZipFile(aar_path) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with z.open(entry) as jar, zipfile.ZipFile(jar) as inner:
                    for member in inner.namelist():
                        if (not member.startswith("META-INF/") or member.startswith("META-INF/services/")
                                or member.endswith(".kotlin_module")):
                            inner.extract(member, classes)


def unpack_aars():
    aars = os.path.join(TARGET, "aars")
    classes = os.path.join(TARGET, "classes")
    test_aars = os.path.join(TARGET, "test-aars")
    for aar in sorted(os.listdir(test_aars)) if os.path.isdir(test_aars) else []:
        unpack_classes(os.path.join(test_aars, aar), os.path.join(TARGET, "test-classes"))
    res_root = os.path.join(TARGET, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        name = aar[:-4]
        unpack_classes(os.path.join(aars, aar), classes)
        with zipfile.ZipFile(os.path.join(aars, aar)) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8", "replace")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res_entries = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
            if not res_entries:
                continue
            res_dir = os.path.join(res_root, name)
            for entry in res_entries:
                folder = entry.split("/")[1]
                if qualifier_too_new(folder):
                    continue
                data = z.read(entry)
                if entry.endswith(".xml"):
                    text = data.decode("utf-8")
                    if folder.startswith("values"):
                        text = fix_values(text)
                    elif folder.startswith("layout"):
                        text = text.replace('"@id/', '"@+id/')
                    data = text.encode("utf-8")
                dest = os.path.join(res_dir, entry[len("res/"):])
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with open(dest, "wb") as f:
                    f.write(data)
            res_dirs.append(res_dir)
            if package != APP_PACKAGE and package not in packages:
                packages.append(package)
    return res_dirs, packages


def run_aapt(min_sdk, target_sdk, res_dirs, packages):
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "--no-crunch",
               "--min-sdk-version", min_sdk, "--target-sdk-version", target_sdk,
               "-M", os.path.join(TOP, "src", "main", "AndroidManifest.xml"),
               "-I", FRAMEWORK, "-S", os.path.join(TOP, "src", "main", "res")]
    for res_dir in res_dirs:
        command += ["-S", res_dir]
    assets = os.path.join(TOP, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    command += ["--extra-packages", ":".join(packages + EXTRA_PACKAGES), "-J", gen,
                "--output-text-symbols", TARGET, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)


def build_native():
    out = os.path.join(TARGET, "native")
    os.makedirs(out, exist_ok=True)
    source = os.path.join(TOP, "stubs", "native", "empty.c")
    for name in ("gnustl_shared", "jniCEMca"):
        subprocess.run(["gcc", "-shared", "-fPIC", "-o", os.path.join(out, "lib%s.so" % name), source],
                       check=True)


def stale(output):
    """Whether output is older than the manifest, res/, assets/, the AARs or this script."""
    if not os.path.exists(output):
        return True
    inputs = [os.path.join(TOP, "src", "main", "AndroidManifest.xml"), os.path.abspath(__file__)]
    for top in ("src/main/res", "src/main/assets", "target/aars", "target/test-aars"):
        for folder, dirs, files in os.walk(os.path.join(TOP, top)):
            inputs += [folder] + [os.path.join(folder, name) for name in files]
    return any(os.path.getmtime(path) > os.path.getmtime(output) for path in inputs)


def main():
    min_sdk, target_sdk = sys.argv[1], sys.argv[2]
    excludes = [line.strip() for line in (sys.argv[3] if len(sys.argv) > 3 else "").splitlines()
                if line.strip()]
    os.makedirs(os.path.join(TARGET, "tmp"), exist_ok=True)
    link_sources(excludes)
    if stale(os.path.join(TARGET, "resources.ap_")):
        res_dirs, packages = unpack_aars()
        run_aapt(min_sdk, target_sdk, res_dirs, packages)
    build_native()


if __name__ == "__main__":
    main()
