#!/usr/bin/env python3
"""Makes AAR resources readable by Debian's aapt v1.
usage: aapt1-compat.py IDS_RES_DIR APP_RES_DIR AAR_RES_DIR...
- AAR values files: <id name="x"/> -> <item type="id" name="x"/>; inside <declare-styleable>,
  <attr name="android:..."> loses its format and children.
- Every @id/x or @+id/x in any res XML is declared in IDS_RES_DIR/values/aapt1_ids.xml.
"""
import os, re, sys

ids_dir, app_res, aar_res = sys.argv[1], sys.argv[2], sys.argv[3:]
ID_REF = re.compile(r'"@\+?id/([A-Za-z0-9_.]+)"')
ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>')
ANDROID_ATTR = re.compile(r'<attr\s[^>]*?name="(android:[^"]+)"[^>]*?(/>|>.*?</attr>)', re.S)
STYLEABLE = re.compile(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', re.S)

ids = set()
for root_dir in [app_res] + aar_res:
    for d, _, fs in os.walk(root_dir):
        for f in fs:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(d, f)
            with open(p, encoding='utf-8') as fh:
                s = fh.read()
            ids.update(ID_REF.findall(s))
            if root_dir == app_res or not os.path.basename(d).startswith('values'):
                continue
            t = ID_TAG.sub(r'<item type="id" name="\1"/>', s)
            t = STYLEABLE.sub(lambda m: m.group(1) + ANDROID_ATTR.sub(r'<attr name="\1"/>', m.group(2)) + m.group(3), t)
            if t != s:
                with open(p, 'w', encoding='utf-8') as fh:
                    fh.write(t)
os.makedirs(os.path.join(ids_dir, 'values'), exist_ok=True)
with open(os.path.join(ids_dir, 'values', 'aapt1_ids.xml'), 'w', encoding='utf-8') as fh:
    fh.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for i in sorted(ids):
        fh.write('    <item type="id" name="%s"/>\n' % i)
    fh.write('</resources>\n')
