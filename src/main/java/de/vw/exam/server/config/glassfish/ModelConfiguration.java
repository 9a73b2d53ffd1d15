package de.vw.exam.server.config.glassfish;

import java.io.IOException;

/**
 * Adds or removes a model in a jar or ear archive (configuration and binary) which is only unpacked
 * 
 * And for the complete directory (we need modification of persistence.xml) --> the whole model
 * directory or jar has to extracted before execution of this command
 * 
 */
public class ModelConfiguration {

	
	private ModelConfiguration() {
	}

	public static void main(final String[] args) {
		// FILE_REPLACE reads four arguments: file path, search text and replacement text.
		if ((args.length != 3 && args.length != 4)
				|| (args.length == 3 && args[0].equals(UpdateOption.FILE_REPLACE.name()))) {
			for (String argument : args) {
				System.out.println("argument: " + argument);
			}
			System.err.println("Number of args must be 3 or 4: updateOption(ADD|MODIFY|REMOVE), domainHome, modelName, [cacheSize (in MB)]");
			return;
		}
		
		String option = args[0];
		// Unknown or wrongly cased names throw IllegalArgumentException before any file is
		// touched.
		UpdateOption updateOption = UpdateOption.valueOf(option);
		if( updateOption == UpdateOption.FILE_REPLACE ) {
		    String filePath = args[1];
		    String search = args[2];
		    String replace = args[3];
		    try {
                FileHandler.replaceInFile(filePath, search, replace);
            } catch (IOException e) {
                throw new RuntimeException("Fehler beim Ersetzen in " + filePath, e);
            }
		    
		} else {
		    
		    String domainHome = args[1];
	        String modelName = args[2];
	        String cacheSize = "100"; // default value
	        if (args.length == 4) {
	            cacheSize = args[3];
	            // Result unused; a non-integer size throws NumberFormatException before any update
	            // runs.
	            Integer.valueOf(cacheSize); // check
	        }
	        
	        // MODIFY only changes the cache size. Other options update the persistence unit, the
	        // cache config and ejb-jar.xml, in that order.
	        if (updateOption == UpdateOption.MODIFY) {
	        	new EhCacheUpdater(domainHome, modelName, cacheSize).doUpdate(updateOption);
	        } else {
	        	new PersistenceUnitUpdater(domainHome, modelName).doUpdate(updateOption);
	        	new EhCacheUpdater(domainHome, modelName, cacheSize).doUpdate(updateOption);
	    		new EjbJarUpdater(domainHome, modelName).doUpdate(updateOption);
	        }
		}
	}

}
