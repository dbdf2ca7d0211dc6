"""Unpacks the Android libraries (AARs) for the Maven build and makes the R classes and the resource .apk.

prep.py TARGET MAIN: TARGET is the android module's build folder (AARs in TARGET/aars), MAIN the app's
src/main (AndroidManifest.xml, res/, assets/). aapt 1 (API 29) is stricter than the libraries' newer
resources, so a copy of their res is rewritten first (see BUILD-NOTES facts in the README).
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

target, main = sys.argv[1], sys.argv[2]
classes = os.path.join(target, 'classes')
resdir = os.path.join(target, 'aar-res')
gen = os.path.join(target, 'generated-sources', 'r')
for d in (resdir, gen):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(classes, exist_ok=True)

SUPPORT = [(b'android/support/v4/app/', b'androidx/fragment/app/'), (b'android/support/annotation/', b'androidx/annotation/')]

def jetify(data):
    """Rewrites an old support-library class to AndroidX: the names in its constant pool's Utf8 entries."""
    out, i = bytearray(data[:10]), 10
    count = int.from_bytes(data[8:10], 'big')
    n = 1
    while n < count:
        tag = data[i]
        if tag == 1:
            length = int.from_bytes(data[i + 1:i + 3], 'big')
            text = data[i + 3:i + 3 + length]
            for old, new in SUPPORT:
                text = text.replace(old, new)
            out += bytes([1]) + len(text).to_bytes(2, 'big') + text
            i += 3 + length
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5,
                    19: 3, 20: 3}[tag]
            out += data[i:i + size]
            i += size
        n += 2 if tag in (5, 6) else 1
    return bytes(out + data[i:])

def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for n in jar.namelist():
            if n.endswith('/') or n.startswith('META-INF/') and not n.startswith('META-INF/services/') \
                    or n.endswith('module-info.class'):
                continue
            out = os.path.join(classes, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = jar.read(n)
            if n.endswith('.class') and not n.startswith(('androidx/', 'android/support/')) \
                    and b'android/support/' in data:
                data = jetify(data)
            with open(out, 'wb') as f:
                f.write(data)

ANDROID = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', ANDROID[1:-1])
manifest = ET.parse(os.path.join(main, 'AndroidManifest.xml'))
app_package = manifest.getroot().get('package')
application = manifest.getroot().find('application')

def merge(library_manifest):
    """Merges a library's permissions and components into the app's manifest, as Android's manifest merger does."""
    text = library_manifest.replace('${applicationId}', app_package)
    root = ET.fromstring(re.sub(r'\s+tools:\w+="[^"]*"', '', text))
    for node, parent in [(n, manifest.getroot()) for n in root.findall('uses-permission')] + \
            [(n, application) for n in root.find('application') or []]:
        same = [n for n in parent if n.tag == node.tag and n.get(ANDROID + 'name') == node.get(ANDROID + 'name')]
        if not same:
            parent.append(node)
        else:
            for child in node:
                if not [c for c in same[0] if c.get(ANDROID + 'name') == child.get(ANDROID + 'name')]:
                    same[0].append(child)

packages, res_folders = [], []
for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == 'classes.jar' or n.startswith('libs/') and n.endswith('.jar'):
                unpack_jar(z.read(n))
        merge(z.read('AndroidManifest.xml').decode())
        pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not res:
            continue
        if pkg not in packages:
            packages.append(pkg)
        folder = os.path.join(resdir, name)
        for n in res:
            qualifier = n.split('/')[1]
            if re.search(r'-v(\d+)', qualifier) and int(re.search(r'-v(\d+)', qualifier).group(1)) >= 30:
                continue
            out = os.path.join(folder, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(z.read(n))
        res_folders.append(os.path.join(folder, 'res'))

def rewrite(path, text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    if '/layout' in path:
        text = re.sub(r'"@id/', '"@+id/', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    text = text.replace('<attr name="android:lStar"', '<attr name="android_lStar"')
    text = re.sub(r'<attr (format="[^"]*" )name="(android:[^"]+)"\s*/>', r'<attr name="\2"/>', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def one_each(m):
        seen = set()
        def keep(a):
            key = re.search(r'name="([^"]+)"', a.group(0)).group(1)
            if key in seen:
                return ''
            seen.add(key)
            return a.group(0)
        return re.sub(r'\s*<attr name="[^"]+"[^>]*?(/>|>.*?</attr>)', keep, m.group(0), flags=re.S)
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', one_each, text, flags=re.S)
    return text, macros

macros = {}
for folder in res_folders:
    for path in glob.glob(os.path.join(folder, '*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        text, found = rewrite(path, text)
        macros.update(found)
        with open(path, 'w', encoding='utf-8') as f:
            f.write(text)
for folder in res_folders:
    for path in glob.glob(os.path.join(folder, '*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        if '@macro/' in text:
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            with open(path, 'w', encoding='utf-8') as f:
                f.write(text)
lstar = os.path.join(resdir, 'lstar', 'res', 'values')
os.makedirs(lstar)
with open(os.path.join(lstar, 'attrs.xml'), 'w') as f:
    f.write('<resources><attr name="android_lStar" format="float"/></resources>\n')
res_folders.append(os.path.dirname(lstar))

merged = os.path.join(target, 'AndroidManifest.xml')
manifest.write(merged, encoding='utf-8', xml_declaration=True)
os.makedirs(gen)
apk = os.path.join(target, 'resources.apk')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', merged,
       '-I', '/usr/share/android-framework-res/framework-res.apk',
       '-J', gen, '-F', apk, '--extra-packages', ':'.join(packages + ['com.melvora'])]
if os.path.isdir(os.path.join(main, 'assets')):
    cmd += ['-A', os.path.join(main, 'assets')]
for folder in [os.path.join(main, 'res')] + res_folders:
    cmd += ['-S', folder]
subprocess.run(cmd, check=True)

config = os.path.join(classes, 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.obsavan.android\n'
            % (apk, merged))
    if os.path.isdir(os.path.join(main, 'assets')):
        f.write('android_merged_assets=%s\n' % os.path.join(main, 'assets'))
