import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
* This class handles animation sequences and single sprites.
*
*/
public final class Animation
{
	/** animation frame data */
	public short[][] frameData;
	/** bounding box min x */
	public int minX;
	/** bounding box min y */
	public int minY;
	/** bounding box width */
	public int width;
	/** bounding box height */
	public int height;
	/** x paint offset */
	public int offsetX;
	/** y paint offset */
	public int offsetY;
	/** current frame */
	public int currentFrame;
	/** Animation level (sprite asset number) */
	private int levelIndex;
	/** should we animate this sequence? */
	public boolean animated = true;
	/** is this sequence visible? */
	public boolean visible = true;
	/** How many paint calls to wait before changing frames */
	public int ticksPerFrame = 1;
	/** Tick counter */
	private int tickCounter;
	/** pre-loaded width of object */
	public int boundsWidth;
	/** pre-loaded height of object */
	public int boundsHeight;
	/** spare field */
	public int spare;

	/**
	* Create new animation object.
	*/
	public Animation()
	{
		currentFrame = 0;
		levelIndex = -1;
	}

	/**
	* Load animation from stream.
	*/
	public final void load (int levNo, DataInputStream dis) throws IOException
	{
		int fc = dis.readUnsignedByte();
		levelIndex = levNo;

		// The high bit of the count byte says a signed x and y paint offset follow.
		if ((fc & 0x80) != 0)
		{
			offsetX = dis.readByte();
			offsetY = dis.readByte();
			fc &= 0x7F;
		}

		frameData = new short[fc][];
		// Bounds are taken from frame 0 only and stored as width and height relative to minX and
		// minY.
		minX = minY = Integer.MAX_VALUE;
		width = height = Integer.MIN_VALUE;

		for (int frameIdx = 0; frameIdx < fc; frameIdx++)
		{
			int bc;

			// a frame with the high bit set refers to another frame
			if (((bc = dis.readUnsignedByte()) & 0x80) != 0)
			{
				// A one-element frame holds the index of the frame it reuses. paintFrame follows
				// this link only once.
				frameData[frameIdx] = new short[1];
				frameData[frameIdx][0] = (short) (bc & 0x7F);
			}
			else
			{
				// Each sprite takes three shorts: x, y, and the sprite index, whose high bit is
				// masked off.
				frameData[frameIdx] = new short[bc *= 3];

				for (int boxIdx = 0; boxIdx < bc; boxIdx += 3)
				{
					short x = frameData[frameIdx][boxIdx] = dis.readShort();
					short y = frameData[frameIdx][boxIdx + 1] = dis.readShort();
					short i = frameData[frameIdx][boxIdx + 2] = dis.readShort();
					// The frame table for this level must be filled before load, since sprite
					// sizes are read here.
					SpriteImage sp = GameMain.frameTable[levNo][i & 0x7FFF];

					if (frameIdx == 0)
					{
						if (x < minX)
						{
							minX = x;
						}

						if (y < minY)
						{
							minY = y;
						}

						if ((x + sp.width) > this.width)
						{
							this.width = (x + sp.width);
						}

						if ((y + sp.height) > this.height)
						{
							this.height = (y + sp.height);
						}
					}
				}
			}
		}

		// With no sprite in frame 0 the bounds are empty.
		if (minX == Integer.MAX_VALUE)
		{
			minX = minY = this.width = this.height = 0;
		}

		this.width -= minX;
		this.height -= minY;
		boundsWidth = this.width;
		boundsHeight = this.height;
	}

	/**
	* Paint animation and increment animation counter.
	*
	* @param g     Graphics context
	* @param x     x paint offset
	* @param y     y paint offset
	*/
	public final void paint (Graphics g, int x, int y)
	{
		if (visible)
		{
			currentFrame = paintFrame (g, x, y, currentFrame, -1, -1, -1);
		}
	}

	/**
	* Paint the given frame, skipping one sprite.
	*
	* @param g      Graphics context
	* @param x      x paint offset
	* @param y      y paint offset
	* @param index  frame index
	* @param clip   passed to each sprite's draw call
	* @param skip   array offset of the sprite to skip
	* @return next frame
	*/
	public final int paintAnimated (Graphics g, int x, int y, int index, int clip, int skip)
	{
		return visible ? paintFrame (g, x, y, index, clip, skip, -1) : 0;
	}

