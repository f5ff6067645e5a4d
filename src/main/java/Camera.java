/**
 * A position in 16.16 fixed point. GameMain keeps the hero's position in one, and each Actor
 * keeps its own.
 */
public final class Camera
{
	/**
	 * In 16.16 fixed point, x >> 16 is the whole pixel and 5 << 16 is five pixels.
	 */
	public int x;
	public int y;

	public Camera (int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
