/*
 * Runs ModelConfiguration.main with the ADD, REMOVE, BUILD_ADD, BUILD_REMOVE and MODIFY options
 * against a fresh copy of the domain folder for every test. It then reads persistence.xml and the
 * per-model ehcache entries back from the library jar, and ejb-jar.xml from either the exploded
 * application folder or the modelling jar. Byte snapshots of whole folders, taken before and after
 * a run, show that build-only or refused runs leave every other file untouched. The assertion
 * helpers encode the names the tests expect: PU_<model>, jdbc/<model>, <model>_ehcache.xml and
 * CacheManager.<model>.
 */
package de.vw.exam.server.config.glassfish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each option on a copy of the stand-in domain in stubs/glassfish-domain.
 */
public class ModelConfigurationTest {

	/**
	 * Paths are relative to the domain root. The applications/ pair is the deployed form, where
	 * ejb-jar.xml is a loose file in an exploded folder. The exam4server/ pair are build jars,
	 * where ejb-jar.xml sits inside the modelling jar.
	 */
	private static final String APP_LIB_JAR = "applications/exam4server/lib/de.vw.exam.server.persistenceconfig.glassfish-1.0.jar";
	private static final String APP_EJB_JAR_XML = "applications/exam4server/de.vw.exam.server.bcf.modelling-1.0_jar/META-INF/ejb-jar.xml";
	private static final String BUILD_LIB_JAR = "exam4server/lib/de.vw.exam.server.persistenceconfig.glassfish-1.0.jar";
	private static final String BUILD_MODELLING_JAR = "exam4server/de.vw.exam.server.bcf.modelling-1.0.jar";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Path domain;