	/**
	* Render animation.
	*
	* @param g      Graphics context
	* @param x      x paint offset
	* @param y      y paint offset
	* @param index  frame index
	* @param clip   passed to each sprite's draw call
	* @param skip   array offset of the sprite to skip
	* @param only   index of the only sprite to draw, or -1 for all
	* @return next frame
	*/
	public final int paintFrame (Graphics g, int x, int y, int index, int clip, int skip, int only)
	{
		// A negative frame index is drawn as frame 0.
		if (index < 0)
		{
			index = 0;
		}

		short[] boxes;
		int bc;

		if ((bc = (boxes = frameData[index]).length) == 1)
		{
			bc = (boxes = frameData[boxes[0]]).length;
		}

		// Bounds are recomputed from the sprites actually drawn, so skip and only narrow them.
		minX = minY = Integer.MAX_VALUE;
		this.width = this.height = Integer.MIN_VALUE;

		for (int boxIdx = 0; boxIdx < bc; boxIdx += 3)
		{
			// skip is an array offset (a multiple of 3), while only is a sprite number.
			if ((boxIdx != skip) && ((only == -1) || (boxIdx == (only * 3))))
			{
				short px = boxes[boxIdx];
				short py = boxes[boxIdx + 1];
				short si = boxes[boxIdx + 2];
				SpriteImage sp = GameMain.frameTable[levelIndex][si & 0x7FFF];
				sp.drawClipped (g, x + px, y + py, clip);

				if (px < minX)
				{
					minX = px;
				}

				if (py < minY)
				{
					minY = py;
				}

				if ((px + sp.width) > this.width)
				{
					this.width = (px + sp.width);
				}

				if ((py + sp.height) > this.height)
				{
					this.height = (py + sp.height);
				}
			}
		}

		// With no sprite drawn the bounds are empty.
		if (minX == Integer.MAX_VALUE)
		{
			minX = minY = this.width = this.height = 0;
		}

		this.width -= minX;
		this.height -= minY;
		return nextFrame (index);
	}

	/**
	* Increment animation frame taking into account frame delay and the
	* animated property.
	*
	* @param current current frame
	* @return next frame
	*/
	public final int nextFrame (int current)
	{
		// The frame changes only every ticksPerFrame calls. When animated is false it falls back
		// to 0 instead.
		if (++tickCounter >= ticksPerFrame)
		{
			tickCounter = 0;

			if (animated)
			{
				++current;
			}

			if ((current >= frameData.length) || (animated == false))
			{
				current = 0;
			}
		}

		return current;
	}

	/**
	* Get sprite at index, or null if the frame has no such sprite.
	*
	* @param frameIndex frame index
	* @param i          sprite index
	* @return the sprite
	*/
	final SpriteImage getSpriteAt (int frameIndex, int i)
	{
		// Returns null when the frame has no sprite i. A reference frame is followed.
		short[] frame = getFrame (frameIndex);
		if (frame.length <= ((i * 3) + 2))
		{
			return null;
		}

		short si = frame[ (i * 3) + 2];
		SpriteImage sp = GameMain.frameTable[levelIndex][si & 0x7FFF];
		return sp;
	}

	/**
	* Paint one sprite of the first frame.
	*
	* @param g      Graphics context
	* @param x      x paint offset
	* @param y      y paint offset
	* @param frMode not used
	* @param i      sprite number
	*/
	final void paintPart (Graphics g, int x, int y, int frMode, int i)
	{
		// Always reads frame 0 and draws with no clip.
		short si = frameData[0][ (i * 3) + 2];
		SpriteImage sp = GameMain.frameTable[levelIndex][si & 0x7FFF];
		sp.drawClipped (g, x, y, -1);
	}

	/**
	* Get frame sub-sprites.
	*
	* @param index frame index
	*/
	public final short[] getFrame (int index)
	{
		final short[] boxes;
		int bc;
		// Follows a one-element reference frame to the frame it points at.
		return ((bc = (boxes = frameData[index]).length) == 1) ? frameData[boxes[0]] : boxes;
	}

	/**
	* Get the second value of a frame's data.
	*
	* @param frame      frame index
	* @param parameter  not used
	*/
	public final int getFrameParam (int frame, int parameter)
	{
		short[] boxes;
		// A reference frame is followed to the frame it points at, as getFrame does.
		return ((boxes = frameData[frame]) != null) ? getFrame (frame)[1] : 0;
	}

	/**
	* Get frame start.
	*
	* @param frame  frame index
	*/
	public final int getFrameHead (int frame)
	{
		short[] s;
		return (((s = frameData[frame]) != null) && (s.length > 0)) ? getFrame (frame)[0] : 0;
	}
}
