/**
 * Holds the label, code and flags of one menu entry.
 */
final class MenuItem
{
	public String label;
	public int code;
	public int flags;

	/**
	* Create new menu item.
	*
	* @param enclPck owning picker, not used
	* @param l      label
	* @param code   item code
	* @param f      flags
	*/
	public MenuItem (CharPicker enclPck, String l, int code, int f)
	{
		label = l;
		this.code = code;
		flags = f;
	}
}
