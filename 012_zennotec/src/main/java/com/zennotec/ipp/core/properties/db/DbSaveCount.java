/*
 * Counter record that db4o stores, used for counting database saves.
 */
package com.zennotec.ipp.core.properties.db;

class DbSaveCount {
	
	int num = 0;

} // class
