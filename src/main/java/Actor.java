import javax.microedition.lcdui.Graphics;

/**
 * One thing on the level map: a shelf, a customer, an enemy, a target or a falling item. Its clip is
 * shared with every actor of the same kind, so its own frame is kept in frameIndex. What an actor
 * does depends on the game being played (GameMain.playerSide 1 to 4).
 */
public final class Actor
{
	public int kind;
	public Camera pos;
	public Animation anim;
	/** 0 active, 5 free slot, 6 drop blocked (mode 4) */
	public int state;
	public int phase;
	public int frameIndex;
	public int direction;
	public boolean caught;
	public int hitFlag;
	public int itemId = -1;
	public boolean inactive;
	public boolean wasJustHit;
	public int timer;

	public Actor (int kind, int x, int y)
	{
		pos = new Camera (x, y);
		setKind (kind);

		switch (GameMain.playerSide)
		{
		case 4:
			// every mode-4 slot starts free: fallEnemy only drops free (5) or blocked (6) slots
			state = 5;
			break;
		}
	}

	/**
	 * The clip of this page that shows an actor of kind k.
	 */
	private static int clipIndex (int k)
	{
		switch (GameMain.playerSide)
		{
		case 4:
			// kinds 1 to 4 use clips 0 to 3 and kinds 5 to 12 clips 22 to 29: 4 to 21 are the hero's
			return k < 5 ? k - 1 : k + 17;
		}

		return k;
	}

	public final void setKind (int k)
	{
		kind = k;
		anim = GameMain.clipTable[GameMain.playerSide + 1][clipIndex (k)];
		frameIndex = 0;
	}

	public final void setAnim (int p, int d)
	{
		phase = p;
		frameIndex = 0;
	}

	public final void update()
	{
		switch (GameMain.playerSide)
		{
		case 4:
			updateFall();
			break;
		}
	}

	/**
	 * Mode 4: a falling item (state 0) drops faster as points rise, four times as fast once down
	 * marked it (wasJustHit). The hero catches it unless he is turned (flipped); otherwise it is
	 * missed at the bottom. Either way its slot is freed for fallEnemy.
	 */
	private void updateFall()
	{
		if (state != 0)
		{
			return;
		}

		int v = FixedMath.multiplyFixed ((60 + GameMain.points) << 16, GameMain.scaleOne);
		pos.y += wasJustHit ? v << 2 : v;
		Animation h = GameMain.currentClip;
		int y = (pos.y >> 16) + anim.minY;

		if (!GameMain.flipped && GameMain.rectsOverlap ((pos.x >> 16) + anim.minX, y, (GameMain.camera.x >> 16) + h.minX,
				(GameMain.camera.y >> 16) + h.minY, anim.width, anim.height, h.width, h.height))
		{
			catchFall();
		}
		else if (y + anim.height < GameView.height)
		{
			return;
		}
		else if (kind > 3)
		{
			// a missed common item costs a life; a missed rare one (kinds 1 to 3) costs nothing
			GameMain.lives--;
			GameMain.startPhrase (1, false);
		}

		state = 5;
		pos.y = 0;
		wasJustHit = false;
		GameMain.fallingCount--;
	}

	/**
	 * A common item (kinds 4 to 12) scores a point, two while the hero has his second look
	 * (laneKind 1); a rare one (kinds 1 to 3) switches that look.
	 */
	private void catchFall()
	{
		if (kind > 3)
		{
			GameMain.points += 1 + GameMain.laneKind;
			GameMain.startPhrase (0, false);
		}
		else
		{
			GameMain.laneKind = 1 - GameMain.laneKind;
			GameMain.syncHeroPose();
		}
	}

	public final void onHit()
	{
	}

	public final void reset()
	{
	}

	public final void draw (Graphics g, int dx, int dy)
	{
		if (state == 5)
		{
			return;
		}

		frameIndex = anim.paintAnimated (g, ((pos.x - GameMain.camX) >> 16) + dx, (pos.y >> 16) + dy, frameIndex, -1, -1);
	}
}
