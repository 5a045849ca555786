// Build step (generate-sources): puts the AARs' classes on the class paths, makes R and the compiled
// resources with Debian's aapt, and tells Robolectric where they are.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def base = project.basedir
def target = new File(project.build.directory)

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { ZipEntry e ->
            def out = new File(dest, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
        }
    }
}

def mergeJars = { List<File> jars, File dest ->
    def seen = [] as Set
    new ZipOutputStream(dest.newOutputStream()).withCloseable { zos ->
        zos.putNextEntry(new ZipEntry('META-INF/')); zos.closeEntry(); seen << 'META-INF/'
        jars.each { jar ->
            new ZipFile(jar).withCloseable { z ->
                z.entries().each { ZipEntry e ->
                    if (e.name == 'META-INF/MANIFEST.MF' || !seen.add(e.name)) return
                    zos.putNextEntry(new ZipEntry(e.name))
                    if (!e.directory) z.getInputStream(e).withCloseable { zos << it }
                    zos.closeEntry()
                }
            }
        }
    }
}

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def resDirs = []
def packages = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    def classes = new File(dir, 'classes-merged.jar')
    if (!classes.exists()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir)
        def jars = [new File(dir, 'classes.jar')].findAll { it.exists() }
        jars += (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        mergeJars(jars, classes)
        def res = new File(dir, 'res')
        if (res.exists()) {
            res.eachFileRecurse { f ->
                if (f.file && f.name.endsWith('.xml')) {
                    def text = f.getText('UTF-8')
                    def patched = text.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                            .replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '')
                            .replaceAll(/\s+android:lStar="[^"]*"/, '')
                    if (patched != text) f.setText(patched, 'UTF-8')
                }
            }
        }
    }
    a.file = classes
    a.artifactHandler = jarHandler
    def res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) resDirs << res
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) {
        def m = manifest.text =~ /package="([^"]+)"/
        if (m.find()) packages << m.group(1)
    }
}

// R classes and resources.ap_
def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir(); rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-J', rDir.path,
           '-M', manifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', apk.path,
           '--extra-packages', packages.findAll { it != 'com.example' }.join(':'),
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
project.addCompileSourceRoot(rDir.path)

// Robolectric finds the app's resources through this file on the test class path.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=com.example\n"
