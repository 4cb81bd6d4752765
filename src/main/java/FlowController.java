/*
 * Drives browser-style navigation for a content server: it turns URLs and commands into page
 * loads, keeps a history stack of pages and plain displays, and hands media instructions to the
 * player. A load goes through loadUrl, which cancels any load in progress, builds a new
 * pendingLoader and starts it from onLoaded. Load outcomes come back through callbacks such as
 * onLoadError, onRedirect and onContentChanged. These callbacks push the page or the list's media
 * actions. Back navigation records how far it went in navigationOffset, so a failed load knows how
 * many history entries to pop. Public entry points that change navigation state synchronize on the
 * inherited lock.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class FlowController extends ServerAccess {

	private static BrowseEvent downloadCommand;

	private Stack history = new Stack(); // Stack of objects, Displayable or BrowserPage

	/**
	 * Maps a label to a history position; findIndex drops positions past the stack top and
	 * shiftIndices keeps positions aligned when entries are removed.
	 */
	private Hashtable stackIndices; // String, Integer

	/**
	 * Page most recently pushed onto the canvas; supplies loader attributes and the request
	 * context for submits, and is null while a plain display is on top.
	 */
	private BrowserPage currentScreen;

	/**
	 * Page being fetched but not yet shown; onLoadError ignores any page other than this one.
	 */
	private BrowserPage pendingLoader;

	/**
	 * Set to 1 for forward loads and to the step count (zero or negative) for back navigation;
	 * onLoadError pops history only when it is not positive.
	 */
	private int navigationOffset;

	public CanvasController screenManager; // null until screen is shown first
	// time

	private Displayable currentDisplayable; // last displayable pushed or shown

	/**
	 * Copied from the server in setServer; when set, start posts a license message and onLoaded
	 * uses it as the pending page's title.
	 */
	private String licenseUrl;

	public FlowController(BrowseEvent server) {
		super(server);
		// Shared by all instances and created once; only its url is compared in buildSelectionList
		// and onCommand.
		if (downloadCommand == null) {
			downloadCommand = new BrowseEvent("shop.cmd.download", true, "dummy URL");
		}
		currentDisplayable = AbstractMidpScreen.getInstance().displayable;
	}

	/**
	 * A null server leaves the previous licenseUrl in place.
	 */
	public final void setServer(BrowseEvent server) {
		super.setServer(server);
		if (server != null) {
			licenseUrl = server.licenseUrl;
		}
	}

	private static boolean isWapUrl(String url) {
		return (url.startsWith("wap:"));
	}

	/**
	 * Strips the scheme, so "wap:x" reaches openFile as "x".
	 */
	private void openWapUrl(String url) {
		if (isWapUrl(url)) {
			url = url.substring("wap:".length());
		}
		PlayerController.current().openFile(url);
	}

	/**
	 * Passes load=true so buildSelectionList chooses the loader from the current server rather
	 * than loading the raw URL.
	 */
	public final void start() {
		synchronized (lock) {
			if (server == null) {
				return;
			}
			if (licenseUrl != null) {
				AbstractMidpScreen.getInstance().postMessage(Application.getString("lic.title"),
				        Application.getString("lic.msgDL"), Command2.shopBackCmd, null, this);
				AbstractMidpScreen.setHighlight(true);
			}
			loadUrl(server.url, null, null, null, null, true);
		}
	}

	/**
	 * The connecting message is skipped when the current display is a StateListener, but
	 * highlighting is switched on in every case. The title is the localized string if one exists,
	 * or else the server title.
	 */
	private void showConnecting() {
		if (!(AbstractMidpScreen.getInstance().displayable instanceof StateListener)) {
			final String msg = server.getTitle();
			final String title = Application.hasKey("shop.connectingTo") ? Application
			        .getString("shop.connectingTo") : msg;
			AbstractMidpScreen.getInstance().postMessage(title, "", null, null, null);
		}
		AbstractMidpScreen.setHighlight(true);
	}

	private static void resetDisplay() {
		AbstractMidpScreen.setHighlight(false);
		AbstractMidpScreen.setHighlightLocked(true);
	}

	private void goHome() {
		PlayerController.current().shutdown();
		onClose();
	}

	/**
	 * Cancelling first guarantees at most one pendingLoader. "sdc:" URLs are run as internal
	 * commands, and unknown ones are only logged. The highlight lock is released only when a
	 * canvas exists and something other than it is current. Cached URLs skip the connecting
	 * message.
	 */
	private void loadUrl(final String url, final String baseUrl, final String encoding,
	        final Hashtable headers, final Marker context, boolean load) {
		cancelPending();
		if (url.startsWith("sdc:")) {
			if (!handleCommand(url.substring(4))) {
				Application.logInfo(url);
			}
			return;
		}
		if (isWapUrl(url)) {
			openWapUrl(url);
			return;
		}
		if (screenManager != null) {
			if (currentDisplayable != screenManager.getCanvas()) {
				AbstractMidpScreen.setHighlightLocked(false);
			}
		}
		Resource list = null;
		if (load) {
			list = buildSelectionList();
		} else {
			pendingLoader = new BrowserPage(url, this, baseUrl, encoding, headers, context);
		}
		if (pendingLoader != null && !pendingLoader.isCachedUrl()) {
			showConnecting();
		}
		onLoaded(list);
	}

	/**
	 * Sets navigationOffset to 1 so a failed forward load pops nothing. A Resource built by
	 * buildSelectionList is loaded directly instead of fetched. Without a pending loader the
	 * display is only reset.
	 */
	private void onLoaded(Resource list) {
		if (pendingLoader != null) {
			if (licenseUrl != null) {
				((HtmlPage) pendingLoader).title = licenseUrl;
			}
			clearDisplay();
			navigationOffset = 1;
			if (list != null) {
				pendingLoader.load(list, getLoaderParams());
			} else {
				pendingLoader.startLoading(getLoaderParams());
			}
		} else {
			resetDisplay();
		}
	}

	private BrowserPage createLoader(String url) {
		return new BrowserPage(url, this, null, null, null, null);
	}

	/**
	 * Anything after '?' is ignored, so "go(-2)?x" matches as "go(-2)". Returning false lets
	 * callers log unrecognized commands.
	 */
	private boolean handleCommand(final String cmd) {
		int i;
		String key = cmd;
		if ((i = key.indexOf('?')) != -1) {
			key = key.substring(0, i);
		}
		if (key.equals("back")) {
			onBack();
		} else if (key.equals("cleardc")) {
			ResourceResolver.getInstance().clear(false);
		} else if (key.equals("cleardcbc")) {
			ResourceResolver.getInstance().clear(true);
		} else if (key.equals("clearsml")) {
			try {
				Preferences props = Application.getInstance().config;
				// A failed write is reported but does not stop the command from counting as
				// handled.
				props.setInt("isSubscribed", 0);
			} catch (Exception e) {
				Application.reportMessage(45427,
				        "could not write to digicontProps");
			}
			MediaBase base = MediaBase.getInstance();
			base.getMode();
		} else if (key.startsWith("go")) {
			handleGoCommand(key);
		} else if (key.equals("home") || key.equals("player")) {
			popToHome();
		} else if (key.equals("shop")) {
			onCommand(ServerAccess.getDefaultServer());
		} else {
			return false;
		}
		return true;
	}

	private Hashtable getLoaderParams() {
		if (currentScreen != null) {
			return currentScreen.getAttributes(false);
		}
		return null;
	}

	/**
	 * If the server URL equals the shared download sentinel's URL, this builds an XHTML list with
	 * one item per configured server, giving its name and URL. That list is returned together with
	 * a URL-less loader. Upload requests get a loader carrying their form data. In those last two
	 * cases the loader is stored in pendingLoader and null is returned.
	 */
	private Resource buildSelectionList() {
		if (server.url.equals(downloadCommand.url)) {
			Resource list = new Resource(Application.getString("shop.selectTitle"),
			        Resource.XHTML, false);
			ServerInfo[] infos = Application.getInstance().config.servers;
			for (int i = 0; i < infos.length; i++) {
				list.addItem(infos[i].name, infos[i].url);
				list.endItem();
			}
			pendingLoader = createLoader(null);
			return list;
		} else if ((server instanceof UploadRequest)) {
			UploadRequest req = (UploadRequest) server;
			pendingLoader = createLoader(req.url);
			pendingLoader.setForm(req.postData, req.postType, true);
		} else {
			pendingLoader = createLoader(server.url);
		}
		return null;
	}

	/**
	 * Accepts only "go(N)". For "go(-2)", charAt(2) is '(' and ')' is at index 5, so "-2" is
	 * parsed and passed to popScreens(-2). "go()" fails the i <= 3 test, and unparsable numbers
	 * are silently ignored.
	 */
	private void handleGoCommand(String cmd) {
		if (cmd.length() <= 3 || cmd.charAt(2) != '(') {
			return;
		}
		int i = cmd.indexOf(')', 3);
		if (i <= 3) {
			return;
		}
		try {
			popScreens(Integer.parseInt(cmd.substring(3, i)));
		} catch (Exception e) {
		}
	}

	/**
	 * Falls back to goHome when no valid "home" position is recorded.
	 */
	private void popToHome() {
		int index;
		if ((index = findIndex("home")) != -1) {
			popTo(index);
		} else {
			goHome();
		}
	}

	/**
	 * The field is cleared before abort, so the aborted page no longer matches pendingLoader and
	 * onLoadError ignores it.
	 */
	private void cancelPending() {
		if (pendingLoader != null) {
			BrowserPage l = pendingLoader;
			pendingLoader = null;
			l.abort();
			l.recycle();
		}
		resetDisplay();
	}

	public final void release() {
		synchronized (lock) {
			cancelPending();
			clearDisplay();
			if (screenManager != null) {
				screenManager.setScreen((BrowserPage) null);
				currentScreen = null;
			}
			ResourceResolver.getInstance().release();
		}
	}

	private void clearDisplay() {
		if (screenManager != null) {
			screenManager.refreshCurrentScreen();
		}
	}

	/**
	 * Clearing screenManager makes the next pushLoader build a new CanvasController.
	 */
	public final void onClose() {
		history.removeAllElements();
		currentScreen = null;
		pendingLoader = null;
		screenManager = null;
		currentDisplayable = null;
		MarkupParser.reset();
		ResourceResolver.clearAll();
		StyleSheet.reset();
	}

	/**
	 * True only when there is an entry below the top to go back to.
	 */
	public final boolean isEnabled() {
		synchronized (lock) {
			return history.size() > 1;
		}
	}

	public final void onSubmit(final String url, final String baseUrl, final String encoding) {
		synchronized (lock) {
			loadUrl(url, null, null, null, getRequestContext(), false);
		}
	}

	private Marker getRequestContext() {
		if (currentScreen != null) {
			return currentScreen.createListener();
		}
		return null;
	}

	public final void onBack() {
		popScreens(-1);
	}

	/**
	 * steps is how many entries to go back, and 0 reloads the top. With a load pending, back only
	 * cancels it, going home if history is empty. Otherwise the target is at size-1+steps: with
	 * size 3 and steps -1, that is index 1. With size 1 and steps -1, size+steps is 0, so it goes
	 * home.
	 */
	private void popScreens(int steps) {
		synchronized (lock) {
			if (steps > 0) {
				return;
			}
			PlayerController.current().setSession(this);
			if (pendingLoader != null) {
				cancelPending();
				if (history.isEmpty()) {
					goHome();
				}
			} else if (history.size() + steps <= 0) {
				goHome();
			} else {
				Object prev = history.elementAt(history.size() - 1 + steps);
				navigationOffset = steps;
				if (prev instanceof BrowserPage) {
					BrowserPage loader = (BrowserPage) prev;
					if (!loader.isCachedUrl()) {
						showConnecting();
					}
					clearDisplay();
					// A reload fetches a fresh copy of the top page. Loaded pages, or those in
					// loadState 4, restart in place. Other pages are popped back to and pushed
					// again without loading.
					if (navigationOffset == 0) {
						pendingLoader = new BrowserPage(((HtmlPage) loader).url, this,
						        ((HtmlPage) loader).name, ((HtmlPage) loader).content,
						        loader.parameters, loader.createListener());
						pendingLoader.startLoading(getLoaderParams());
					} else if (loader.loaded || loader.loadState == 4) {
						pendingLoader = loader;
						pendingLoader.startLoading(getLoaderParams());
					} else {
						popEntry();
						pushLoader(loader);
					}
				} else {
					popEntry();
					currentScreen = null;
					pushDisplayable((Displayable) prev);
				}
			}
		}
	}

	/**
	 * Null placeholders and pages with pending navigation are removed below the top. i is
	 * decremented so the element shifted into slot i is checked too.
	 */
	private void trimStack() {
		Object obj;
		BrowserPage loader;

		// First remove empty entries and invalidated loaders.
		for (int i = 0; i < history.size() - 1; ++i) { // don't remove last
			// entry
			obj = history.elementAt(i);
			if (obj == null
			        || (obj instanceof BrowserPage && ((BrowserPage) obj).hasPendingNavigation())) {
				history.removeElementAt(i);
				shiftIndices(i, 1);
				--i;
			}
		}

		// Go through the stack from the top and release all loaders not kept
		// alive, except the topmost one.
		for (int visible = 0, i = history.size(); --i >= 0;) {
			obj = history.elementAt(i);
			if ((obj instanceof BrowserPage)
			        && !(loader = (BrowserPage) obj).loaded) {
				if (++visible > 1) {
					loader.recycle();
				}
			}
		}
	}

	/**
	 * Panels go to pushPanel and never enter history or currentScreen. trimStack runs after the
	 * push so the new page counts as the top entry.
	 */
	private void pushLoader(final BrowserPage page) {
		// Panels are added to the current canvas and never enter the history.
		if (page instanceof ViewportLayout) {
			screenManager.pushPanel((ViewportLayout) page);
			return;
		}

		currentScreen = page;
		history.push(page);
		AbstractMidpScreen screen = AbstractMidpScreen.getInstance();
		if (screenManager == null) {
			screenManager = new CanvasController();
			currentDisplayable = screenManager.getCanvas();
			screenManager.attachScreen(page, this);
		} else {
			currentDisplayable = screenManager.getCanvas();
			screenManager.setScreen(page);
		}
		trimStack();
		if (screen.displayable != screenManager.getCanvas()) {
			screen.showDisplayable(screenManager.getCanvas());
		}
	}

	/**
	 * A null display shows nothing but still takes a history slot, which trimStack later removes
	 * once another entry lies above it.
	 */
	private void pushDisplayable(final Displayable disp) {
		if (disp != null) {
			AbstractMidpScreen.getInstance().showDisplayable(disp);
		}
		pushScreen(disp);
	}

	private void pushScreen(final Displayable disp) {
		currentDisplayable = disp;
		history.push(disp);
		trimStack();
	}

	/**
	 * Unknown actions, including strings without "sdc:", fall through to the superclass.
	 */
	public final void onCommand(Object action) {
		String url;
		if (action instanceof String && (url = (String) action).startsWith("sdc:")) {
			if (!handleCommand(url.substring(4))) {
				Application.logInfo(url);
			}
		} else if ((action instanceof BrowseEvent)) {
			// load=true makes buildSelectionList choose the loader from the current server rather
			// than from this URL.
			if ((url = ((BrowseEvent) action).url).equals(downloadCommand.url)) {
				loadUrl(url, null, null, null, getRequestContext(), true);
			} else {
				onSubmit(url, null, Command2.textOf(action));
			}
		} else if (action == Command2.lwShopCmd) {
			onCommand(ServerAccess.getDefaultServer());
		} else if (action == Command2.downloadShopCmd || action == Command2.streamingCancelCmd) {
			onBack();
		} else if (action == Command2.errorOkCmd) {
			onBack();
		} else if (action == Command2.shopBackCmd) {
			onBack();
		} else if (action == Command2.downloadPlayerCmd) {
			goHome();
		} else if (action == Command2.backToWheelHomeCmd) {
			goHome();
		} else {
			super.onCommand(action);
		}
	}

	/**
	 * When a closed load has a license and the showErrorOnSMLUpdate setting is off, the page is
	 * recycled, the flow goes home and the error is reported as unhandled. Otherwise, for back
	 * navigation, popEntry removes the entries passed over before the page or list is pushed. With
	 * size 3 and offset -1, two entries are popped and the page becomes index 1.
	 */
	public final boolean onLoadError(BrowserPage page, boolean closed, ItemList list) {
		synchronized (lock) {
			if (page != pendingLoader) {
				return false;
			}
			PlayerController.current().setSession(this);
			resetDisplay();
			if (closed && licenseUrl != null
			        && !Application.getInstance().config.getBoolean("showErrorOnSMLUpdate", false)) {
				page.recycle();
				onCommand(Command2.backToWheelHomeCmd);
				return false;
			}
			if (!closed) {
				ResourceResolver.invalidate(((HtmlPage) page).url);
			}
			if (navigationOffset <= 0) {
				popEntry();
			}
			pendingLoader = null;
			if (list == null) {
				pushLoader(page);
			} else {
				processPushes(list);
			}
			return true;
		}
	}

	/**
	 * Pops 1-navigationOffset entries, so an offset of -2 gives 3 pops. Callers must ensure
	 * history holds that many, since Stack.pop throws on empty.
	 */
	private void popEntry() {
		for (int i = 0; i < -navigationOffset; i++) {
			history.pop();
		}
		history.pop();
	}

	/**
	 * A cache value of -1 skips the storage check. Any other value must pass checkStorage, which
	 * posts its own error on failure.
	 */
	public final void onRedirect(BrowserPage page, String url, int cache, ItemList list,
	        String encoding, Hashtable headers, boolean closed, Marker context) {
		synchronized (lock) {
			if (!screenManager.isShowing(page)) {
				return;
			}
			if (!(cache == -1 || checkStorage((long) cache))) {
				return;
			}
			if (list != null) {
				cancelPending();
				processPushes(list);
			} else {
				loadUrl(url, ((HtmlPage) page).url, encoding, headers, context, false);
			}
		}
	}

	/**
	 * Only the first item's kind picks the action, and items of kind 6 are gathered as dialogs for
	 * kind 1. An empty or unknown list goes back only when history is empty.
	 */
	private void processPushes(ItemList list) {
		int count;
		if ((count = list.getItemCount()) <= 0) {
			if (history.isEmpty()) {
				onBack();
			}
			return;
		}

		MetadataEntry entry = list.getItem(0);
		final int type = entry.kind;
		PlayerController player = PlayerController.current();
		switch (type) {
			case 0:
				showConnecting();
				pushDisplayable(null);
				player.notifyProgress(this, entry.key, entry.genre, entry.path, entry.album,
				        entry.startOffset, entry.endOffset);
				return;
			case 1:
			case 2:
				// Kinds 1 and 2 require free storage, and on failure checkStorage has already
				// posted and pushed its message.
				if (!checkStorage(0)) {
					return;
				}
				showConnecting();
				pushDisplayable(null);
				if (type == 1) {
					player.notifyList(this, entry.key, entry.genre, entry.path, entry.artist, entry.album,
					        entry.startOffset, entry.endOffset, collectDialogs(list));
				} else {
					player.notifyInfo(this, entry.key, entry.value, entry.genre, entry.path);
				}
				return;
			case 3:
				player.openPath(entry.key, true);
				return;
			case 4:
				player.reset();
				return;
			case 5:
				player.notifyFlag(this, entry.key, entry.value, entry.enabled);
				return;
			case 7:
				onSubmit(entry.key, null, null);
				return;
			default:
				if (history.isEmpty()) {
					onBack();
					return;
				}
				Application.logInfo(new StringBuffer().append("unknown push: ").append(type).toString());
				return;
		}
	}

	/**
	 * Returns null rather than an empty Vector when no item has kind 6. Otherwise the items keep
	 * their list order.
	 */
	private static Vector collectDialogs(ItemList list) {
		Vector dialogs = null;
		for (int i = 0, n = list.getItemCount(); i < n; ++i) {
			MetadataEntry item = list.getItem(i);
			if (item.kind != 6) {
				continue;
			}
			if (dialogs == null) {
				dialogs = new Vector();
			}
			dialogs.addElement(item);
		}
		return dialogs;
	}

	/**
	 * Only the page currently shown repaints; the soft keys are redrawn before the full canvas.
	 */
	public final void onContentChanged(BrowserPage page) {
		if (screenManager.isShowing(page)) {
			screenManager.paintSoftKeyArea();
			refresh();
		}
	}

	private void refresh() {
		screenManager.repaint();
	}

	public final void onProgress(BrowserPage page, int x, int y,
	        int width, int height) {
		if (screenManager.isShowing(page)) {
			screenManager.repaintArea(x, y, width, height);
		}
	}

	public final Displayable getDisplayable(final BrowserPage page) {
		if (screenManager.isShowing(page)) {
			return currentDisplayable;
		}
		return null;
	}

	/**
	 * Ignored unless the page is the one the canvas controller is showing.
	 */
	public final void setDisplayFlags(BrowserPage page, boolean fullScreen, boolean toolbar) {
		if (!(getCurrentLoader() == page)) {
			return;
		}
		screenManager.setBackAndExit(fullScreen, toolbar);
	}

	/**
	 * The request is raised to the configured minimum, so asking for 0 bytes checks for the
	 * minimum. On failure the posted message uses errorOkCmd, which onCommand maps to onBack. Its
	 * display is pushed onto history so that back removes it.
	 */
	private boolean checkStorage(long bytes) {
		AbstractMidpScreen screen = AbstractMidpScreen.getInstance();
		try {
			long limit = Preferences.getMinimumStorage();
			if (bytes < limit) {
				bytes = limit;
			}
			String path;
			if ((path = Application.getInstance().createDisplay().findMusicRoot(bytes, 1, null)) != null) {
				return true;
			}
			screen.postMessage(Application.getString("err.notEnoughStorage.title"),
			        Application.getString("err.notEnoughStorage.text"), null, Command2.errorOkCmd, this);
		} catch (Exception e) {
			screen.postMessage(Application.getString("err.title.download"), e.toString(), null,
			        Command2.errorOkCmd, this);
		}
		pushScreen(screen.displayable);
		return false;
	}

	private BrowserPage getCurrentLoader() {
		if (screenManager != null) {
			return screenManager.currentScreen;
		}
		return null;
	}

	/**
	 * Each position at or above base moves down by shift, so after removing slot 2, a label at 4
	 * becomes 3.
	 */
	private void shiftIndices(int base, int shift) {
		if (stackIndices == null) {
			return;
		}
		int index;
		for (Enumeration keys = stackIndices.keys(); keys.hasMoreElements();) {
			final Object key = keys.nextElement();
			if ((index = ((Integer) stackIndices.get(key)).intValue()) >= base) {
				stackIndices.put(key, new Integer(index - shift));
			}
		}
	}

	/**
	 * A recorded position at or past the stack size is removed, and -1 is returned.
	 */
	private int findIndex(String label) {
		Integer pos;
		if (stackIndices != null) {
			if ((pos = (Integer) stackIndices.get(label)) != null) {
				int index;
				if ((index = pos.intValue()) < history.size()) {
					return index;
				}
				// invalid entry:
				stackIndices.remove(label);
			}
		}
		return -1;
	}

	/**
	 * For size 5 and stackPos 2, pops is -2, and popScreens(-2) targets index 2. Targeting the top
	 * entry gives 0 and does nothing.
	 */
	private void popTo(int stackPos) {
		int pops;
		if ((pops = stackPos - history.size() + 1) < 0) {
			popScreens(pops);
		}
	}

	public final VideoItem2 createPlayer(BrowserPage page, Widget frame, Style dialog, boolean visible,
	        FormPart style, String cs, String pack, int dataSize, int overlay, MarkupParser params) {
		if (cs.equals("application/x-rtsp")) {
			if (pack != null && pack.startsWith("rtsp://")) {
				boolean autoPlay = true;
				String value;
				if ((value = params.getAttribute("autoplay")) != null && value.equals("no")) {
					autoPlay = false;
				}
				boolean isVideo = true;
				if ((value = params.getAttribute("isvideo")) != null && value.equals("no")) {
					isVideo = false;
				}
				return new VideoItem2(page, frame, dialog, visible, style, pack, dataSize, overlay,
				        autoPlay, isVideo);
			}
		}

		return null;
	}
}
