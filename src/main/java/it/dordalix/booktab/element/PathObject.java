package it.dordalix.booktab.element;

/**
 * Result of a files map lookup (see LookUp.guessExtension): the path on disk and whether it is a
 * PDF.
 */
public class PathObject {

	private String path;
	/**
	 * False unless setMispdf(true) is called; path is null until it is set.
	 */
	private boolean mispdf;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isMispdf() {
		return mispdf;
	}

	public void setMispdf(boolean mispdf) {
		this.mispdf = mispdf;
	}
}
