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
import org.w3c.dom.NodeList;

/**
 * This class is used to update the persistence.xml in the jar
 * 
 */
public class PersistenceUnitUpdater {

	private String modelName;
	private String domainHome;
	private static final String ENTRYNAME = "META-INF/persistence.xml";

	/**
	 * persistence.xml in der jar anpassen
	 * 
	 * @param domainHome
	 */
	public PersistenceUnitUpdater(String domainHome, String modelName) {
		this.modelName = modelName;
		this.domainHome = domainHome;
	}

	public void doUpdate(UpdateOption updateOption) {

		String persistenceConfigJar = null;
		// BUILD_ADD and BUILD_REMOVE look for the jar in exam4server/lib under the domain home.
		// All other options look in applications/exam4server/lib.
		if (updateOption.equals(UpdateOption.BUILD_ADD) 
				|| updateOption.equals(UpdateOption.BUILD_REMOVE)) {
			persistenceConfigJar = ModelConfigurationHelper.findFile(domainHome + "/exam4server/lib",
					"de.vw.exam.server.persistenceconfig.glassfish-", true);
		} else {
			persistenceConfigJar = ModelConfigurationHelper.findFile(domainHome + "/applications/exam4server/lib",
					"de.vw.exam.server.persistenceconfig.glassfish-", true);
		}

		File oldFile = new File(persistenceConfigJar);
		// The new jar is built next to the old one with a "new_" prefix. It replaces the old jar
		// only after it has been fully written.
		File newFile = new File(oldFile.getParent(), "new_" + oldFile.getName());

		try (JarOutputStream newJar = new JarOutputStream(new FileOutputStream(newFile));
				JarFile oldJar = new JarFile(persistenceConfigJar);) {

			// die "persistence.xml" datei auslesen
			String persistence = ModelConfigurationHelper.loadFileContentFromArchive(oldJar, ENTRYNAME);
			String entryToSkip = ENTRYNAME;

			// Veraenderung durchfuehren
			switch (updateOption) {
			case ADD:
			case BUILD_ADD:
				Document document = addModel(persistence);
				ModelConfigurationHelper.addEntryWithDocument(new JarEntry(ENTRYNAME), document, newJar);
				break;
			case REMOVE:
			case BUILD_REMOVE:
				document = removeModel(persistence);
				if (document != null) {
					ModelConfigurationHelper.addEntryWithDocument(new JarEntry(ENTRYNAME), document, newJar);
				}
				break;

			// MODIFY and FILE_REPLACE write no persistence.xml entry here; the copy below keeps the old one.
			default:
				entryToSkip = null;
				break;
			}

			// Restliche Inhalte der Jar wieder kopieren
			ModelConfigurationHelper.copyArchive(oldJar, newJar, entryToSkip);

		} catch (RuntimeException re) {
			// The partial new jar is deleted on any failure. RuntimeExceptions are rethrown
			// unchanged, and all other throwables are wrapped.
			newFile.delete();
			throw re;
		} catch (Throwable t) {
			newFile.delete();
			throw new RuntimeException("Fehler bei PersistenceUnitUpdate aufgetreten!", t);
		}

		// dateisystem updaten
		ModelConfigurationHelper.replaceFile(oldFile, newFile,
				"Das JAR-Archiv konnte nicht aktualisiert werden! Pr\u00fcfen Sie ob die Applikation inaktiv ist.");
	}

	/**
	 * Adds a persistence unit for the model.
	 * 
	 * @param xmlContent current persistence.xml content, or null to start from the template
	 * @return the updated document
	 */
	private Document addModel(String xmlContent) {
		Document document = null;
		Node persistenceUnitNode = null;

		// Without existing content, the first persistence-unit of the bundled template is reused
		// in place.
		if (xmlContent == null) {
			InputStream inputStream = getClass().getResourceAsStream("template/persistence_template.xml");
			document = ModelConfigurationHelper.getDocument(inputStream);

			// obtain first entry "persitence-unit" (there should only be one)
			NodeList nodeList = document.getElementsByTagName("persistence-unit");
			persistenceUnitNode = nodeList.item(0);

		} else {
			document = ModelConfigurationHelper.getDocument(xmlContent);

			NodeList nodeList = document.getElementsByTagName("persistence-unit");

			// abort if there is a persistence-unit for the model
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				NamedNodeMap attributes = node.getAttributes();
				if (attributes.getNamedItem("name").getNodeValue().equals("PU_" + modelName)) {
					return document;
				}
			}

			// clone existing persistence unit node
			persistenceUnitNode = nodeList.item(0).cloneNode(true);

			// insert new node into document
			Node persistenceNode = document.getElementsByTagName("persistence").item(0);
			persistenceNode.insertBefore(persistenceUnitNode, null);

		}

		// exchange modelName
		Node namedItem = persistenceUnitNode.getAttributes().getNamedItem("name");
		namedItem.setNodeValue("PU_" + modelName);

		// exchange jndi
		NodeList childNodes = persistenceUnitNode.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);
			if (childNode.getNodeName().equals("jta-data-source")) {
				childNode.setTextContent("jdbc/" + modelName);
			} else if (childNode.getNodeName().equals("properties")) {
				NodeList propertyNodes = childNode.getChildNodes();
				for (int j = 0; j < propertyNodes.getLength(); j++) {
					Node propertyNode = propertyNodes.item(j);
					NamedNodeMap attributes = propertyNode.getAttributes();
					// Text and whitespace children have no attributes.
					if (attributes == null)
						continue;
					Node nameAttribute = attributes.getNamedItem("name");
					if (nameAttribute != null) {
						if (nameAttribute.getNodeValue().equals("net.sf.ehcache.configurationResourceName")) {
							Node valueAttribute = attributes.getNamedItem("value");
							valueAttribute.setNodeValue(modelName + "_ehcache.xml");
						}
					}
				}
			}
		}

		return document;
	}

	private Document removeModel(String xmlContent) {
		Document document = null;

		if (xmlContent == null) {
			return null;
		} else {
			document = ModelConfigurationHelper.getDocument(xmlContent);
			NodeList nodeList = document.getElementsByTagName("persistence-unit");

			// only when there are more than one persistence-unit in the
			// persisence.xml we remove the one for the model
			if (nodeList.getLength() == 1) {
				return document;
			}

			Node puNode = null;
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				NamedNodeMap attributes = node.getAttributes();
				// If several units match, the last one is removed. If none match, the document is
				// returned unchanged.
				if (attributes.getNamedItem("name").getNodeValue().equals("PU_" + modelName)) {
					puNode = node;
				}
			}
			if (puNode != null) {
				document.getElementsByTagName("persistence").item(0).removeChild(puNode);
			}
		}

		return document;
	}

}
