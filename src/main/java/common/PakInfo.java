/*
 * List row model for one package: the name is fixed, and label, enabled and warning are set later.
 */
package common;

/** An application package as a list shows it. */
public class PakInfo {
	public final String pak;
	public String label;
	public boolean enabled;
	/** Non-null when the package needs the user's attention. */
	public Object warning;

	public PakInfo(String pak) {
		this.pak = pak;
	}
}
