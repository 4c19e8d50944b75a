#!/usr/bin/env python3
"""Checks the fluid background's GLSL ES 3.00 shaders (src/main/res/raw/fluid_*) against the
programs FluidBackgroundRenderer builds from them: each vertex/fragment pair compiles and links
with glslangValidator (Debian package glslang-tools), every uniform the renderer looks up is
active, every attribute it binds is active at its location, and every transform-feedback varying
is a vertex output. Usage: python3 tools/check-shaders.py [project basedir]"""
import os, re, shutil, subprocess, sys, tempfile

base = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
raw = os.path.join(base, "src/main/res/raw")
renderer = open(os.path.join(base, "src/main/java/top/beldator/musictv/ui/background/FluidBackgroundRenderer.java"),
                encoding="utf-8").read()
validator = shutil.which("glslangValidator") or sys.exit("glslangValidator missing: apt-get install glslang-tools")

def names_of(array):
    return re.findall(r'"(\w+)"', re.search(array + r"\s*=\s*new String\[\]\s*\{(.*?)\}", renderer, re.S).group(1))

attributes, varyings = names_of("PARTICLE_ATTRIBUTES"), names_of("PARTICLE_VARYINGS")
fullscreen_vertex = re.search(r"fullscreenVertex = readRawResource\(R\.raw\.(\w+)\)", renderer).group(1)
programs = []
for name, kind, args in re.findall(r"(\w+Program) = create(Fullscreen|Particle)Program\((.*?)\);", renderer, re.S):
    shaders = re.findall(r"R\.raw\.(\w+)", args)
    if kind == "Fullscreen":
        programs.append((name, fullscreen_vertex, shaders[0], ["a_position"], [], re.findall(r'"(\w+)"', args)))
    else:
        count = int(re.search(r",\s*(\d+)\s*,", args).group(1))
        captured = varyings if "PARTICLE_VARYINGS" in args else []
        programs.append((name, shaders[0], shaders[1], attributes[:count], captured, re.findall(r'"(\w+)"', args)))

def section(output, title):
    match = re.search(title + r":\n(.*?)(?:\n\n|\Z)", output, re.S)
    return set(re.findall(r"^(\w+):", match.group(1), re.M)) if match else set()

failures = []
used = set()
work = tempfile.mkdtemp()
for name, vertex, fragment, attrs, captured, uniforms in programs:
    used.update((vertex, fragment))
    sources = {}
    for shader, stage in ((vertex, "vert"), (fragment, "frag")):
        sources[stage] = open(os.path.join(raw, shader + ".glsl"), encoding="utf-8").read()
        shutil.copy(os.path.join(raw, shader + ".glsl"), os.path.join(work, shader + "." + stage))
    run = subprocess.run([validator, "-l", "-q", vertex + ".vert", fragment + ".frag"],
                         cwd=work, capture_output=True, text=True)
    problems = [l for l in run.stdout.splitlines() if l.startswith("ERROR")] or ["failed"] if run.returncode else []
    if not problems:
        active_uniforms = section(run.stdout, "Uniform reflection")
        inputs = section(run.stdout, "Pipeline input reflection")
        problems += ["uniform %s is not active" % u for u in uniforms if u not in active_uniforms]
        for location, attribute in enumerate(attrs):
            if attribute not in inputs or not re.search(
                    r"layout\(location = %d\) in \w+ %s;" % (location, attribute), sources["vert"]):
                problems.append("attribute %s is not active at location %d" % (attribute, location))
        problems += ["varying %s is not a vertex output" % v for v in captured
                     if not re.search(r"\bout vec4 %s;" % v, sources["vert"])]
    print("%-22s %s + %s: %s" % (name, vertex, fragment, "; ".join(problems) or "ok"))
    failures += problems
shutil.rmtree(work)
unused = sorted(f[:-5] for f in os.listdir(raw) if f.startswith("fluid_") and f.endswith(".glsl") and f[:-5] not in used)
if unused or len(used) != 12:
    failures.append("shaders not in a program: %s (programs use %d)" % (unused, len(used)))
    print(failures[-1])
sys.exit(1 if failures else 0)
