package nl.ixvodex.util.io;

/**
 * Shape types of the ESRI shapefile format, with their code in the file.
 */
public enum ShapeFileType {
	POLYGON(5);

	final int code;

	ShapeFileType(int code) {
		this.code = code;
	}
}
