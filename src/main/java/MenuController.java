/*
 * Builds the app's menu screens and reacts to every command on them, acting as the single
 * CommandListener for the lists, the traffic form and the confirmation forms. menuState records
 * which list is shown (-1 start screen, 0 main, 1 links, 2 page, 3 utilities). showCurrent redraws
 * the screen from that value, so navigation works by setting menuState and then calling
 * showCurrent. A menu choice is recognised by the text of the selected item, so the labels in the
 * show methods and the checks in commandAction must match exactly. Clearing is a two-step action:
 * a confirmation form is shown, and pendingAction remembers which clear to run if the user answers
 * yes.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class MenuController implements CommandListener {
	public BrowserCanvas canvas;
	/**
	 * Copied from AppUtil.mode in the constructor. The value 2 replaces the "Фоновый режим" item
	 * with a backlight toggle in the main menu.
	 */
	public static int mode;
	public static boolean forceJsr75 = false;
	public Application app;
	/**
	 * Static, so one file browser is created lazily and reused on later visits. clearAll sets it
	 * to null, so the next visit builds a new one.
	 */
	public static FileBrowser fileManager;
	/**
	 * Starts at -1, but the constructor sets it to 0, so the first showCurrent shows the main menu
	 * rather than startScreen.
	 */
	private int menuState = -1;

	public Display display;

	public Displayable startScreen;
	public Displayable returnScreen;

	private static final Command selectCommand = new Command("Выбор",
			Command.OK, 1);

	private static final Command okCommand = new Command("Ok", Command.OK, 0);

	private static final Command resetCommand = new Command("Сброс",
			Command.BACK, 1);

	private static final Command backCommand = new Command("Назад",
			Command.BACK, 1);

	private static final Command yesCommand = new Command("Да", Command.BACK, 1);

	private static final Command noCommand = new Command("Нет", Command.BACK, 0);

	/**
	 * Zero means no clear is pending. The values 1 to 5 select addresses, bookmarks, cache,
	 * history or everything, and the yes handler resets the value to zero after running the clear.
	 */
	private int pendingAction = 0;

	public MenuController(BrowserCanvas canvas) {
		this.canvas = canvas;
		mode = AppUtil.mode;
		display = canvas.display;
		app = new Application(this);
		forceJsr75 = AppUtil.forceJsr75;
		menuState = 0;
	}

	private void showMainMenu() {
		List menu = new List("", Choice.IMPLICIT);
		menu.setSelectCommand(selectCommand);
		menu.setTitle("Основное меню");
		menu.addCommand(backCommand);

		menu.append("Меню ссылки", null);

		menu.append("Утилиты", null);

		if (mode != 2) {
			menu.append("Фоновый режим", null);
		}
		// The label follows the backlight's paused state, and both labels lead to the same
		// togglePause call in commandAction.
		if (mode == 2) {
			if (app.backlight.isPaused()) {
				menu.append("Выкл. подсветку", null);
			} else {
				menu.append("Вкл. подсветку", null);
			}

		}
		menu.append("Назад", null);
		menu.setCommandListener(this);
		menuState = 0;
		display.setCurrent(menu);

	}

	private void showLinksMenu() {
		List menu = new List("", Choice.IMPLICIT);
		menu.setSelectCommand(selectCommand);
		menu.setTitle("Меню ссылки");
		menu.addCommand(backCommand);

		menu.append("Загрузить ссылку", null);
		menu.append("Открыть ссылку", null);

		menu.append("Назад", null);
		menu.setCommandListener(this);
		menuState = 1;
		display.setCurrent(menu);
	}

	private void showPageMenu() {
		List menu = new List("", Choice.IMPLICIT);
		menu.setSelectCommand(selectCommand);
		menu.setTitle("Меню страницы");
		menu.addCommand(backCommand);

		menu.append("Сохранить страницу", null);
		menu.append("Загрузить страницу", null);

		menu.append("Назад", null);
		menu.setCommandListener(this);
		menuState = 2;
		display.setCurrent(menu);
	}

	private void showUtilsMenu() {
		List menu = new List("", Choice.IMPLICIT);
		menu.setSelectCommand(selectCommand);
		menu.setTitle("Утилиты");
		menu.addCommand(backCommand);

		menu.append("Файловый менеджер", null);
		menu.append("Трафик и память", null);

		menu.append("Очистить адреса", null);
		menu.append("Очистить закладки", null);
		menu.append("Очистить кэш", null);
		menu.append("Очистить историю", null);
		menu.append("Полная очистка", null);

		menu.append("Назад", null);
		menu.setCommandListener(this);
		menuState = 3;
		display.setCurrent(menu);
	}

	public final void showCurrent() {
		switch (menuState) {
		// Shows startScreen once and sets the state back to 0. Going back from the main menu
		// therefore leaves the menus, and the next showCurrent reopens the main menu.
		case -1:
			display.setCurrent(startScreen);
			menuState = 0;
			break;
		case 0:
			showMainMenu();
			break;
		case 1:
			showLinksMenu();
			break;
		case 2:
			showPageMenu();
			break;
		case 3:
			showUtilsMenu();
			break;
		}

	}

	private void showTrafficStats() {
		String sumUnit = " б";
		String downloaderUnit = " б";// загрузчика
		String browserUnit = " б";// браузера
		long downloaderBytes = Application.downloaderTraffic;
		long browserBytes = AppUtil.browserTraffic;

		// Each amount is switched to kilobytes by integer division once it reaches about 100 KB.
		// For example, 150000 bytes becomes 146 Кб, while 90000 bytes stays in bytes. The total is
		// summed before either part is scaled.
		long totalBytes = downloaderBytes + browserBytes;
		if (totalBytes > 1024 * 100) {
			totalBytes /= 1024;
			sumUnit = " Кб";
		}
		if (downloaderBytes >= 1024 * 100) {
			downloaderBytes /= 1024;
			downloaderUnit = " Кб";
		}
		if (browserBytes >= 1024 * 100) {
			browserBytes /= 1024;
			browserUnit = " Кб";
		}
		Form form = new Form("Трафик и память");
		form.addCommand(resetCommand);
		form.addCommand(okCommand);

		StringBuffer sb = new StringBuffer();
		sb.append("Входящий трафик за сеанс: ");

		sb.append(totalBytes);
		sb.append(sumUnit);

		sb.append(" из них:");

		form.append(sb.toString());

		form.append(new StringItem("Браузера: ", browserBytes + browserUnit));
		form.append(new StringItem("Загрузчика: ", downloaderBytes
				+ downloaderUnit));

		sb.delete(0, sb.length());
		sb.append("\nПамять телефона.");
		form.append(sb.toString());
		form.append(new StringItem("Свободно: ", Runtime.getRuntime()
				.freeMemory()
				+ " б"));
		form.append(new StringItem("Всего: ", Runtime.getRuntime()
				.totalMemory() + " б"));
		form.setCommandListener(this);
		display.setCurrent(form);

	}

	/**
	 * returnScreen is set to the list that raised the action, so both yes and no return to that
	 * same list.
	 */
	private void confirmClear(String what, List returnMenu) {
		Form confirm = new Form("Вы уверены?");
		confirm.append("Очистить " + what);
		confirm.addCommand(yesCommand);
		confirm.addCommand(noCommand);
		confirm.setCommandListener(this);
		returnScreen = returnMenu;
		display.setCurrent(confirm);
	}

	private void clearAddresses() {
		if (canvas.browser != null) {
			if (canvas.enteredUrls != null) {
				canvas.enteredUrls.removeAllElements();
				canvas.enteredUrls = null;
				AppUtil.deleteStore("eurls");
			}
		}
		System.gc();
	}

	private void clearBookmarks() {
		if (AppUtil.bookmarks != null) {
			AppUtil.bookmarks.removeAllElements();
			AppUtil.bookmarks = null;
			AppUtil.deleteStore("b0");
		}
		System.gc();
	}

	/**
	 * The cached page is dropped only when the current page has a history record. The page cache
	 * vector is emptied separately, whatever the page state.
	 */
	private void clearCache() {
		if (canvas.browser != null) {
			if (canvas.browser.page != null) {
				if (canvas.browser.page.historyRecord != null) {
					canvas.cachedPage = null;
				}
			}
		}
		if (canvas.pageCache != null) {
			canvas.pageCache.removeAllElements();
		}
		System.gc();
	}

	private void clearHistory() {
		if (canvas.browser != null) {
			if (canvas.browser.page != null) {
				canvas.browser.page.historyRecord = null;
			}
			if (canvas.browser.history != null) {
				canvas.browser.history.removeAllElements();
			}
			// The stored history is deleted only when a browser exists, in the same step that
			// empties the in-memory list.
			AppUtil.deleteStore("h");
		}
		System.gc();
	}

	/**
	 * Runs the four clears in turn. Each one checks its own nulls, so any part that does not exist
	 * is skipped.
	 */
	private void clearAll() {
		clearAddresses();
		clearBookmarks();
		clearCache();
		clearHistory();
		fileManager = null;
		System.gc();
	}

	public final void commandAction(Command c, Displayable s) {
		// Commands from forms are tested first because those screens are not lists. The source is
		// cast to List only after these branches.
		if (c == okCommand) {
			showCurrent();
			return;
		} else if (c == resetCommand) {
			// Both session counters are set to zero and the form is rebuilt, so the zeros show at
			// once.
			Application.downloaderTraffic = 0;
			AppUtil.browserTraffic = 0;
			System.gc();
			showTrafficStats();
			return;
		} else if (c == yesCommand) {
			switch (pendingAction) {
			case 1:
				clearAddresses();
				break;
			case 2:
				clearBookmarks();
				break;
			case 3:
				clearCache();
				break;
			case 4:
				clearHistory();
				break;
			case 5:
				clearAll();
				break;
			}
			pendingAction = 0;
			display.setCurrent(returnScreen);
			return;
		} else if (c == noCommand) {
			display.setCurrent(returnScreen);
			return;
		}
		// The selected text, not its index, decides the action. Renaming a label in a show method
		// therefore needs the same change here.
		List menu = (List) s;
		String selectedText = menu.getString(menu.getSelectedIndex());

		// Handles both the back command and the list's own "Назад" item. From the main menu it
		// goes to the start screen, and from any submenu it goes to the main menu.
		if (selectedText.equals("Назад") || c == backCommand) {
			switch (menuState) {
			case 0:
				menuState = -1;
				break;
			case 1:
			case 2:
			case 3:
				menuState = 0;
				break;
			}
			showCurrent();
			return;
		} else if (selectedText.equals("Меню ссылки")) {
			menuState = 1;
			showCurrent();
			return;
		} else if (selectedText.equals("Меню страницы")) {
			menuState = 2;
			showCurrent();
			return;
		} else if (selectedText.equals("Утилиты")) {
			menuState = 3;
			showCurrent();
			return;
		} else if (selectedText.equals("Фоновый режим")) {
			// уход в фоновый режим: экран приложения скрывается
			display.setCurrent(null);
			return;
		} else if (selectedText.equals("Вкл. подсветку")
				|| selectedText.equals("Выкл. подсветку")) {
			// After the toggle, the main menu is rebuilt so the item shows the other label.
			app.backlight.togglePause();
			menuState = 0;
			showCurrent();
		}

		if (selectedText.equals("Загрузить ссылку")) {
			try {
				// Set before downloadLink so the application can return to this list. Exceptions
				// from either link action are swallowed.
				app.returnScreen = menu;
				app.downloadLink();
			} catch (Exception ex) {
			}
			return;
		} else if (selectedText.equals("Открыть ссылку")) {
			try {
				app.openLink();
			} catch (Exception ex) {
			}
			return;
		} else if (selectedText.equals("Копировать ссылку")) {
			return;
		} else if (selectedText.equals("Сохранить страницу")) {
			return;
		} else if (selectedText.equals("Загрузить страницу")) {
			return;
		} else if (selectedText.equals("Файловый менеджер")) {
			// Every visit sets read-only mode and points the browser back at the utilities list
			// before refresh shows it.
			if (fileManager == null) {
				fileManager = new FileBrowser(app, mode);
			}
			fileManager.readOnly = true;
			fileManager.returnScreen = menu;
			fileManager.refresh();
			return;
		} else if (selectedText.equals("Трафик и память")) {
			showTrafficStats();
			return;
		} else if (selectedText.equals("Очистить адреса")) {
			// pendingAction is set after the confirmation form is shown. Its value only matters
			// once the yes command arrives later through commandAction.
			confirmClear("список введённых адресов?", menu);
			pendingAction = 1;
			return;
		} else if (selectedText.equals("Очистить закладки")) {
			confirmClear("закладки?", menu);
			pendingAction = 2;
			return;
		} else if (selectedText.equals("Очистить кэш")) {
			confirmClear("кэшированные страницы?", menu);
			pendingAction = 3;
			return;
		} else if (selectedText.equals("Очистить историю")) {
			confirmClear("историю посещённых страниц?", menu);
			pendingAction = 4;
			return;
		} else if (selectedText.equals("Полная очистка")) {
			confirmClear("всё?", menu);
			pendingAction = 5;
			return;
		}
	}
}
