/*
 * Runs a paged menu of external links. start reads a layout resource and builds one page per
 * configured link; advance drives page switching and link opening each frame; onKey moves between
 * pages; paint draws the showing page. All state is static and shared: target is the page wanted,
 * index and current the page shown, and the values -1 and -2 pick the open-failed and no-link
 * message pages. advance switches pages only on a frame after target changes, so onKey's moves
 * show one frame later. A non-zero result from advance (1 opened, 2 leave) drops the pages and
 * images, so start must run again before reuse.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Runnable side is only run, which opens the current link and sets target to -1 on failure;
 * loaded is false while the open is in progress.
 */
public class GameMenu implements Runnable {
	private static Input current;
	private static Input[] items;
	private static String link;
	private static int index;
	/**
	 * 0 or more picks items[target], -1 the open-failed page and -2 the no-link page.
	 */
	private static int target;
	/**
	 * Link page to return to once the no-link page is dismissed.
	 */
	private static int fallback;
	private static boolean loaded;
	public static int tick;
	private static String[] links;
	private static Input openFailedPage;
	private static Input nolinkPage;
	private static Image background;
	private static Image arrow;
	/**
	 * Soft-key entry whose selection opens the link; buildMenu sets it from leftEntry.
	 */
	private static int openEntry;
	/**
	 * Resource ids filled by readLayout, indexed [column][entry].
	 */
	private static int[][] layout;
	private static int count;

	public static int advance(int elapsed) {
		GameMidlet.requestTimeReset();
		int status = 0;
		tick += elapsed;
		// An empty link list, whether no entries or all dropped as null, ends the menu at once
		// with status 2, before any page is touched.
		if (links.length == 0) {
			return 2;
		}
		if (items == null) {
		}
		Input page = null;
		if (target >= 0) {
			page = items[target];
		} else if (target == -1) {
			page = openFailedPage;

		} else if (target == -2) {

			page = nolinkPage;
		}
		// If the showing page is not the wanted one, the else branch switches to it and resets it,
		// so input on the new page is handled from the next frame on.
		if (current != null && current == page) {
			// A non-null result means a soft key was chosen; element 1 of it is compared with
			// openEntry.
			int sel[] = current.update(elapsed);
			if (sel != null) {
				// A negative index means a message page is showing: the no-link page goes back to
				// the link page it came from, and the open-failed page leaves with status 2.
				if (index < 0) {
					if (index == -2) {
						target = fallback;
					} else {
						status = 2;
					}
				} else if (sel[1] == openEntry) {
					link = links[index];
					if (link.equals("nolink")) {
						fallback = index;
						target = -2;
					} else if (!GameMidlet.openUrl(link)) {
						target = -1;
					} else {
						status = 1;
					}
				} else {
					status = 2;
				}
			}
		} else {
			index = target;
			current = page;
			current.reset();

		}
		// On exit the pages, images and soft keys are dropped, while links, layout and tick are
		// kept.
		if (status != 0) {
			index = 0;
			target = 0;
			GameCanvas2.clearSoftKeys();
			current = null;
			items = null;

			openFailedPage = null;
			nolinkPage = null;
			background = null;
			arrow = null;
		}
		return status;
	}

	public static void onKey(int keyCode, int type) {
		// While MainGame.platformLinkOpened is set, key 34 with action type 3 is swallowed before
		// it reaches the page.
		if (MainGame.platformLinkOpened && keyCode == 34
				&& type == 3) {
			System.out.println("hsososososs");
			return;
		}
		if (current != null) {
			if (items != null) {
				int code = 0;
				// Only action type 0 is mapped for paging; other types leave code 0, so no page
				// change happens, but the key still reaches the page.
				if (type == 0) {
					code = GameCanvas2.mapKeyCode(keyCode);
				}
				if (index >= 0) {

					// keys '4' and '6' cycle through the link pages
					if (code == 52) {
						// Wraps around: with 3 pages and target 0, '4' gives -1 and then 2, and
						// '6' from 2 gives 0.
						target--;
						if (target < 0) {
							target = items.length - 1;
						}
					} else if (code == 54) {
						target++;

						if (target > items.length - 1) {
							target = 0;
						}
					}
				}
			}
			// The key is forwarded after any paging, on message pages as well.
			current.keyEvent(keyCode, type);
		}
	}

