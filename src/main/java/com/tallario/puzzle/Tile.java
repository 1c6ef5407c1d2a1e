/*
 * Holds a tile's grid point and its order number, and two tiles count as equal only when both
 * match.
 */
package com.tallario.puzzle;

public class Tile {

	/**
	 * TilesManager sorts tiles by order, from low to high, to build the sequence of values it
	 * compares.
	 */
	private Point point;
	private int order;

	public Tile(Point point, int order) {

		this.point = point;
		this.order = order;
	}

	public void setPoint(Point point) {
		this.point = point;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	public Point getPoint() {
		return point;
	}

	@Override
	public boolean equals(Object tileObj) {

		boolean isEqual = false;

		if (tileObj instanceof Tile) {

			Tile tile = (Tile) tileObj;
			Point p = tile.getPoint();

			isEqual = order == tile.getOrder() && point.equals(p);
		}
		return isEqual;
	}

}
