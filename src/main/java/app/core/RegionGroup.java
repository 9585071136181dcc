package app.core;

/** A group of geographic bounds with an index, a size and a weight. */
public final class RegionGroup {

	public int index, size;
	public GeoBounds[] bounds;
	public double weight;
}
