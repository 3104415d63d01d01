#!/usr/bin/env python3
"""Writes R classes from aapt's R.txt.
usage: gen-r.py R_TXT OUT_DIR APP_PKG[:PKG...] UNPACKED_AAR_DIR...
Each app package gets every symbol; each AAR with a non-empty R.txt gets an R in its manifest's package
holding the symbols of its own R.txt, with the app's values."""
import os, re, sys

r_txt, out, pkgs, aars = sys.argv[1], sys.argv[2], sys.argv[3].split(':'), sys.argv[4:]

def read(path):
    table = {}
    with open(path, encoding='utf-8') as fh:
        for line in fh:
            parts = line.split(None, 3)
            if len(parts) == 4:
                jtype, rtype, name, value = parts
                table.setdefault(rtype, {})[name] = (jtype, value.strip())
    return table

app = read(r_txt)

def write(pkg, table):
    d = os.path.join(out, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    lines = ['package %s;' % pkg, '', 'public final class R {']
    for rtype in sorted(table):
        lines.append('  public static final class %s {' % rtype)
        for name in sorted(table[rtype]):
            jtype, value = table[rtype][name]
            if jtype == 'int[]':
                lines.append('    public static final int[] %s = %s;' % (name, value))
            else:
                lines.append('    public static final int %s = %s;' % (name, value))
        lines.append('  }')
    lines.append('}')
    with open(os.path.join(d, 'R.java'), 'w', encoding='utf-8') as fh:
        fh.write('\n'.join(lines) + '\n')

for p in pkgs:
    write(p, app)
done = set(pkgs)
for a in aars:
    rt, mf = os.path.join(a, 'R.txt'), os.path.join(a, 'AndroidManifest.xml')
    if not os.path.isfile(rt) or os.path.getsize(rt) == 0 or not os.path.isfile(mf):
        continue
    m = re.search(r'package="([^"]+)"', open(mf, encoding='utf-8').read())
    if not m or m.group(1) in done:
        continue
    own = read(rt)
    sub = {}
    for rtype, names in own.items():
        for name in names:
            if name in app.get(rtype, {}):
                sub.setdefault(rtype, {})[name] = app[rtype][name]
    write(m.group(1), sub)
    done.add(m.group(1))
