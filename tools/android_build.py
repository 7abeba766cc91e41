#!/usr/bin/env python3
"""Build step (exec-maven-plugin, generate-sources): puts the classes of every AAR in target/aars on
the class path (target/classes), links the app's and the AARs' resources with Debian's aapt into
target/app.ap_ and com.jalverel.app.R, and writes an R class for each AAR package from its R.txt."""
import glob, os, re, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
classes = os.path.join(target, 'classes')
gen = os.path.join(target, 'generated-sources', 'android')
work = os.path.join(target, 'aar-res')
framework = '/usr/share/android-framework-res/framework-res.apk'
os.makedirs(classes, exist_ok=True)
os.makedirs(gen, exist_ok=True)


def unzip_jar(data):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith('/') or (name.startswith('META-INF/') and not name.endswith('.kotlin_module')):
                continue
            out = os.path.join(classes, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(jar.read(name))


libraries = []  # (package, R.txt lines)
res_dirs = []
for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
    stem = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for name in names:
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                unzip_jar(z.read(name))
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        symbols = z.read('R.txt').decode().splitlines() if 'R.txt' in names else []
        libraries.append((package, symbols))
        res_root = os.path.join(work, stem, 'res')
        for name in names:
            parts = name.split('/')
            if parts[0] != 'res' or len(parts) != 3 or not parts[2]:
                continue
            api = re.search(r'-v(\d+)(-|$)', parts[1])
            if api and int(api.group(1)) >= 30:
                continue  # aapt 10 reads up to API 29
            data = z.read(name)
            if parts[1].startswith('values'):
                text = data.decode('utf-8')
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
                data = text.encode('utf-8')
            out = os.path.join(res_root, parts[1], parts[2])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(data)
        if os.path.isdir(res_root):
            res_dirs.append(res_root)

command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(base, 'src', 'main', 'res')]
for res in res_dirs:
    command += ['-S', res]
command += ['-I', framework, '-J', gen, '--output-text-symbols', target,
            '-F', os.path.join(target, 'app.ap_')]
subprocess.run(command, check=True)

app_ids = {}
for line in open(os.path.join(target, 'R.txt')):
    kind, rtype, name, value = line.split(None, 3)
    if kind == 'int':
        app_ids[(rtype, name)] = value.strip()

next_id = [0x7f7e0000]


def fresh_id():
    next_id[0] -= 1
    return hex(next_id[0])


packages = {}
for package, symbols in libraries:
    if package == 'com.jalverel.app':
        continue
    entries = packages.setdefault(package, {})
    local = {}  # this library's own placeholder id -> app id
    parsed = []
    for line in symbols:
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        kind, rtype, name, value = parts
        if kind == 'int' and rtype != 'styleable':
            app_id = app_ids.get((rtype, name))
            if app_id is None:
                app_id = entries.get((rtype, name), (None, None))[1] or fresh_id()
            local[value.strip()] = app_id
            entries[(rtype, name)] = ('int', app_id)
        else:
            parsed.append((kind, rtype, name, value.strip()))
    for kind, rtype, name, value in parsed:
        if kind == 'int[]':
            ids = [v.strip() for v in value.strip('{} ').split(',') if v.strip()]
            mapped = [v if v.startswith('0x01') else local.get(v, v) for v in ids]
            entries[(rtype, name)] = ('int[]', '{ ' + ', '.join(mapped) + ' }')
        else:
            entries[(rtype, name)] = ('int', value)

for package, entries in packages.items():
    by_type = {}
    for (rtype, name), (kind, value) in entries.items():
        by_type.setdefault(rtype, []).append((kind, name, value))
    lines = ['package %s;' % package, '', 'public final class R {']
    for rtype in sorted(by_type):
        lines.append('  public static final class %s {' % rtype)
        for kind, name, value in by_type[rtype]:
            lines.append('    public static final %s %s = %s;' % (kind, name, value))
        lines.append('  }')
    lines.append('}')
    out = os.path.join(gen, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w') as f:
        f.write('\n'.join(lines) + '\n')
