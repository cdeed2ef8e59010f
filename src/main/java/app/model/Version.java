/*
 * Immutable major.minor version ordered by major, then minor, with matching equals and hashCode
 * and a "major.minor" string form.
 */
package app.model;

public final class Version implements Comparable<Version> {

	public final int major;
	
	public final int minor;
	
	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}
	
	@Override
	public int compareTo(Version version) {
		// For example, 2.1 against 1.9 gives 1, and 1.3 against 1.5 gives -2.
		int majorComparison = major - version.major;
		if (majorComparison == 0) {
			return minor - version.minor;
		} else {
			return majorComparison;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
	    if (this == obj) {
	        return true;
	    }
	    if (obj == null) {
	        return false;
	    }
	    if (getClass() != obj.getClass()) {
	        return false;
	    }
	    final Version other = (Version) obj;
		return (major == other.major && minor == other.minor);
	}
	
	@Override
	public int hashCode() {
		// Equal versions get equal hashes; for example, 1.2 gives 33.
		return 31 * major + minor;
	}
	
	@Override
	public String toString() {
		return major + "." + minor;
	}
	
}
