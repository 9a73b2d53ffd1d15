/*
 * Adds or removes the model's persistence-unit-ref in the session bean of ejb-jar.xml. For
 * BUILD_ADD and BUILD_REMOVE the packed modelling jar is rewritten: the edited descriptor goes
 * into a "new_" jar, the other entries are copied after it, and the new jar replaces the old one.
 * For the other options the descriptor of the extracted application is edited, written
 * pretty-printed to a "new_" file and swapped in. In both paths nothing is written unless the DOM
 * really changed, so repeating ADD or REMOVE leaves the files as they are.
 */
package de.vw.exam.server.config.glassfish;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Updates ejb-jar.xml in EJB JAR file.
 * Model reference has to be added in ejb EJB JAR file.
 * 
 */
public class EjbJarUpdater {
	/**
	 * Used to build the reference name "persistence/emf/" + modelName and the unit name "PU_" +
	 * modelName.
	 */
	private String modelName;
	private String domainHome;

	public EjbJarUpdater(final String domainHome, final String modelName) {
		this.modelName = modelName;
		this.domainHome = domainHome;
	}

	/**
	 * Step 1: find the EJB jar or the ejb-jar.xml of the extracted application
	 * Step 2: add or remove the node for the model in ejb-jar.xml and save
	 * 
	 */
	public void doUpdate(final UpdateOption updateOption) {
		String ejbJarXml = null;

		// BUILD options look for a regular file, the jar itself; the others look for the extracted
		// directory and append the descriptor path to it.
		if (updateOption.equals(UpdateOption.BUILD_ADD) || updateOption.equals(UpdateOption.BUILD_REMOVE) ) {
			ejbJarXml = ModelConfigurationHelper.findFile(domainHome + "/exam4server",
					"de.vw.exam.server.bcf.modelling-", true);
		} else {
			// we need access to directory of extracted ear or war archive
			ejbJarXml = ModelConfigurationHelper.findFile(domainHome + "/applications/exam4server",
					"de.vw.exam.server.bcf.modelling-", false) + "/META-INF/ejb-jar.xml";
		}

		Document document = null;
		boolean modified = false;
		File oldFile = new File(ejbJarXml);
		// The copy sits in the same directory, e.g. ejb-jar.xml becomes new_ejb-jar.xml, and
		// replaceFile later renames it over the original.
		File newFile = new File(oldFile.getParent(), "new_" + oldFile.getName());

		if (updateOption.equals(UpdateOption.BUILD_ADD) || updateOption.equals(UpdateOption.BUILD_REMOVE) ) {
			
			try (JarOutputStream targetArchive = new JarOutputStream(new FileOutputStream(newFile));
					JarFile sourceArchive = new JarFile(ejbJarXml)) { 

				String xmlContent = ModelConfigurationHelper.loadFileContentFromArchive(sourceArchive,"META-INF/ejb-jar.xml");
				document = ModelConfigurationHelper.getDocument(xmlContent);
				// Checked before the switch, so a descriptor without a fitting session element
				// fails even when no change would be made.
				Node sessionNode = getSessionNode(document);
				
				// For BUILD_ADD an existing reference means no change; for BUILD_REMOVE a missing
				// one does.
				Node puRefNode = findPuRefNode(document);
				
				switch (updateOption) {
					case BUILD_ADD :
						if (puRefNode == null) {
							addModelRef(document, sessionNode);
							modified = true;
						}
						break;
					case BUILD_REMOVE :
						if (puRefNode != null) {
							sessionNode.removeChild(puRefNode);
							modified = true;
						}
						break;
					default :
						break;
				}
				
				// With no change, nothing is written: the finally block drops the empty new jar and
				// the original jar is left in place.
				if( !modified ) {
				    return;
				}

				// The edited descriptor is written first, and the copy then skips that name, so
				// the jar holds only one META-INF/ejb-jar.xml.
				ModelConfigurationHelper.addEntryWithDocument(new JarEntry("META-INF/ejb-jar.xml"), document, targetArchive);
				ModelConfigurationHelper.copyArchive(sourceArchive, targetArchive, "META-INF/ejb-jar.xml");
				
			} catch (RuntimeException rex) {
			    newFile.delete();
			    throw rex;
			} catch (Throwable e) {
				newFile.delete();
				throw new RuntimeException("Fehler bei " + EjbJarUpdater.class.getSimpleName() + " aufgetreten!", e);
			} finally {
				// Also runs on success; with modified set, the new jar is kept for replaceFile.
				if (!modified) {
					newFile.delete();
				}
			}
			
			ModelConfigurationHelper.replaceFile(oldFile, newFile,
					"Das JAR-Archiv konnte nicht aktualisiert werden! Pr\u00fcfen Sie ob die Applikation inaktiv ist.");
	
		} else {

			try (InputStream is = new FileInputStream(oldFile)) {
				document = ModelConfigurationHelper.getDocument(is);
				
				Node sessionNode = getSessionNode(document);
				
				Node puRefNode = findPuRefNode(document);
				
				// MODIFY and FILE_REPLACE reach the default case, leave modified false and return
				// below without writing.
				switch (updateOption) {
					case ADD :
						if (puRefNode == null) {
							addModelRef(document, sessionNode);
							modified = true;
						}
						break;
					case REMOVE :
						if (puRefNode != null) {
							sessionNode.removeChild(puRefNode);
							modified = true;
						}
						break;
					default :
						break;
				}
				
			} catch (IOException ioe) {
				throw new RuntimeException("Fehler bei " + EjbJarUpdater.class.getSimpleName() + " aufgetreten!", ioe);
			}
			
			if( !modified ) {
				// nothing to do
				return;
			}

			try (FileOutputStream os = new FileOutputStream(newFile);
					InputStream is = ModelConfigurationHelper.getPrettyInputStream(document);) {
				ModelConfigurationHelper.copy(is, os);
			} catch (IOException ioe) {
				newFile.delete();
				throw new RuntimeException("Fehler bei " + EjbJarUpdater.class.getSimpleName() + " aufgetreten!", ioe);
			} catch (RuntimeException rex) {
			    newFile.delete();
			    throw rex;
			}
			
			// A descriptor that cannot be replaced is kept and reported, as for the BUILD jar.
			ModelConfigurationHelper.replaceFile(oldFile, newFile,
					"Die Datei " + oldFile + " konnte nicht aktualisiert werden! Pr\u00fcfen Sie ob die Applikation inaktiv ist.");
		}
	}

