package com.tallario.puzzle;

/**
 * A pixel position in the puzzle bitmap, usually the top-left pixel of a tile.
 */
public class Point {

	private int x;
	private int y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	@Override
	public boolean equals(Object pointObj) {

		boolean isEqual = false;

		if (pointObj instanceof Point) {

			Point point = (Point) pointObj;
			isEqual = x == point.getX() && y == point.getY();
		}
		return isEqual;
	}
}