	/**
	 * Draws the showing page; with more than one page, the background and arrow images sit in
	 * the room kept at the right of the items.
	 */
	public static void paint(Graphics g) {
		Input.fillGradient(g, 0, 0, GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight(), 162303, 10218495, 1);
		if (current == null) {
			return;
		}
		current.paint(g);
		// Example: screen width 240, background 20 wide and arrow 10: buildMenu leaves pages 200
		// wide, the background is drawn at x 205 and the arrow at 225, both centred on half the
		// screen height.
		if (background != null && index >= 0) {
			int x = GameCanvas2.getScreenWidth() - background.getWidth() - arrow.getWidth() - 5;
			int y = GameCanvas2.getScreenHeight() >> 1;
			g.drawImage(background, x, y, Graphics.LEFT | Graphics.VCENTER);
			g.drawImage(arrow, x + background.getWidth(), y, Graphics.LEFT | Graphics.VCENTER);
		}
	}

	public void run() {

		// loaded stays false while openUrl runs; a failed open requests the open-failed page
		// through target.
		loaded = false;
		if (!GameMidlet.openUrl(link)) {
			target = -1;
		}

		loaded = true;

	}

	/**
	 * Splits config value 5 on "!.!" into one entry per segment; with no value the result is just
	 * {null}, which buildMenu drops.
	 */
	public static String[] loadLinks() {
		String all = GameCanvas2.getConfigValue(GameCanvas2.CONFIG_LINKS);

		if (all == null) {
			return new String[] { null };
		}
		// Counts segments by jumping past each separator. Example: "a!.!b" counts 1 at 0, finds
		// the separator at 1, moves to 4, counts 2 and stops. A trailing separator as in "a!.!"
		// still yields one entry, and an empty string yields none.
		int count = 0;
		for (int end = 0; end < all.length(); end += "!.!"
				.length()) {
			count++;
			end = all.indexOf("!.!", end);
			if (end == -1) {
				break;
			}
		}

		String[] adlinks = new String[count];

		int start = 0;
		int end = 0;
		String lang = GameCanvas2.getText(215);
		// Each pass takes the text up to the next separator, or up to the end on the last segment.
		for (int i = 0; i < count; i++) {
			end = all.indexOf("!.!", start);
			if (end == -1) {
				end = all.length();
			}

			// An empty segment, as between two adjacent separators, becomes "nolink"; "none"
			// becomes null and is later dropped by buildMenu.
			if (start < end) {
				String link = all.substring(start, end);
				if ("none".equals(link)) {
					adlinks[i] = null;
				} else {
					if ("nolink".equals(link)) {
						adlinks[i] = "nolink";
					} else {
						// add the missing query parameters
						if (!(link.indexOf("aid=") != -1)) {
							// Each parameter is appended only when its key is absent, and lng is
							// checked without its equals sign. Example: "p?q=1" gains &aid=4 and
							// &clk=0, then car from config value 2 and lng from text 215.
							link += "&aid=4";
						}
						if (!(link.indexOf("clk=") != -1)) {
							link += "&clk=0";
						}
						if (!(link.indexOf("car=") != -1)) {
							link += "&car="
									+ GameCanvas2
											.getConfigValue(2);
						}
						if (!(link.indexOf("lng") != -1)) {
							link += "&lng=" + lang;
						}

						adlinks[i] = link;
					}
				}
			} else {
				adlinks[i] = "nolink";
			}

			String overwrite = GameCanvas2
					.getAppProperty("DCHOC-GMG-" + i);

			// A non-empty application property numbered by this entry index replaces the computed
			// link; after trimming, "none" or the CONFIG_UNSPECIFIED value turns it into null, so
			// the entry is dropped.
			if (overwrite != null && !overwrite.equals("")) {
				overwrite = overwrite.trim();
				if (overwrite.equals("none")
						|| overwrite
								.equals(GameCanvas2.getConfigValue(GameCanvas2.CONFIG_UNSPECIFIED))) {
					overwrite = null;
				}
				adlinks[i] = overwrite;
			}
			// Skips the three-character separator so the next pass starts after it.
			start = end + "!.!".length();
		}

		return adlinks;
	}

