// Stand-in for netCDF-Java 5's ucar.unidata.io.KMPMatch: own code, a Knuth-Morris-Pratt byte pattern search
// used by RandomAccessFile.searchForward.
package ucar.unidata.io;

public class KMPMatch {
	private final byte[] match;
	private final int[] failure;

	public KMPMatch(byte[] match) {
		this.match = match.clone();
		failure = new int[match.length];
		for (int i = 1, j = 0; i < match.length; i++) {
			while (j > 0 && match[i] != match[j]) j = failure[j - 1];
			if (match[i] == match[j]) j++;
			failure[i] = j;
		}
	}

	public int getMatchLength() {
		return match.length;
	}

	/** Index of the first match in data[start, start + max), or -1. */
	public int indexOf(byte[] data, int start, int max) {
		if (match.length == 0) return start;
		for (int i = start, j = 0; i < start + max; i++) {
			while (j > 0 && data[i] != match[j]) j = failure[j - 1];
			if (data[i] == match[j]) j++;
			if (j == match.length) return i - match.length + 1;
		}
		return -1;
	}
}