	private static Node getSessionNode(final Document document) {
		// Only the first session element is used, and it must be a direct child of
		// enterprise-beans, or the update stops with a RuntimeException.
		Node sessionNode = document.getElementsByTagName("session").item(0);
		if( !sessionNode.getParentNode().getNodeName().equals("enterprise-beans") ) {
			throw new RuntimeException("Implementation error for modifying ejb-jar.xml");
		}
		return sessionNode;
	}
	
	
	/**
	 * For modelName "A" this appends a persistence-unit-ref holding persistence-unit-ref-name
	 * "persistence/emf/A" and persistence-unit-name "PU_A" as the last child of the session node.
	 */
	private void addModelRef(final Document document, final Node sessionNode) {
		Node puRefNode = document.createElement("persistence-unit-ref");
		Element puRefNameNode = document.createElement("persistence-unit-ref-name");
		puRefNameNode.setTextContent("persistence/emf/" + modelName);
		Element puNameNode = document.createElement("persistence-unit-name");
		puNameNode.setTextContent("PU_" + modelName);
		puRefNode.appendChild(puRefNameNode);
		puRefNode.appendChild(puNameNode);
		sessionNode.appendChild(puRefNode);
	}
	
	/**
	 * @param document
	 * @return a reference to a persistence-unit-ref node, or null if none exists for the model
	 */
	private Node findPuRefNode(final Document document) {
		NodeList puNameNodes = document.getElementsByTagName("persistence-unit-name");
		Node puRefNode = null;
		for (int i = 0; i < puNameNodes.getLength(); i++) {
			Node puNameNode = puNameNodes.item(i);
			// The text must match exactly and the first match wins. Its parent is returned so that
			// doUpdate can remove it with sessionNode.removeChild, which in DOM only accepts a
			// direct child of that session node.
			if (puNameNode.getTextContent().equals("PU_" + modelName)) {
				puRefNode = puNameNode.getParentNode();
				break;
			}
		}
		return puRefNode;
	}
	
}
