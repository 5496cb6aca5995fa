// Runs in generate-sources (gmavenplus). Unpacks the AARs that dependency:copy put in target/aar:
// their classes go to target/classes (the test monitor's to target/test-classes), the old
// support-library ones are jetified first, and aapt makes R and target/app.ap_ from the app's and
// the libraries' res. Last, it writes the test_config.properties that points Robolectric at both.
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor
import groovy.ant.AntBuilder

def ant = new AntBuilder()
def base = project.basedir
def target = new File(project.build.directory)
def aarDir = new File(target, 'aar')
def work = new File(target, 'aar-unpacked')
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
def assets = new File(target, 'aar-assets')
def genDir = new File(target, 'generated-sources/r')
// Their R classes are first-commit files in src/main/java.
def ownR = ['androidx.recyclerview', 'androidx.cardview']
def oldSupport = ['com.afollestad.', 'me.zhanghai.', 'com.joanzapata.']

def unpacked = new File(work, '.done')
def resDirs = []
def packages = []
work.mkdirs()
aarDir.listFiles().sort { it.name }.each { lib ->
	def name = lib.name.replaceAll(/\.(aar|jar)$/, '')
	def out = new File(work, name)
	def dest = name.startsWith('androidx.test.monitor') ? testClasses : classes
	if (!unpacked.exists()) {
		if (lib.name.endsWith('.jar')) {
			ant.unzip(src: lib, dest: dest) { patternset { exclude(name: 'module-info.class'); exclude(name: 'META-INF/**') } }
			return
		}
		def src = lib
		if (oldSupport.any { name.startsWith(it) }) {
			src = new File(work, name + '-jetified.aar')
			Processor.getField('Companion').get(null).createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
					false, false, false, false, false, (String) null)
					.transform(Set.of(new FileMapping(lib, src)), false)
			// Nothing is written for a library that needs no change.
			if (!src.exists()) src = lib
		}
		ant.unzip(src: src, dest: out)
		new File(out, 'classes.jar').with { if (it.exists()) ant.unzip(src: it, dest: dest) { patternset { exclude(name: 'META-INF/**') } } }
		new File(out, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { ant.unzip(src: it, dest: dest) { patternset { exclude(name: 'META-INF/**') } } }
		new File(out, 'assets').with { dir -> if (dir.exists()) ant.copy(todir: assets) { fileset(dir: dir) } }
		// aapt 1 does not know the <id name="x"/> shorthand of newer AARs.
		new File(out, 'res').with { dir -> if (dir.exists()) ant.replaceregexp(match: '<id name=', replace: '<item type="id" name=', flags: 'g') { fileset(dir: dir, includes: 'values*/*.xml') } }
	}
	def res = new File(out, 'res')
	if (res.exists() && res.list().length > 0) {
		resDirs << res
		def pkg = (new File(out, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
		if (!(pkg in ownR)) packages << pkg
	}
}
unpacked.text = 'ok'
assets.mkdirs()
genDir.mkdirs()

def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
		'-M', new File(base, 'src/main/AndroidManifest.xml').path,
		'-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-A', assets.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
		'-J', genDir.path, '-F', new File(target, 'app.ap_').path,
		'--extra-packages', packages.unique().join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(System.out, err)
if (proc.waitFor() != 0) throw new RuntimeException('aapt failed:\n' + err)

def config = new File(testClasses, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
		"android_resource_apk=${new File(target, 'app.ap_').path}\n" +
		"android_custom_package=com.talvevik.beep\n"
