package dorriria.core.impl;

/** The different build modes */
public enum BuildMode {
	build("B"),
	eclipse("E");
	
	/**
	 * Single-letter code of each mode; the two constants have distinct codes.
	 */
	public final String code;
	
	BuildMode(String code) {
		this.code = code;
	}
}
