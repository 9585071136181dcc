/*
 * Exposes a raw, untyped Set of entries through getEntries.
 */
package app.sources;

import java.util.Set;

public interface EntrySource {
	public abstract Set getEntries();
}
