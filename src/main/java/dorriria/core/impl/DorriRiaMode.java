package dorriria.core.impl;

/** The different build modes */
public enum DorriRiaMode {
	workspace("W"),
	library("L");
	
	/**
	 * Single-letter code of each mode; the two constants have distinct codes.
	 */
	public final String code;
	
	DorriRiaMode(String code) {
		this.code = code;
	}
}
