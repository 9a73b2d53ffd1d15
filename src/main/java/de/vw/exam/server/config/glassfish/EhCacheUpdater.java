package de.vw.exam.server.config.glassfish;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Updates the ehcache.xml of a model in the persistence config jar.
 * 
 */
public class EhCacheUpdater {
	/**
	 * Entry name is derived from the model name, e.g. model "abc" gives "abc_ehcache.xml".
	 */
	private String modelName;
	private String domainHome;
	private String cacheSize;
	private String entryName; // the name of entry in persistence adapter jar

	public EhCacheUpdater(final String domainHome, final String modelName, final String cacheSize) {
		this.modelName = modelName;
		this.domainHome = domainHome;
		this.cacheSize = cacheSize;
		entryName = modelName + "_ehcache.xml";
	}

	public void doUpdate(final UpdateOption updateOption) {

		// get jar
		String persistenceConfigJar = null;
		// BUILD_ADD and BUILD_REMOVE look in domainHome/exam4server/lib; other options use the
		// deployed copy under applications. findFile throws unless exactly one matching jar
		// exists.
		if( updateOption.equals(UpdateOption.BUILD_ADD) || updateOption.equals(UpdateOption.BUILD_REMOVE) ) {
			persistenceConfigJar = ModelConfigurationHelper.findFile(domainHome + "/exam4server/lib",
					"de.vw.exam.server.persistenceconfig.glassfish-", true);
		} else {
			persistenceConfigJar = ModelConfigurationHelper.findFile(domainHome + "/applications/exam4server/lib",
					"de.vw.exam.server.persistenceconfig.glassfish-", true);
		}
		File oldFile = new File(persistenceConfigJar);
		File newFile = new File(oldFile.getParent(), "new_" + oldFile.getName());

		try (JarOutputStream targetArchive = new JarOutputStream(new FileOutputStream(newFile));
			JarFile sourceArchive = new JarFile(persistenceConfigJar)) {

			// REMOVE and BUILD_REMOVE write nothing here, so the copy below, which skips
			// entryName, drops the model's cache file. FILE_REPLACE keeps every entry.
			String entryToSkip = entryName;
			switch (updateOption) {
				case BUILD_ADD :
				case ADD :
					// add new {model}_ehcache.xml to jar
					Document document = addModel();
					ModelConfigurationHelper.addEntryWithDocument(new JarEntry(entryName), document, targetArchive);
					break;
				case MODIFY :
					// add new {model}_ehcache.xml to jar
					document = modifyModel(sourceArchive);
					ModelConfigurationHelper.addEntryWithDocument(new JarEntry(entryName), document, targetArchive);
					break;
				case FILE_REPLACE :
					entryToSkip = null;
					break;
				default :
					break;
			}

			// Runs after the new entry is written and skips an entry of that name, so the archive
			// never holds two entries with that name.
			ModelConfigurationHelper.copyArchive(sourceArchive, targetArchive, entryToSkip);
		} catch (RuntimeException rex) {
			// The partial new jar is discarded and the original stays untouched.
			newFile.delete();
			throw rex;
		} catch (Throwable e) {
			newFile.delete();
			throw new RuntimeException("Fehler bei " + EhCacheUpdater.class.getSimpleName() + " aufgetreten!", e);
		}
		// Swap only after both archives are closed by the try block.
		ModelConfigurationHelper.replaceFile(oldFile, newFile,
				"Das JAR-Archiv konnte nicht aktualisiert werden! Pr\u00fcfen Sie ob die Applikation inaktiv ist.");
	}

	/**
	 * Creates an ehcache document from the template with the corresponding model name and cache size.
	 */
	private Document addModel() {
		// create document from template
		InputStream inputStream = getClass().getResourceAsStream("template/ehcache_template.xml");
		Document document = ModelConfigurationHelper.getDocument(inputStream);
		// Template must have an ehcache element with name and maxBytesLocalHeap attributes, or
		// this throws NullPointerException.
		NamedNodeMap attributes = document.getElementsByTagName("ehcache").item(0).getAttributes();

		Node nameAttribute = attributes.getNamedItem("name");
		nameAttribute.setNodeValue("CacheManager." + modelName);

		Node cacheSizeAttribute = attributes.getNamedItem("maxBytesLocalHeap");
		// Size is in megabytes, e.g. "100" becomes "100M".
		cacheSizeAttribute.setNodeValue(cacheSize + "M");

		return document;
	}

	/**
	 * Modifies the entry in ehcache.xml with the given cache size.
	 */
	private Document modifyModel(final JarFile sourceArchive) {
		String xmlContent = ModelConfigurationHelper.loadFileContentFromArchive(sourceArchive, entryName);
		// MODIFY requires an existing cache file for the model.
		if (xmlContent == null) {
			throw new RuntimeException("Model existiert nicht!");
		}
		Document document = ModelConfigurationHelper.getDocument(xmlContent);
		Node cacheSizeAttribute = document.getElementsByTagName("ehcache").item(0).getAttributes()
				.getNamedItem("maxBytesLocalHeap");
		cacheSizeAttribute.setNodeValue(cacheSize + "M");
		return document;
	}

}
