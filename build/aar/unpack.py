#!/usr/bin/env python3
"""Unpacks each AAR in SRC into DST/NAME: classes.jar, libs/*.jar, res/ and AndroidManifest.xml."""
import os, sys, zipfile

src, dst = sys.argv[1:3]
for name in sorted(os.listdir(src)):
    if not name.endswith(".aar"):
        continue
    target = os.path.join(dst, name[:-4])
    stamp = os.path.join(target, ".unpacked")
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(os.path.join(src, name)):
        continue
    with zipfile.ZipFile(os.path.join(src, name)) as aar:
        for entry in aar.namelist():
            if entry in ("classes.jar", "AndroidManifest.xml") or entry.startswith(("libs/", "res/")):
                aar.extract(entry, target)
    open(stamp, "w").close()
