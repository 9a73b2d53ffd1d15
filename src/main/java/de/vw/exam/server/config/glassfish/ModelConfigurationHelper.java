package de.vw.exam.server.config.glassfish;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helper functions for modifying content of jar or war or ear files.
 * Modification of the archive has to done by the called programm.
 *   
 */
public abstract class ModelConfigurationHelper {
	
	/**
	 * A single 65535-byte buffer shared by every call to copy.
	 */
	private static final byte[] BUFFER = new byte[0xFFFF];
	
	
	/**
	 * Reads the content of a jar entry.
	 * 
	 * @param jarFile the jar archive
	 * @param jarEntry the entry to read the content from.
	 * @return the content of the entry; a RuntimeException is thrown if it cannot be read.
	 */
	private static String extractEntry(final JarFile jarFile, final JarEntry jarEntry) {
		try (InputStream is = jarFile.getInputStream(jarEntry);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
			copy(is, bos);
			// Bytes are always decoded as UTF-8, whatever encoding the XML declares.
			return bos.toString(StandardCharsets.UTF_8.name());
		} catch (IOException ioe) {
			throw new RuntimeException("Fehler beim Entpacken des Eintrag aus JAR-Archiv", ioe);
		}
	}
	
	/**
	 * Extracts the content of a file from an archive, if it exists.
	 * 
	 * @param jarFile the jar archive 
	 * @param entryName the name of the file to get the content from
	 * @return the contents of the file or null if the file could not be found.
	 */
	public static String loadFileContentFromArchive(final JarFile jarFile, final String entryName) {
		JarEntry jarEntry = jarFile.getJarEntry(entryName);
		if (jarEntry == null) {
			// file does not exist!
			return null;
		}
		return extractEntry(jarFile, jarEntry);
	}


