/*
 * Keeps one shared map from each tile to its current value, plus a lookup from an "(x,y)" text key
 * to the tile. Tiles are added with addTile, and generateOrderedString then records their values,
 * in order-number sequence, as the solved pattern. swapTileValues exchanges the values at two
 * positions. areTilesOrdered rebuilds the sequence and compares it with the recorded one, so
 * generateOrderedString must run first.
 */
package com.tallario.puzzle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TilesManager {

	private final static TilesManager _instance = new TilesManager();

	private final static String TILE_KEY = "(%s,%s)";

	private Map<Tile, Integer> tiles;
	private Map<String, Tile> tileKeys;
	private String orderedString;

	private TilesManager() {

		tiles = new HashMap<Tile, Integer>();
		tileKeys = new HashMap<String, Tile>();
		orderedString = null;
	}

	public static TilesManager getInstance() {
		return _instance;
	}

	public void addTile(Tile tile, int value) {

		tileKeys.put(
				String.format(TILE_KEY, tile.getPoint().getX(), tile.getPoint()
						.getY()), tile);
		tiles.put(tile, value);
	}

	public void swapTileValues(Point p1, Point p2) {

		// A position with no added tile looks up null, and then nothing is swapped.
		Tile tile1 = tileKeys.get(String.format(TILE_KEY, p1.getX(), p1.getY()));
		Tile tile2 = tileKeys.get(String.format(TILE_KEY, p2.getX(), p2.getY()));

		if (tile1 == null || tile2 == null)
			return;

		synchronized (tiles) {

			Integer temp = tiles.get(tile1);
			tiles.put(tile1, tiles.get(tile2));
			tiles.put(tile2, temp);
		}
	}

	public boolean areTilesOrdered() {

		// Sort the tiles by their order
		List<Tile> tileList = new ArrayList<Tile>(tiles.keySet());

		Collections.sort(tileList, new TileComparator());

		StringBuilder sb = new StringBuilder();

		for (Tile tile : tileList) {

			// Each value gets a trailing comma, so values 1, 2 and 3 in order sequence give
			// "1,2,3,".
			sb.append(tiles.get(tile)).append(',');
		}

		// orderedString stays null until generateOrderedString runs, and calling this method
		// before then throws.
		return orderedString.equalsIgnoreCase(sb.toString());
	}

	public void generateOrderedString() {

		List<Tile> tileList = new ArrayList<Tile>(tiles.keySet());
		Collections.sort(tileList, new TileComparator());

		StringBuilder sb = new StringBuilder();
		for (Tile tile : tileList) {
			sb.append(tiles.get(tile)).append(',');
		}
		orderedString = sb.toString();
	}

	private class TileComparator implements Comparator<Tile> {

		@Override
		public int compare(Tile leftTile, Tile rightTile) {

			return leftTile.getOrder() == rightTile.getOrder() ? 0
					: (leftTile.getOrder() < rightTile.getOrder() ? -1 : 1);
		}
	}
}
