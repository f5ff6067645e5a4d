import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules Actor adds to game 2: orders on the shelf, serving, the wait, and the places freed;
 * the spawn that fills them, and the phrase a served customer may bring.
 */
public class ShopRulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameHarness.newGame (1);
		// the game loop is held; the tests drive Actor themselves
		GameLib.paused = true;
		// The pause gives the loop time to stop before the tests change the shared actors.
		Thread.sleep (300);
	}

	@Before
	public void emptyShop()
	{
		for (int i : GameMain.targetIndices)
		{
			// State 5 and item -1 mark a place free. The counters are reset as well, since every
			// test shares GameMain's static state.
			GameMain.actors[i].state = 5;
			GameMain.actors[i].itemId = -1;
		}

		java.util.Arrays.fill (GameMain.itemSlots, -1);
		GameMain.slotCount = 0;
		GameMain.enemyCount = 0;
		GameMain.heldItem = -1;
		GameMain.collected = 0;
		GameMain.lives = 3;
		GameMain.reset = false;
	}

	/** A customer of kind k comes to place p, as updateShop makes him, and has his first tick. */
	private static Actor customer (int p, int k)
	{
		Actor a = GameMain.actors[GameMain.targetIndices[p]];
		// updateShop counts a customer before he comes; serving him or reset counts him off again.
		GameMain.enemyCount++;
		a.setKind (k);
		a.update();
		return a;
	}

	@Test
	public void onlyTheWantedItemServesAndFreesThePlace()
	{
		// kind 10 wants item 2, which goes on the shelf
		Actor a = customer (0, 10);
		assertEquals (0, a.state);
		assertEquals (2, a.itemId);
		assertEquals (2, GameMain.itemSlots[0]);

		GameMain.heldItem = 5;
		a.onHit();
		assertEquals (0, a.state);
		assertEquals (0, GameMain.collected);

		GameMain.heldItem = 2;
		a.onHit();
		assertEquals (5, a.state);
		assertEquals (-1, a.itemId);
		assertEquals (-1, GameMain.heldItem);
		assertEquals (1, GameMain.collected);
		assertEquals (0, GameMain.enemyCount);
		// kind 11, the other of the pair, wants the same item
		assertEquals (2, customer (7, 11).itemId);
	}

	@Test
	public void anOrderWaitsForAFreeShelfPlace()
	{
		for (int j = 0; j < 4; j++)
		{
			// Kinds 6, 8, 10 and 12 want items 0 to 3, that is (kind - 6) / 2, and they fill the
			// four shelf places. Kind 20 wants 7.
			customer (j, 6 + 2 * j);
		}

		Actor a = customer (4, 20);
		assertTrue (a.itemPending);
		assertEquals (7, a.itemId);

		// the hero takes item 1 from place 1: the waiting order goes there
		GameMain.itemSlots[1] = -1;
		GameMain.slotCount--;
		a.update();
		assertFalse (a.itemPending);
		assertEquals (7, GameMain.itemSlots[1]);
	}

	@Test
	public void aCustomerLeftWaitingShowsItCostsALifeAndTheShopIsCleared()
	{
		Actor a = customer (0, 8);
		Actor b = customer (6, 13);
		int frames = a.anim.frameData.length;
		assertEquals (0, a.frameIndex);

		// Lives must stay 3 on every tick until the wait runs out, which is when the animation
		// reaches its last frame.
		while (!GameMain.reset)
		{
			assertEquals (3, GameMain.lives);
			a.update();
		}

		assertEquals (frames - 1, a.frameIndex);
		assertEquals (2, GameMain.lives);

		// updateShop then resets every place
		for (int i : GameMain.targetIndices)
		{
			// The loop is paused, so the test calls reset itself.
			GameMain.actors[i].reset();
		}

		assertEquals (5, a.state);
		assertEquals (5, b.state);
		assertEquals (0, GameMain.enemyCount);
	}

	@Test
	public void withSixCustomersOutTheNextSpawnTakesNoPlace() throws Exception
	{
		for (int p = 0; p < 6; p++)
		{
			customer (p, 6 + 2 * p);
		}

		// Six customers are the most at once: the spawn is due and restarts its timer at 0, but
		// fills no place.
		GameMain.spawnTimer = GameMain.spawnInterval;
		Method spawn = GameMain.class.getDeclaredMethod ("updateShop");
		spawn.setAccessible (true);
		spawn.invoke (null);

		assertEquals (0, GameMain.spawnTimer);
		assertEquals (6, GameMain.enemyCount);
		for (int p = 0; p < GameMain.targetIndices.length; p++)
		{
			Actor a = GameMain.actors[GameMain.targetIndices[p]];
			assertEquals (p < 6 ? 0 : 5, a.state);
			if (p < 6)
			{
				assertEquals (6 + 2 * p, a.kind);
			}
		}
	}

	private static Object field (Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField (name);
		f.setAccessible (true);
		return f.get (null);
	}

	@Test
	public void aPhraseStandsWhereItsSpeakersFrameSaysEvenAReusedOneAndANewOneScrollsFromItsStart() throws Exception
	{
		// a reused frame (high bit, then the frame it points at) gives that frame's sprite 0 and
		// its x and y
		Animation a = new Animation();
		a.load (8, new DataInputStream (new ByteArrayInputStream (new byte[] { 2, 1, 0, 5, 0, 7, 0, 0, (byte) 0x80 })));
		assertSame (GameMain.frameTable[8][0], a.getSpriteAt (1, 0));
		assertEquals (5, a.getFrameHead (1));
		assertEquals (7, a.getFrameParam (1, 0));

		// a long phrase left the shared scroll 50 characters along; the next one is shorter but
		// still wider than its bubble
		int[] offset = (int[]) field (GameMain.class, "scrollOffset");
		int[] state = (int[]) field (GameMain.class, "scrollState");
		// Offset 50 lies past the end of the 25-character praise, so an offset carried over would
		// fail the check below.
		offset[0] = 50;
		state[0] = 3;
		Hashtable texts = (Hashtable) field (GameLib.class, "properties");
		String praise = "Great service, thank you!";
		texts.put ("S_PHRASE2", praise);
		texts.put ("PHRASE1_1", praise);
		texts.put ("PHRASE1_2", praise);
		Field type = GameMain.class.getDeclaredField ("phraseType");
		type.setAccessible (true);
		type.setInt (null, 0);
		GameMain.hintShown = true;
		GameMain.hintStart = 0;
		Image screen = Image.createImage (GameView.width, GameView.height);

		for (int i = 0; i < 20; i++)
		{
			GameMain.paint (screen.getGraphics());
		}

		// the bubble is up and the new phrase scrolls from its first character
		assertTrue (state[0] > 0);
		assertTrue (offset[0] < praise.length());
	}
}
