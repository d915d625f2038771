package nus.dtn.middleware.api;

import java.util.Dictionary;

/** The configuration of a component: the properties it registers its services with. */
public class ComponentConfiguration {

	/** The configuration's properties. */
	private Dictionary dictionary;

	/** Creates a configuration with the given properties. */
	public ComponentConfiguration(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	/** Returns the configuration's properties. */
	public Dictionary getDictionary() {
		return dictionary;
	}
}
