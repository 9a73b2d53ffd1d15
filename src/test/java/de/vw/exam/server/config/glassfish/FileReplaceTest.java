/*
 * Runs the FILE_REPLACE option of ModelConfiguration.main on a temporary domain.xml and checks the
 * file afterwards. One case expects every literal match to be replaced and the UTF-8 text to
 * survive. The other passes five arguments and expects a usage message on System.err with the file
 * left unchanged.
 */
package de.vw.exam.server.config.glassfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileReplaceTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File write(final String content) throws Exception {
		// TemporaryFolder.newFile fails if the name already exists, so write may be called only
		// once per test; each test gets a new folder.
		File file = temp.newFile("domain.xml");
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(final File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void replacesEveryOccurrenceAsPlainText() throws Exception {
		// As a regular expression "8.80" would also match "8080", so the expected "other=8080"
		// shows that the match is plain text; the dash and ü check that bytes are read and written
		// back as UTF-8.
		File file = write("port=8.80; other=8080; port=8.80 — ü\n");
		ModelConfiguration.main(new String[] { "FILE_REPLACE", file.getPath(), "8.80", "9090" });
		assertEquals("port=9090; other=8080; port=9090 — ü\n", read(file));
	}

	@Test
	public void wrongNumberOfArgumentsPrintsUsageAndChangesNothing() throws Exception {
		File file = write("port=8080\n");
		// The original stream is restored in the finally block, so later tests print to the real
		// console even if main throws.
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true, "UTF-8"));
		try {
			ModelConfiguration.main(new String[] { "FILE_REPLACE", file.getPath(), "8080", "9090", "extra" });
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString("UTF-8").contains("Number of args must be 3 or 4"));
		assertEquals("port=8080\n", read(file));
	}
}
