package com.zennotec.cp.sys.rm.client;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The configurations of a connected panel. A transfer of single configurations runs between
 * updateStarted() and updateFinished().
 */
public interface ConfigurationManager {

	/** Import of a whole project went well. */
	int IMPORT_OK = 0;
	/** The project is for another variant of the panel. */
	int IMPORT_OTHER_VARIANT = 2;
	/** The project is for another panel size. */
	int IMPORT_OTHER_SIZE = 3;

	void updateStarted() throws CPException;

	void resetConfigurations() throws CPException;

	void localizationUpdated() throws CPException;

	void resourcesUpdated() throws CPException;

	void updateFinished() throws CPException;

	void createApplication(CPConfigurationObject cfg) throws CPException;

	void setConfiguration(CPConfigurationObject cfg, ConfigNode node) throws CPException;

	/**
	 * Replaces the panel's project with the zipped one read from the stream.
	 * @return {@link #IMPORT_OK}, {@link #IMPORT_OTHER_VARIANT} or {@link #IMPORT_OTHER_SIZE}
	 */
	int importProject(InputStream zip) throws CPException;

	/** Writes the panel's project, zipped, to the stream. */
	void exportProject(OutputStream zip) throws CPException;
}
