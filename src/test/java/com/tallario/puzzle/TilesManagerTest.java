/*
 * Checks on a 2x2 set of tiles that one swap of tile values breaks the order, the reverse swap
 * restores it, and a point matching no tile changes nothing.
 */
package com.tallario.puzzle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TilesManagerTest {

	@Test
	public void swapTakesTilesOutOfOrderAndSwapBackRestoresIt() {
		TilesManager tiles = TilesManager.getInstance();
		// Places orders 0 to 3 at (0,0), (10,0), (0,10) and (10,10), row by row.
		for (int order = 0; order < 4; order++)
			tiles.addTile(new Tile(new Point(order % 2 * 10, order / 2 * 10), order), order);
		tiles.generateOrderedString();

		tiles.swapTileValues(new Point(0, 0), new Point(10, 10));
		assertFalse(tiles.areTilesOrdered());

		tiles.swapTileValues(new Point(10, 10), new Point(0, 0));
		assertTrue(tiles.areTilesOrdered());

		// A point with no tile changes nothing.
		tiles.swapTileValues(new Point(0, 0), new Point(5, 5));
		assertTrue(tiles.areTilesOrdered());
	}
}
