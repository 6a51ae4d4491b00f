package com.zennotec.ipp.core.properties;

/**
 * A resource (image, sound, skin, ...) used by a property of an object. baseDir is the panel
 * instance id, or the template directory, relative to the work path.
 */
public class ResourceEntry {

	public String property;
	public String resource;
	public CPResourceManager.ResourceType type;
	public String baseDir;

	public ResourceEntry(String property, String resource, CPResourceManager.ResourceType type, String baseDir) {
		this.property = property;
		this.resource = resource;
		this.type = type;
		this.baseDir = baseDir;
	}

	public ResourceEntry(ResourceEntry src) {
		this(src.property, src.resource, src.type, src.baseDir);
	}
}
