/*
 * Locates a list cell by section and row; the copy constructor duplicates both fields, and the
 * empty constructor leaves both at zero.
 */
package com.welriria.apis;

import java.io.Serializable;

public final class IndexPath implements Serializable {

	public int	section, row;

	public IndexPath( int section, int row ) {

		this.section = section;
		this.row = row;
	}

	public IndexPath( IndexPath pathToCopy ) {

		this.section = pathToCopy.section;
		this.row = pathToCopy.row;
	}

	public IndexPath() {}
}