	/**
	 * Find a file on file system
	 * 
	 * @param dir directory to look for file
	 * @param filePrefix the start of the file, ends with a wildcard (*)
	 * @return the complete path to the file
	 */
	public static String findFile(final String dir, final String filePrefix, final boolean isFile) {
		File file = new File(dir);
		// list files and directories
		File[] files = file.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(final File path, final String name) {
				File temp = new File(path + File.separator + name);
				// isFile selects plain files when true and directories when false. The name must
				// start with the prefix.
				if (name.startsWith(filePrefix) && temp.isFile() == isFile) {
					return true;
				}
				return false;
			}
		});
		// Exactly one match is required. No match, several matches, or a directory that cannot be
		// listed (null) all throw.
		if( files != null && files.length == 1 ) {
			return files[0].getAbsolutePath();
		}
		
		throw new RuntimeException(String.format("Die Datei %s existiert nicht im Verzeichnis %s", filePrefix, dir));
	}

	/**
	 * Get a document from an input stream. 
	 * 
	 * @param is the input stream to parse.
	 * @return the corresponding XML document
	 */
	public static Document getDocument(final InputStream is) {
		try {
			DocumentBuilderFactory factory =
					DocumentBuilderFactory
							.newInstance();
			// no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(is);
		} catch (IOException | ParserConfigurationException | SAXException e) {
			throw new RuntimeException("Fehler bei der XML-Verarbeitung", e);
		}
	}

	/**
	 * Get a document from the content of a file. 
	 * 
	 * @param xmlContent the file content to parse.
	 * @return the corresponding XML document
	 */
	public static Document getDocument(final String xmlContent) {
		try {
			DocumentBuilderFactory factory =
					DocumentBuilderFactory
							.newInstance();
			// no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Parses from characters, so the content must already be decoded.
			return builder.parse(new InputSource(new StringReader(xmlContent)));
		} catch (IOException | ParserConfigurationException | SAXException e) {
			throw new RuntimeException("Fehler bei der XML-Verarbeitung", e);
		}
	}

	
	/**
	 * Copy the content of an input stream to an output stream.
	 * 
	 * @param is input stream
	 * @param os output stream
	 */
	public static void copy(final InputStream is, final OutputStream os) {
		try {

			int len = 0;
			// Stops only at end of stream (-1); a zero-length read just writes nothing.
			while ((len = is.read(BUFFER)) > -1) {
				os.write(BUFFER, 0, len);
			}
			
		} catch (IOException ioe) {
			throw new RuntimeException("Fehler beim Kopieren!", ioe);
		}
	}
	
	/**
	 * Copies all entries from a source archive to a target archive except an entry that should be skipped.
	 *  
	 * @param sourceArchive the archive to copy entries from.
	 * @param targetArchive the archive to copy entries to.
	 * @param entryToSkip the name an entry in the source archive that should not be copied to the target.
	 */
	public static void copyArchive(final JarFile sourceArchive, final JarOutputStream targetArchive, final String entryToSkip) {
		try {
			
			Enumeration<JarEntry> entries = sourceArchive.entries();
			while (entries.hasMoreElements()) {
				JarEntry jarEntry = entries.nextElement();
				// Only an exact name match is skipped, and only that one name.
				if( jarEntry.getName().equals(entryToSkip) ) {
					// Skip this entry!
					continue;
				}
				// A copy of the source entry carries name and metadata over to the target. Its compressed
				// size is left to the new deflater, which may compress to another size.
				JarEntry targetEntry = new JarEntry(jarEntry);
				targetEntry.setCompressedSize(-1);
				targetArchive.putNextEntry(targetEntry);
				try (InputStream is = sourceArchive.getInputStream(jarEntry)) {
					copy(is, targetArchive);
				} 
				targetArchive.closeEntry();
			}
		} catch (IOException ioe) {
			throw new RuntimeException("Fehler beim Kopieren des JAR-Archivs!", ioe);
		}
	}
	
	/**
	 * Replaces a file by its rewritten copy. A file that cannot be deleted, e.g. because the running
	 * application holds it open, is kept, the copy is discarded and the failure is reported.
	 * 
	 * @param oldFile the file to replace
	 * @param newFile the rewritten copy, renamed to oldFile
	 * @param deleteFailedMessage the message thrown when oldFile cannot be deleted
	 */
	public static void replaceFile(final File oldFile, final File newFile, final String deleteFailedMessage) {
		if (!oldFile.delete()) {
			newFile.delete();
			throw new RuntimeException(deleteFailedMessage);
		}
		if (!newFile.renameTo(oldFile)) {
			throw new RuntimeException("Die Datei " + newFile + " konnte nicht in " + oldFile + " umbenannt werden!");
		}
	}
	
	/**
	 * Adds an XML document as a file to an archive.
	 * 
	 * @param jarEntry the file name of the entry
	 * @param document the content of the entry
	 * @param target the archive to add the entry to 
	 */
	public static void addEntryWithDocument(final JarEntry jarEntry, final Document document, final JarOutputStream target) {
		try {
			// The caller positions this entry; the document bytes become its full content.
			target.putNextEntry(jarEntry);
			try (InputStream is = getPrettyInputStream(document)) {
				copy(is, target);
			}
			target.closeEntry();
		} catch (IOException ioe) {
			throw new RuntimeException("Fehler beim Einf\u00fcgen eines Eintrags in JAR-Archiv!", ioe);
		}
	}

	/**
	 * Get an InputStream of the content of an XML document 
	 *  in a human readable format (prettyprint).
	 * 
	 * @param document the document to read data from.
	 * @return the input stream of the content 
	 */
	public static InputStream getPrettyInputStream(final Document document) {
		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			DOMSource source = new DOMSource(document);
			// Always writes "temp.xml" in the working directory, so each call overwrites the file
			// from the previous call. It is removed only at JVM exit. The caller must close the
			// returned stream.
			File tempFile = new File("temp.xml");
			tempFile.deleteOnExit();
			StreamResult result = new StreamResult(tempFile);
			// implementation specific codes for pretty print:
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// indent-amount is an Apache-specific output property; other transformers may ignore
			// it.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(source, result);
			return new FileInputStream(tempFile);
		} catch (Exception e) {
			// The message names persistence.xml for every document serialized here.
			throw new RuntimeException("Fehler beim Schreiben von persistence.xml", e);
		}
	}
	
}
