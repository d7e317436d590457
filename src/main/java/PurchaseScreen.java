import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The field dialog box (field states 403 = pages of text, 411 = a choice list): the model filled by
 * BattleRenderer.setDialogContent (script op 0) and ops 4-8, the key handling and the painter.
 * A page has a text, an optional portrait (kinds 1 = picture id, 2 = animation id in sources) and an
 * optional anchor (xs = map id, ys = unit slot) whose character's name is shown as the speaker.
 * In a choice list (op 6 open ... op 5 commit) every page is an option; sources of an option without
 * portrait is the event id that op 8 (nextChoice) queues when that option was picked.
 */
public final class PurchaseScreen {
	ArchiveScreen game;

	boolean active;            // the box is shown
	int tick;                  // frames since the dialog content was set (BattleRenderer.tick counts it)
	int mode = 2;              // 1 = big box with 4 lines, otherwise 2 lines
	boolean keepOpen;          // stay open after the last page until op 7 (hide)
	StringBuffer[] lineBuffers = new StringBuffer[2]; // the lines shown now

	StringBuffer[] texts;      // the pages
	byte[] kinds;              // portrait kind per page (-1 none, 1 picture, 2 animation)
	short[] sources;           // portrait id per page (event id for an option without portrait)
	short[] xs;                // anchor map id per page (-1 none)
	short[] ys;                // anchor unit slot per page
	short[] widths;
	short[] heights;
	byte[] flagsB;
	int nextIndex = -1;        // reset by setDialogContent; the picked option is kept in pickedEvent

	int page;                  // page shown
	int lineOffset;            // first wrapped line of the page shown
	String[] pageLines;        // wrapped lines of the page shown
	boolean choosing;          // op 6 was run: the following pages are options
	int choiceStart;           // first option page (the pages before it are read first)
	int pickedEvent = -1;      // event of the option picked, for op 8 (hide() forgets the pages)
	int cursor;                // highlighted option (0 = page choiceStart)

	public PurchaseScreen(ArchiveScreen game) {
		this.game = game;
	}

	/** Shows the box (after setDialogContent added pages). */
	public void show() {
		if (!this.active) {
			this.active = true;
			this.page = 0;
			this.lineOffset = 0;
			this.pageLines = null;
		}
		if (this.choosing && this.page >= this.choiceStart) {
			this.game.newlineCodeB = 411;
		}
	}

	/** Op 7: closes the box and forgets its pages. */
	public void hide() {
		this.active = false;
		this.choosing = false;
		this.choiceStart = 0;
		clearPages();
		if (this.game.newlineCodeB == 403 || this.game.newlineCodeB == 411) {
			this.game.newlineCodeB = 401;
		}
	}

	/** Op 4: forgets the pages and the last choice, the box stays as it is. */
	public void reset() {
		clearPages();
		this.choosing = false;
		this.choiceStart = 0;
	}

	/** Op 6: the next pages are the options of a choice list (the pages already given are read before it). */
	public void open() {
		this.choosing = true;
		this.choiceStart = this.texts == null ? 0 : this.texts.length;
		this.pickedEvent = -1;
		this.cursor = 0;
	}

	/** Op 5: the choice list is complete: show it and let the player pick. */
	public void commit() {
		if (this.texts == null || this.texts.length <= this.choiceStart) {
			this.choosing = false;
			return;
		}
		this.choosing = true;
		this.cursor = 0;
		this.active = true;
		this.game.newlineCodeB = this.page >= this.choiceStart ? 411 : 403;
	}

	/** Op 8: event id to run for the picked option (the running event again while nothing is picked). */
	public int nextChoice() {
		int id = this.pickedEvent;
		this.pickedEvent = -1;
		if (id < 0 && this.game.queue != null && this.game.queueSize > 0) {
			id = this.game.queue[this.game.queueHead];
		}
		return id;
	}

	private void clearPages() {
		this.texts = null;
		this.kinds = null;
		this.sources = null;
		this.xs = null;
		this.ys = null;
		this.widths = null;
		this.heights = null;
		this.flagsB = null;
		this.page = 0;
		this.lineOffset = 0;
		this.pageLines = null;
		for (int i = 0; i < this.lineBuffers.length; i++) {
			this.lineBuffers[i] = null;
		}
	}

	/** Key handling, once per field frame in states 403/411: OK (key 18) turns the page or picks, up/down move the cursor. */
	public void update() {
		if (!this.active || this.texts == null) {
			return;
		}
		boolean ok = this.game.keysPressed[18];
		if (this.game.newlineCodeB == 411) {
			int n = this.texts.length - this.choiceStart;
			if (this.game.keysPressed[14]) {
				this.game.keysPressed[14] = false;
				this.cursor = (this.cursor + n - 1) % n;
			} else if (this.game.keysPressed[15]) {
				this.game.keysPressed[15] = false;
				this.cursor = (this.cursor + 1) % n;
			} else if (ok && this.tick > 2) {
				consumeOk();
				int picked = this.cursor;
				this.pickedEvent = this.sources[this.choiceStart + picked];
				hide();
			}
			return;
		}
		if (!ok || this.tick <= 2) {
			return;
		}
		consumeOk();
		layoutPage();
		if (this.lineOffset + this.lineBuffers.length < this.pageLines.length) {
			this.lineOffset += this.lineBuffers.length;
		} else if (this.page + 1 < (this.choosing ? this.choiceStart : this.texts.length)) {
			this.page++;
			this.lineOffset = 0;
			this.pageLines = null;
		} else if (this.choosing) { // the text read: the options follow
			this.page = this.choiceStart;
			this.game.newlineCodeB = 411;
			return;
		} else if (!this.keepOpen) {
			hide();
			return;
		}
		fillLines();
	}

