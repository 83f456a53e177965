#!/usr/bin/env python3
"""Build step before the compile (run by Maven at initialize, from the project's root).

1. Unpacks each AAR that Maven copied to target/aar (classes.jar, the manifest, res) and rewrites what
   Debian's aapt (v1) cannot read in the newer ones' res: the aapt2 shorthand <id name="x"/>,
   android:lStar (an API 31 attribute), <macro> tags (their @macro/ references take the macro's value),
   folders for API 30 and up, formats given again to android: attributes, forward @id/ references,
   and dimens written as fractions.
2. Links src/main/res with every AAR's res (aapt -I Debian's framework-res.apk), writes R for the app and
   for each library package, and the resource apk that Robolectric reads.
3. Lays target/included-sources: every source file of src/main/java except those listed in
   build/not-compiling.txt.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
T = os.path.join(ROOT, "target")
AAR = os.path.join(T, "aar")
FIXED = os.path.join(T, "aar-res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "xyz.elmetor.wik"

ID_SHORT = re.compile(r'<id\s+name=')
LSTAR = re.compile(r'\s+(android|app):lStar="[^"]*"')
LSTAR_ATTR = re.compile(r'\s*<attr\s+name="android:lStar"\s*/>')
MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)
NEW_API = re.compile(r'-v(\d+)(-|$)')
ANDROID_ATTR_FORMAT = re.compile(r'<attr\s+(?:format="[^"]*"\s+)?(name="android:[A-Za-z]+")(?:\s+format="[^"]*")?')
FRACTION_DIMEN = re.compile(r'<dimen\s+name="([^"]+)">([0-9.]+%)</dimen>')
ID_REF = re.compile(r'"@id/')


def package_of(manifest):
    m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
    return m.group(1) if m else None


def rewrite(src, dst):
    """Copies one AAR's res to dst with the rewrites aapt v1 needs."""
    files = {}
    macros = {}
    for folder in sorted(os.listdir(src)):
        m = NEW_API.search(folder)
        if m and int(m.group(1)) > 29:
            continue
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            if not name.endswith(".xml"):
                files[(folder, name)] = path
                continue
            text = open(path, encoding="utf-8").read()
            for key, value in MACRO.findall(text):
                macros[key] = value.strip()
            text = MACRO.sub("", text)
            text = ID_SHORT.sub('<item type="id" name=', text)
            text = LSTAR_ATTR.sub("", LSTAR.sub("", text))
            text = ANDROID_ATTR_FORMAT.sub(r"<attr \1", text)
            text = FRACTION_DIMEN.sub(r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            if folder.startswith("layout"):
                text = ID_REF.sub('"@+id/', text)
            files[(folder, name)] = text
    ref = re.compile(r'@macro/([A-Za-z0-9_.]+)')
    for (folder, name), body in files.items():
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        out = os.path.join(dst, folder, name)
        if name.endswith(".xml"):
            for _ in range(5):
                body = ref.sub(lambda m: macros.get(m.group(1), m.group(0)), body)
            open(out, "w", encoding="utf-8").write(body)
        else:
            shutil.copyfile(body, out)


def unpack(aar, dst):
    """classes.jar, libs/*.jar, AndroidManifest.xml and res/ of one AAR (an AAR with no code gets an empty jar)."""
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry in ("classes.jar", "AndroidManifest.xml") or (entry.startswith("res/") and not entry.endswith("/")) \
                    or (entry.startswith("libs/") and entry.endswith(".jar")):
                z.extract(entry, dst)
    if not os.path.exists(os.path.join(dst, "classes.jar")):
        zipfile.ZipFile(os.path.join(dst, "classes.jar"), "w").close()


def libraries():
    """(package, fixed res dir or None) of every AAR, unpacked, in a stable order."""
    libs = []
    for aar in sorted(os.listdir(AAR)):
        if not aar.endswith(".aar"):
            continue
        name = aar[:-4]
        if not os.path.isdir(os.path.join(AAR, name)):
            unpack(os.path.join(AAR, aar), os.path.join(AAR, name + ".tmp"))
            os.rename(os.path.join(AAR, name + ".tmp"), os.path.join(AAR, name))
        manifest = os.path.join(AAR, name, "AndroidManifest.xml")
        if not os.path.exists(manifest):
            continue
        res = os.path.join(AAR, name, "res")
        fixed = os.path.join(FIXED, name)
        if os.path.isdir(res) and not os.path.isdir(fixed):
            rewrite(res, fixed + ".tmp")
            os.rename(fixed + ".tmp", fixed)
        libs.append((package_of(manifest), fixed if os.path.isdir(res) else None))
    return libs


def link(libs):
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    packages = sorted({p for p, _ in libs if p and p != APP_PACKAGE})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-J", gen,
           "-F", os.path.join(T, "wik-res.apk"), "--extra-packages", ":".join(packages),
           "-S", "src/main/res"]
    for _, res in libs:
        if res:
            cmd += ["-S", res]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    r = subprocess.run(cmd)
    if r.returncode:
        sys.exit("aapt failed")
    # android:lStar left the styleables above, but the libraries still read its index at run time
    # (ColorStateListInflaterCompat): it takes the index of their own lStar, which no resource sets
    # either, so both read as absent.
    for base, _, names in os.walk(gen):
        for name in names:
            path = os.path.join(base, name)
            text = open(path, encoding="utf-8").read()
            if "ColorStateListItem_lStar =" in text and "ColorStateListItem_android_lStar" not in text:
                text = re.sub(r"(public static final int ColorStateListItem_lStar = \d+;)",
                              r"\1\n        public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;",
                              text, count=1)
                open(path, "w", encoding="utf-8").write(text)
    props = os.path.join(T, "generated-test-resources", "com", "android", "tools")
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(T, "wik-res.apk"))
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % os.path.join(ROOT, "src/main/assets"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


def include_sources():
    left_out = set()
    for line in open(os.path.join(ROOT, "build", "not-compiling.txt"), encoding="utf-8"):
        line = line.split("#")[0].strip()
        if line:
            left_out.add(line)
    src = os.path.join(ROOT, "src", "main", "java")
    dst = os.path.join(T, "included-sources")
    shutil.rmtree(dst, ignore_errors=True)
    for base, _, names in os.walk(src):
        for name in names:
            rel = os.path.relpath(os.path.join(base, name), src)
            if rel in left_out:
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            os.symlink(os.path.join(base, name), os.path.join(dst, rel))


if __name__ == "__main__":
    link(libraries())
    include_sources()
