/**
 * Root playlist editing page.
 */
public final class RootPlaylistPage extends PlaylistScreen
{

	/**
	 * Sent to the owner on fire or alternate: okCommand when picking, msgOkCmd after saving.
	 */
	private Object target;
	private final PlaylistCreatePage owner;

	/**
	 * Creates root playlist page.
	 * @param owner Owning page
	 * @param target Command sent to the owner when selecting an item
	 */
	public RootPlaylistPage(PlaylistCreatePage owner,Object target)
	{
		super("pageHelp.rootList");
		this.owner = owner;
		this.target = target;
	}

	public final void select(final Object command, final boolean submenu)
	{
		// The playlist options command is never selected on this page.
		if (command == Command2.jukeboxOptionsCmd)
		{
			return;
		}

		super.select(command, submenu);
	}

	/**
	 * On activate.
	 */
	public final void onActivate()
	{
		this.onFire();
	}

	/**
	 * On default.
	 */
	public final void onDefault()
	{
		// The default action sends rootCmd, which leads the owner back out of this page.
		this.owner.onCommand(PlaylistScreen2.rootCmd);
	}

	/**
	 * On alternate.
	 */
	public final void onAlternate()
	{
		this.owner.onCommand(this.target);
	}

	/**
	 * On fire.
	 */
	public final void onFire()
	{
		this.owner.onCommand(this.target);
	}
}