	@Before
	public void copyDomain() throws Exception {
		// The domain is a subfolder that does not exist yet, because the first path walked is the
		// stub root itself; it relativizes to the empty path and its copy creates the folder.
		domain = temp.getRoot().toPath().resolve("domain");
		Path stub = Paths.get("stubs/glassfish-domain");
		try (Stream<Path> paths = Files.walk(stub)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Files.walk yields each directory before its contents, so every folder exists
				// before files are copied into it; copying a directory with Files.copy creates
				// only an empty directory.
				Files.copy(path, domain.resolve(stub.relativize(path).toString()));
			}
		}
	}

	private void run(final String... args) {
		ModelConfiguration.main(args);
	}

	private String entry(final String jar, final String entryName) throws Exception {
		// The jar is closed before returning, so the next run can rewrite it; the test at 199
		// expects null for an entry that is not there.
		try (JarFile jarFile = new JarFile(domain.resolve(jar).toFile())) {
			return ModelConfigurationHelper.loadFileContentFromArchive(jarFile, entryName);
		}
	}

	private String file(final String path) throws Exception {
		return new String(Files.readAllBytes(domain.resolve(path)), StandardCharsets.UTF_8);
	}

	/** Every file below the folder with its bytes, to see that nothing changed. */
	private Map<String, String> snapshot(final String folder) throws Exception {
		Map<String, String> files = new TreeMap<>();
		try (Stream<Path> paths = Files.walk(domain.resolve(folder))) {
			for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				// ISO-8859-1 maps each byte to exactly one char, so binary content such as jars
				// compares byte for byte; the sorted keys make the maps easy to compare.
				files.put(domain.relativize(path).toString(), new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1));
			}
		}
		return files;
	}

	private static void assertUnit(final String persistence, final String model) {
		assertTrue(persistence, persistence.contains("name=\"PU_" + model + "\""));
		assertTrue(persistence, persistence.contains("<jta-data-source>jdbc/" + model + "</jta-data-source>"));
		assertTrue(persistence, persistence.contains("value=\"" + model + "_ehcache.xml\""));
	}

	private static void assertCache(final String ehcache, final String model, final String size) {
		assertTrue(ehcache, ehcache.contains("name=\"CacheManager." + model + "\""));
		assertTrue(ehcache, ehcache.contains("maxBytesLocalHeap=\"" + size + "\""));
	}

	private static String ref(final String model) {
		return "<persistence-unit-name>PU_" + model + "</persistence-unit-name>";
	}

	@Test
	public void addPutsUnitCacheAndRefOfEachModel() throws Exception {
		// The second ADD leaves out the size, and its expected 100M at 183 shows a default; the
		// given 250 becomes "250M".
		run("ADD", domain.toString(), "alpha", "250");
		run("ADD", domain.toString(), "beta");

		String persistence = entry(APP_LIB_JAR, "META-INF/persistence.xml");
		assertUnit(persistence, "alpha");
		assertUnit(persistence, "beta");
		assertCache(entry(APP_LIB_JAR, "alpha_ehcache.xml"), "alpha", "250M");
		assertCache(entry(APP_LIB_JAR, "beta_ehcache.xml"), "beta", "100M");
		String ejbJar = file(APP_EJB_JAR_XML);
		assertTrue(ejbJar, ejbJar.contains("<persistence-unit-ref-name>persistence/emf/alpha</persistence-unit-ref-name>"));
		assertTrue(ejbJar, ejbJar.contains(ref("alpha")));
		assertTrue(ejbJar, ejbJar.contains(ref("beta")));
	}

	@Test
	public void removeDropsOnlyThatModel() throws Exception {
		run("ADD", domain.toString(), "alpha");
		run("ADD", domain.toString(), "beta");
		run("REMOVE", domain.toString(), "alpha");

		String persistence = entry(APP_LIB_JAR, "META-INF/persistence.xml");
		assertFalse(persistence, persistence.contains("PU_alpha"));
		assertUnit(persistence, "beta");
		assertNull(entry(APP_LIB_JAR, "alpha_ehcache.xml"));
		assertCache(entry(APP_LIB_JAR, "beta_ehcache.xml"), "beta", "100M");
		String ejbJar = file(APP_EJB_JAR_XML);
		assertFalse(ejbJar, ejbJar.contains(ref("alpha")));
		assertTrue(ejbJar, ejbJar.contains(ref("beta")));

		// the last persistence unit stays, whoever it belongs to
		run("REMOVE", domain.toString(), "alpha");
		assertUnit(entry(APP_LIB_JAR, "META-INF/persistence.xml"), "beta");
	}

	@Test
	public void buildOptionsRewriteTheBuildJarsOnly() throws Exception {
		// Taken before any build option runs and compared at 228, to show that the build options
		// never write below applications.
		Map<String, String> applications = snapshot("applications");

		run("BUILD_ADD", domain.toString(), "alpha", "50");
		assertUnit(entry(BUILD_LIB_JAR, "META-INF/persistence.xml"), "alpha");
		assertCache(entry(BUILD_LIB_JAR, "alpha_ehcache.xml"), "alpha", "50M");
		assertTrue(entry(BUILD_MODELLING_JAR, "META-INF/ejb-jar.xml").contains(ref("alpha")));

		// a repeated BUILD_ADD changes no ejb-jar.xml and leaves no new jar behind
		byte[] modellingJar = Files.readAllBytes(domain.resolve(BUILD_MODELLING_JAR));
		run("BUILD_ADD", domain.toString(), "alpha", "50");
		assertArrayEquals(modellingJar, Files.readAllBytes(domain.resolve(BUILD_MODELLING_JAR)));
		// The test expects no leftover jar named with the new_ prefix beside the modelling jar.
		assertFalse(Files.exists(domain.resolve("exam4server/new_de.vw.exam.server.bcf.modelling-1.0.jar")));

		run("BUILD_REMOVE", domain.toString(), "alpha");
		assertNull(entry(BUILD_LIB_JAR, "alpha_ehcache.xml"));
		assertFalse(entry(BUILD_MODELLING_JAR, "META-INF/ejb-jar.xml").contains(ref("alpha")));
		assertEquals(applications, snapshot("applications"));
	}

	@Test
	public void modifyChangesOnlyTheSizeOfAnAddedModel() throws Exception {
		run("ADD", domain.toString(), "alpha", "250");
		String persistence = entry(APP_LIB_JAR, "META-INF/persistence.xml");
		String ejbJar = file(APP_EJB_JAR_XML);

		run("MODIFY", domain.toString(), "alpha", "300");
		assertCache(entry(APP_LIB_JAR, "alpha_ehcache.xml"), "alpha", "300M");
		assertEquals(persistence, entry(APP_LIB_JAR, "META-INF/persistence.xml"));
		assertEquals(ejbJar, file(APP_EJB_JAR_XML));

		// an option that changes nothing in a file keeps it
		new PersistenceUnitUpdater(domain.toString(), "alpha").doUpdate(UpdateOption.MODIFY);
		// EhCacheUpdater is given an option it does not act on; the cache staying at 300M, not 1M,
		// shows that the file is kept as it was.
		new EhCacheUpdater(domain.toString(), "alpha", "1").doUpdate(UpdateOption.FILE_REPLACE);
		assertEquals(persistence, entry(APP_LIB_JAR, "META-INF/persistence.xml"));
		assertCache(entry(APP_LIB_JAR, "alpha_ehcache.xml"), "alpha", "300M");

		// An empty folder snapshots the whole domain, so the refused MODIFY is shown to write
		// nothing anywhere.
		Map<String, String> before = snapshot("");
		try {
			run("MODIFY", domain.toString(), "gamma", "300");
			fail("MODIFY of a model never added");
		} catch (RuntimeException e) {
			// The message is compared exactly, so rewording it in the code breaks this test.
			assertEquals("Model existiert nicht!", e.getMessage());
		}
		assertEquals(before, snapshot(""));
	}

	@Test
	public void cacheSizeThatIsNoIntegerIsRefusedBeforeAnyChange() throws Exception {
		Map<String, String> before = snapshot("");
		try {
			// "1.5" is not an integer; expecting NumberFormatException with the domain unchanged
			// means the size is parsed before any file is touched.
			run("ADD", domain.toString(), "alpha", "1.5");
			fail("a size that is no integer");
		} catch (NumberFormatException e) {
			// refused
		}
		assertEquals(before, snapshot(""));
	}
}
