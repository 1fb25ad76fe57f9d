// Android resource step, run by gmavenplus in generate-sources. Its mojo resolves the TEST scope first, so
// project.artifacts holds every dependency, transitive AARs included, and Maven does not resolve them again later
// in this build: changes made here to those Artifact objects are what the compilers and surefire see.
//  1. unpack each AAR once into target/aars/<groupId>/<artifactId>-<version>/ and rewrite the few aapt2-only forms;
//  2. point the Artifact at its classes.jar and give it a handler that is "added to classpath" (Maven's default
//     handler for the unknown type "aar" is not), so kotlinc, javac and surefire get the AAR code;
//  3. run Debian's aapt 1 over src/main/res + every AAR res/: resources APK + R.java for the app package and
//     (--extra-packages) every library package that has resources, all with the same ids;
//  4. write com/android/tools/test_config.properties for Robolectric into target/test-classes;
//  5. build the JNI library of classes/html/Parser.java (at the end);
//  6. add the stand-ins: stubs/libs to the main sources, stubs/server to the test sources.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

File target    = new File(project.build.directory)
File aarRoot   = new File(target, 'aars')
File genDir    = new File(target, 'generated-sources/r')
File apk       = new File(target, 'android/resources.ap_')
File manifest  = new File(project.basedir, 'src/main/AndroidManifest.xml')
File appRes    = new File(project.basedir, 'src/main/res')
File assets    = new File(project.basedir, 'src/main/assets')
String aapt      = project.properties['aapt.executable'] ?: '/usr/bin/aapt'
String framework = project.properties['android.framework.apk'] ?: '/usr/share/android-framework-res/framework-res.apk'

def manifestPackage = { File f ->
    javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).documentElement.getAttribute('package')
}

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            File out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath + File.separator)) throw new IllegalStateException("bad entry ${e.name}")
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { i -> out.withOutputStream { o -> o << i } }
        }
    }
}

def rewrite = { File f, Closure<String> change ->
    String s = f.getText('UTF-8'); String t = change(s)
    if (t != s) f.setText(t, 'UTF-8')
}

// AAR resources are aapt2 input; aapt 1 rejects three forms found in the 2020-2021 AndroidX/Material AARs.
def fixForAapt1 = { File res ->
    if (!res.isDirectory()) return
    res.eachDir { File d ->
        d.eachFileMatch(groovy.io.FileType.FILES, ~/.*\.xml/) { File f ->
            if (d.name.startsWith('values')) {
                rewrite(f) { String s ->
                    // <id name="x"/> -> <item type="id" name="x"/>      (aapt 1: "Found tag id where item is expected")
                    s.replaceAll(/<id(\s+name="[^"]*"\s*)\/>/, '<item type="id"$1/>')
                    // <attr name="android:x" format="..."/> in a declare-styleable: drop the format
                    //                                                   (aapt 1: 'Attribute "android:x" has already been defined')
                     .replaceAll(/<attr\b[^>]*>/) { String tag -> tag.contains('name="android:') ? tag.replaceAll(/\s+format="[^"]*"/, '') : tag }
                }
            } else {
                // forward reference to an id declared further down the same layout: "@id/x" -> "@+id/x"
                //                                                   (aapt 1: "No resource found that matches the given name")
                rewrite(f) { String s -> s.replace('"@id/', '"@+id/') }
            }
        }
    }
}

def handler = new DefaultArtifactHandler('aar')
handler.extension = 'aar'
handler.language = 'java'
handler.addedToClasspath = true

List<File> resDirs = []
Set<String> packages = new LinkedHashSet<>()
List<File> inputs = [manifest]
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.isFile() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir()
        unzip(a.file, dir)
        fixForAapt1(new File(dir, 'res'))
        stamp.text = a.file.name
    }
    inputs << stamp
    File classes = new File(dir, 'classes.jar')
    if (!classes.isFile()) throw new IllegalStateException("${a.id}: no classes.jar in the AAR")
    new File(dir, 'libs').listFiles()?.each { log.warn("${a.id} bundles libs/${it.name}: it is not on the class path") }
    a.file = classes
    a.artifactHandler = handler

    // the old support library (swipy's android.support.v4 calls) brings code only: its res would clash with androidx's
    if (a.groupId == 'com.android.support') return
    File res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    // R class only for libraries whose code can refer to resources: a non-empty R.txt (or res/ and no R.txt)
    File rtxt = new File(dir, 'R.txt')
    if (rtxt.isFile() ? rtxt.length() > 0 : res in resDirs) packages << manifestPackage(new File(dir, 'AndroidManifest.xml'))
}

String appPackage = manifestPackage(manifest)
packages.remove(appPackage)
assets.mkdirs()
[appRes, assets].each { root -> root.eachFileRecurse(groovy.io.FileType.FILES) { inputs << it } }
project.addCompileSourceRoot(genDir.path)

// stand-ins for the libraries that no registry serves
File stubLibs = new File(project.basedir, 'stubs/libs')
if (stubLibs.isDirectory()) project.addCompileSourceRoot(stubLibs.path)
// the stand-in server, on the test class path
File stubServer = new File(project.basedir, 'stubs/server')
if (stubServer.isDirectory()) project.addTestCompileSourceRoot(stubServer.path)

// aapt only when something changed since the last run (the APK and R.java are its outputs)
long newest = inputs*.lastModified().max() ?: 0L
if (apk.isFile() && apk.lastModified() >= newest && genDir.isDirectory()) {
    log.info("aapt: resources up to date")
} else {
    genDir.deleteDir(); genDir.mkdirs(); apk.parentFile.mkdirs()
    List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                        '-M', manifest.path, '-I', framework, '-A', assets.path, '-J', genDir.path, '-F', apk.path,
                        '-S', appRes.path]
    resDirs.each { cmd += ['-S', it.path] }
    if (packages) cmd += ['--extra-packages', packages.join(':')]
    log.info("aapt: app res + ${resDirs.size()} AAR res dirs; R for ${appPackage} + ${packages.size()} library packages")
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    String out = p.inputStream.getText('UTF-8')
    if (p.waitFor() != 0) {
        apk.delete()
        throw new org.apache.maven.plugin.MojoExecutionException("aapt failed: ${cmd.join(' ')}\n${out}")
    }
}

// Robolectric (binary resources mode) looks this file up on the test class path.
File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.setText([
    "android_merged_manifest=${manifest.absolutePath}",
    "android_merged_assets=${assets.absolutePath}",
    "android_resource_apk=${apk.absolutePath}",
    "android_custom_package=${appPackage}",
].join('\n') + '\n', 'UTF-8')

// JNI glue of classes/html/Parser.java over Debian's libgumbo: target/native/libgumbo.so, which
// System.loadLibrary("gumbo") finds through java.library.path (surefire's argLine).
File jniSource = new File(project.basedir, 'src/main/c/gumbo_jni.c')
File jniLibrary = new File(target, 'native/libgumbo.so')
if (!jniLibrary.isFile() || jniLibrary.lastModified() < jniSource.lastModified()) {
    jniLibrary.parentFile.mkdirs()
    String jdk = System.getProperty('java.home')
    List<String> gcc = ['gcc', '-shared', '-fPIC', '-O2', "-I${jdk}/include", "-I${jdk}/include/linux",
                        jniSource.path, '-lgumbo', '-o', jniLibrary.path]
    Process p = new ProcessBuilder(gcc*.toString()).redirectErrorStream(true).start()
    String out = p.inputStream.getText('UTF-8')
    if (p.waitFor() != 0) throw new org.apache.maven.plugin.MojoExecutionException("gcc failed: ${gcc.join(' ')}\n${out}")
}
