// Stand-in for netCDF-Java 5's ucar.nc2.write.Nc4ChunkingStrategy: own code written from how this module calls
// it. The settings are not used: the stand-in writes the classic format (no chunks, no deflate).
package ucar.nc2.write;

public abstract class Nc4ChunkingStrategy implements Nc4Chunking {
	public static Nc4Chunking factory(Strategy type, int deflateLevel, boolean shuffle) {
		return new Nc4ChunkingStrategy() {
		};
	}
}
