#!/usr/bin/env python3
"""Packages the app's resources with Debian's aapt, as the build's resource step.

Usage: resources.py PROJECT_DIR AAR_DIR OUT_DIR
- The ids of the committed R.java files keep their values: each resource of src/main/res that
  com.elvozo.app.R names is pinned in a generated
  public.xml; every id of R.id is declared.
- Library resources come from the unpacked AARs (locale folders left out); aapt writes an R class for
  each library package, with ids from the same table.
- Output: OUT_DIR/resources.ap_ (resource table, manifest, assets), OUT_DIR/r/ (library R sources),
  OUT_DIR/config/com/android/tools/test_config.properties (where Robolectric finds them).
"""
import os, re, shutil, subprocess, sys, xml.etree.ElementTree as ET

project, aar_dir, out = sys.argv[1:4]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
main = os.path.join(project, "src", "main")
res = os.path.join(main, "res")
java = os.path.join(main, "java")
FIELD = re.compile(r"public static (?:final )?int (\w+) = (0x[0-9a-fA-F]+);")
NEWER = "lStar"
CLASS = re.compile(r"public static final class (\w+) \{")


def r_ids(path):
    ids, kind = [], None
    for line in open(path, encoding="utf-8"):
        m = CLASS.search(line)
        if m:
            kind = m.group(1)
            continue
        m = FIELD.search(line)
        if m and kind:
            ids.append((kind, m.group(1), m.group(2)))
    return ids


def defined():
    """(type, normalised name) -> real name of every resource under src/main/res."""
    found = {}
    if not os.path.isdir(res):
        return found
    for folder in sorted(os.listdir(res)):
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, name)
            if kind != "values":
                base = name.split(".")[0]
                found[(kind, base)] = base
                if kind == "layout" or kind == "menu":
                    for el in ET.parse(path).iter():
                        for key, value in el.attrib.items():
                            if key.endswith("}id") and value.startswith("@+id/"):
                                found[("id", value[5:])] = value[5:]
                continue
            for el in ET.parse(path).getroot():
                real = el.get("name")
                if real is None:
                    continue
                tag = el.tag
                if tag == "item":
                    tag = el.get("type", "item")
                elif tag.endswith("-array"):
                    tag = "array"
                elif tag == "declare-styleable":
                    continue
                found[(tag, real.replace(".", "_"))] = real
    return found


def lib_res(aar):
    """Copies an AAR's res/ without its locale folders; returns the copy's path."""
    src = os.path.join(aar_dir, aar, "res")
    if not os.path.isdir(src):
        return None
    dst = os.path.join(out, "lib-res", aar)
    for folder in os.listdir(src):
        first = folder.split("-")[1] if "-" in folder else ""
        if re.fullmatch(r"[a-z]{2,3}|b\+.*", first):
            continue
        shutil.copytree(os.path.join(src, folder), os.path.join(dst, folder), dirs_exist_ok=True)
        for name in os.listdir(os.path.join(dst, folder)):
            path = os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            # aapt 1 reads ids only in their item form, and its framework (API 29) lacks newer attributes.
            text = re.sub(r"<id name=", '<item type="id" name=', text)
            text = re.sub(r'<attr name="android:(%s)"\s*/>' % NEWER, "", text)
            text = re.sub(r'\s+android:(%s)="[^"]*"' % NEWER, "", text)
            open(path, "w", encoding="utf-8").write(text)
    return dst if os.path.isdir(dst) else None


shutil.rmtree(out, ignore_errors=True)
os.makedirs(out)
have = defined()
lines = []
for kind, name, value in r_ids(os.path.join(java, "com", "elvozo", "app", "R.java")):
    real = have.get((kind, name))
    if kind == "id" and real is None:
        real = name
        lines.append(f'  <item type="id" name="{name}"/>')
    if real is not None:
        lines.append(f'  <public type="{kind}" name="{real}" id="{value}"/>')
pinned = os.path.join(out, "pinned", "values")
os.makedirs(pinned)
with open(os.path.join(pinned, "public.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")

packages, dirs = [], []
for aar in sorted(os.listdir(aar_dir)):
    manifest = os.path.join(aar_dir, aar, "AndroidManifest.xml")
    if not os.path.isfile(manifest):
        continue
    package = ET.parse(manifest).getroot().get("package")
    if package != "androidx.recyclerview":
        packages.append(package)
    copy = lib_res(aar)
    if copy:
        dirs.append(copy)

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(main, "AndroidManifest.xml"), "-I", FRAMEWORK,
       "-F", os.path.join(out, "resources.ap_"), "-J", os.path.join(out, "r"),
       "--extra-packages", ":".join(packages), "-S", os.path.join(out, "pinned")]
if os.path.isdir(res):
    cmd += ["-S", res]
for d in dirs:
    cmd += ["-S", d]
if os.path.isdir(os.path.join(main, "assets")):
    cmd += ["-A", os.path.join(main, "assets")]
os.makedirs(os.path.join(out, "r"))
subprocess.run(cmd, check=True)
# The app's R and RecyclerView's R are committed sources.
os.remove(os.path.join(out, "r", "com", "elvozo", "app", "R.java"))
# Robolectric reads the packaged resources, the manifest and the assets through this file.
config = os.path.join(out, "config", "com", "android", "tools")
os.makedirs(config)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_resource_apk=%s\n" % os.path.abspath(os.path.join(out, "resources.ap_")))
    f.write("android_merged_manifest=%s\n" % os.path.abspath(os.path.join(main, "AndroidManifest.xml")))
    f.write("android_merged_assets=%s\n" % os.path.abspath(os.path.join(main, "assets")))
