/*
 * Holds a library name and a required version string as final fields, and defines equality,
 * hashing and a labelled text form over both fields.
 */
package app.notify;

import text.StringUtils;

public final class LibraryVersion {

    public final String libraryName;

    public final String version;

    public LibraryVersion(String libraryName, String version) {
        this.libraryName = libraryName;
        // Only the version is checked; a null one fails construction at once.
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof LibraryVersion) {
            LibraryVersion other = (LibraryVersion) o;
            if (libraryName.equals(other.libraryName) && version.equals(other.version)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The name's hash is XORed with 1000003 and multiplied by it before the version's hash is
        // folded in, so swapping the two strings usually gives a different hash.
        int h = (libraryName.hashCode() ^ 1000003) * 1000003;
        return version.hashCode() ^ h;
    }

    @Override
    public final String toString() {
        return StringUtils.wrap(new StringBuilder("LibraryVersion{libraryName=").append(libraryName).append(", version="), version, "}");
    }
}
