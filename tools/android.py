#!/usr/bin/env python3
"""Build step that Maven runs before compiling, in place of Android's build: unpacks the AARs
that copy-dependencies put in target/aar (their classes go to target/classes), links the app's
and the AARs' resources with Debian's aapt 1 into target/resources.ap_, compiles the R classes
and writes the test_config.properties through which Robolectric finds them."""
import glob, os, re, subprocess, zipfile

T, FRAMEWORK = 'target', '/usr/share/android-framework-res/framework-res.apk'
res, packages, ids = ['src/main/res'], [], set()
for aar in sorted(glob.glob(f'{T}/aar/*.aar')):
    out = aar[:-4]
    zipfile.ZipFile(aar).extractall(out)
    for jar in [f'{out}/classes.jar'] + glob.glob(f'{out}/libs/*.jar'):
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(f'{T}/classes')
    if os.path.isdir(f'{out}/res'):
        res.append(f'{out}/res')
    if os.path.exists(f'{out}/R.txt') and os.path.getsize(f'{out}/R.txt'):
        packages.append(re.search(r'package="([^"]+)"', open(f'{out}/AndroidManifest.xml').read())[1])

# aapt 1 reads older values than the AARs hold: <id> tags, format= on android: attrs in
# styleables, ids used before the file that adds them, and android:lStar (API 31).
for path in glob.glob(f'{T}/aar/*/res/**/*.xml', recursive=True) + glob.glob('src/main/res/**/*.xml', recursive=True):
    text = open(path, encoding='utf-8').read()
    ids.update(re.findall(r'@\+?id/([\w.]+)', text))
    if '/values' in path and not path.startswith('src'):
        fixed = re.sub(r'<id name=("[^"]+")\s*/>', r'<item type="id" name=\1/>', text)
        fixed = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s*format="[^"]*"', '', m[0]), fixed)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', fixed)
        open(path, 'w', encoding='utf-8').write(fixed)
    elif 'android:lStar' in text:
        open(path, 'w', encoding='utf-8').write(re.sub(r'\s*android:lStar="[^"]*"', '', text))
os.makedirs(f'{T}/ids/values', exist_ok=True)
os.makedirs(f'{T}/r', exist_ok=True)
open(f'{T}/ids/values/ids.xml', 'w').write(
    '<resources>' + ''.join(f'<item type="id" name="{i}"/>' for i in sorted(ids)) + '</resources>')

subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-J', f'{T}/r',
                '-F', f'{T}/resources.ap_', '--extra-packages', ':'.join(sorted(set(packages)))]
               + [a for d in res + [f'{T}/ids'] for a in ('-S', d)], check=True)
sources = glob.glob(f'{T}/r/**/R.java', recursive=True)
for path in sources:
    text = open(path).read()
    if 'ColorStateListItem_lStar' in text and 'ColorStateListItem_android_lStar' not in text:
        open(path, 'w').write(re.sub(r'(int ColorStateListItem_lStar\s*=\s*\d+;)',
            r'\1 public static final int ColorStateListItem_android_lStar=ColorStateListItem_lStar;', text))
subprocess.run(['javac', '-nowarn', '-d', f'{T}/classes'] + sources, check=True)

os.makedirs(f'{T}/classes/com/android/tools', exist_ok=True)
root = os.path.abspath('.')
open(f'{T}/classes/com/android/tools/test_config.properties', 'w').write(
    f'android_merged_manifest={root}/src/main/AndroidManifest.xml\n'
    f'android_resource_apk={root}/{T}/resources.ap_\n'
    'android_custom_package=com.lanbenix.bpkeep\n')
