/*
 * Extracts the part of a path after its last slash.
 */
package common;

/** File names out of paths. */
public final class FileNames {
	private FileNames() {
	}

	/** @return the last segment of the path, or null for a null path or one that ends with "/" */
	public static String nameOf(String path) {
		if(path == null) return null;
		// With no slash lastIndexOf gives -1, so "a.txt" comes back whole; "dir/" yields an empty
		// name, hence null.
		final String name = path.substring(path.lastIndexOf('/') + 1);
		return name.isEmpty() ? null : name;
	}
}
