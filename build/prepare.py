#!/usr/bin/env python3
"""Runs before javac (Maven's generate-sources): the Android part of the build that Maven lacks.

1. Unpacks each library AAR that Maven copied to target/aars, and every classes.jar (and
   libs/*.jar) in it into target/classes, where javac and the tests find them.
2. Copies each AAR's res in the form Debian's aapt reads: without the one attribute that its
   framework-res (API 29) lacks, and with <id name=".."/> written as <item type="id" ../>.
3. Runs aapt: R.java for the app and for each library that reads its own R, and the
   resources .ap_ (with src/main/assets) that Robolectric loads (named in com/android/tools/test_config.properties).
"""
import glob, os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
framework = "/usr/share/android-framework-res/framework-res.apk"

aar_dir = os.path.join(target, "aar")
res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(aar_dir, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    res = os.path.join(out, "res")
    if os.path.isdir(res) and any(os.scandir(res)):
        clean = os.path.join(target, "aar-res", name)
        if not os.path.isdir(clean):
            shutil.copytree(res, clean)
            for f in glob.glob(os.path.join(clean, "**", "*.xml"), recursive=True):
                with open(f, encoding="utf-8") as fh:
                    text = fh.read()
                fixed = "\n".join(l for l in text.split("\n") if "lStar" not in l)
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', fixed)
                if fixed != text:
                    with open(f, "w", encoding="utf-8") as fh:
                        fh.write(fixed)
        res_dirs.append(clean)
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

jars = sorted(glob.glob(os.path.join(aar_dir, "*", "classes.jar")) +
              glob.glob(os.path.join(aar_dir, "*", "libs", "*.jar")))
classes = os.path.join(target, "classes")
stamp = os.path.join(target, "aar-classes.done")
if not os.path.exists(stamp) or any(os.path.getmtime(j) > os.path.getmtime(stamp) for j in jars):
    for j in jars:
        with zipfile.ZipFile(j) as z:
            z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    open(stamp, "w").close()

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as fh:
    fh.write("android_merged_manifest=%s\n" % os.path.join(root, "src", "main", "AndroidManifest.xml"))
    fh.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    fh.write("android_custom_package=com.cydeza.meicloud\n")

gen = os.path.join(target, "generated-sources", "r")
stamp = os.path.join(target, "r.stamp")
inputs = [os.path.join(root, "src", "main", "AndroidManifest.xml"), os.path.abspath(__file__)]
inputs += glob.glob(os.path.join(root, "src", "main", "res", "**"), recursive=True)
inputs += glob.glob(os.path.join(root, "src", "main", "assets", "**"), recursive=True)
inputs += glob.glob(os.path.join(target, "aars", "*.aar"))
if os.path.isdir(gen) and os.path.exists(stamp) and \
        os.path.getmtime(stamp) >= max(os.path.getmtime(f) for f in inputs):
    sys.exit(0)
fresh = gen + ".new"
shutil.rmtree(fresh, ignore_errors=True)
os.makedirs(fresh)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(root, "src", "main", "AndroidManifest.xml"),
       "-S", os.path.join(root, "src", "main", "res")]
for r in res_dirs:
    cmd += ["-S", r]
assets = os.path.join(root, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["--extra-packages", ":".join(sorted(set(packages))),
        "-I", framework, "-J", fresh, "-F", os.path.join(target, "resources.ap_")]
subprocess.run(cmd, check=True)
shutil.rmtree(gen, ignore_errors=True)
os.replace(fresh, gen)
open(stamp, "w").close()

