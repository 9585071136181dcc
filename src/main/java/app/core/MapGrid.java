package app.core;

/** A map's grid of points: its columns, rows, points (column by column) and spacing. */
public final class MapGrid {

	public int columns, rows;
	public GridPoint[] points;
	public double spacing;
}
