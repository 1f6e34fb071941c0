import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

	private static final byte RESOURCE_PNG = 0;

	private static final byte RESOURCE_LEVEL_DATA = 1;

	private static final byte RESOURCE_ALPHA_MASK = 2;

	private static final byte RESOURCE_PIXEL_DATA = 3;

	private static final byte RESOURCE_ENEMY = 5;

	private static final byte RESOURCE_MAP_TILE = 6;

	public static final byte KEY_LEFT_SOFT = 0;

	public static final byte KEY_RIGHT_SOFT = 1;

	public static final byte KEY_UP = 2;

	public static final byte KEY_RIGHT = 3;

	public static final byte KEY_CENTER_FIRE = 4;

	public static final byte KEY_DOWN = 5;

	public static final byte KEY_LEFT = 6;

	public static final byte KEY_BTN4 = 7;

	public static final byte KEY_BTN5 = 8;

	public static final byte KEY_BTN6 = 9;

	public static final byte KEY_BTN7 = 10;

	/**
	 * Indexed by the KEY_ constants, which must stay contiguous from 0 to KEY_BTN7.
	 */
	private boolean[] keyHeld = new boolean[KEY_BTN7 + 1];

	public boolean[] keyPressed = new boolean[KEY_BTN7 + 1];

	private Command activeCommand = null;

	private Command exitCommand = null;

	private int commandIndexA = -1;

	private int activeIndex = -1;

	private static final int COMMAND_STROKE_COLOR = 0;

	private static final int COMMAND_FILL_COLOR = 0xFFFFFF;

	private static final int COMMAND_TEXT_COLOR = 0xFFFFFF;

	private Command backCommand;

	private Command commandBack;

	private Command commandExit;

	private Command commandRetry;

	private Command commandHelp;

	private Command commandMenu;

	private Command commandSlot7;

	private Command commandSlot8;

	private Command commandSlot9;

	private Command pauseCommand;

	private Command commandSlot4;

	private Font font;

	private int level;

	private int chapterIndex;

	private Image arrowImage;

	/**
	 * Each command sets the same key index that commandForIndex maps back to it; both mappings
	 * must change together.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == commandBack) {
			this.keyPressed[KEY_LEFT] = true;
		} else if (command == commandHelp) {
			this.keyPressed[KEY_RIGHT] = true;
		} else if (command == backCommand) {
			this.keyPressed[KEY_UP] = true;
		} else if (command == commandExit) {
			this.keyPressed[KEY_LEFT_SOFT] = true;
		} else if (command == commandMenu) {
			this.keyPressed[KEY_RIGHT_SOFT] = true;
		} else if (command == commandRetry) {
			this.keyPressed[KEY_DOWN] = true;
		} else if (command == commandSlot7) {
			this.keyPressed[KEY_BTN4] = true;
		} else if (command == commandSlot9) {
			this.keyPressed[KEY_BTN6] = true;
		} else if (command == pauseCommand) {
			this.keyPressed[KEY_BTN7] = true;
		} else if (command == commandSlot8) {
			this.keyPressed[KEY_BTN5] = true;
		} else if (command == commandSlot4) {
			this.keyPressed[KEY_CENTER_FIRE] = true;
		}
	}

	private Command commandForIndex(int commandIndex) {
		Command command = this.commandSlot4;
		switch (commandIndex) {
		case KEY_LEFT_SOFT:
			command = this.commandExit;
			break;
		case KEY_RIGHT_SOFT:
			command = this.commandMenu;
			break;
		case KEY_UP:
			command = this.backCommand;
			break;
		case KEY_RIGHT:
			command = this.commandHelp;
			break;
		case KEY_CENTER_FIRE:
			command = this.commandSlot4;
			break;
		case KEY_DOWN:
			command = this.commandRetry;
			break;
		case KEY_LEFT:
			command = this.commandBack;
			break;
		case KEY_BTN4:
			command = this.commandSlot7;
			break;
		case KEY_BTN5:
			command = this.commandSlot8;
			break;
		case KEY_BTN6:
			command = this.commandSlot9;
			break;
		case KEY_BTN7:
			command = this.pauseCommand;
			break;
		}
		return command;
	}

	private void releaseCommand(int commandIndex) {
		if (commandIndex < KEY_LEFT_SOFT) {
			return;
		}
		this.keyPressed[commandIndex] = false;
		this.keyHeld[commandIndex] = false;
		Command command = commandForIndex(commandIndex);
		// Only the slot that holds this command is cleared; the other held command stays.
		if (this.activeCommand == command) {
			this.activeCommand = null;
			this.activeIndex = -1;
		} else if (this.exitCommand == command) {
			this.exitCommand = null;
			this.commandIndexA = -1;
		}
	}

	/**
	 * Index must lie in 0..KEY_BTN7; negative values are ignored. OK-type commands are tracked
	 * apart from all others, so one of each can be held at once.
	 */
	private void pressCommand(int commandIndex) {
		if (commandIndex < KEY_LEFT_SOFT) {
			return;
		}
		Command command;
		if ((command = commandForIndex(commandIndex)) == null) {
			return;
		}
		// The one-shot flag is cleared so a held key is not also read as a fresh press.
		this.keyPressed[commandIndex] = false;
		this.keyHeld[commandIndex] = true;
		if (command.getCommandType() == Command.OK) {
			this.exitCommand = command;
			this.commandIndexA = commandIndex;
		} else {
			this.activeCommand = command;
			this.activeIndex = commandIndex;
		}
	}

	private String resourcePath(String resourceName, short resourceType) {
		StringBuffer path = new StringBuffer("A");
		path.setLength(0);
		path.append("/art/").append(resourceName);
		// Any other type gets no extension.
		switch (resourceType) {
		case RESOURCE_PNG:
			path.append(".png");
			break;
		case RESOURCE_LEVEL_DATA:
			// Each chapter spans 18 levels and the level is zero-based, so chapter 1, level 0
			// gives the number 19.
			path.append(String.valueOf(this.chapterIndex * 18 + (this.level + 1)));
			path.append(".bin");
			break;
		case RESOURCE_ALPHA_MASK:
			path.append(".png");
			break;
		case RESOURCE_PIXEL_DATA:
			path.append(".bin");
			break;
		case RESOURCE_ENEMY:
			path.append(String.valueOf(this.chapterIndex)).append(".bin");
			break;
		case RESOURCE_MAP_TILE:
			path.append(".txt");
			break;
		}
		return path.toString();
	}

	private void fillOrFrameRect(Graphics graphics, int color, int fillMode, int x, int y, int width, int height) {
		graphics.setColor(color);
		// Only mode 1 fills; any other value draws an outline.
		if (fillMode == 1) {
			graphics.fillRect(x, y, width, height);
		} else {
			graphics.drawRect(x, y, width, height);
		}
	}

	/**
	 * menuTitle must hold a null entry after the last title, or the scans run off the array. The
	 * layout is fixed to a 208-pixel-high area and a 96-pixel-wide box.
	 */
	private void drawMenu(Graphics graphics, String[] menuTitle, int selectedIndex) {
		int itemHeight = this.font.getHeight();
		int commandCount = 0;
		int contentHeight = 0;
		// the title list is terminated by a null entry
		for (int titleIndex = 0; menuTitle[titleIndex] != null; titleIndex++) {
			commandCount++;
		}
		contentHeight = itemHeight + 3;
		// One extra row is added beyond the titles, with at least two rows in all. With font
		// height 12 and two titles, contentHeight is 15, there are 3 rows, and top = (208 - 45) /
		// 2 + 10 = 91.
		if (++commandCount < 2) {
			commandCount = 2;
		}
		int top = (208 - contentHeight * commandCount) / 2 + 10;
		fillOrFrameRect(graphics, COMMAND_STROKE_COLOR, 1, 42, top - 9 + 1, 96 - 1,
				commandCount * contentHeight + 15 - 1);
		graphics.setColor(COMMAND_TEXT_COLOR);
		for (int i = 0; menuTitle[i] != null; i++) {
			// 0x11 is HCENTER | TOP, so each title is centred on x = 88.
			graphics.drawString(menuTitle[i], 88, top + (i + 1) * contentHeight, 0x11);
		}
		fillOrFrameRect(graphics, COMMAND_FILL_COLOR, 1, 43, top - 7, 96 - 3, 14);
		// 0x18 is TOP | RIGHT, so the arrow image's right edge sits at x = 128.
		graphics.drawImage(this.arrowImage, 128, top - 7, 0x18);
	}

	/**
	 * Draws one of eight arrows (arrowIndex 0 to 7) moved step times along its step direction; any
	 * higher index runs past arrowData. For arrowIndex 1, step 2 and origin (0,0), the shaft runs
	 * from (10,6) to (14,2).
	 */
	public final void drawArrow(int arrowIndex, int step, Graphics arrowGraphics, int originX, int originY) {
		// six values per arrow: base x/y, tip offset x/y, step direction x/y
		int[] arrowData = new int[] { 8, 10, 0, 4, 0, -4, 2, 14, 4, -4, 4, -4, 2, 8, 4, 0, 4, 0, 2, 2, 4, 4, 4, 4, 8, 2,
				0, 4, 0, 4, 10, 6, 4, -4, -4, 4, 10, 8, 4, 0, -4, 0, 10, 10, 4, 4, -4, -4 };
		int[] points = new int[8];
		int wingEndY = 0;
		int wingEndX = 0;
		int wingStartY = 0;
		int wingStartX = 0;
		int dataOffset = arrowIndex * 6;
		int baseX = arrowData[dataOffset++];
		int baseY = arrowData[dataOffset++];
		int tipX = arrowData[dataOffset++];
		int tipY = arrowData[dataOffset++];
		int endX = arrowData[dataOffset++];
		int endY = arrowData[dataOffset];
		int startX = baseX + originX;
		int startY = baseY + originY;
		int midX = startX + step * endX;
		int midY = startY + step * endY;
		int finalX = midX + tipX;
		int finalY = midY + tipY;
		switch (arrowIndex) {
		case 0:
			wingStartX = midX - 1;
			wingEndX = midX + 1;
			wingStartY = wingEndY = midY + 1;
			break;
		case 1:
		case 3:
			wingStartX = finalX - 1;
			wingStartY = finalY;
			wingEndX = finalX;
			wingEndY = finalY - 1;
			break;
		case 2:
			wingStartY = midY - 1;
			wingEndY = midY + 1;
			wingStartX = wingEndX = finalX - 1;
			break;
		case 4:
			wingStartX = midX - 1;
			wingEndX = midX + 1;
			wingStartY = wingEndY = finalY - 1;
			break;
		case 5:
		case 7:
			wingStartX = midX + 1;
			wingStartY = midY;
			wingEndX = midX;
			wingEndY = midY + 1;
			break;
		case 6:
			wingStartY = midY - 1;
			wingEndY = midY + 1;
			wingStartX = wingEndX = midX + 1;
			break;
		}
		points[0] = midX;
		points[1] = midY;
		points[2] = finalX;
		points[3] = finalY;
		points[4] = wingStartX;
		points[5] = wingStartY;
		points[6] = wingEndX;
		points[7] = wingEndY;
		arrowGraphics.drawLine(points[0], points[1], points[2], points[3]);
		// Arrows 2 and 6 have a horizontal shaft, so they are thickened one pixel downward; all
		// others are thickened one pixel to the right.
		if (arrowIndex != 2 && arrowIndex != 6) {
			arrowGraphics.drawLine(points[0] + 1, points[1], points[2] + 1, points[3]);
			if (arrowIndex == 5) {
				arrowGraphics.drawLine(points[4] + 1, points[5], points[6], points[7] - 2);
				return;
			}
			if (arrowIndex == 7) {
				arrowGraphics.drawLine(points[4], points[5], points[6], points[7] + 1);
				return;
			}
			if (arrowIndex == 1) {
				arrowGraphics.drawLine(points[4], points[5], points[6] + 1, points[7] + 2);
				return;
			}
			arrowGraphics.drawLine(points[4], points[5], points[6] + 1, points[7]);
		} else {
			arrowGraphics.drawLine(points[0], points[1] + 1, points[2], points[3] + 1);
			arrowGraphics.drawLine(points[4], points[5], points[6], points[7] + 1);
		}
	}

}
