#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that the committed R.java names and
src/main/res (or a library's res folder given after it) defines to R.java's value, so that aapt's
table keeps the ids the code was built with.
Usage: pin-ids.py <project basedir> [library res folder ...]"""
import os, re, sys

base = sys.argv[1]
res = os.path.join(base, "src/main/res")
r_java = open(os.path.join(base, "src/main/java/top/beldator/musictv/R.java"), encoding="utf-8").read()

pinned = []
for cls, body in re.findall(r"class (\w+) \{(.*?)\n    \}", r_java, re.S):
    for name, value in re.findall(r"int (\w+) = (0x[0-9a-fA-F]+);", body):
        pinned.append((cls, name, value))

defined = set()
for res_dir, folder in [(d, f) for d in [res] + sys.argv[2:] for f in sorted(os.listdir(d))]:
    kind = folder.split("-")[0]
    for file in sorted(os.listdir(os.path.join(res_dir, folder))):
        path = os.path.join(res_dir, folder, file)
        if kind != "values":
            defined.add((kind, file.split(".")[0]))
        if file.endswith(".xml") and file != "public.xml":
            text = open(path, encoding="utf-8").read()
            if kind == "values":
                for tag, attrs in re.findall(r"<(\w+)\s([^>]*)>", text):
                    name = re.search(r'\bname="([^"]+)"', attrs)
                    kind_attr = re.search(r'\btype="([^"]+)"', attrs)
                    if name and tag in ("string", "color", "dimen", "integer", "plurals", "style", "bool", "array", "string-array", "drawable", "item"):
                        t = kind_attr.group(1) if tag == "item" and kind_attr else tag.replace("string-array", "array")
                        defined.add((t, name.group(1).replace(".", "_")))
            for name in re.findall(r'@\+id/(\w+)', text):
                defined.add(("id", name))

lines = ['<?xml version="1.0" encoding="utf-8"?>',
         "<!-- Written by tools/pin-ids.py from R.java; do not edit by hand. -->", "<resources>"]
for cls, name, value in pinned:
    if (cls, name) in defined:
        xml_name = name.replace("_", ".") if cls == "style" and name != "CustomAlertDialog" else name
        lines.append(f'    <public type="{cls}" name="{xml_name}" id="{value}" />')
lines.append("</resources>")
out = "\n".join(lines) + "\n"
target = os.path.join(res, "values/public.xml")
if not os.path.exists(target) or open(target, encoding="utf-8").read() != out:
    open(target, "w", encoding="utf-8").write(out)
