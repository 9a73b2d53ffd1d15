package de.vw.exam.server.config.glassfish;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Text replacement in a file on the file system.
 * 
 */
public abstract class FileHandler {

	/**
	 * Replaces every occurrence of a text in a file (plain text, not a pattern).
	 * 
	 * @param filePath the file to change, read and written in UTF-8
	 * @param search the text to look for
	 * @param replace the text that takes its place
	 * @throws IOException if the file cannot be read or written
	 */
	public static void replaceInFile(final String filePath, final String search, final String replace) throws IOException {
		Path path = Paths.get(filePath);
		String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		Files.write(path, content.replace(search, replace).getBytes(StandardCharsets.UTF_8));
	}

}