	private static void readLayout() {
		// Resource format: one signed byte count, then count records of four ints each, with field
		// j of record i stored in layout[j][i]. An IOException is swallowed, leaving layout
		// unchanged or only partly filled.
		byte[] dat = GameCanvas2.loadResource(65655);
		ByteArrayInputStream bis = new ByteArrayInputStream(dat);
		DataInputStream dis = new DataInputStream(bis);
		try {
			byte cnt = dis.readByte();
			layout = new int[4][cnt];
			for (int i = 0; i < cnt; i++) {
				for (int j = 0; j < 4; j++) {
					layout[j][i] = dis.readInt();
				}
			}
			dis.close();
			bis.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Must run before advance or paint, since it fills the items, links and message pages that
	 * advance reads.
	 */
	public static void start() {
		readLayout();
		GameCanvas2.putEntry(34,
				214, null, 0);
		// Layout column 1 gives labels, 3 icons, 0 sub-labels, 2 sub-icons; 34 becomes both
		// openEntry and the first focus.
		buildItems(layout[1], layout[3],
				layout[0], layout[2], loadLinks(),
				34,
				5);
	}

	public static void buildItems(int[] labelIds, int[] iconIds, int[] subLabelIds,
			int[] subIconIds, String[] links, int leftEntry, int rightEntry) {
		// All four id arrays must be at least as long as labelIds; text and images are looked up
		// index by index and passed on unfiltered, and buildMenu drops the entries whose link is
		// null.
		int cnt = labelIds.length;
		String[] labels = new String[cnt];
		Image[] icons = new Image[cnt];
		String[] subLabels = new String[cnt];
		Image[] subIcons = new Image[cnt];
		for (int i = 0; i < cnt; i++) {
			labels[i] = GameCanvas2.getText(labelIds[i]);
			icons[i] = GameCanvas2.loadImage(iconIds[i]);
			subLabels[i] = GameCanvas2.getText(subLabelIds[i]);
			subIcons[i] = GameCanvas2.loadImage(subIconIds[i]);
		}

		buildMenu(labels, icons, subLabels, subIcons, links, leftEntry, rightEntry);
	}

	public static void buildMenu(String[] labels, Image[] icons,
			String[] subLabels, Image[] subStateIcons, String[] links,
			int leftEntry, int rightEntry) {
		GameMenu.links = links;
		// Counts the non-null links, which sets the page count and decides whether the side images
		// are loaded.
		count = 0;
		for (int i = 0; i < links.length; i++) {
			if (links[i] != null) {
				count++;
			}
		}
		openEntry = leftEntry;

		int rightSpace = 0;
		if (count > 1) {
			background = GameCanvas2
					.loadImage(65653);
			arrow = GameCanvas2.loadImage(65654);
			// Room kept at the right of each page for the side images plus a margin.
			rightSpace = background.getWidth() + arrow.getWidth() + 10;

		}

		GameMenu.links = new String[count];

		items = new Input[count];
		// i walks the given arrays and j the compacted ones, so items[j] pairs with links[j].
		// Example: links {null, "a", null, "b"} gives two pages, built from entries 1 and 3.
		for (int i = 0, j = 0; i < links.length; i++) {
			if (links[i] == null) {
				continue;
			}
			GameMenu.links[j] = links[i];
			int showStateIcon = 0;
			Image icon = null;
			// Missing label, icon or sub arrays, or null entries in them, leave that part of the
			// page empty.
			if (icons != null && icons[i] != null) {
				icon = icons[i];
			}
			String text = null;
			if (labels != null && labels[i] != null) {
				text = labels[i];
			}
			Image stateIcon = null;
			if (subStateIcons != null && subStateIcons[i] != null) {
				stateIcon = subStateIcons[i];
				showStateIcon = 1;
			}
			String stateText = null;
			if (subLabels != null && subLabels[i] != null) {
				stateText = subLabels[i] + GameCanvas2.getSoftKeyText(2);
			}
			Input item = GameMidlet.getInstance().createMenu();
			item.setup(1, 2, showStateIcon);
			item.setTitle(text, icon, 1);
			// With a state icon the page has two rows, icon then text; without one it has only the
			// text row.
			if (stateIcon != null) {
				item.addTextItem(0, 1, null,
						new Image[] { stateIcon }, 0);
				item.addTextItem(1, 1, stateText, null, 0);
			} else {
				item.addTextItem(0, 1, stateText, null, 0);
			}

			// leftEntry is also openEntry, so the left soft key opens the link and any other soft
			// key ends the menu.
			item.setSoftKey(leftEntry, 0);
			item.setSoftKey(rightEntry, 1);
			item.setSize(GameCanvas2.getScreenWidth() - rightSpace,
					GameCanvas2.getScreenHeight());
			items[j++] = item;
		}

		String messageTitle = GameCanvas2.getText(44);
		// Both message pages use title text 44 and differ only in body text; they fill the whole
		// screen and carry soft key 1 in the left slot, which advance handles in its
		// negative-index branch.
		nolinkPage = GameMidlet.getInstance().createMenu();
		nolinkPage.setup(1, 1, 0);
		nolinkPage.setTitle(messageTitle, null, 1);
		nolinkPage
				.addTextItem(0, 1, GameCanvas2.getText(216), null, 0);
		nolinkPage.setSoftKey(1, 0);
		nolinkPage.setSize(GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());

		openFailedPage = GameMidlet.getInstance().createMenu();
		openFailedPage.setup(1, 1, 0);
		openFailedPage.setTitle(messageTitle, null, 1);
		openFailedPage.addTextItem(0, 1, GameCanvas2.getText(217), null,
				0);
		openFailedPage.setSoftKey(1, 0);
		openFailedPage.setSize(GameCanvas2.getScreenWidth(), GameCanvas2.getScreenHeight());

	}

}
