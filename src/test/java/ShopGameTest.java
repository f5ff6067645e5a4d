import static org.junit.Assert.*;

import org.junit.Test;

/** Game 2 (SHOP) from New game: take the wanted item, serve, a wait costs a life, time out ends. */
public class ShopGameTest
{
	/** Holds a key until c holds. */
	static void walk (int key, GameHarness.Condition c) throws Exception
	{
		GameLib.canvas.keyPressed (key);
		GameHarness.waitFor ("the hero to get there", c);
		GameLib.canvas.keyReleased (key);
		// The pause lets the game loop see the release before the next walk presses a key.
		Thread.sleep (150);
	}

	/** The first customer waiting (game 2) or enemy running (game 3). */
	static Actor running()
	{
		for (Actor a : GameMain.actors)
		{
			// Kinds below 6 are fixed pieces, such as the shelf (kind 4). State 5 marks one gone.
			if (a.state == 0 && a.kind >= 6)
			{
				return a;
			}
		}

		return null;
	}

	@Test
	public void takesTheWantedItemServesLosesALifeAndTimeOutEndsWithBannerAndResults() throws Exception
	{
		GameHarness.newGame (1);
		// /0.lvl.bin: the shelf, and 12 customer places that start free
		assertEquals (4, GameMain.actors[1].kind);
		assertEquals (12, GameMain.targetIndices.length);

		// the first customer comes at once and puts his item on the shelf; no other comes for now
		GameHarness.waitFor ("a customer's item on the shelf", () -> GameMain.slotCount == 1);
		// Pushed far back so that no other customer comes during the walk.
		GameMain.spawnTimer = -100000;
		Actor c = running();
		assertEquals (c.itemId, GameMain.itemSlots[0]);

		// down to the shelf, then left along it until the hero takes the item from place 0
		walk (GameHarness.DOWN, () -> GameMain.camera.y >> 16 >= 18);
		walk (GameHarness.LEFT, () -> GameMain.heldItem != -1);
		assertEquals (c.itemId, GameMain.heldItem);

		// down to the customer's row, then over to him: he is served and leaves
		walk (GameHarness.DOWN, () -> GameMain.collected == 1 || (GameMain.camera.y - c.pos.y) >> 16 >= -5);
		if (GameMain.collected == 0)
		{
			walk (c.pos.x > GameMain.camera.x ? GameHarness.RIGHT : GameHarness.LEFT, () -> GameMain.collected == 1);
		}

		assertEquals (-1, GameMain.heldItem);
		assertEquals (5, c.state);
		assertEquals (0, GameMain.enemyCount);
		assertEquals (3, GameMain.lives);

		// the next customer is left waiting: a life is lost and the shop is cleared
		GameMain.spawnTimer = GameMain.spawnInterval;
		GameHarness.waitFor ("the next customer", () -> running() != null);
		running().timer = 2;
		GameHarness.waitFor ("the lost life", () -> GameMain.lives == 2);
		Thread.sleep (100);
		assertNull (running());
		assertEquals (0, GameMain.slotCount);

		// time out: the game-over banner, then the results
		GameMain.timeLeft = 1;
		GameHarness.waitFor ("the game-over banner", () -> GameMain.screenState == 5);
		assertEquals (1, GameMain.collected);
		GameHarness.waitFor ("the results", () -> GameMain.screenState == 7);
	}
}