	/** The OK key (5 or fire) turned the page: it must not also start the event in front of the hero again. */
	private void consumeOk() {
		this.game.keysPressed[18] = this.game.keysDown[18] = false;
		this.game.keysPressed[5] = this.game.keysDown[5] = false;
	}

	private int textWidth() {
		return this.game.screenWidth - 16 - (hasPortrait(this.page) ? 40 : 0);
	}

	private boolean hasPortrait(int p) {
		return this.kinds != null && p < this.kinds.length && (this.kinds[p] == 1 || this.kinds[p] == 2) && this.sources[p] > 0;
	}

	private void layoutPage() {
		if (this.pageLines == null && this.texts != null && this.page < this.texts.length) {
			String text = this.texts[this.page] == null ? "" : this.texts[this.page].toString();
			this.pageLines = this.game.wrapLines(text, textWidth());
			fillLines();
		}
	}

	private void fillLines() {
		for (int i = 0; i < this.lineBuffers.length; i++) {
			int k = this.lineOffset + i;
			this.lineBuffers[i] = this.pageLines != null && k < this.pageLines.length ? new StringBuffer(this.pageLines[k]) : null;
		}
	}

	/** Name of the character the page is anchored to, null if none. */
	private String speaker(int p) {
		if (this.xs == null || p >= this.xs.length || this.xs[p] != this.game.cameraY || this.ys[p] < 0) {
			return null;
		}
		UnitTable units = this.game.eventStates;
		int unit = this.ys[p];
		if (unit >= units.types.length || units.types[unit] != 3) {
			return null;
		}
		int id = units.refIds[unit];
		if (id < 0 || id >= this.game.skillTable.names.length) {
			return null;
		}
		String name = this.game.skillTable.names[id];
		return name == null || name.length() == 0 ? null : name;
	}

	/** Paints the box (field states 403/411). */
	public void refresh() {
		Graphics g = this.game.graphics;
		if (!this.active || this.texts == null || this.texts.length == 0) {
			return;
		}
		g.setFont(this.game.font);
		g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
		int lh = this.game.font.getHeight() + 2;
		int w = this.game.screenWidth;
		if (this.game.newlineCodeB == 411) {
			int n = this.texts.length - this.choiceStart;
			int h = n * lh + 8;
			int y = this.game.screenHeight - h - 2;
			drawFrame(g, 2, y, w - 4, h);
			for (int i = 0; i < n; i++) {
				if (i == this.cursor) {
					g.setColor(0x305080);
					g.fillRect(6, y + 4 + i * lh, w - 12, lh);
				}
				StringBuffer t = this.texts[this.choiceStart + i];
				g.setColor(i == this.cursor ? 0xffff00 : 0xffffff);
				g.drawString(t == null ? "" : t.toString(), 10, y + 5 + i * lh, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		if (this.page >= this.texts.length) {
			return;
		}
		layoutPage();
		String name = speaker(this.page);
		int rows = this.lineBuffers.length;
		int h = rows * lh + 8 + (name != null ? lh : 0);
		int y = this.game.screenHeight - h - 2;
		// a page anchored to a unit in the lower half of the screen is shown at the top
		if (this.xs != null && this.xs[this.page] == this.game.cameraY && this.ys[this.page] >= 0 && this.game.eventStates != null
				&& this.ys[this.page] < this.game.eventStates.defValues.length
				&& this.game.eventStates.defValues[this.ys[this.page]] - this.game.cameraY2 > this.game.screenHeight / 2) {
			y = 2;
		}
		drawFrame(g, 2, y, w - 4, h);
		int tx = 10;
		if (hasPortrait(this.page)) {
			if (this.kinds[this.page] == 1) {
				Image img = this.game.imageBank.getImage(this.sources[this.page]);
				if (img != null) {
					g.drawImage(img, 8, y + h - 4, Graphics.BOTTOM | Graphics.LEFT);
				}
			} else if (this.kinds[this.page] == 2) {
				this.game.drawLayer((Graphics) null, this.sources[this.page], 1, 24, y + h - 4, 0, 0);
			}
			tx = 48;
		}
		int ty = y + 5;
		if (name != null) {
			g.setColor(0xffcc00);
			g.drawString(name + "\uff1a", tx, ty, Graphics.TOP | Graphics.LEFT);
			ty += lh;
		}
		g.setColor(0xffffff);
		for (int i = 0; i < rows; i++) {
			if (this.lineBuffers[i] != null) {
				g.drawString(this.lineBuffers[i].toString(), tx, ty + i * lh, Graphics.TOP | Graphics.LEFT);
			}
		}
		// blinking "more" mark
		if ((this.tick >> 2) % 2 == 0) {
			g.setColor(0xffffff);
			int mx = w - 12;
			int my = y + h - 8;
			g.fillTriangle(mx - 4, my - 3, mx + 4, my - 3, mx, my + 2);
		}
	}

	private void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x102040);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0x6080c0);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}
}
