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
	}

	/**
	 * The clip of this page that shows an actor of kind k.
	 */
	private static int clipIndex (int k)
	{
		switch (GameMain.playerSide)
		{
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
