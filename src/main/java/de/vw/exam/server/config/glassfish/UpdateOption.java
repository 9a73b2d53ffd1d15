/*
 * Lists the modes that select how PersistenceUnitUpdater rewrites persistence.xml.
 */
package de.vw.exam.server.config.glassfish;

public enum UpdateOption {
	/**
	 * BUILD_ modes read exam4server/lib directly; MODIFY and FILE_REPLACE keep persistence.xml
	 * unchanged.
	 */
	BUILD_ADD, ADD, MODIFY, BUILD_REMOVE, REMOVE, FILE_REPLACE
}
