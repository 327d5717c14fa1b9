/*
 * Runs the whole game on one full-screen canvas and its worker thread. It unpacks the resource
 * files, keeps the character in stateTables, interprets the bytecode story script, and draws
 * menus, text pages and dice battles. Text is built as glyph codes in buffer and closed into rows
 * recorded in entryEnds and entryFlags, while selectable items go into itemRows and itemValues;
 * choose and runMenu draw those rows into backImage, which paint copies into a tiled frame. The
 * run loop executes block nextBlock with runBlock, lets the player pick an item with choose, and
 * hands its value to runEvent, which usually sets the next block. Input reaches the worker through
 * waitKey, which blocks until keyPressed or setCommand notifies it.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends FullCanvas implements Runnable {
	/**
	 * Holds the text being laid out as glyph codes. Values below glyphCount are glyphs, -1 is a
	 * stretchable break two pixels wide, and values at or above glyphCount are item markers drawn
	 * as 12-pixel icons. appendByte doubles the array when it is full.
	 */
	public byte[] buffer = new byte[1000];
	/**
	 * End offset in buffer of each laid-out row. Row i spans from getRowStart(i) up to
	 * entryEnds[i], so rows are stored back to back without gaps.
	 */
	public short[] entryEnds = new short[100];
	/**
	 * Layout tag of each row as read by drawRowText: 0 left-aligned, 1 justified across its breaks,
	 * 2 centred, 3 one 12-pixel slice of a picture.
	 */
	public byte[] entryFlags = new byte[100];
	/**
	 * For each selectable item, the number of rows already closed when pushItem was called, which
	 * is the row its marker sits on; choose scrolls that row into view.
	 */
	public final short[] itemRows = new short[100];
	/**
	 * The value choose returns for each item. runBlock stores the script offset of the command
	 * that made the item, so runEvent can read that command again.
	 */
	public final short[] itemValues = new short[100];
	/**
	 * Shared input for readBlobTable and readRefTable. Field initializers run in textual order, so
	 * this must stay above strings, which is read from it at once.
	 */
	DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream(
			"/strings.dat"));
	/**
	 * Indexed string table read straight from the stream. labels, optionGroups, columnTitles and
	 * introTexts index into it, so they must be declared after it.
	 */
	public byte[][] strings = readBlobTable();
	public byte[][] iconTable;
	public byte[][][] menuTexts;
	public byte[][][] optionTexts;
	public final byte[][] labels = { strings[0x00], strings[0x01],
			strings[0x02], strings[0x03], strings[0x04], strings[0x05],
			strings[0x06] };
	public final Image[] labelImages = new Image[labels.length];
	public boolean ready;
	/**
	 * State of nextRandom. It is saved and restored with the game, so a restored game draws the
	 * same numbers.
	 */
	public long seed;
	public GameMidlet host;
	public Date date = new Date();
	public Calendar calendar = Calendar.getInstance();
	public int bufferLength;
	public int entryCount;
	public int itemCount;
	public byte[] variables;
	/**
	 * Pairs of bytes: a variable index whose non-zero value makes the entry visible in inventory
	 * group 4, then the dialog id shown for it.
	 */
	public byte[] keyMap;
	/**
	 * Script block the run loop executes next. Commands 2 and 25 and several runEvent cases
	 * replace it, and a change made while a block runs makes run start the new block without
	 * asking for a choice.
	 */
	public short nextBlock;
	public short delay;
	/**
	 * Triples of block id, bit index into stateTables[2] and point amount. runBlock loads them in
	 * mode 1 and checkEvents pays each one out once.
	 */
	public final short[] eventTable = new short[50];
	public int eventCount;
	/**
	 * Price table read as gridValues[level * 5 + tier], which gives 32 levels of five tiers for
	 * getPrice.
	 */
	short[] gridValues = new short[160];
	/**
	 * Nine groups of four stat ids. The first id of a group is the one resolveAlias and isLocked
	 * look up; the other three are its substitutes, or -1 where unused.
	 */
	byte[] neighbours = new byte[36];
	public final byte[][] optionGroups = { strings[0x1e], strings[0x1f],
			strings[0x20] };
	public byte[] skillData = new byte[63];
	public byte[] classData;
	public byte[] classNames;
	/**
	 * Four 2-bit slot states, packed lowest slot first. The start value 21 is binary 010101, so
	 * slots 0, 1 and 2 start at state 1 and slot 3 at 0.
	 */
	public int flagBits = 21;
	/**
	 * Character state with the fixed layout set by initLevel. 0 is the name glyphs, 1 four bytes
	 * of flag bits, 2 and 7 bit arrays, and 3 and 4 per-stat adjustments for 56 ids. 5 is twenty
	 * inventory slots holding item definition indices or -1, and 6 is three equipped slots holding
	 * inventory positions or -1. The whole table is null while no game is loaded.
	 */
	byte[][] stateTables;
	byte classIndex;
	short experience;
	/**
	 * Points available for buying stats and skills; shiftScores raises them together with
	 * experience, and useSkill spends them.
	 */
	short freePoints;
	int bitCountA;
	int bitCountB;
	/**
	 * Three stat ids for each skill id from 24 up, read at (id - 24) * 3 by maxCount and
	 * showSkillPrompt.
	 */
	byte[] skillIds = new byte[72];
	/**
	 * Per-stat factor for stat ids 11 to 38 used by getBonus: negative values are added to the
	 * shield bonus, others multiply it.
	 */
	byte[] ratios = new byte[28];
	/**
	 * Seven bytes per enemy type, copied into entity offsets 2 to 8 by loadBattle.
	 */
	byte[] enemyData;
	byte[][] itemDefs;
	short[] prices;
	byte[] choices;
	byte[][] dialogs;
	byte[] tokens;
	/**
	 * Working copy of the four score slots during addScore. Each slot holds 0 to 255 and is
	 * weighted 1000, 100, 10 and 1.
	 */
	short[] digitSlots = new short[4];
	boolean running = true;
	/**
	 * Remembered option for each menu kind 7 to 12, restored when that menu opens again. Shop
	 * command 22 resets the entries for kinds 11 and 12.
	 */
	public int[] menuCursors = new int[6];
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int rowStart;
	public int rowWidth;
	/**
	 * Decoded codes at or above this value are not glyphs; they expand through tokens into two
	 * further codes.
	 */
	int escapeBase;
	boolean shiftMode;
	public boolean altMode;
	public boolean invertMode;
	/**
	 * One flag per inventory group, true when the group has nothing to list, so its first slot row
	 * shows a placeholder instead.
	 */
	public boolean[] emptyGroups = new boolean[5];
	public byte[][] columnTitles = { strings[0x45], strings[0x46], strings[0x50], strings[0x51] };
	public int innerWidth;
	public int innerHeight;
	public int rows;
	public Image splash;
	public Image backImage;
	public int width;
	public int height;
	int panelWidth;
	public Image imageTop;
	public Image imageRight;
	public Image imageBoard;
	public Image imageBottom;
	public Image scrollImage;
	public Image[] cornerImages = new Image[3];
	Graphics bufferGraphics;
	public Graphics graphics;
	public int command;
	public int scrollLimit;
	public int labelX;
	/**
	 * x positions of the four number columns of the battle screen, spaced 18 pixels apart and
	 * ending near the right edge.
	 */
	public int[] columnX;
	/**
	 * Scratch 13-byte entity record for the player, filled by writeHeader to show the stats on the
	 * inventory screen.
	 */
	public final byte[] statBuf = new byte[13];
	public Image cursorImage;
	public Image panelImage;
	/**
	 * Palettes indexed by fontMode. getColor and getBackColor swap them for highlighted text, and
	 * modes 2 and 3 have no entry in colorsB.
	 */
	public int[] colorsA = { 0x000000, 0x00007f, 0xff0000, 0x00007f };
	public int[] colorsB = { 0xffffff, 0xffffff };
	public Image[] tiles;
	/**
	 * Seven 12-pixel symbols side by side, drawn from main.dat. Item markers and soft-key symbols
	 * are cut out of it by clipping.
	 */
	public final Image symbolImage = Image.createImage(84, 12);
	public byte[] shopStock;
	public byte[] itemIds;
	/**
	 * The three Huffman tables are indexed by context, which is the last code processChar
	 * returned; see runScript and loadMain.
	 */
	byte[][] huffmanCounts;
	byte[][] huffmanSymbols;
	short[][] huffmanLimits;
	DataInputStream script;
	int scriptLength;
	public int glyphCount;
	public byte[] glyphWidths;
	public byte[] glyphX;
	public byte[] glyphY;
	public byte textOffset;
	public byte levelCount;
	public Image[] pictures;
	int buyFactor;
	int sellFactor;
	public int fontMode;
	public int selectedIndex = -1;
	int maxHealth;
	/**
	 * When set, the player's last action, amount and target are repeated without asking.
	 */
	boolean reuse;
	boolean playerTurn;
	boolean canEscape;
	boolean needsRedraw;
	boolean pendingRedraw;
	int lastTarget;
	int lastAction;
	int actionAmount;
	/**
	 * Pieces of the damage formula shown by playAttack, joined with concat; each slot has a fixed
	 * place in the sentence.
	 */
	final byte[][] lineTexts = new byte[0x16][];
	byte[][] introTexts = { strings[0x60], strings[0x61] };
	int turnCount;
	int entityCount;
	/**
	 * Combat records of 13 bytes each, with index 0 the player. Offset 0 is the name dialog id, 1
	 * health, 2 item definition or -1, and 3 initiative. 4 and 5 are the targets for rollAttack and
	 * rollParry, 6 the health bar length, 7 armour subtracted from damage, and 8 flag bits. 9
	 * holds packed dice, 10 a penalty carried into the next roll, and 12 is set once the entity
	 * has been attacked this round.
	 */
	byte[] entities;
	byte[] entityOrder;
	byte[] initiativeOrder;
	/**
	 * Game action of the key currently held, 0 after release; waitKey repeats it.
	 */
	int pendingKey;
	boolean waiting;
	public int moveResult;
	public int lastDamage;
	int lastBar;
	int barEnd;
	/**
	 * On progress row 0 the bar is redrawn only after growing by more than this many pixels.
	 */
	int stepSize = getWidth() / 10;
	public int paintMode = 0;
	public int progress = 0;
	public int scrollPos;
	public int firstShownRow;
	public int scrollHeight;
	/**
	 * Two soft-key label codes, -1 when empty. Entry 0 is drawn at the right and answers key code
	 * -7; entry 1 is drawn at the left and answers -6.
	 */
	final byte[] keyQueue = new byte[2];

	/**
	 * Reads a count byte and then, for each entry, a length byte and that many bytes, so both
	 * counts and lengths range from 0 to 255. Any exception is swallowed and the partly filled
	 * table is returned; if the count itself cannot be read, the result stays null.
	 */
	public final byte[][] readBlobTable() {
		byte[][] result = null;
		try {
			result = new byte[dataStream.read()][];
			for (int i = 0; i < result.length; i++) {
				result[i] = new byte[dataStream.read()];
				dataStream.readFully(result[i]);
			}
			return result;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Each entry is a one-byte index into strings and shares that array. An index past the end of
	 * strings leaves the entry null, which drawCell checks for item option labels.
	 */
	public byte[][] readRefTable() throws Exception {
		byte[][] result = new byte[dataStream.read()][];
		for (int i = 0; i < result.length; i++) {
			int n = dataStream.read();
			if (n < strings.length)
				result[i] = strings[n];
		}
		return result;
	}

	public byte[][][] readTables(int count) throws Exception {
		byte[][][] tables = new byte[count][][];
		for (int i = 0; i < tables.length; i++)
			tables[i] = readRefTable();
		return tables;
	}

	/**
	 * The stream sections follow one another: after the strings come the menu titles, seven menu
	 * text tables and three item option tables. The stream is closed only if all of them were
	 * read, and exceptions are ignored so the canvas is still marked ready.
	 */
	public GameCore(GameMidlet host) {
		this.host = host;
		try {
			iconTable = readRefTable();
			menuTexts = readTables(7);
			optionTexts = readTables(3);
			this.dataStream.close();
		} catch (Exception e) {
		}
		this.ready = true;
		resetTimer();
		// All soft-key label slots start empty.
		for (int i = 0; i < this.keyQueue.length; i++) {
			this.keyQueue[i] = -1;
		}
		width = getWidth();
		height = getHeight();
	}

	public final void resetTimer() {
		seed = System.currentTimeMillis();
	}

	// linear congruential generator, result in [0, limit)
	public final int nextRandom(int limit) {
		// The seed is kept to 32 bits, and its upper 16 bits are scaled by limit as a fraction of
		// 65536. With those bits equal to 32768 and limit 6, the result is 32768 * 6 >>> 16 = 3.
		seed = seed * 1091289595L + 2542161L & 0xffffffffL;
		return ((int) seed >>> 16) * limit >>> 16;
	}

	/**
	 * Appends one code and keeps the open row within innerWidth. rowWidth holds the width of the
	 * open row, which starts at rowStart. When the row overflows, it is closed at its last break,
	 * or just before the new code when there is none.
	 */
	public final void appendByte(byte value) {
		if (bufferLength >= buffer.length) {
			System.gc();
			byte[] newBuffer = new byte[buffer.length * 2];
			System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
			buffer = newBuffer;
			newBuffer = null;
			System.gc();
		}
		buffer[bufferLength] = value;
		rowWidth += itemWidth(value);
		bufferLength++;
		if (rowWidth > innerWidth) {
			// wrap at the last break in the current line, if any
			short i;
			for (i = (short) (bufferLength - 1); i >= rowStart && buffer[i] != -1; i--) {
			}
			// A break was found after the row start. It is removed by shifting the rest left, and
			// the row closes there as justified (tag 1). A break at the very start of the row does
			// not count, since closing there would leave an empty row.
			if (i > rowStart) {
				bufferLength--;
				for (int j = i; j < bufferLength; j++) {
					buffer[j] = buffer[j + 1];
				}
				closeRowAt(i, (byte) 1);
				return;
			}
			// No usable break: the row ends before the code just added, left-aligned, and that
			// code opens the next row. With innerWidth 100 and 98 pixels used, a 5-pixel glyph
			// makes 103 and so moves to a new row.
			closeRowAt((short) (bufferLength - 1), (byte) 0);
		}
	}

	/**
	 * For each of the three equipment kinds, equips the first inventory slot whose item has that
	 * kind, or -1 if there is none. It is called after a new character or a load, because
	 * stateTables[6] must point at inventory positions.
	 */
	public final void equipFirstItems() {
		for (int i = 0; i < stateTables[6].length; i++) {
			stateTables[6][i] = -1;
			for (byte j = 0; j < 20; j++) {
				byte[] item;
				if ((item = getItemDef(j)) != null && item[0] == i) {
					stateTables[6][i] = j;
					break;
				}
			}
		}
	}

	/**
	 * Builds a new character; a cancelled menu or a refused name returns false so handleCommand
	 * can restore the previous state. The first menu sets flag 9, and the second picks a class
	 * whose 72-byte record fills the flag bytes and the starting inventory.
	 */
	public final boolean createHero() {
		initLevel();
		int choice;
		if ((choice = runMenu(5, -1, 2, true)) < 0)
			return false;
		boolean firstChoice = choice == 0;
		setFlagBit(9, firstChoice);
		if ((classIndex = (byte) runMenu(14, -1, this.classData.length / 72, true)) < 0)
			return false;
		System.arraycopy(this.classData, classIndex * 72, stateTables[1], 0,
				stateTables[1].length);
		// The copy into stateTables[1] overwrote the flag bits, so flag 9 is set again from the
		// first choice.
		setFlagBit(9, firstChoice);
		// Bytes 52 to 71 of the class record are the twenty starting inventory slots.
		System.arraycopy(this.classData, classIndex * 72 + 4 + 48, stateTables[5], 0, 20);
		for (int i = 0; i < stateTables[3].length; i++) {
			stateTables[3][i] = 0;
			stateTables[4][i] = 0;
		}
		experience = 0;
		freePoints = experience;
		// The starting score is stat 8 cubed, counted in slot 2. With stat 8 at 4, 64 is added
		// there, worth 640.
		int base = getValue(8);
		addScore(2, base * base * base);
		equipFirstItems();
		if ((stateTables[0] = this.host.askName()) == null) {
			return false;
		}
		// Glyph codes 12 to 40 and 41 to 69 are the two letter cases (see charCode), so this
		// capitalizes the first letter of the name and lowercases the rest.
		for (int j = 0; j < stateTables[0].length; j++) {
			if (j == 0) {
				stateTables[0][j] = shiftDown(stateTables[0][j]);
			} else {
				stateTables[0][j] = shiftUp(stateTables[0][j]);
			}
		}
		// Opens the read-only character sheet.
		handleCommand(1, 0);
		return true;
	}

	/**
	 * Returns the definition of the item equipped in kind 0, 1 or 2, or null when that slot is
	 * empty.
	 */
	byte[] getEquipped(byte kind) {
		return getItemDef(stateTables[6][kind]);
	}

	/**
	 * For an untrained stat (low five bits 0) listed as a key in neighbours, returns whichever of
	 * its three substitutes has the highest trained level, or the stat itself if none beats it.
	 * Callers treat a changed id as a substitute and apply a penalty.
	 */
	byte resolveAlias(byte value) {
		if (lowBits(getValue(value)) == 0) {
			for (int i = 0; i < 9; i++) {
				if (neighbours[i * 4] == value) {
					for (int j = 1; j < 4; j++)
						if ((neighbours[(i * 4 + j)] >= 0)
								&& (lowBits(getValue(neighbours[(i * 4 + j)])) > lowBits(getValue(value)))) {
							value = neighbours[(i * 4 + j)];
						}
					return value;
				}
			}
			return value;
		}
		return value;
	}

	/**
	 * Fills a 13-byte combat record for the player in the layout loadBattle uses for enemies:
	 * health, initiative, the two roll targets, armour and the packed damage dice. Weapon, shield
	 * and armour modify these in turn, and the shield and weapon skill penalty is taken off last.
	 */
	public final void writeHeader(byte[] target) {
		target[0] = -1;
		target[1] = (byte) getValue(9);
		target[3] = (byte) getValue(50);
		byte attack = (byte) getValue(48);
		byte defense = (byte) getValue(49);
		target[9] = 0;
		target[6] = (byte) (getStat(9) + stateTables[4][9]);
		target[7] = 0;
		byte[] weapon = getEquipped((byte) 0);
		byte skill;
		if (weapon != null) {
			target[2] = stateTables[5][stateTables[6][0]];
			// A weapon skill replaced by a substitute costs 2 on the first target and 3 on the
			// second.
			skill = resolveAlias(weapon[8]);
			if (skill != weapon[8]) {
				attack -= 2;
				defense -= 3;
			}
			byte withAttack = (byte) (attack + highBits(getValue(skill)));
			byte withDefense = (byte) (defense + lowOffset(getValue(skill)));
			attack = (byte) (withAttack + weapon[5]);
			defense = (byte) (withDefense + weapon[6]);
			target[3] += weapon[7];
			target[9] = weapon[2];
			// Each full step of weapon[4] by which stat 7 exceeds weapon[3] adds one to the dice
			// bonus in the low five bits. With weapon[3] 14, weapon[4] 3 and stat 7 at 17, that
			// adds 1.
			int steps = (getValue(7) - weapon[3]) / weapon[4];
			if (steps > 0)
				target[9] += steps;
		} else {
			target[2] = -1;
			// 32 packs one die and no fixed bonus, since the die count sits in bits 5 to 7.
			target[9] = 32;
			skill = -1;
		}
		byte[] shield = getEquipped((byte) 1);
		if (shield != null) {
			target[3] -= getSkillBonus(false);
			target[7] += shield[2];
		}
		byte[] armor = getEquipped((byte) 2);
		if (armor != null) {
			target[3] += armor[4];
			int bonus;
			// Armour replaces the second target outright, keeping a one-point bonus if it had
			// reached 15. Flags 3, 7 and 8 then add to it.
			if (defense >= 15) {
				bonus = 1;
			} else {
				bonus = 0;
			}
			attack += armor[2];
			defense = (byte) (bonus + (getValue(49) + armor[3]));
			if (hasFlag(3))
				defense++;
			if (hasFlag(7))
				defense += 2;
			if (hasFlag(8))
				defense += 2;
		}
		// The penalty is split: the first target loses half rounded down and the second half
		// rounded up, so a penalty of 3 takes 1 and 2.
		byte penalty = getBonus(skill, false);
		byte finalAttack = (byte) (attack - penalty / 2);
		byte finalDefense = (byte) (defense - (penalty + 1) / 2);
		target[4] = finalAttack;
		target[5] = finalDefense;
	}

	/**
	 * Base value comes from the class record at offset 4 + id, and ids 9 and 10 also add a rounded
	 * half of some stat sums. For id 9 with stat 6 at 10 and stat 7 at 5, the extra is (20 + 5 +
	 * 1) / 2 = 13.
	 */
	public final int getStat(int id) {
		int result = classData[classIndex * 72 + 4 + id];
		if (id == 9) {
			result += (getValue(6) * 2 + getValue(7) + 1) / 2;
		}
		if (id == 10) {
			result += (getValue(0) + getValue(6) + getStat(5) + 1) / 2;
		}
		return result;
	}

	/**
	 * Ids below 48 come from getStat, 48 to 50 are rounded fifths of stat sums, 51 is a level
	 * derived from experience, and other ids start at 0. Every id below 56 then adds both
	 * adjustment tables, so score slots 52 to 55 live entirely in those tables.
	 */
	int getValue(int id) {
		int result;
		if (id >= 0 && id < 48) {
			result = getStat(id);
		} else {
			switch (id) {
			case 48:
				result = divideRound(getValue(0) + getValue(5) + getValue(7), 5);
				break;
			case 49:
				result = divideRound(getValue(2) + getValue(5) + getValue(7), 5);
				break;
			case 50:
				result = divideRound(getValue(0) * 2 + getValue(2) + getValue(5), 5);
				break;
			case 51:
				// The level is the smallest n with (n + 1) * n * 50 above experience. With 250
				// experience, n = 1 gives 100 and n = 2 gives 300, so the level is 2.
				for (result = 1; (result + 1) * result * 50 <= experience; result++) {
				}
				break;
			default:
				result = 0;
				break;
			}
		}
		if (id < stateTables[3].length)
			result += stateTables[3][id] + this.stateTables[4][id];
		return result;
	}

	/**
	 * Combines score slots 52 to 55 as thousands, hundreds, tens and units. Slots can exceed 9, so
	 * slot values 0, 1, 12 and 3 give 223.
	 */
	int readScore() {
		int result = 0;
		int factor = 1;
		for (int id = 55; id >= 52; id--) {
			result += (getValue(id) & 0xFF) * factor;
			factor *= 10;
		}
		return result;
	}

	/**
	 * For ids 52 to 55, returns the score truncated to that slot's weight: 52 divides by 1000, 53
	 * by 100, 54 by 10, and 55 returns it whole. A score of 1234 read as 53 gives 12. Other ids
	 * pass to getValue.
	 */
	int readSetting(int id) {
		int result;
		if (id >= 52 && id < 56) {
			result = readScore();
			for (int i = 3; i > id - 52; i--)
				result /= 10;
			return result;
		}
		result = getValue(id);
		return result;
	}

	/**
	 * Bytes needed for count bits, always at least one: 9 bits need 2 bytes, and 0 still gives 1
	 * because -1 / 8 truncates to 0.
	 */
	public final byte[] newBitArray(int count) {
		return new byte[(count - 1) / 8 + 1];
	}

	/**
	 * Slot n occupies bits 2n and 2n + 1; with flagBits 21, slot 2 reads 21 >> 4 & 3 = 1.
	 */
	public int getSlotState(int slot) {
		return flagBits >> (slot << 1) & 0x3;
	}

	public void setSlotState(int slot, int state) {
		flagBits &= ~(3 << (slot << 1));
		flagBits |= (state & 0x3) << (slot << 1);
	}

	/**
	 * Dialog ids are read as unsigned bytes, 0 to 255.
	 */
	byte[] getDialog(byte value) {
		return dialogs[value & 0xFF];
	}

	public final void setVariable(int index, byte value) {
		variables[index] = value;
	}

	/**
	 * Each class has two dialog ids, and the second is used when flag 9 is clear. The first glyph
	 * of the shared dialog array is recased in place, so each caller sets the case it needs.
	 */
	byte[] getClassName(int classId, boolean capitalized) {
		int index = classId * 2;
		if (!hasFlag(9))
			index++;
		byte[] result = getDialog(classNames[index]);
		if (capitalized) {
			result[0] = shiftDown(result[0]);
		} else {
			result[0] = shiftUp(result[0]);
		}
		return result;
	}

	/**
	 * Maps an inventory position to its item definition, or null for a negative position or an
	 * empty slot.
	 */
	byte[] getItemDef(byte id) {
		byte slot;
		if ((id >= 0) && ((slot = stateTables[5][id]) >= 0))
			return itemDefs[slot];
		return null;
	}

	/**
	 * The operand follows in the stream; op 0 is logical not and op 1 is negation.
	 */
	int evaluateUnary(int op) throws Exception {
		int value = readExpression();
		switch (op) {
		case 0:
			return value == 0 ? 1 : 0;
		case 1:
			return -value;
		default:
			return 0;
		}
	}

	/**
	 * Both operands are read in order before the operation, prefix style. Comparisons and logic
	 * yield 1 or 0, with 12 meaning and and 13 meaning or; division by zero throws to the caller.
	 */
	int evaluateBinary(int op) throws Exception {
		int first = readExpression();
		int second = readExpression();
		switch (op) {
		case 2:
			return first * second;
		case 3:
			return first / second;
		case 4:
			return first + second;
		case 5:
			return first - second;
		case 6:
			return first < second ? 1 : 0;
		case 7:
			return first > second ? 1 : 0;
		case 8:
			return first == second ? 1 : 0;
		case 9:
			return first <= second ? 1 : 0;
		case 10:
			return first >= second ? 1 : 0;
		case 11:
			return first != second ? 1 : 0;
		case 12:
			return first != 0 && second != 0 ? 1 : 0;
		case 13:
			return first == 0 && second == 0 ? 0 : 1;
		default:
			return 0;
		}
	}

	/**
	 * Subtype 0 sums count six-sided dice and subtype 1 sums count twenty-sided dice, with count
	 * read as a byte. Subtype 2 indexes choices by an expression, and 5 to 7 count inventory items
	 * of kinds 0 to 2.
	 */
	int evaluateLookup(int kind) throws Exception {
		switch (kind) {
		case 0: {
			int count = script.read();
			int total = 0;
			for (int k = 0; k < count; k++) {
				total += nextRandom(6) + 1;
			}
			return total;
		}
		case 1: {
			int count = script.read();
			int total = 0;
			for (int k = 0; k < count; k++) {
				total += nextRandom(20) + 1;
			}
			return total;
		}
		case 2:
			return choices[readExpression()];
		case 3:
			return moveResult;
		case 4:
			return turnCount;
		case 5:
		case 6:
		case 7: {
			int total = 0;
			for (int k = 0; k < 20; k++) {
				byte[] item;
				if (((item = getItemDef((byte) k)) != null)
						&& (item[0] == (kind - 5)))
					total++;
			}
			return total;
		}
		case 8:
			return lastDamage;
		default:
			return 0;
		}
	}

	/**
	 * The id byte is always consumed, even for kinds that return 0, so the stream stays aligned.
	 * Kind 3 reads the health of entity id, or 0 outside a battle.
	 */
	int evaluateVariable(int kind) throws Exception {
		byte id = script.readByte();
		switch (kind) {
		case 0:
			return variables[id];
		case 1:
			return readSetting(id);
		case 3:
			if (entities != null)
				return entities[(id * 13 + 1)];
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Decodes one prefix-encoded expression. An even token is a literal token / 2, from 0 to 127.
	 * An odd token carries an operator in bits 1 to 4 and, for operators 14 and 15, a subtype in
	 * bits 5 to 7. Token 10 is the literal 5; token 11 is operator 5, which subtracts the next two
	 * expressions.
	 */
	int readExpression() throws Exception {
		int token = script.read();
		if ((token & 0x1) == 0) {
			return token >> 1;
		}
		int operator = token >> 1 & 0xF;
		if ((operator >= 0) && (operator <= 1)) {
			return evaluateUnary(operator);
		}
		if ((operator >= 2) && (operator <= 13)) {
			return evaluateBinary(operator);
		}
		int subtype = token >>> 5;
		if (operator == 14) {
			return evaluateLookup(subtype);
		}
		return evaluateVariable(subtype);
	}

	/**
	 * Ids 52 to 55 go to addScore at that slot; other ids add to adjustment table 3 when target is
	 * 0, or table 4 when it is 1. For stat 9 in table 3, the entry is kept at or below 0 and
	 * raised until getValue(9) is not negative. If getValue(9) would be -3, the entry goes up by
	 * 3.
	 */
	public final void adjustStat(int target, int id, int change) {
		if ((id >= 52) && (id < 56)) {
			addScore(id - 52, change);
		} else {
			stateTables[(3 + target)][id] += change;
			if ((target == 0) && (id == 9)) {
				if (stateTables[(3 + target)][id] > 0) {
					stateTables[(3 + target)][id] = 0;
				}
				int o = getValue(9);
				if (o < 0)
					stateTables[(3 + target)][id] -= o;
			}
		}
	}

	/**
	 * Adds amount across the four slots from the 1000 slot down, each slot capped at 255.
	 * saturated tracks whether every slot so far is full. If a slot reaches its cap while an
	 * earlier one still had room and at least one of its units remains, ten of this slot plus the
	 * remainder are added again from the top, moving the excess into the higher slot.
	 */
	public void addDigits(int amount) {
		int slot = 0;
		int mult = 1000;
		boolean saturated = true;
		while (amount > 0 && slot < 4) {
			int count = Math.min(amount / mult, 255 - digitSlots[slot]);
			amount -= mult * count;
			digitSlots[slot] += count;
			if (amount >= mult && !saturated) {
				digitSlots[slot] -= 10;
				addDigits(mult * 10 + amount);
				break;
			}
			saturated = saturated && digitSlots[slot] == 255;
			slot++;
			mult /= 10;
		}
	}

	/**
	 * Takes from the highest slot first, each slot giving at most what it holds, and whatever the
	 * slots cannot cover is dropped. With slots 0, 3, 0, 5 and 250 to remove, the hundreds slot
	 * gives 2, the tens slot nothing and the units slot its 5, so 45 is dropped.
	 */
	public void subtractDigits(int amount) {
		int slot = 0;
		int mult = 1000;
		while ((amount > 0) && (slot < 4)) {
			int k = Math.min(amount / mult, digitSlots[slot]);
			amount -= mult * k;
			digitSlots[slot] -= k;
			slot++;
			mult /= 10;
		}
	}

	/**
	 * target is the slot in which one unit of change counts: slot 3 holds units and slot 1
	 * hundreds, so addScore(1, -5) removes 500. The slots are loaded unsigned from table 4,
	 * adjusted, and written back.
	 */
	public final void addScore(int target, int change) {
		for (; target < 3; target++)
			change *= 10;
		for (int n = 0; n < 4; n++) {
			digitSlots[n] = (short) (stateTables[4][(52 + n)] & 0xFF);
		}
		if (change > 0) {
			addDigits(change);
		} else {
			subtractDigits(-change);
		}
		for (int n = 0; n < 4; n++) {
			stateTables[4][(52 + n)] = (byte) digitSlots[n];
		}
	}

	/**
	 * Reads the fields in exactly the order saveState writes them, starting offset bytes into
	 * data; changing either method means changing both.
	 */
	public final void loadState(byte[] data, int offset, boolean headerOnly) throws Exception {
		DataInputStream s = new DataInputStream(
				new ByteArrayInputStream(data));
		s.skip(offset);
		nextBlock = s.readShort();
		if (headerOnly) {
			s.readLong();
		} else {
			this.seed = s.readLong();
			stateTables[0] = new byte[s.read()];
			s.read(stateTables[0]);
			s.read(stateTables[1], 0, 2);
			flagBits = s.readByte();
			classIndex = s.readByte();
		}
		experience = s.readShort();
		freePoints = s.readShort();
		s.read(stateTables[1], 2, 2);
		for (int i = 2; i < 8; i++)
			s.read(stateTables[i]);
		s.read(variables);
		s.close();
	}

	public final void shiftScores(short amount) {
		experience += amount;
		freePoints += amount;
	}

	/**
	 * Rounds value / divisor to the nearest integer, halves up, by doubling first. 12 / 5 gives
	 * (24 / 5 + 1) >> 1 = 2, and 13 / 5 gives 3.
	 */
	byte divideRound(int value, int divisor) {
		return (byte) ((value << 1) / divisor + 1 >> 1);
	}

	/**
	 * Puts item definition kind into the first free slot. With all 20 slots full, it shows a
	 * message and lets the player pick a slot to overwrite; cancelling returns false and changes
	 * nothing.
	 */
	boolean addItem(byte kind) {
		int k = -1;
		for (int i = 0; i < 20; i++) {
			if (stateTables[5][i] == -1) {
				k = i;
				break;
			}
		}
		if (k < 0) {
			pushBytes(strings[0x37]);
			pushBytes(getDialog(itemDefs[kind][1]));
			pushBytes(strings[0x38]);
			pushItem((short) 0);
			closeRow((byte) 0);
			choose(1, 0);
			k = runMenu(17, -1, 20, true);
		}
		if (k >= 0) {
			// Clearing first also unequips whatever used that slot.
			removeItem((byte) k);
			stateTables[5][k] = kind;
			return true;
		}
		return false;
	}

	/**
	 * Empties the slot and drops any equipment entry that still points at it.
	 */
	public final void removeItem(byte slot) {
		stateTables[5][slot] = -1;
		for (int i = 0; i < stateTables[6].length; i++)
			if (slot == stateTables[6][i]) {
				stateTables[6][i] = -1;
			}
	}

	/**
	 * Serializes the character in the order loadState reads it. The fields are block, random seed,
	 * name, first two flag bytes, slot states, class, points, last two flag bytes, tables 2 to 7
	 * and the variables.
	 */
	byte[] saveState() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(bytes);
		s.writeShort(nextBlock);
		s.writeLong(this.seed);
		s.writeByte(stateTables[0].length);
		s.write(stateTables[0]);
		s.write(stateTables[1], 0, 2);
		s.writeByte(flagBits);
		s.writeByte(classIndex);
		s.writeShort(experience);
		s.writeShort(freePoints);
		s.write(stateTables[1], 2, 2);
		for (int i = 2; i < 8; i++)
			s.write(stateTables[i]);
		s.write(variables);
		byte[] data = bytes.toByteArray();
		s.close();
		return data;
	}

	/**
	 * Thread body: loads data and fonts, shows the splash pictures, then the main menu with the
	 * framed screen (paint mode 3). Each loop pass runs nextBlock; when the block did not jump
	 * elsewhere, the player picks an item and runEvent executes it. Any exception is reported
	 * through the host, and the application ends afterwards in every case.
	 */
	public final void run() {
		try {
			loadMain();
			loadImages();
			backImage = Image.createImage(innerWidth, innerHeight);
			graphics = backImage.getGraphics();
			this.paintMode = 3;
			runMenu(0, 0, menuTexts[0].length, true);
			while (running) {
				System.gc();
				clearScreen();
				repaint();
				serviceRepaints();
				if (checkEvents(nextBlock)) {
					// Soft-key label 1 lets the player open the main menu from inside choose.
					pushKeyQueue((byte) 1);
					int next = choose(1, 0);
					clearKey((byte) 1);
					runEvent(next);
				}
			}
		} catch (Exception e) {
			this.host.showError(e.toString());
		}
		host.destroyApp(true);
	}

	/**
	 * Adds a selectable line: a marker for the item value, a break, the text, and a row end.
	 */
	public final void pushChoice(short value, byte[] message) {
		pushItem(value);
		pushCode(255);
		pushBytes(message);
		closeRow((byte) 0);
	}

	/**
	 * Sets the soft-key labels for a menu kind. Label 0, which setCommand turns into back (-3), is
	 * left out for kinds 20 and 16 and for the main menu when no text is pending. Kinds 7 to 9 get
	 * the toggle label, shown as 3 or 4 depending on altMode, and list kinds 2, 11, 12 and 17 get
	 * label 2 for item details.
	 */
	public final void refreshMenu(int id, boolean canCancel) {
		if ((id != 20) && (id != 16) && ((id != 0) || (this.bufferLength != 0)))
			pushKeyQueue((byte) 0);
		if (canCancel) {
			if ((id >= 7) && (id <= 9))
				pushKeyQueue(this.altMode ? (byte) 3 : (byte) 4);
			if ((id == 2) || (id == 11) || (id == 12) || (id == 17))
				pushKeyQueue((byte) 2);
		}
	}

	/**
	 * Removes every label refreshMenu may have added, whatever the kind.
	 */
	public final void clearMenu(int id, boolean canCancel) {
		clearKey((byte) 0);
		clearKey((byte) 3);
		clearKey((byte) 4);
		clearKey((byte) 2);
	}

	/**
	 * Generic menu loop. Row heights come from getOptionRows (0 hides an option), the header from
	 * drawHeader, and the cells from drawCell. With canCancel, a cursor moves over options and FIRE
	 * either returns the option or, when switchValue is not -1, passes it to handleCommand and
	 * stays open while that returns 0 or more; without it the list only scrolls. Returns the
	 * chosen option, -1 on back, the command result, or 0 when nothing is visible.
	 */
	public final int runMenu(int kind, int switchValue, int count, boolean canCancel) {
		int value = 0;
		// Start option: 4 in the main menu once a game exists, 2 in menu 16, and the remembered
		// cursor for kinds 7 to 12.
		if ((kind == 0) && (this.stateTables != null))
			value = 4;
		if (kind == 16)
			value = 2;
		if ((kind >= 7) && (kind <= 12)) {
			value = menuCursors[(kind - 7)];
		}
		int result = 0;
		byte[] heights = new byte[count];
		boolean active = true;
		int shownOffset = 0;
		int cursor = 0;
		// Each outer pass rebuilds the layout from scratch, because commands and the toggles can
		// change which options are visible.
		while (active) {
			int w = innerWidth;
			int h = innerHeight - 12;
			setViewport(0, 0, w, h);
			fillRect(0, 0, w, h, 16777215);
			int headerRows = getHeaderRows(kind);
			if ((kind >= 7) && (kind <= 9))
				headerRows++;
			// Header rows are 12 pixels each; kinds 7 to 9 add one more for the option line drawn
			// by drawOption.
			int rowOffset = 12 * headerRows;
			int listHeight = h - 12 * headerRows;
			int visibleRows = listHeight / 12;
			drawHeader(kind);
			int nonEmpty = 0;
			int totalHeight = 0;
			setViewport(0, rowOffset, w, listHeight);
			for (int i = 0; i < count; i++) {
				if ((heights[i] = getOptionRows(kind, i)) != 0)
					nonEmpty++;
				totalHeight += heights[i];
			}
			if (nonEmpty <= 0)
				break;
			// Moves the cursor off hidden options, first backwards and then forwards.
			if (canCancel) {
				for (; value > 0 && heights[value] == 0; value--) {
				}
				for (; heights[value] == 0; value++) {
				}
			}
			setScroll(totalHeight - visibleRows);
			refreshMenu(kind, canCancel);
			int old = -1;
			// old is the option drawn as selected on the last pass, and -1 forces every visible
			// row to be drawn. Ending a pass with old at -1 returns to the outer loop for a full
			// rebuild. cursor is the first visible row, counted in rows.
			do {
				if ((kind >= 7) && (kind <= 9) || kind == 15) {
					int optionY = (headerRows - 1) * 12;
					setViewport(0, 0, w, h);
					fontMode = 0;
					paintRow(0, optionY, w, 12, false);
					drawOption(kind, value, optionY);
					setViewport(0, rowOffset, w, listHeight);
				}
				// Scrolls the rows already drawn by the change of cursor, so only rows that came
				// into view need redrawing.
				shiftRows(headerRows, visibleRows, shownOffset - cursor);
				shownOffset = cursor;
				firstShownRow = shownOffset;
				int rowPos = -cursor;
				int i = 0;
				// Finds the option covering the top row. With heights 1, 2, 1 and cursor 2, rowPos
				// goes -2, -1, 1, so i ends at option 1 and y is -12, one row above the view.
				for (; rowPos <= 0 && i < count; rowPos += heights[i++]) {
				}
				i--;
				int y = (rowPos - heights[i]) * 12;
				// If the selected option lies above the view, scroll up one row, or by its hidden
				// part when it is only cut off, and draw again.
				if (canCancel) {
					if (i > value) {
						cursor--;
						continue;
					}
					if (i == value && y < 0) {
						cursor += y / 12;
						continue;
					}
				}
				int lastItem = 0;
				for (; i < count && y < listHeight; i++) {
					boolean selected = canCancel && i == value;
					// On full redraws every option is drawn; after that only the old and new
					// selection, unless the list is scroll-only.
					if (heights[i] != 0
							&& (old < 0 || canCancel && old != value && (selected || i == old) || !canCancel)) {
						fontMode = 0;
						setViewport(0, rowOffset, w, listHeight);
						paintRow(0, y, w, 12 * heights[i], selected);
						drawCell(kind, i, y, selected);
					}
					y += heights[i] * 12;
					lastItem = i;
				}
				// Likewise, scroll down until the selected option fits.
				if (canCancel) {
					if (heights[value] == 0) {
						continue;
					}
					if (lastItem < value) {
						cursor++;
						continue;
					}
					if (lastItem == value && y > listHeight) {
						cursor += (y - listHeight) / 12;
						continue;
					}
				}
				old = value;
				repaint();
				serviceRepaints();
				// Key values are Canvas game actions (1 up, 2 left, 5 right, 6 down, 8 fire) or
				// the negative commands from setCommand.
				int key = waitKey();
				if (key < 0) {
					if (key == -2) {
						// Details: the item comes from the inventory slot for kinds 17 and 12,
						// from the group and slot rows for kind 2, and is the option itself
						// otherwise, as in the shop list. Kind 0x1500 | item shows it through the
						// type 21 branches of the drawing methods.
						int item;
						if (kind != 17 && kind != 12) {
							if (kind == 2) {
								// Kind 2 has 21 rows per group, a heading then 20 slot rows, so
								// option 44 is group 2, slot 1.
								int group = value / 21;
								int slot = value % 21 - 1;
								item = group < 4 && slot >= 0 && !emptyGroups[group] ? stateTables[5][slot] & 0xFF : -1;
							} else {
								item = value;
							}
						} else {
							item = stateTables[5][value] & 0xFF;
						}
						if (item >= 0 && itemDefs[item][0] < optionTexts.length) {
							clearMenu(kind, canCancel);
							runMenu(0x1500 | item, -1, optionTexts[itemDefs[item][0]].length, false);
							old = -1;
							refreshMenu(kind, canCancel);
						}
						continue;
					}
					if (key == -3) {
						active = false;
						old = -1;
						result = -1;
						if ((kind >= 7) && (kind <= 12))
							menuCursors[(kind - 7)] = value;
						continue;
					}
					if (key == -4) {
						this.altMode = !this.altMode;
						old = -1;
					}
					continue;
				}
				switch (key) {
				case UP:
					// Up wraps to the last option; since wrapping jumps, the whole list is
					// redrawn.
					if (canCancel) {
						do {
							if (--value < 0) {
								value += count;
								old = -1;
							}
						} while (heights[value] == 0);
						break;
					}
					if (cursor > 0)
						cursor--;
					break;
				case LEFT:
				case RIGHT:
					if (kind == 8) {
						this.invertMode = !this.invertMode;
						old = -1;
					}
					break;
				case DOWN:
					if (canCancel) {
						do {
							if (++value >= count) {
								value -= count;
								old = -1;
							}
						} while (heights[value] == 0);
						break;
					}
					if (cursor < totalHeight - visibleRows)
						cursor++;
					break;
				case FIRE:
					if (canCancel) {
						if (switchValue != -1) {
							clearMenu(kind, canCancel);
							result = handleCommand(switchValue, value);
							// A command in menu 16 may unload the game, in which case the menu
							// carries on as the main menu.
							if ((kind == 16) && (this.stateTables == null)) {
								kind = 0;
								result = 0;
							}
							active = result >= 0;
							refreshMenu(kind, canCancel);
						} else {
							active = false;
							result = value;
						}
						old = -1;
					}
					break;
				default:
					break;
				}
			} while (old >= 0);
			clearMenu(kind, canCancel);
			setScroll(0);
			fontMode = 0;
		}
		System.gc();
		return result;
	}

	/**
	 * Sets the origin and bounds that paintRow, drawWrapped and drawNumber work in; it only stores
	 * the values, and nothing is clipped here.
	 */
	public final void setViewport(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
	}

	/**
	 * x and y are relative to the viewport, and the fill is shortened so it does not pass the
	 * viewport's right or bottom edge.
	 */
	public final void paintRow(int x, int y, int w, int h, boolean highlighted) {
		int left = clipX + Math.max(x, 0);
		int top = clipY + Math.max(y, 0);
		int visibleWidth = Math.min(clipWidth - x, w);
		int visibleHeight = Math.min(clipHeight - y, h);
		if ((h > 0) && (w > 0))
			fillRect(left, top, visibleWidth, visibleHeight, getBackColor(fontMode, highlighted));
	}

	/**
	 * Closes a row ending at buffer offset length with tag, growing both arrays by doubling. It
	 * then sets the new row start and recomputes rowWidth from the codes already past it, which
	 * is non-zero when appendByte broke a row before its last code.
	 */
	public final void closeRowAt(int length, byte tag) {
		if (entryCount >= entryEnds.length) {
			System.gc();
			short[] newA = new short[entryEnds.length * 2];
			System.arraycopy(entryEnds, 0, newA, 0, entryEnds.length);
			entryEnds = newA;
			newA = null;
			System.gc();
		}
		entryEnds[entryCount] = (short) length;
		if (entryCount >= entryFlags.length) {
			System.gc();
			byte[] newA = new byte[entryFlags.length * 2];
			System.arraycopy(entryFlags, 0, newA, 0, entryFlags.length);
			entryFlags = newA;
			newA = null;
			System.gc();
		}
		entryFlags[entryCount] = tag;
		this.entryCount += 1;
		this.rowStart = length;
		rowWidth = 0;
		for (int k = this.rowStart; k < bufferLength; k++) {
			rowWidth += itemWidth(buffer[k]);
		}
	}

	/**
	 * Closes the open row at the end of the buffer; calling it twice gives an empty row.
	 */
	public final void closeRow(byte tag) {
		closeRowAt(bufferLength, tag);
	}

	/**
	 * Codes 254 and 255 are controls: 254 closes the row and 255 inserts a break. Anything else is
	 * stored as a glyph code.
	 */
	public final void pushCode(int value) {
		if (value == 254)
			closeRow((byte) 0);
		else if (value == 255)
			appendByte((byte) -1);
		else
			appendByte((byte) value);
	}

	/**
	 * Maps a character to a glyph code: digits to 0 to 9, upper case from 12, lower case from 41,
	 * and umlauts and sharp s after the letters, so 'b' gives 42. Unmapped characters give 255,
	 * which pushCode turns into a break.
	 */
	public final int charCode(char c) {
		if ((c >= '0') && (c <= '9'))
			return c - '0';
		if ((c >= 'A') && (c <= 'Z'))
			return c - 'A' + 12;
		if ((c >= 'a') && (c <= 'z'))
			return c - 'a' + 41;
		if (c == 'ß')
			return 70;
		if (c == 'ä')
			return 67;
		if (c == 'ü')
			return 69;
		if (c == 'ö')
			return 68;
		if (c == 'Ä')
			return 38;
		if (c == 'Ü')
			return 40;
		if (c == 'Ö') {
			return 39;
		}
		switch (c) {
		case ':':
			return 71;
		case ',':
			return 72;
		case '.':
			return 73;
		case '/':
			return 74;
		case '?':
			return 75;
		case '+':
			return 10;
		case '-':
			return 11;
		}
		return 255;
	}

	/**
	 * Turns an upper case code (12 to 40) into lower case by adding 29, so 'A' (12) becomes 'a'
	 * (41). The unsigned test checks the range in one comparison, since codes below 12 wrap to
	 * large values.
	 */
	public final byte shiftUp(byte k) {
		return (byte) ((k - 12 & 0xFF) < 29 ? k + 29 : k);
	}

	/**
	 * Reverse of shiftUp: codes 41 to 69 lose 29.
	 */
	public final byte shiftDown(byte k) {
		return (byte) ((k - 41 & 0xFF) < 29 ? k - 29 : k);
	}

	public final void typeChar(char c) {
		pushCode(charCode(c));
	}

	/**
	 * Bytes are read unsigned so that 254 and 255 act as controls in pushCode.
	 */
	public final void pushBytes(byte[] data) {
		for (int i = 0; i < data.length; i++)
			pushCode(data[i] & 0xFF);
	}

	public final void pushText(byte id) {
		pushBytes(getDialog(id));
	}

	/**
	 * Handles one decoded code and returns the code runScript uses as its next Huffman context.
	 * Codes 0 and 1 switch to shift mode. Other codes lose 4 to become glyph codes, with 2 and 3
	 * giving 254 (row end) and 255 (break). In shift mode, lower case glyphs are capitalized until
	 * a non-letter ends it, so code 47 gives 'c' (43) normally and 'C' (14) in shift mode.
	 */
	public final int processChar(int c) {
		int result;
		if (c >= this.escapeBase) {
			// escape codes expand into a pair of further codes
			int k = (c - this.escapeBase) * 2;
			// The first code of the pair is handled only for its output; the second decides the
			// returned context.
			processChar(this.tokens[(k++)] & 0xFF);
			result = processChar(this.tokens[k] & 0xFF);
		} else {
			result = c;
			if (c >= 2) {
				c -= 2;
				if (this.shiftMode) {
					if ((c >= 43) && (c <= 71)) {
						c -= 29;
					} else if (c != 72)
						this.shiftMode = false;
				}
				c -= 2;
				pushCode(c & 0xFF);
			} else {
				this.shiftMode = true;
			}
		}
		return result;
	}

	// decodes a Huffman-packed text page into the line buffer
	public final void runScript(int id, boolean write) {
		// Reads page id into host page buffer 0 and decodes it code by code until code 0. Bits are
		// taken most significant first, and i starts at -1 so the first bit read loads source[0].
		// With write set, row 0 shows a progress bar.
		this.host.loadPage(0, id);
		this.shiftMode = false;
		int i = -1;
		int bits = 0;
		byte value = 0;
		int k = 0;
		byte[] source = this.host.pageData[0];
		if (write) {
			clearRow(0);
		}
		int len = this.host.loadedLengths[0];
		int last = len - 1;
		while (i < len) {
			if (write) {
				drawProgress(0, i, last);
			}
			// Canonical decoding in context k. acc gathers bits while it is below the first code
			// of the current length n. codes tracks where that length's symbols start in
			// huffmanSymbols, which stores symbols longest code first.
			short[] table = this.huffmanLimits[k];
			int codes = this.huffmanSymbols[k].length - this.huffmanCounts[k][0];
			int acc = 0;
			int n = 0;
			while (acc < table[n]) {
				if (--bits < 0) {
					i++;
					bits += 8;
					value = source[i];
				}
				acc = acc << 1 | value >> bits & 0x1;
				codes -= this.huffmanCounts[k][(++n)];
			}
			// The symbol's index is that start plus the code's distance from the first code of its
			// length.
			int token = this.huffmanSymbols[k][(codes + acc - table[n])] & 0xFF;
			if (token <= 0)
				return;
			k = processChar(token);
		}
	}

	/**
	 * Only the units digit; glyph codes 0 to 9 are the digits.
	 */
	public final void pushDigit(int amount) {
		appendByte((byte) (amount % 10));
	}

	/**
	 * Writes digits most significant first by recursing on amount / 10; negative numbers get a '-'
	 * glyph first.
	 */
	public final void pushNumber(int amount) {
		if (amount < 0) {
			typeChar('-');
			amount = -amount;
		}
		if (amount >= 10)
			pushNumber(amount / 10);
		pushDigit(amount);
	}

	/**
	 * Start offset of row index, which is where the previous row ended.
	 */
	public final int getRowStart(int index) {
		return index == 0 ? 0 : Math.abs(entryEnds[(index - 1)]);
	}

	/**
	 * The marker code glyphCount + itemCount lets drawText draw a selectable icon and highlight it
	 * when it matches the selected item.
	 */
	public final void pushItem(short value) {
		appendByte((byte) (glyphCount + itemCount));
		itemRows[this.itemCount] = (short) entryCount;
		itemValues[this.itemCount] = value;
		this.itemCount += 1;
	}

	/**
	 * Writes value as two digit glyphs, tens then units, keeping only the last two digits: 137
	 * gives 3 and 7.
	 */
	public final void putTwoDigits(byte[] result, int position, int value) {
		result[(position + 1)] = (byte) (value % 10);
		result[position] = (byte) (value / 10 % 10);
	}

	/**
	 * Lays a picture out as one row per 12 pixels of its height, each row holding the picture id
	 * and its row number with tag 3. A 30-pixel picture gives 29 / 12 + 1 = 3 rows. A partly
	 * filled row is closed first so the picture starts on its own row.
	 */
	public final void pushIcon(byte id) {
		Image image;
		if ((image = getPicture(id)) != null) {
			int n = (image.getHeight() - 1) / 12 + 1;
			if ((entryCount > 0) && (entryEnds[(entryCount - 1)] != bufferLength))
				closeRow((byte) 0);
			for (byte y = 0; y < n; y++) {
				appendByte(id);
				appendByte(y);
				closeRow((byte) 3);
			}
		}
	}

	/**
	 * Draws codes from start to end. Breaks advance 2 pixels, glyphs use drawChar, and item
	 * markers use drawSmallIcon, highlighted when the marker's item number equals style. Returns
	 * the x after the last code.
	 */
	public final int drawText(int startX, int y, byte[] text, int start, int end,
			int style) {
		int x = startX;
		for (int i = start; i < end; i++) {
			int item = text[i] & 0xFF;
			if (item == 255) {
				x += 2;
			} else if (item < this.glyphCount) {
				x = drawChar(x, y, false, item);
			} else {
				x = drawSmallIcon(x, y, style == item - this.glyphCount);
			}
		}
		return x;
	}

	/**
	 * Draws one laid-out row according to its tag; tag 2 computes a centred x and then shares the
	 * tag 0 code.
	 */
	public final void drawRowText(int y, byte[] text, int start, int end, byte type,
			int selector) {
		int x = 0;
		int breaks = 0;
		int space = this.innerWidth;
		switch (type) {
		case 2:
			x = (this.innerWidth - measureRange(text, start, end)) / 2;
		case 0:
			drawText(x, y, text, start, end, selector);
			break;
		// Justified: the space left after the glyphs is shared across the breaks by cumulative
		// rounding, so the gaps always add up to it. 10 pixels over 3 breaks give gaps of 3, 3 and
		// 4.
		case 1: {
			for (int i = start; i < end; i++) {
				if (text[i] == -1)
					breaks++;
				else {
					space -= itemWidth(text[i]);
				}
			}
			int i = start;
			for (int j = 0; j <= breaks; j++) {
				int k;
				for (k = i; (k < end) && (text[k] != -1); k++) {
				}
				x = drawText(x, y, text, i, k, selector);
				if (j < breaks) {
					x += space * (j + 1) / breaks - space * j / breaks;
				}
				i = k + 1;
			}
			break;
		}
		// Tag 3 draws the whole picture centred and shifted up by its row number, so only the
		// slice for this row falls inside the 12-pixel row.
		case 3: {
			byte picture = text[start];
			byte row = text[(start + 1)];
			Image image = getPicture(picture);
			this.graphics.drawImage(image, (this.innerWidth - image.getWidth()) / 2,
					y - row * 12, Graphics.TOP | Graphics.LEFT);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Clears a 12-pixel row and draws row index if it exists; parity turns justified rows into
	 * left-aligned ones.
	 */
	public final void drawRow(int y, int index, int selector, boolean parity) {
		fillRect(0, y, this.innerWidth, 12, 16777215);
		if (index < this.entryCount) {
			int start = getRowStart(index);
			short end = entryEnds[index];
			byte type = entryFlags[index];
			if ((type == 1) && (parity))
				type = 0;
			drawRowText(y, this.buffer, start, end, type, selector);
		}
	}

	/**
	 * Shows the buffered rows in a window starting height rows down and returns the value of the
	 * chosen item. Type 1 scrolls and picks, type 2 steps between items where they are close
	 * enough, and type 3 only draws and returns -1. Soft-key label 1 opens the main menu, and a
	 * command there that returns -2 ends choose with -1; back ends it with -3. The buffer is
	 * always cleared afterwards.
	 */
	public final int choose(int type, int height) {
		int result = -1;
		int visible = this.rows - height - 1;
		int firstEntry = 0;
		int firstItem = 0;
		int lastEntry = this.entryCount - 1;
		int lastItem = this.itemCount - 1;
		boolean done = false;
		int selected = 0;
		int shownItem = selected;
		int index = 0;
		int shown = -1;
		boolean follow = false;
		setScroll(this.entryCount - visible);
		while (!done) {
			// follow pulls the window so the selected item's row is inside it.
			if (index != shown || follow) {
				if (follow) {
					if (index > this.itemRows[selected])
						index = this.itemRows[selected];
					if (index < this.itemRows[selected] - visible + 1)
						index = this.itemRows[selected] - visible + 1;
					follow = false;
				}
				if (shown >= 0) {
					shiftRows(0, visible, shown - index);
				}
				for (int i = 0; i < visible; i++) {
					// A row is redrawn only when it has newly scrolled in, or when it carries the
					// old or new selected item; shiftRows has already moved the rest.
					if (shown < 0 || i + index < shown || i + index >= shown + visible
							|| selected != shownItem
									&& (shownItem >= 0 && i + index == this.itemRows[shownItem]
											|| i + index == this.itemRows[selected])) {
						drawRow((i + height) * 12, i + index, selected,
								(type != 1) || (getSlotState(2) == 2));
					}
				}
				shownItem = selected;
				shown = index;
				this.firstShownRow = shown;
				repaint();
				serviceRepaints();
			}
			if (type == 3)
				break;
			int key = waitKey();
			// Type 2: up and down become item steps when the neighbouring item's row would still
			// be in the window after one row of scrolling.
			if (type == 2) {
				if ((key == UP) && (shownItem > firstItem)
						&& (shown - 1 <= this.itemRows[(shownItem - 1)]))
					key = LEFT;
				if ((key == DOWN) && (shownItem < lastItem)
						&& (shown + 1 >= this.itemRows[(shownItem + 1)] - visible + 1))
					key = RIGHT;
			}
			if (key < 0) {
				if (key == -1) {
					clearKey((byte) 1);
					setScroll(0);
					result = runMenu(0, 0, menuTexts[0].length, true);
					setScroll(this.entryCount - visible);
					// runMenu returns -1 on back, so choose goes on; -2 from a command becomes -1
					// and ends choose.
					done = ++result < 0;
					pushKeyQueue((byte) 1);
					shown = -1;
					continue;
				}
				if (key == -3) {
					result = key;
					done = true;
				}
				continue;
			}
			// s is the selected item's row relative to the window: 0 while visible, negative
			// above, positive below.
			int s = this.itemRows[selected] - index;
			if ((s >= 0) && (s < visible))
				s = 0;
			switch (key) {
			case UP:
				if (shown > firstEntry) {
					index = shown - 1;
				}
				continue;
			case LEFT:
				if (s < 0) {
					follow = true;
					continue;
				}
				if (shownItem > firstItem) {
					selected = shownItem - 1;
					follow = true;
					continue;
				}
				index = 0;
				continue;
			case RIGHT:
				if (s > 0) {
					follow = true;
					continue;
				}
				if (shownItem < lastItem) {
					selected = shownItem + 1;
					follow = true;
					continue;
				}
				index = Math.max(lastEntry - visible + 1, 0);
				continue;
			case DOWN:
				if (shown <= lastEntry - visible)
					index = shown + 1;
				continue;
			case FIRE:
				// FIRE picks an item only while its row is visible.
				if ((shownItem >= firstItem) && (shownItem <= lastItem) && (s == 0)) {
					result = this.itemValues[shownItem] & 0xFFFF;
					done = true;
					shown = -1;
				}
				continue;
			default:
				continue;
			}
		}
		resetBuffer();
		setScroll(0);
		return result;
	}

	public final void resetBuffer() {
		this.bufferLength = 0;
		this.entryCount = 0;
		this.itemCount = 0;
		this.rowStart = 0;
		this.rowWidth = 0;
	}

	public final void showTitle(byte[] overlayText) {
		clearScreen();
		drawCentered(0, overlayText);
	}

	/**
	 * Number of header rows runMenu reserves for a kind: one title row, a second for kinds 7 to
	 * 12, 15 and 20, and three for inventory kind 2.
	 */
	public final byte getHeaderRows(int kind) {
		byte n = 1;
		if (((kind >= 7) && (kind <= 10)) || ((kind >= 11) && (kind <= 12))
				|| (kind == 20) || (kind == 15))
			n++;
		if (kind == 2) {
			n += 2;
		}
		return n;
	}

	/**
	 * Draws the header of a menu kind: a highlighted centred title, then extra lines for some
	 * kinds. Kind 2 shows two stat summaries from writeHeader. In statBuf[9] the die count sits in
	 * bits 5 to 7 and the bonus in bits 0 to 4, so 69 reads as 2 dice plus 5.
	 */
	public final void drawHeader(int id) {
		byte[] text = null;
		// Kinds from 256 up encode a page type in the high byte and an item definition in the low
		// byte; type 21 shows that item's name.
		int type = id >> 8;
		int rank = id & 0xFF;
		if (type == 0) {
			if (rank < this.iconTable.length)
				text = this.iconTable[rank];
			if (rank == 2) {
				writeHeader(this.statBuf);
				byte[] line = concat(new byte[][] { strings[0x39],
						toDigits(this.statBuf[4]), strings[0x3a],
						toDigits(this.statBuf[5]), strings[0x3b],
						toDigits(this.statBuf[3]), { (byte) charCode(' ') } });
				drawRowText(12, line, 0, line.length, (byte) 1, 0);
				System.gc();
				byte b = this.statBuf[9];
				int dice = b >> 5 & 0x7;
				int range = b & 0x1F;
				byte[] weapon = getEquipped((byte) 0);
				byte[] second = concat(new byte[][] {
						strings[0x3c], toDigits(dice),
						strings[0x3d], toDigits(range), strings[0x3e],
						toDigits(this.statBuf[7]), strings[0x3f],
						toDigits(getBonus(weapon != null ? weapon[8] : (byte) -1, false)),
						{ (byte) charCode(' ') } });
				drawRowText(24, second, 0, second.length, (byte) 1, 0);
				System.gc();
			}
		} else {
			switch (type) {
			case 21:
				text = getDialog(itemDefs[rank][1]);
				break;
			default:
				break;
			}
		}
		if (text != null) {
			fontMode = 1;
			paintRow(0, 0, this.clipWidth, 12, true);
			drawWrapped(0, 0, true, text, (byte) 2);
			fontMode = 0;
		}
		// Kinds 7 to 10 show the free points, 11 and 12 the money (score slot 53), and 20 the
		// battle column headings with the player row.
		if ((id >= 7) && (id <= 10)) {
			drawWrapped(0, 12, false, strings[0x40], (byte) 0);
			drawNumber(this.clipWidth, 12, false, freePoints, (byte) 5);
		}
		if ((id >= 11) && (id <= 12)) {
			drawWrapped(0, 12, false, strings[0x41], (byte) 0);
			drawNumber(this.clipWidth, 12, false, readSetting(53), (byte) 5);
		}
		if (id == 20) {
			drawIcons();
			drawFighter(12, 0, false, false);
			drawCentered(innerHeight - 24, strings[0x42]);
		}
	}

	/**
	 * Draws the extra line of kinds 7 to 9 and 15. For stat menus it shows either the alternative
	 * heading or the legend and the price of the selected stat. The option is first mapped to a
	 * stat id as in drawCell: in kind 7 options 0 and 1 are stats 9 and 10 and option 3 is stat 1,
	 * kind 8 adds 11, and kind 9 adds 24.
	 */
	public final void drawOption(int kind, int id, int y) {
		if ((kind >= 7) && (kind <= 9)) {
			if (this.altMode) {
				drawWrapped(this.clipWidth, y, false, strings[0x43], (byte) 5);
			} else {
				if (kind == 7) {
					drawWrapped(this.clipWidth, y, false, strings[0x44], (byte) 5);
					if (id < 2) {
						id += 9;
					} else
						id -= 2;
				}
				if (kind == 8) {
					drawWrapped(this.clipWidth - 18, y, !this.invertMode,
							strings[0x45], (byte) 5);
					drawWrapped(this.clipWidth, y, this.invertMode,
							strings[0x46], (byte) 5);
					id += 11;
				}
				if (kind == 9) {
					drawWrapped(this.clipWidth, y, false, strings[0x47], (byte) 5);
					id += 24;
				}
				drawWrapped(drawNumber(0, y, false, getPrice(id), (byte) 0) + 2, y, false,
						strings[0x48], (byte) 0);
			}
		}
		// Save slot time stamp written as day-month-year hour:minute:second, two digits each. The
		// month counts from 0, hence + 1.
		if (kind == 15) {
			byte[] data = new byte[17];
			if (host.recordKeys[id] > 0L) {
				date.setTime(host.recordKeys[id]);
				calendar.setTime(date);
				putTwoDigits(data, 0, calendar.get(Calendar.DAY_OF_MONTH));
				data[2] = ((byte) charCode('-'));
				putTwoDigits(data, 3, calendar.get(Calendar.MONTH) + 1);
				data[5] = data[2];
				putTwoDigits(data, 6, calendar.get(Calendar.YEAR));
				data[8] = ((byte) charCode(' '));
				putTwoDigits(data, 9, calendar.get(Calendar.HOUR_OF_DAY));
				data[11] = ((byte) charCode(':'));
				putTwoDigits(data, 12, calendar.get(Calendar.MINUTE));
				data[14] = data[11];
				putTwoDigits(data, 15, calendar.get(Calendar.SECOND));
				drawWrapped(0, y, false, data, (byte) 2);
			}
		}
	}

	/**
	 * Returns how many 12-pixel rows option index of a kind needs, with 0 hiding it. Kinds that
	 * break out of the switch get one row from the final increment; unknown kinds get none.
	 */
	public final byte getOptionRows(int frame, int index) {
		byte f = 0;
		int type = frame >> 8;
		int rank = frame & 0xFF;
		if (type == 0) {
			switch (rank) {
			// The main menu falls into case 16. Option 2 is always hidden here, option 4 is hidden
			// in menu 16, and options 2 to 5 are hidden while no game is loaded.
			case 0:
				if (index == 2) {
					return f;
				}
			case 16:
				if (rank == 16 && index == 4
						|| (this.stateTables == null) && (index >= 2) && (index <= 5)) {
					return f;
				}
				break;
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 9:
			case 17:
			case 20:
				break;
			case 2: {
				// Inventory rows: slot -1 is the group heading and is always shown, and the first
				// slot of an empty group shows its placeholder. Other rows show only items of the
				// group's kind, or, for group 4, key entries whose variable is set.
				int group = index / 21;
				int slot = index % 21 - 1;
				if ((slot >= 0) && ((!this.emptyGroups[group]) || (slot != 0))) {
					if (group < 4) {
						byte[] item = getItemDef((byte) slot);
						if (item == null || item[0] != group) {
							return f;
						}
					} else {
						int pos = slot * 2;
						if (pos >= this.keyMap.length || this.variables[this.keyMap[pos]] == 0) {
							return f;
						}
					}
				}
				return 1;
			}
			case 6:
				// Options come in groups of four, a heading and three choices; only group 0 offers
				// the third choice.
				if (index / 4 != 0 && index % 4 >= 3) {
					return f;
				}
				return (byte) (f + 1);
			case 10:
				return (byte) (drawSkillRow(index, 0, false, false) + 1);
			case 11:
				if (getBit(this.shopStock, index))
					f = 1;
				return f;
			case 12:
				if (stateTables[5][index] != -1)
					f = 1;
				return f;
			// Character sheet, in drawCell's order: a name line, then three equipment lines and
			// four derived stats 48 to 51, each set with an extra row after its third line.
			// Experience follows with two rows, then the four score slots.
			case 13:
				if (index == 0) {
					byte[][] list = { this.stateTables[0], strings[0x49],
							getClassName(classIndex, false) };
					return (byte) (lineCount(clipWidth, concat(list)) + 1);
				}
				if (--index < 3) {
					byte[] item = getEquipped((byte) index);
					if (item != null) {
						byte[][] list = { this.optionGroups[index], strings[0x4a],
								getDialog(item[1]) };
						f = lineCount(clipWidth, concat(list));
					}
					if (index == 2)
						f++;
					return f;
				}
				index -= 3;
				if (index < 4) {
					f = 1;
					if (index == 2)
						f++;
					return f;
				}
				index -= 4;
				if (index == 0) {
					return 2;
				}
				if (--index < 4) {
					f = 1;
				}
				return f;
			case 14:
				return lineCount(clipWidth, getClassName(index, true));
			case 15:
				if (this.host.recordKeys[index] > 0L)
					f = 1;
				return f;
			case 18:
				if ((index > 0) && (this.entities[(index * 13 + 2)] >= 0)) {
					f = 1;
				}
				return f;
			default:
				return f;
			}
			f++;
		} else {
			switch (type) {
			case 21:
				f = 1;
				break;
			default:
				break;
			}
		}
		return f;
	}

	/**
	 * Draws option index of a kind at baseline inside the viewport, with parity marking the
	 * highlighted option. Numbers are right-aligned to the viewport edge, and the viewport is then
	 * narrowed to their left edge so a long label is cut off before it.
	 */
	public final void drawCell(int frame, int index, int baseline, boolean parity) {
		int col = frame >> 8;
		int rank = frame & 0xFF;
		if (col == 0) {
			switch (frame) {
			case 0:
			case 1:
			case 3:
			case 5:
				break;
			case 2: {
				int group = index / 21;
				int slot = index % 21 - 1;
				byte[] item;
				if (slot < 0)
					item = this.menuTexts[frame][group];
				else if ((this.emptyGroups[group]) && (slot == 0))
					item = strings[0x4c];
				else if (group < 4) {
					// Glyph 10 ('+') marks the equipped item and 11 ('-') the others.
					if (group <= 2)
						drawChar(this.clipX + 3, this.clipY + baseline,
								parity, this.stateTables[6][group] == slot ? 10 : 11);
					item = getDialog(getItemDef((byte) slot)[1]);
				} else {
					item = getDialog(this.keyMap[(slot * 2 + 1)]);
				}
				drawWrapped(slot < 0 ? 0 : 12, baseline, parity, item, (byte) 0);
				return;
			}
			case 6: {
				byte[] text = this.menuTexts[frame][index];
				int n = index % 4;
				int group = index / 4;
				if (n != 0)
					drawChar(clipX + 3, clipY + baseline,
							parity, getSlotState(group) == n ? 10 : 11);
				drawWrapped(n == 0 ? 0 : 12, baseline, parity, text, (byte) 0);
				return;
			}
			// Stats menu: options 0 and 1 map to stats 9 and 10, the rest to 0 to 8. In
			// alternative mode the price is shown, in font 2 when it is above the free points.
			// Otherwise the value is shown, in font 1 for a positive and font 2 for a negative
			// temporary adjustment.
			case 7: {
				if (index < 2)
					index += 9;
				else
					index -= 2;
				int value;
				if (this.altMode) {
					value = getPrice(index);
					if (value > freePoints)
						fontMode = 2;
					if (value < 0)
						return;
				} else {
					value = getValue(index);
					if (this.stateTables[3][index] > 0)
						fontMode = 1;
					if (this.stateTables[3][index] < 0)
						fontMode = 2;
				}
				int n = drawWrapped(this.clipWidth, baseline, parity,
						this.altMode && value < 0 ? strings[0x4b] : toDigits(value), (byte) 5);
				fontMode = 0;
				setViewport(clipX, clipY, n, clipHeight);
				drawWrapped(0, baseline, parity, getDialog((byte) index), (byte) 0);
				return;
			}
			case 8: {
				int stat = index + 11;
				int value;
				if (this.altMode) {
					value = getPrice(stat);
					if (value > freePoints)
						fontMode = 2;
					if (value < 0)
						return;
				} else {
					value = getValue(stat);
					if (this.stateTables[3][stat] > 0)
						fontMode = 1;
					if (this.stateTables[3][stat] < 0)
						fontMode = 2;
				}
				int n;
				if (this.altMode) {
					n = drawWrapped(this.clipWidth, baseline, parity,
							value < 0 ? strings[0x4b] : toDigits(value), (byte) 5);
				} else if (index < 12) {
					n = drawNumber(this.clipWidth - 18, baseline, parity, highBits(value), (byte) 5);
					drawNumber(this.clipWidth, baseline, parity, lowOffset(value), (byte) 5);
				} else {
					n = drawNumber(this.clipWidth - 18, baseline, parity, value, (byte) 5);
				}
				fontMode = 0;
				setViewport(clipX, clipY, n, clipHeight);
				drawWrapped(0, baseline, parity, getDialog((byte) stat), (byte) 0);
				return;
			}
			case 9: {
				index += 24;
				int value;
				if (this.altMode) {
					value = getPrice(index);
					if (value > freePoints)
						fontMode = 2;
					if (value < 0)
						return;
				} else {
					value = getValue(index);
					if (this.stateTables[3][index] > 0)
						fontMode = 1;
					if (this.stateTables[3][index] < 0)
						fontMode = 2;
				}
				int n = drawWrapped(this.clipWidth, baseline, parity,
						this.altMode && value < 0 ? strings[0x4b] : toDigits(value), (byte) 5);
				fontMode = 0;
				setViewport(clipX, clipY, n, clipHeight);
				drawWrapped(0, baseline, parity, getDialog((byte) index), (byte) 0);
				return;
			}
			// Skill rows: the name, then a learned marker or the cost, then requirement lines from
			// drawSkillRow.
			case 10: {
				drawWrapped(0, baseline, parity, getDialog(this.skillData[(index * 7)]), (byte) 0);
				if (hasFlag(0 + index)) {
					drawWrapped(this.clipWidth, baseline, parity, strings[0x2], (byte) 5);
				} else {
					short value = getSkillCost(index);
					drawNumber(this.clipWidth, baseline, parity, value, (byte) 5);
				}
				drawSkillRow(index, baseline + 12, true, parity);
				return;
			}
			// Sell list: the inventory slot is turned into its item definition and then priced
			// like the shop list with the sell factor. Only the buy list shows prices above the
			// money in font 2.
			case 12:
				index = this.stateTables[5][index];
			case 11: {
				int n = scalePrice(index, frame == 11 ? this.buyFactor : this.sellFactor);
				if ((frame == 11) && (n > readSetting(53)))
					fontMode = 2;
				drawWrapped(0, baseline, parity, getDialog(itemDefs[index][1]), (byte) 0);
				drawNumber(this.clipWidth, baseline, parity, n, (byte) 5);
				return;
			}
			case 13: {
				if (index == 0) {
					drawWrapped(0, baseline, parity, concat(new byte[][] { this.stateTables[0],
							strings[0x49], getClassName(classIndex, false) }), (byte) 4);
					return;
				}
				if (--index < 3) {
					byte[] item = getEquipped((byte) index);
					if (item != null) {
						drawWrapped(0, baseline, parity, concat(new byte[][] { this.optionGroups[index],
								strings[0x4a], getDialog(item[1]) }), (byte) 4);
					}
					return;
				}
				index -= 3;
				if (index < 4) {
					int k = 48 + index;
					drawWrapped(0, baseline, parity, getDialog((byte) k), (byte) 0);
					if (this.stateTables[3][k] > 0)
						fontMode = 1;
					if (this.stateTables[3][k] < 0)
						fontMode = 2;
					drawNumber(this.clipWidth, baseline, parity, getValue(k), (byte) 5);
					return;
				}
				index -= 4;
				if (index == 0) {
					drawWrapped(0, baseline, parity, strings[0x40], (byte) 0);
					drawNumber(this.clipWidth, baseline, parity, this.experience, (byte) 5);
					return;
				}
				if (--index < 4) {
					int k = index + 52;
					drawWrapped(0, baseline, parity, getDialog((byte) k), (byte) 0);
					drawNumber(this.clipWidth, baseline, parity, getValue(k) & 0xFF, (byte) 5);
				}
				return;
			}
			case 14:
				drawWrapped(0, baseline, parity, getClassName(index, true), (byte) 4);
				return;
			case 15:
				drawWrapped(0, baseline, parity,
						getDialog(this.itemIds[this.host.recordOrder[index]]), (byte) 2);
				return;
			// Menu 16 draws its texts from the main menu table.
			case 16:
				frame = 0;
				break;
			case 17:
				drawWrapped(0, baseline, parity,
						getDialog(itemDefs[stateTables[5][index]][1]), (byte) 0);
				return;
			case 18:
				drawWrapped(0, baseline, parity,
						getDialog(this.itemDefs[entities[index * 13 + 2]][1]), (byte) 0);
				return;
			case 20:
				drawFighter(baseline, entityOrder[index], parity, false);
				return;
			default:
				return;
			}
			drawWrapped(0, baseline, parity, this.menuTexts[frame][index], (byte) 2);
		} else {
			switch (col) {
			// Item details: option labels come from optionTexts for the item's kind, and rows
			// without a label in the kind 0 layout show the item's skill name centred. For kind 0,
			// row 0 shows the packed dice as count and bonus, and row 1 shows item[3] and item[4]
			// joined with '/'.
			case 21: {
				byte[] item = this.itemDefs[rank];
				byte r = item[0];
				byte[] label = this.optionTexts[r][index];
				if (label != null)
					drawWrapped(0, baseline, parity, label, (byte) 0);
				if (r == 0) {
					if (index == 0) {
						byte b = item[2];
						byte[][] parts = { toDigits(b >> 5 & 0x7), strings[0x3d],
								toDigits(b & 0x1F) };
						drawWrapped(this.clipWidth, baseline, parity, concat(parts), (byte) 5);
					} else if (index == 1) {
						byte[][] parts = { toDigits(item[3]), { (byte) charCode('/') },
								toDigits(item[4]) };
						drawWrapped(this.clipWidth, baseline, parity, concat(parts), (byte) 5);
					} else if (label != null) {
						drawNumber(this.clipWidth, baseline, parity, item[3 + index], (byte) 5);
					} else {
						drawWrapped(0, baseline, parity, getDialog(item[8]), (byte) 2);
					}
					System.gc();
					break;
				}
				drawNumber(this.clipWidth, baseline, parity, item[2 + index], (byte) 5);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Glyph codes of a decimal number, with the '-' glyph (code 11) in front when negative: -42
	 * gives 11, 4, 2.
	 */
	public final byte[] toDigits(int value) {
		boolean negative = value < 0;
		int length = 0;
		if (negative) {
			length++;
			value = -value;
		}
		int n = value;
		do {
			length++;
			n /= 10;
		} while (n != 0);
		byte[] number = new byte[length];
		do {
			length--;
			number[length] = (byte) (value % 10);
			value /= 10;
		} while (value != 0);
		if (negative) {
			length--;
			number[length] = (byte) charCode('-');
		}
		return number;
	}

	/**
	 * When y is outside the viewport, nothing is drawn and x comes back unchanged.
	 */
	public final int drawNumber(int x, int y, boolean parity, int value,
			byte type) {
		int result = x;
		if ((y >= 0) && (y < this.clipHeight)) {
			result = drawWrapped(x, y, parity, toDigits(value), type);
			System.gc();
		}
		return result;
	}

	/**
	 * Joins the arrays in order, skipping null entries.
	 */
	public final byte[] concat(byte[][] data) {
		int n = 0;
		for (int k = 0; k < data.length; k++) {
			if (data[k] != null)
				n += data[k].length;
		}
		byte[] result = new byte[n];
		n = 0;
		for (int k = 0; k < data.length; k++)
			if (data[k] != null) {
				System.arraycopy(data[k], 0, result, n, data[k].length);
				n += data[k].length;
			}
		return result;
	}

	/**
	 * Counts the lines text needs at maxWidth, wrapping like drawWrapped tag 4. On overflow it
	 * goes back to the last break when there is one, otherwise it wraps before the code that
	 * overflowed.
	 */
	public final byte lineCount(int maxWidth, byte[] text) {
		byte result = 1;
		int start = 0;
		int end = text.length;
		int sum = 0;
		int k = start;
		int lastBreak = start - 1;
		while (k < end) {
			byte item = text[k];
			if (item < 0)
				lastBreak = k;
			sum += itemWidth(item);
			if (sum > maxWidth) {
				if (lastBreak >= start) {
					k = lastBreak;
				}
				sum = 0;
				result++;
				continue;
			}
			k++;
		}
		return result;
	}

	/**
	 * Draws text in the viewport by tag: 0 is one line cut to fit from startX, 2 is centred, 4
	 * wraps over as many 12-pixel lines as needed with leading breaks skipped, and 5 is
	 * right-aligned to end at startX. Returns the x after the last glyph, or for tag 5 the left
	 * edge: right-aligning a 30-pixel text at 100 draws from 70 and returns 70.
	 */
	public final int drawWrapped(int startX, int y, boolean parity, byte[] text, byte type) {
		int k = 0;
		int end = text.length;
		int x = startX;
		int val = startX;
		while (k < text.length) {
			int width = measureRange(text, k, end);
			if (type == 4) {
				for (; (k < end) && (text[k] < 0); k++) {
				}
				width = measureRange(text, k, end);
				if (measureRange(text, k, end) > this.clipWidth) {
					while (end > k) {
						end--;
						if ((text[end] < 0) && (width <= this.clipWidth)) {
							break;
						}
						width -= itemWidth(text[end]);
					}
				}
				if (end == k) {
					end = text.length;
					for (width = measureRange(text, k, end); width > this.clipWidth; width -= itemWidth(text[end])) {
						end--;
					}
				}
			} else if (type == 0) {
				width += startX;
				for (; (width > this.clipWidth) && (end > 0); end--, width -= itemWidth(text[end])) {
				}
			}
			if ((y >= 0) && (y < this.clipHeight)) {
				if (type == 2) {
					x = (this.clipWidth - width) / 2;
				}
				if (type == 5) {
					x = startX - width;
				}
				val = drawBytes(this.clipX + x, this.clipY + y, parity, text, k, end);
				if (type == 5) {
					val = x;
				}
			}
			y += 12;
			k = end;
			end = text.length;
			// Tag 0 draws only one line.
			if (type == 0)
				k = end;
		}
		return val;
	}

	/**
	 * Executes the command at script offset index, which choose returned for an item made by
	 * runBlock; operands are laid out as runBlock skips them. A command with bit 0x20 carries a
	 * flag id, and that flag is set in stateTables[7] afterwards, so runBlock hides the command
	 * from then on.
	 */
	public final void runEvent(int index) throws Exception {
		script.reset();
		script.skip(index);
		int lastFlag = -1;
		int length = script.available();
		int opcode = script.read();
		if ((opcode & 0x20) != 0) {
			opcode &= 31;
			lastFlag = script.read();
		}
		switch (opcode) {
		case 2:
			nextBlock = script.readShort();
			break;
		case 4:
			showResult(script.readByte(), (byte) readExpression(),
					script.readShort(), script.readShort());
			break;
		case 5:
			// The battle reads its operands from the current stream position. The absolute offset
			// of that position is passed so loadBattle can come back to its trailing expression.
			loadBattle(index + (length - script.available()));
			break;
		case 13:
			// A full inventory that the player declines leaves the command unmarked, so it can be
			// chosen again.
			if (addItem(script.readByte())) {
				nextBlock = script.readShort();
				break;
			}
			lastFlag = -1;
			this.host.loadAutosave();
			break;
		case 15:
			handleCommand(0, 5);
			break;
		case 19:
			runMenu(16, 16, menuTexts[0].length, true);
			break;
		case 20:
			readExpression();
			// Skips the sign byte and the two-byte text target of the matching runBlock command
			// before reading the jump target.
			script.skip(3L);
			readExpression();
			nextBlock = script.readShort();
			break;
		case 22: {
			// Shop: buy and sell price factors in percent, the block to continue with, then one
			// stock bit per item definition.
			this.buyFactor = readExpression();
			this.sellFactor = readExpression();
			short target = script.readShort();
			script.read(this.shopStock);
			menuCursors[4] = 0;
			menuCursors[5] = 0;
			runMenu(3, 3, menuTexts[3].length, true);
			nextBlock = target;
			break;
		}
		default:
			break;
		}
		if (lastFlag >= 0)
			setBit(this.stateTables[7], lastFlag, true);
	}

	/**
	 * Yes/no screen: soft key 5 answers yes (-5) and soft key 6 answers no (-3), while other keys
	 * are ignored.
	 */
	public boolean confirm() {
		setViewport(0, 0, innerWidth, innerHeight);
		clearScreen();
		drawWrapped(0, 0, false, strings[0x4d], (byte) 2);
		drawWrapped(0, 24, false, strings[0x4e], (byte) 4);
		pushKeyQueue((byte) 6);
		pushKeyQueue((byte) 5);
		repaint();
		int k;
		do {
			k = waitKey();
		} while ((k != -5) && (k != -3));
		clearKey((byte) 6);
		clearKey((byte) 5);
		return k == -5;
	}

	/**
	 * Carries out option index chosen in menu kind value and returns what runMenu should do next:
	 * 0 stay open, -1 close, and -2 close every menu and end choose because the game state
	 * changed.
	 */
	public final int handleCommand(int value, int index) {
		switch (value) {
		case 0:
		case 16:
			switch (index) {
			case 0:
			case 1: {
				// New game and load ask for confirmation when a game exists. The old state is kept
				// and restored if the new one is abandoned.
				if ((this.stateTables != null) && (!confirm()))
					break;
				byte[][] saveTables = this.stateTables;
				short savedExperience = this.experience;
				short savedPoints = this.freePoints;
				byte savedClass = this.classIndex;
				if (index == 0 ? createHero() : downloadHero()) {
					host.clearSaves();
					for (int i = 0; i < this.variables.length; i++) {
						this.variables[i] = 0;
					}
					nextBlock = 0;
					return -2;
				}
				this.stateTables = saveTables;
				this.experience = savedExperience;
				this.freePoints = savedPoints;
				this.classIndex = savedClass;
				System.gc();
				break;
			}
			case 2:
				showAbout();
				if (this.host.uploadGame(this.stateTables)) {
					resetBuffer();
					this.stateTables = null;
					this.host.clearSaves();
					closeRow((byte) 0);
					pushBytes(strings[0x4f]);
					pushItem((short) 0);
					closeRow((byte) 2);
					choose(1, 0);
					return -2;
				}
				break;
			case 3:
				runMenu(1, 1, menuTexts[1].length, true);
				return 0;
			case 4:
				return -1;
			case 5:
				return this.host.restoreLatestSlot() ? -2 : 0;
			case 6:
				runMenu(6, 6, menuTexts[6].length, true);
				break;
			case 7:
				this.running = false;
				return -2;
			default:
				break;
			}
			break;
		case 1:
			this.altMode = false;
			this.invertMode = false;
			switch (index) {
			case 0:
				runMenu(13, -1, 13, false);
				break;
			case 1:
				runMenu(7, 7, 10, true);
				break;
			case 2:
				runMenu(8, 8, 13, true);
				break;
			case 3:
				runMenu(9, 9, 24, true);
				break;
			case 4:
				runMenu(10, 10, 9, true);
				break;
			case 5:
				for (int i = 0; i < 5; i++)
					this.emptyGroups[i] = true;
				for (int i = 0; i < 20; i++) {
					byte[] item = getItemDef((byte) i);
					if (item != null)
						this.emptyGroups[item[0]] = false;
				}
				for (int i = 0; i < this.keyMap.length; i += 2) {
					if (this.variables[this.keyMap[i]] != 0) {
						this.emptyGroups[4] = false;
					}
				}
				// 105 rows are five groups of 21, a heading and 20 slots each; emptyGroups marks
				// groups with nothing to list.
				runMenu(2, 2, 105, true);
				break;
			default:
				break;
			}
			break;
		case 2: {
			// Equipment kinds 0 to 2 toggle. An item of kind 3 changes stat 9 and is used up only
			// if the value actually changed.
			int group = index / 21;
			int slot = index % 21 - 1;
			if ((slot >= 0) && (!this.emptyGroups[group])) {
				if (group <= 2) {
					this.stateTables[6][group] = slot == this.stateTables[6][group] ? (byte) -1 : (byte) slot;
					break;
				}
				if (group == 3) {
					int n = getValue(9);
					adjustStat(0, 9, itemDefs[this.stateTables[5][slot]][2]);
					if (n != getValue(9))
						this.stateTables[5][slot] = -1;
				}
			}
			break;
		}
		case 3:
			if (index == 0) {
				runMenu(11, 11, itemDefs.length, true);
				break;
			}
			runMenu(12, 12, this.stateTables[5].length, true);
			break;
		case 6: {
			int option = index % 4;
			if (option != 0)
				setSlotState(index / 4, option);
			break;
		}
		// The fall-through builds a stat id. Menu 9 adds 24 in total, menu 8 adds 11, and every
		// path adds 48 when invertMode is set so useSkill takes the second mode. Menu 7 maps
		// options 0 and 1 to stats 9 and 10. Menu 8 option 2, inverted, becomes 61, which is mode
		// 1 of stat 13.
		case 9:
			index += 13;
		case 8:
			index += 11;
			if (this.invertMode) {
				index += 48;
			}
		case 7:
			if (index < 2) {
				index += 9;
			} else if (index < 11)
				index -= 2;
			useSkill(index);
			break;
		case 10:
			// 96 is 2 * 48, so useSkill treats index as a skill to learn.
			index += 96;
			useSkill(index);
			break;
		case 11: {
			// Prices are scaled by the shop factor and paid in score slot 1, that is in hundreds,
			// matching readSetting(53).
			int n = scalePrice(index, this.buyFactor);
			if ((n <= readSetting(53)) && (addItem((byte) index))) {
				addScore(1, -n);
			}
			break;
		}
		case 12:
			addScore(1, scalePrice(this.stateTables[5][index], this.sellFactor));
			removeItem((byte) index);
			break;
		case 18:
			if (addItem(this.entities[(index * 13 + 2)])) {
				this.entities[(index * 13 + 2)] = -1;
			}
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Wakes any thread waiting on the host when the canvas becomes visible.
	 */
	public final void showNotify() {
		synchronized (this.host) {
			this.host.notify();
		}
	}

	/**
	 * Allocates empty character tables in the layout described at stateTables. -1 marks empty
	 * inventory and equipment slots, and the bit arrays are sized from counts read by loadMain.
	 */
	public final void initLevel() {
		this.stateTables = new byte[8][];
		this.stateTables[0] = null;
		this.stateTables[1] = new byte[4];
		this.stateTables[2] = newBitArray(this.bitCountA);
		this.stateTables[7] = newBitArray(this.bitCountB);
		this.stateTables[3] = new byte[56];
		this.stateTables[4] = new byte[56];
		this.stateTables[5] = new byte[20];
		for (int i = 0; i < this.stateTables[5].length; i++)
			this.stateTables[5][i] = -1;
		this.stateTables[6] = new byte[3];
		for (int i = 0; i < this.stateTables[6].length; i++)
			this.stateTables[6][i] = -1;
	}

	/**
	 * Shows the first levelCount pictures a second apart and waits for FIRE. The key state is then
	 * cleared so that press does not reach the first menu.
	 */
	public final void loadImages() {
		this.paintMode = 0;
		repaint();
		for (int n = 0; n < this.levelCount; n++) {
			if (n > 0)
				pause(1000);
			splash = null;
			splash = getPicture(n);
			this.paintMode = 1;
			repaint();
			serviceRepaints();
		}
		while (waitKey() != FIRE) {
		}
		this.waiting = false;
		this.cursorImage = null;
		this.splash = null;
		System.gc();
	}

	/**
	 * Bar length in pixels; only the top 12-pixel strip is repainted.
	 */
	public final void setProgress(int percent) {
		this.progress = width * percent / 100;
		repaint(0, 0, width, 12);
		serviceRepaints();
	}

	/**
	 * Reads main.dat section by section, so the order of reads is the file format. It builds the
	 * page directories, loads text chunks, pictures and game tables, the font, the symbol strip,
	 * Huffman tables and the price grid. It then sizes the screen, assembles the frame images and
	 * opens the script.
	 */
	public void loadMain() throws Exception {
		DataInputStream s = new DataInputStream(
				getClass().getResourceAsStream("/main.dat"));
		System.gc();
		short chunkSize = s.readShort();
		// Three page directories: 0 text, 1 pictures, 2 script. Consecutive page lengths are
		// grouped into chunks of at most chunkSize bytes; pageEntries holds each chunk's first
		// page and pageOffsets each page's end within its chunk. With chunkSize 100 and lengths
		// 40, 50, 30, the first chunk is 90 bytes holding pages 0 and 1, and the second starts at
		// page 2 with end 30.
		for (int n = 0; n < 3; n++) {
			host.pageEntries[n] = new short[s.read()];
			if (n == 0)
				host.textChunks = new byte[host.pageEntries[0].length][];
			host.pageOffsets[n] = new short[s.readUnsignedShort()];
			int chunkLength = 0;
			int maxLen = 0;
			int chunkCount = 0;
			for (int page = 0; page < host.pageOffsets[n].length; page++) {
				int len = s.readUnsignedShort();
				if (len > maxLen)
					maxLen = len;
				chunkLength += len;
				if ((n == 0) && (chunkLength > chunkSize))
					host.textChunks[(chunkCount - 1)] = new byte[chunkLength - len];
				if ((page == 0) || (chunkLength > chunkSize)) {
					chunkLength = len;
					host.pageEntries[n][(chunkCount++)] = (short) page;
				}
				host.pageOffsets[n][page] = (short) chunkLength;
			}
			if (n == 0)
				host.textChunks[(chunkCount - 1)] = new byte[chunkLength];
			// Buffers for pages 0 and 1 fit the longest page; for the script it is the size of the
			// last chunk.
			host.pageData[n] = new byte[n < 2 ? maxLen : chunkLength];
		}
		this.levelCount = s.readByte();
		for (int i = 0; i < host.pageEntries[0].length; i++) {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
					new StringBuffer().append(this.host.resourceKinds[0]).append(i)
							.append(".dat").toString()));
			in.readFully(this.host.textChunks[i]);
			in.close();
		}
		this.pictures = new Image[this.host.pageOffsets[1].length];
		for (int i = 0; i < this.host.pageOffsets[1].length; i++)
			this.pictures[i] = makeImage(i);
		this.paintMode = 2;
		setProgress(0);
		this.variables = new byte[s.read()];
		this.keyMap = new byte[s.read() * 2];
		s.readFully(this.keyMap);
		this.host.recordCount = s.read();
		this.itemIds = new byte[this.host.recordCount];
		s.readFully(this.itemIds);
		this.bitCountA = s.read();
		this.bitCountB = s.read();
		setProgress(10);
		int classCount = s.read();
		this.classData = new byte[classCount * 72];
		this.classNames = new byte[classCount * 2];
		for (int i = 0; i < classCount; i++) {
			s.readFully(this.classNames, i * 2, 2);
			s.readFully(this.classData, i * 72, 72);
		}
		this.enemyData = new byte[s.read() * 7];
		s.readFully(this.enemyData);
		this.itemDefs = new byte[s.read()][];
		this.prices = new short[this.itemDefs.length];
		// Record size per item kind, including the kind byte; the kind must be 0 to 4.
		byte[] itemSizes = { 9, 4, 5, 3, 2 };
		for (int i = 0; i < this.itemDefs.length; i++) {
			byte kind = s.readByte();
			this.prices[i] = s.readShort();
			byte size = itemSizes[kind];
			this.itemDefs[i] = new byte[size];
			this.itemDefs[i][0] = kind;
			s.readFully(this.itemDefs[i], 1, size - 1);
		}
		s.readFully(this.skillData);
		// Largest save size used by the host, built from the fixed fields, the bit array sizes and
		// the variable count.
		this.host.recordSize = 18 + (this.bitCountA - 1) / 8 + 1 + (this.bitCountB - 1) / 8 + 1 + 112 + 20 + 3
				+ this.variables.length;
		// readBlobTable reads from dataStream, so it is pointed at this stream just for the dialog
		// table.
		this.dataStream = s;
		this.dialogs = readBlobTable();
		this.dataStream = null;
		this.textOffset = s.readByte();
		setProgress(20);
		this.glyphCount = s.readByte();
		this.glyphWidths = new byte[this.glyphCount];
		this.glyphX = new byte[this.glyphCount];
		this.glyphY = new byte[this.glyphCount];
		s.readFully(this.glyphWidths);
		// lay out the glyphs on a sheet 128 pixels wide
		int x = 128;
		int y = 0;
		int n = 0;
		while (n < this.glyphCount) {
			for (int m = 0; (n < this.glyphCount) && (m + this.glyphWidths[n] < x); m += this.glyphWidths[(n++)] + 1) {
				this.glyphX[n] = (byte) m;
				this.glyphY[n] = (byte) y;
			}
			y += 12;
		}
		// Eight copies of the glyph sheet, one for each fontMode 0 to 3 with highlight off or on,
		// so drawChar picks colours by choosing a sheet.
		this.tiles = new Image[8];
		Graphics[] sheets = new Graphics[this.tiles.length];
		for (int i = 0; i < sheets.length; i++) {
			this.tiles[i] = Image.createImage(x, y);
			sheets[i] = this.tiles[i].getGraphics();
			sheets[i].setColor(getBackColor(i >> 1, (i & 0x1) != 0));
			sheets[i].fillRect(0, 0, x, y);
			sheets[i].setColor(getColor(i >> 1, (i & 0x1) != 0));
		}
		int bits = 0;
		int v = 0;
		// Glyph bitmaps use one bit per pixel, rows of glyphWidths[i] bits, most significant bit
		// first, packed without padding between glyphs.
		for (int i = 0; i < this.glyphCount; i++) {
			byte ix = this.glyphX[i];
			byte iy = this.glyphY[i];
			for (int ty = 0; ty < 12; ty++) {
				for (int tx = 0; tx < this.glyphWidths[i]; tx++) {
					if (--bits < 0) {
						v = s.read();
						bits += 8;
					}
					if ((v >> bits & 0x1) != 0) {
						for (int k = 0; k < sheets.length; k++)
							sheets[k].drawLine(ix + tx, iy + ty, ix + tx, iy + ty);
					}
				}
			}
		}
		sheets = null;
		System.gc();
		setProgress(30);
		int symbolBits = 0;
		int symbolByte = 0;
		Graphics symbols = this.symbolImage.getGraphics();
		symbols.setColor(16777215);
		symbols.fillRect(0, 0, 84, 12);
		symbols.setColor(0);
		// The symbol strip is 84 by 12 bits, packed the same way.
		for (int sy = 0; sy < 12; sy++) {
			for (int sx = 0; sx < 84; sx++) {
				if (--symbolBits < 0) {
					symbolByte = s.read();
					symbolBits += 8;
				}
				if ((symbolByte >> symbolBits & 0x1) != 0) {
					symbols.drawLine(sx, sy, sx, sy);
				}
			}
		}
		setProgress(40);
		System.gc();
		// There is one Huffman context per code that can precede another, meaning the glyph codes
		// plus the four control codes. Codes from escapeBase to 255 are pairs in tokens.
		this.escapeBase = this.glyphCount + 2 + 2;
		this.tokens = new byte[(256 - this.escapeBase) * 2];
		s.readFully(this.tokens);
		this.huffmanSymbols = new byte[this.escapeBase][];
		this.huffmanCounts = new byte[this.escapeBase][];
		this.huffmanLimits = new short[this.escapeBase][];
		for (int i = 0; i < this.escapeBase; i++) {
			int maxLength = s.read();
			// A value of 255 means the context has no table. Otherwise the symbol counts per code
			// length are stored longest first. Each limit is the canonical first code of its
			// length: half of the next longer length's first code plus that length's count.
			if (maxLength < 255) {
				this.huffmanCounts[i] = new byte[maxLength + 1];
				this.huffmanLimits[i] = new short[maxLength + 1];
				int k = 0;
				for (int l = maxLength; l >= 0; l--) {
					k += (this.huffmanCounts[i][l] = (byte) s.read()) & 0xFF;
				}
				this.huffmanSymbols[i] = new byte[k];
				k = 0;
				short limit = 0;
				for (int l = maxLength; l >= 0; l--) {
					this.huffmanLimits[i][l] = limit;
					s.readFully(this.huffmanSymbols[i], k, this.huffmanCounts[i][l] & 0xFF);
					k += this.huffmanCounts[i][l] & 0xFF;
					limit = (short) ((this.huffmanLimits[i][l] + this.huffmanCounts[i][l]) / 2);
				}
			}
		}
		System.gc();
		setProgress(50);
		s.readFully(this.skillIds);
		s.readFully(this.ratios);
		s.readFully(this.neighbours);
		for (int i = 0; i < this.gridValues.length; i++)
			this.gridValues[i] = s.readShort();
		this.choices = new byte[s.read()];
		s.readFully(this.choices);
		s.close();
		s = null;
		System.gc();
		setProgress(60);
		this.shopStock = newBitArray(this.itemDefs.length);
		System.gc();
		// The text area is inset 7 pixels on each side and rounded down to whole 12-pixel rows:
		// height 208 gives 16 rows and 192 pixels.
		this.rows = (height - 14) / 12;
		this.innerWidth = width - 14;
		this.innerHeight = this.rows * 12;
		this.panelImage = getPicture(this.levelCount);
		setProgress(70);
		int first = this.levelCount + 1;
		Image[] frame = new Image[8];
		for (int i = 0; i < 8; i++) {
			frame[i] = getPicture(first + i);
		}
		for (int i = 0; i < 3; i++) {
			this.cornerImages[i] = getPicture(first + 8 + i);
		}
		// assemble the frame around the play area from its tiles
		int outerLeft = 0;
		int outerRight = width;
		int left = frame[0].getWidth();
		int right = outerRight - frame[3].getWidth();
		int outerTop = 0;
		int outerBottom = height;
		int top = frame[0].getHeight();
		int bottom = outerBottom - frame[7].getHeight();
		int edgeWidth = frame[1].getWidth();
		int middleWidth = frame[2].getWidth();
		int middleCount = (right - left) / middleWidth;
		int middleStart = (left + right - middleCount * middleWidth) / 2;
		int middleEnd = middleStart + middleCount * middleWidth;
		// imageBoard is the top border: edge tiles run from each corner towards the middle, and
		// whole middle tiles are centred between them.
		this.imageBoard = Image.createImage(width, top);
		Graphics g = this.imageBoard.getGraphics();
		for (int k = left; k < middleStart; k += edgeWidth) {
			g.drawImage(frame[1], k, outerTop, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frame[1], k, outerBottom, Graphics.BOTTOM | Graphics.LEFT);
		}
		for (int k = right; k >= middleEnd; k -= edgeWidth) {
			g.drawImage(frame[1], k, outerTop, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(frame[1], k, outerBottom, Graphics.BOTTOM | Graphics.RIGHT);
		}
		for (int k = middleStart; k < middleEnd; k += middleWidth) {
			g.drawImage(frame[2], k, outerTop, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frame[2], k, outerBottom, Graphics.BOTTOM | Graphics.LEFT);
		}
		g.drawImage(frame[0], outerLeft, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(frame[3], outerRight, 0, Graphics.TOP | Graphics.RIGHT);
		// imageBottom reuses the tiles drawn in imageBoard and adds the two bottom corners.
		this.imageBottom = Image.createImage(width, outerBottom - bottom);
		Graphics g2 = this.imageBottom.getGraphics();
		g2.drawImage(this.imageBoard, 0, outerBottom - bottom - frame[2].getHeight(), Graphics.TOP | Graphics.LEFT);
		g2.drawImage(frame[7], outerLeft, 0, Graphics.TOP | Graphics.LEFT);
		g2.drawImage(frame[6], outerRight, 0, Graphics.TOP | Graphics.RIGHT);
		int sideHeight = bottom - top;
		// imageTop holds the left border between the top and bottom strips, tiled like the top
		// edge but vertically. imageRight copies it so its right edge lines up with the screen
		// edge.
		this.imageTop = Image.createImage(left, sideHeight);
		Graphics g3 = this.imageTop.getGraphics();
		int edgeHeight = frame[4].getHeight();
		int middleHeight = frame[5].getHeight();
		int sideCount = sideHeight / middleHeight;
		int sideStart = (sideHeight - sideCount * middleHeight) / 2;
		int sideEnd = sideStart + sideCount * middleHeight;
		for (int m = 0; m < sideStart; m += edgeHeight) {
			g3.drawImage(frame[4], outerLeft, m, Graphics.TOP | Graphics.LEFT);
			g3.drawImage(frame[4], outerRight, m, Graphics.TOP | Graphics.RIGHT);
		}
		for (int m = sideHeight; m >= sideEnd; m -= edgeHeight) {
			g3.drawImage(frame[4], outerLeft, m, Graphics.BOTTOM | Graphics.LEFT);
			g3.drawImage(frame[4], outerRight, m, Graphics.BOTTOM | Graphics.RIGHT);
		}
		for (int m = sideStart; m < sideEnd; m += middleHeight) {
			g3.drawImage(frame[5], outerLeft, m, Graphics.TOP | Graphics.LEFT);
			g3.drawImage(frame[5], outerRight, m, Graphics.TOP | Graphics.RIGHT);
		}
		this.imageRight = Image.createImage(outerRight - right, bottom - top);
		this.imageRight.getGraphics().drawImage(this.imageTop, outerRight - right - frame[5].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
		this.panelWidth = frame[5].getWidth();
		this.scrollImage = Image.createImage(this.panelWidth, this.innerHeight);
		this.bufferGraphics = this.scrollImage.getGraphics();
		Graphics saved = this.graphics;
		// The soft-key label texts are rendered once into images by pointing graphics at each
		// label image in turn.
		for (int i = 0; i < this.labels.length; i++) {
			this.graphics = (this.labelImages[i] = Image.createImage(
					measureText(this.labels[i]), 12)).getGraphics();
			drawAt(0, 0, this.labels[i]);
		}
		this.graphics = saved;
		setProgress(80);
		this.scrollLimit = this.innerWidth - 18;
		this.labelX = this.innerWidth - 12;
		int columnWidth = 18;
		this.columnX = new int[4];
		// With innerWidth 162, the four columns start at 92, 110, 128 and 146.
		for (int i = 0; i < this.columnX.length; i++) {
			this.columnX[i] = this.innerWidth + 2 - (4 - i) * columnWidth;
		}
		this.command = 0;
		DataInputStream dataStr = new DataInputStream(getClass().getResourceAsStream("/para0.dat"));
		this.scriptLength = this.host.pageData[2].length;
		dataStr.readFully(this.host.pageData[2], 0, this.scriptLength);
		dataStr.close();
		System.gc();
		// The script is read through a byte array stream, so reset returns to offset 0 and skip
		// can jump to any block.
		this.script = new DataInputStream(new ByteArrayInputStream(
				this.host.pageData[2]));
		System.gc();
		setProgress(90);
		this.host.loadAutosave();
		setProgress(100);
	}

	/**
	 * Flag ids are stored with the byte order reversed: ids 0 to 7 are in byte 3 of stateTables[1]
	 * and 8 to 15 in byte 2. Id 9 is bit 17, which is byte 2 bit 1. Always false while no game is
	 * loaded.
	 */
	public final boolean hasFlag(int id) {
		return this.stateTables == null ? false : getBit(this.stateTables[1],
				(3 - id / 8) * 8 + id % 8);
	}

	public final void setFlagBit(int id, boolean value) {
		setBit(this.stateTables[1], (3 - id / 8) * 8 + id % 8, value);
	}

	/**
	 * Bit n is bit n % 8 of byte n / 8, counted from the least significant bit.
	 */
	public final boolean getBit(byte[] value, int index) {
		return (value[(index / 8)] >> index % 8 & 0x1) == 1;
	}

	public final void setBit(byte[] value, int index, boolean state) {
		int mask = 1 << index % 8;
		int pos = index / 8;
		if (state)
			value[pos] |= mask;
		else
			value[pos] &= ~mask;
	}

	/**
	 * Runs script block blockId, producing its text and choices in the buffer and applying its
	 * side effects. Mode 1 is the top level: it loads the block's event table and shows progress
	 * on row 1. Mode 0 is a nested call from command 26 and skips the table. Returns false when a
	 * fatal command 20 ended the block.
	 */
	public boolean runBlock(int blockId, int mode) throws Exception {
		System.gc();
		int skipDepth = 0;
		int start = this.host.getPageEntry(2, blockId);
		int end = this.host.pageOffsets[2][blockId] - start;
		this.script.reset();
		this.script.skip(start);
		int length = this.script.available();
		if (mode != 0) {
			this.eventCount = this.script.read() * 3;
			for (int i = 0; i < this.eventCount; i++) {
				this.eventTable[i] = script.readShort();
			}
		} else {
			clearRow(0);
			this.script.skip(this.script.read() * 6);
		}
		int position;
		// Every command is decoded even when suppressed, because its operands must still be read
		// to reach the next one. skipDepth counts suppression levels, and a command takes effect
		// only when skipDepth is 0.
		while ((position = length - script.available()) < end) {
			short value = (short) (start + position);
			drawProgress(mode, position, end);
			int command = this.script.read();
			boolean filtered = false;
			// Bit 0x20 marks a once-only command. When its flag in stateTables[7] is already set,
			// only this command is suppressed.
			if ((command & 0x20) != 0) {
				command &= 31;
				int id = script.read();
				if (getBit(this.stateTables[7], id)) {
					skipDepth++;
					filtered = true;
				}
			}
			switch (command) {
			case 0: {
				int target = script.readUnsignedShort();
				if (skipDepth == 0)
					runScript(target, mode != 0);
				break;
			}
			case 1: {
				int ifTarget = script.readUnsignedShort();
				int elseTarget = script.readUnsignedShort();
				if (skipDepth == 0)
					runScript(hasFlag(9) ? ifTarget : elseTarget, mode != 0);
				break;
			}
			// Choice commands skip their operands (three bytes for 13, two for 2, none for 15 and
			// 19) and offer an item whose value is this command's offset, for runEvent.
			case 13:
				this.script.skip(1L);
			case 2:
				this.script.skip(2L);
			case 15:
			case 19:
				if (skipDepth == 0)
					pushItem(value);
				break;
			case 3: {
				int index = script.read();
				if (skipDepth == 0)
					pushIcon((byte) (this.textOffset + index));
				break;
			}
			case 4:
				if (skipDepth == 0)
					pushItem(value);
				this.script.skip(1L);
				readExpression();
				this.script.skip(4L);
				break;
			case 5:
				if (skipDepth == 0)
					pushItem(value);
				this.script.skip(this.script.read() * 3);
				this.script.skip(7L);
				if (script.readShort() >= 0)
					readExpression();
				break;
			case 6: {
				int id = script.read();
				int k = readExpression();
				if (skipDepth == 0)
					setVariable(id, (byte) k);
				break;
			}
			case 7: {
				int id = script.read();
				int k = readExpression();
				if (skipDepth == 0) {
					// The id's low bit picks adjustment table 3 or 4, and the remaining bits are
					// the stat id.
					adjustStat(id & 0x1, id >> 1, k);
					// Stat 9 is then raised towards 5 through adjustStat, whose own clamping still
					// applies.
					if (getValue(9) < 5)
						adjustStat(0, 9, 5 - getValue(9));
				}
				break;
			}
			// if: a false condition, or any condition met while already suppressed, adds a level.
			case 8:
				if (readExpression() != 0 && skipDepth <= 0)
					break;
				skipDepth++;
				break;
			// else: flips skipDepth between 0 and 1 only at the outermost level, so an else inside
			// a suppressed branch stays suppressed. With skipDepth at 0, a false if makes it 1 and
			// the else brings it back to 0.
			case 9:
				if (skipDepth <= 1)
					skipDepth ^= 1;
				break;
			// end if.
			case 10:
				if (skipDepth > 0)
					skipDepth--;
				break;
			case 11: {
				int k = readExpression();
				if (skipDepth == 0)
					pushNumber(k);
				break;
			}
			case 12: {
				short k = script.readShort();
				if (skipDepth == 0)
					shiftScores(k);
				break;
			}
			case 14: {
				int k = script.read();
				if (skipDepth == 0) {
					drawCentered(36, getDialog(this.itemIds[k]));
					drawCentered(48, strings[0x52]);
					repaint(7, 43, this.innerWidth, 24);
					this.host.writeSlot(k);
				}
				break;
			}
			// Damage or healing: amount is applied to stat 9, negated when sign is set, and the
			// real change is printed and kept in lastDamage. A non-zero fatal expression ends the
			// block with a choice pointing at this command.
			case 20: {
				int amount = readExpression();
				int sign = script.read();
				if (skipDepth == 0) {
					int before = getValue(9);
					if (amount > 0) {
						if (sign != 0)
							amount = -amount;
						adjustStat(0, 9, amount);
					}
					lastDamage = Math.abs(getValue(9) - before);
					pushNumber(lastDamage);
				}
				int target = script.readUnsignedShort();
				if (skipDepth == 0)
					runScript(target, mode != 0);
				int fatal = readExpression();
				this.script.skip(2L);
				if (skipDepth == 0 && fatal != 0) {
					pushCode(255);
					pushItem(value);
					return false;
				}
				break;
			}
			case 21: {
				int id = script.read();
				if (skipDepth == 0)
					this.stateTables[3][id] = 0;
				break;
			}
			case 22:
				if (skipDepth == 0)
					pushItem(value);
				readExpression();
				readExpression();
				this.script.skip(2 + this.shopStock.length);
				break;
			case 23: {
				// removes one random matching item that is not equipped
				int arg = script.read() >> 1;
				// Bits 3 and up of the byte form a mask of item kinds.
				int categories = arg >> 2;
				if (skipDepth == 0) {
					boolean found = false;
					// The first pass walks the slots in order just to find any match. Once one is
					// found, slots are tried at random and the first match hit is removed.
					for (int i = 0; i < 20; i = found ? nextRandom(20) : i + 1) {
						byte slot = this.stateTables[5][i];
						if (slot != -1) {
							byte category = itemDefs[slot][0];
							if ((categories & 1 << category) != 0
									&& (category >= 3 || i != this.stateTables[6][category])) {
								if (found) {
									this.stateTables[5][i] = -1;
									break;
								}
								found = true;
							}
						}
					}
				}
				break;
			}
			case 24: {
				int k = script.readUnsignedShort();
				if (skipDepth == 0)
					this.delay = (short) k;
				break;
			}
			case 25: {
				short k = script.readShort();
				if (skipDepth == 0)
					this.nextBlock = k;
				break;
			}
			// Nested block: the inner call repositions the shared script stream, so the read
			// position is restored afterwards.
			case 26: {
				short k = script.readShort();
				if (skipDepth == 0) {
					int resume = length - script.available();
					if (!runBlock(k, 0))
						return false;
					this.script.reset();
					this.script.skip(start + resume);
				}
				break;
			}
			default:
				break;
			}
			if (filtered)
				skipDepth--;
		}
		return true;
	}

	/**
	 * Pays out the one-time points of the current event table for arriving at nextBlock, stopping
	 * at the first entry already paid. It then autosaves and runs that block into the
	 * buffer. Returns true when the block left nextBlock unchanged, meaning the player must
	 * choose.
	 */
	boolean checkEvents(short block) throws Exception {
		resetBuffer();
		if (this.stateTables != null)
			for (int i = 0; i < this.eventCount; i += 3)
				if (this.eventTable[i] == nextBlock) {
					if (getBit(this.stateTables[2], this.eventTable[(i + 1)]))
						break;
					drawAt(drawNum(0, 24, this.eventTable[(i + 2)]) + 1, 24,
							strings[0x40]);
					repaint(7, 31, this.innerWidth, 12);
					shiftScores(this.eventTable[(i + 2)]);
					setBit(this.stateTables[2], this.eventTable[(i + 1)], true);
				}
		this.host.saveRecord(this.host.autoSaveName, saveState());
		runBlock(block, 1);
		closeRow((byte) 0);
		System.gc();
		return this.nextBlock == block;
	}

	/**
	 * Half a second, or a quarter when fast.
	 */
	public final void sleepHalf(boolean fast) {
		int time = 500;
		if (fast)
			time /= 2;
		pause(time);
	}

	/**
	 * Pixel width of a code: a break is 2, a glyph is its width plus a one-pixel gap, and anything
	 * else is 12.
	 */
	public final int itemWidth(int value) {
		if (value == -1)
			return 2;
		if ((value >= 0) && (value < this.glyphCount)) {
			return this.glyphWidths[value] + 1;
		}
		return 12;
	}

	/**
	 * On a successful load, equipment is reassigned and the character sheet is shown.
	 */
	public final boolean downloadHero() {
		boolean success;
		if (success = this.host.downloadGame()) {
			equipFirstItems();
			handleCommand(1, 0);
		}
		return success;
	}

	public final void clearScreen() {
		clearClip();
		fillRect(0, 0, innerWidth, innerHeight, 0xFFFFFF);
	}

	/**
	 * fillRect and the drawing helpers leave a small clip behind, so drawing over the whole area
	 * resets it first.
	 */
	public final void clearClip() {
		graphics.setClip(0, 0, innerWidth, innerHeight);
	}

	/**
	 * Clips to the glyph cell and draws the whole glyph sheet, offset so this glyph lands at x.
	 * The sheet for the current fontMode and highlight supplies the colours. Returns x plus the
	 * glyph width.
	 */
	public final int drawChar(int x, int y, boolean parity, int value) {
		int s = itemWidth(value);
		if (value >= 0) {
			this.graphics.setClip(x, y, s, 12);
			if (tiles != null)
				this.graphics.drawImage(this.tiles[(fontMode << 1) + (parity ? 1 : 0)], x
						- this.glyphX[value], y - this.glyphY[value], Graphics.TOP | Graphics.LEFT);
		}
		return x + s;
	}

	/**
	 * Builds an image from picture page index, or returns null when the page cannot be loaded.
	 */
	public final Image makeImage(int index) {
		if (this.host.loadPage(1, index))
			return Image.createImage(this.host.pageData[1], 0,
					this.host.loadedLengths[1]);
		return null;
	}

	public final Image getPicture(int index) {
		return this.pictures[index];
	}

	public final int measureRange(byte[] text, int start, int end) {
		int width = 0;
		for (int k = start; k < end; k++) {
			width += itemWidth(text[k]);
		}
		return width;
	}

	public final int measureText(byte[] text) {
		return measureRange(text, 0, text.length);
	}

	public final void drawCentered(int y, byte[] text) {
		drawAt((innerWidth - measureText(text)) / 2, y, text);
	}

	public final int drawAt(int x, int y, byte[] text) {
		return drawBytes(x, y, false, text, 0, text.length);
	}

	/**
	 * Foreground colour: highlighted text in modes 0 and 1 swaps the two palettes, while modes 2
	 * and 3 always use colorsA.
	 */
	public final int getColor(int mode, boolean parity) {
		return parity ? mode >= this.colorsB.length ? this.colorsA[mode] : this.colorsB[mode]
				: this.colorsA[mode];
	}

	/**
	 * Background colour: modes 0 and 1 use colorsB, or colorsA when highlighted; modes 2 and 3 are
	 * white, or black when highlighted.
	 */
	public final int getBackColor(int mode, boolean parity) {
		return mode >= this.colorsB.length ? parity ? 0 : 16777215 : parity ? this.colorsA[mode]
				: this.colorsB[mode];
	}

	/**
	 * x and y are absolute. A one-pixel column left of the text is painted in the background
	 * colour, and non-glyph codes only advance 2 pixels.
	 */
	public final int drawBytes(int x, int y, boolean parity, byte[] text, int start,
			int end) {
		fillRect(x - 1, y, 1, 12, getBackColor(fontMode, parity));
		for (int k = start; k < end; k++) {
			int item = text[k] & 0xFF;
			if (item < this.glyphCount)
				x = drawChar(x, y, parity, item);
			else
				x += 2;
		}
		return x;
	}

	/**
	 * Shows the last two digits of the value's magnitude: the units always at x + 6 and the tens
	 * only from 10 up, so 7 shows one digit right-aligned. Returns x + 13.
	 */
	public final int drawNum(int x, int y, int a) {
		int abs = Math.abs(a);
		if (abs >= 10)
			drawChar(x, y, false, abs / 10 % 10);
		drawChar(x + 6, y, false, abs % 10);
		return x + 12 + 1;
	}

	/**
	 * A number box like drawNum on a filled background, black when attr is set and white
	 * otherwise. With miscChar, a '+' or '-' glyph precedes the digits and the box is 19 instead
	 * of 13 pixels wide.
	 */
	public final int drawBar(int x, int y, boolean attr, boolean miscChar,
			int value) {
		clearClip();
		fillRect(x - 1, y, (miscChar ? 3 : 2) * 12 / 2 + 1, 12, attr ? 0
				: 16777215);
		if (miscChar) {
			if (value < 0)
				drawChar(x, y, attr, 11);
			if (value >= 0)
				drawChar(x, y, attr, 10);
			x += 6;
		}
		int a = Math.abs(value);
		if (a >= 10)
			drawChar(x, y, attr, a / 10 % 10);
		drawChar(x + 6, y, attr, a % 10);
		return x + 12 + 1;
	}

	/**
	 * Item marker: the first strip symbol, or the second when selected.
	 */
	public final int drawSmallIcon(int x, int y, boolean parity) {
		this.graphics.setClip(x, y, 12, 12);
		this.graphics.drawImage(this.symbolImage, x - (parity ? 12 : 0),
				y, Graphics.TOP | Graphics.LEFT);
		return x + 12;
	}

	public final void drawDot(int x, int y) {
		fillRect(x, y, 2, 2, 0);
	}

	/**
	 * A 14-pixel die with a white face and 2-pixel pips on a 3 by 3 grid at offsets 2, 6 and 10; 5
	 * shows the four corners and the centre.
	 */
	public final void drawDie(int x, int y, int pips) {
		fillRect(x, y, 14, 14, 0);
		fillRect(x + 1, y + 1, 12, 12, 16777215);
		if ((pips < 1) || (pips > 6))
			return;
		if (pips >= 4)
			drawDot(x + 2, y + 2);
		if (pips >= 2)
			drawDot(x + 10, y + 2);
		if (pips == 6)
			drawDot(x + 2, y + 6);
		if (pips % 2 == 1)
			drawDot(x + 6, y + 6);
		if (pips == 6)
			drawDot(x + 10, y + 6);
		if (pips >= 2)
			drawDot(x + 2, y + 10);
		if (pips >= 4)
			drawDot(x + 10, y + 10);
	}

	/**
	 * The result is taken from the seed before animating. On the last frame the seed is put back,
	 * so that frame shows the same number and the seed ends one step on, as after a plain roll.
	 * Without skip the die keeps turning until FIRE, after which frames slow by 100 ms each until
	 * 500.
	 */
	public final int rollAnimate(int x, int y, boolean skip) {
		int mSec = 100;
		long seed = this.seed;
		int roll = nextRandom(6) + 1;
		this.command = 0;
		do {
			if (this.command == FIRE)
				skip = true;
			if (skip)
				mSec += 100;
			if (mSec >= 500)
				this.seed = seed;
			drawDie(x, y, nextRandom(6) + 1);
			repaint();
			pause(mSec);
		} while (mSec < 500);
		drawDie(x, y, roll);
		this.command = 0;
		return roll;
	}

	/**
	 * Same scheme for a twenty-sided roll, shown as a number on the panel picture.
	 */
	public final int selectAnimate(int x, int y, boolean skip) {
		int mSec = 100;
		long seed = this.seed;
		int roll = nextRandom(20) + 1;
		this.command = 0;
		do {
			if (this.command == FIRE)
				skip = true;
			if (skip)
				mSec += 100;
			if (mSec >= 500)
				this.seed = seed;
			clearClip();
			this.graphics.setColor(16777215);
			this.graphics.drawImage(this.panelImage, x, y, Graphics.TOP | Graphics.LEFT);
			drawBar(x + 6, y + 6, false, false, nextRandom(20) + 1);
			repaint();
			pause(mSec);
		} while (mSec < 500);
		this.command = 0;
		return roll;
	}

	/**
	 * An interrupted sleep just ends early.
	 */
	public final void pause(int mSec) {
		try {
			Thread.sleep(mSec);
		} catch (Exception e) {
		}
	}

	/**
	 * Price tier of a stat id for gridValues: 4 for ids up to 9, 0 from 34 up, 3 for ids 10, 11,
	 * 13, 18 and 22, 1 for 23, and 2 otherwise.
	 */
	public final byte getTier(int id) {
		if ((id >= 9) && (id != 9)) {
			if (id >= 34)
				return 0;
			switch (id) {
			case 10:
			case 11:
			case 13:
			case 18:
			case 22:
				return 3;
			case 23:
				return 1;
			default:
				return 2;
			}
		}
		return 4;
	}

	/**
	 * Stats 11 to 23 are locked when untrained and listed as a neighbours key; other stats are
	 * locked when their value is negative.
	 */
	public final boolean isLocked(int id) {
		int value = getValue(id);
		if ((id >= 11) && (id < 24)) {
			if (lowBits(value) == 0) {
				for (int i = 0; i < this.neighbours.length; i += 4)
					if (id == this.neighbours[i])
						return true;
				return false;
			}
			return false;
		}
		if (value < 0)
			return true;
		return false;
	}

	/**
	 * Price of the next purchase of stat id, or -1 once maxCount is passed. Locked stats cost the
	 * entry at the character's level. Others use the next trained level, or for 9 and 10 the
	 * purchase count plus one, capped at grid row 31. Stat 5 at value 6 costs gridValues[7 * 5 +
	 * 4], which is gridValues[39].
	 */
	public final int getPrice(int id) {
		byte tier = getTier(id);
		if (isLocked(id)) {
			int level = getValue(51);
			return this.gridValues[level * 5 + tier];
		}
		int level;
		if ((id != 9) && (id != 10))
			level = lowBits(getValue(id)) + 1;
		else
			level = this.stateTables[4][id] + 1;
		if (level > maxCount(id))
			return -1;
		if (level >= 32)
			level = 31;
		return this.gridValues[level * 5 + tier];
	}

	/**
	 * Purchase limits: stats below 9 reach 1.5 times the class value but at most 21, and 9 and 10
	 * depend on stat 6. Stats 11 to 23 reach the better of stats 5 and 7 plus 3, and later stats
	 * the best of their three listed stats plus 3.
	 */
	public final int maxCount(int id) {
		if (id < 9)
			return Math.min(getStat(id) * 3 / 2, 21);
		if (id == 9)
			return (getValue(6) + 1) / 2;
		if (id == 10)
			return getValue(6) * 2;
		if (id < 24) {
			return Math.max(getValue(5), getValue(7)) + 3;
		}
		int offset = (id - 24) * 3;
		int best = 0;
		for (int i = 0; i < 3; i++) {
			best = Math.max(getValue(this.skillIds[(offset + i)]), best);
		}
		return best + 3;
	}

	/**
	 * step is mode * 48 + id. Modes 0 and 1 buy one level of stat id, the mode choosing which half
	 * of a packed stat 11 to 22 grows, and refuse when the halves would differ by more than 5.
	 * Mode 2 learns skill id when it is affordable and every requirement is met, setting flag id.
	 */
	public final void useSkill(int step) {
		int mode = step / 48;
		int id = step % 48;
		if (mode < 2) {
			int cost = getPrice(id);
			if (cost > freePoints || cost < 0)
				return;
			if ((id >= 11) && (id < 23)) {
				byte toDefense = (byte) mode;
				byte toAttack = (byte) (1 - toDefense);
				int value = getValue(id);
				byte attack = (byte) (toAttack + highBits(value));
				byte defense = (byte) (toDefense + lowOffset(value));
				if (Math.abs(attack - defense) <= 5) {
					freePoints -= cost;
					// Stored as the difference from the class value, so getValue returns the new
					// packed value.
					this.stateTables[4][id] = (byte) (packStat(attack, defense) - getStat(id));
				}
			} else {
				freePoints -= cost;
				this.stateTables[4][id]++;
			}
		} else {
			short cost = getSkillCost(id);
			if (!hasFlag(0 + id) && freePoints >= cost
					&& drawSkillRow(id, 0, false, false) == 0) {
				freePoints -= cost;
				setFlagBit(0 + id, true);
			}
		}
	}

	/**
	 * Checks a skill's two requirements at offsets 3/4 and 5/6. A negative first byte means the
	 * skill named by the second byte must be learned; otherwise stat id must reach the second
	 * byte. Returns the number of unmet requirements, plus one for a heading when not drawing;
	 * with requirements set, it draws the heading and each unmet line.
	 */
	public final byte drawSkillRow(int skillId, int baseline, boolean requirements,
			boolean parity) {
		byte f = 0;
		int offset = skillId * 7;
		if (requirements && drawSkillRow(skillId, 0, false, false) > 0) {
			drawWrapped(12, baseline, parity, strings[0x53], (byte) 0);
			f++;
		}
		for (int i = 3; i < 7; i += 2) {
			byte id = this.skillData[(offset + i)];
			byte value = this.skillData[(offset + i + 1)];
			if (id < 0) {
				if ((value >= 0) && (!hasFlag(0 + value))) {
					if (requirements)
						drawWrapped(12, baseline + f * 12, parity,
								getDialog(this.skillData[(value * 7)]), (byte) 0);
					f++;
				}
			} else if (getValue(id) < value) {
				if (requirements) {
					drawNumber(drawWrapped(12, baseline + f * 12, parity,
							getDialog(id), (byte) 0) + 2, baseline + f * 12, parity,
							value, (byte) 0);
				}
				f++;
			}
		}
		if (!requirements && f > 0)
			f++;
		return f;
	}

	/**
	 * Cost of a skill, a big-endian short at offsets 1 and 2 of its record.
	 */
	public final short getSkillCost(int skillId) {
		return (short) (this.skillData[(skillId * 7 + 1)] << 8 | this.skillData[(skillId * 7 + 2)] & 0xFF);
	}

	/**
	 * Moves two displayed numbers one step at a time towards their targets, pausing between
	 * frames. It stops when both arrive or when a number without a sign box reaches 0.
	 */
	public void animateBars(boolean miscChar1, int value1, int target1,
			int x1, int y1, boolean miscChar2, int value2, int target2,
			int x2, int y2, boolean fast) {
		int a1 = value1;
		int b2 = value2;
		if (value1 != target1)
			drawBar(x1, y1, false, miscChar1, value1);
		if (value2 != target2)
			drawBar(x2, y2, false, miscChar2, value2);
		repaint();
		serviceRepaints();
		sleepHalf(fast);
		while (((a1 != target1) || (b2 != target2))
				&& ((a1 > 0) || (miscChar1))
				&& ((b2 > 0) || (miscChar2))) {
			clearClip();
			this.graphics.setColor(16777215);
			if (value1 != target1)
				fillRect(x1, y1, miscChar1 ? 18 : 12, 12, 16777215);
			if (value2 != target2)
				fillRect(x2, y2, miscChar2 ? 18 : 12, 12, 16777215);
			repaint();
			serviceRepaints();
			sleepHalf(fast);
			if (a1 > target1)
				a1--;
			if (a1 < target1)
				a1++;
			if (b2 > target2)
				b2--;
			if (b2 < target2)
				b2++;
			if (value1 != target1)
				drawBar(x1, y1, false, miscChar1, a1);
			if (value2 != target2)
				drawBar(x2, y2, false, miscChar2, b2);
			repaint();
			serviceRepaints();
			sleepHalf(fast);
		}
	}

	/**
	 * Shield value is item[3], lowered by one for each of flags 5 and 6 and not below 0. Flag 4
	 * without flag 5 lowers it by one more when the equipped shield is the first shield in the
	 * class's starting inventory. With all set, item[3] of every other shield carried is added.
	 */
	public final byte getSkillBonus(boolean all) {
		byte bonus = 0;
		byte[] shield = getEquipped((byte) 1);
		if (shield != null) {
			bonus = shield[3];
			if (hasFlag(4) && !hasFlag(5)) {
				byte best = -1;
				for (byte j = 0; j < 20; j++) {
					byte v = classData[(this.classIndex * 72 + 4 + 48 + j)];
					if ((v >= 0) && (itemDefs[v][0] == 1)) {
						best = v;
						break;
					}
				}
				if (best == stateTables[5][stateTables[6][1]])
					bonus--;
			}
			if (hasFlag(5))
				bonus--;
			if (hasFlag(6))
				bonus--;
			if (bonus < 0)
				bonus = 0;
		}
		if (all) {
			for (byte j = 0; j < 20; j++) {
				if (j != stateTables[6][1]) {
					byte[] item = getItemDef(j);
					if ((item != null) && (item[0] == 1))
						bonus += item[3];
				}
			}
			return bonus;
		}
		return bonus;
	}

	/**
	 * Penalty for a weapon skill: 3 with no weapon. For skills 11 to 38 it is the shield value
	 * plus a negative ratio, or times a positive one, not below 0. A shield value of 2 gives 1
	 * with ratio -1 and 4 with ratio 2.
	 */
	public final byte getBonus(byte id, boolean flag) {
		byte bonus = 0;
		if (id < 0)
			bonus = 3;
		else if ((id >= 11) && (id < 39)) {
			byte ratio = this.ratios[(id - 11)];
			byte skill = getSkillBonus(flag);
			if (ratio < 0)
				bonus = (byte) (skill + ratio);
			else
				bonus = (byte) (skill * ratio);
			if (bonus < 0)
				bonus = 0;
		}
		return bonus;
	}

	public final byte lowBits(int value) {
		return (byte) (value & 0x1F);
	}

	/**
	 * A packed stat keeps the total in bits 0 to 4 and, in bits 5 to 7, how far the first part
	 * exceeds the default split; highBits and lowOffset undo it. packStat(4, 6) = 10 | (4 - 3) <<
	 * 5 = 42, and 42 unpacks to 4 and 6.
	 */
	public final byte packStat(byte first, byte second) {
		int value = first + second;
		return (byte) ((value | first - Math.max((value - 4) / 2, 0) << 5) & 0xFF);
	}

	public final byte highBits(int value) {
		return (byte) (Math.max((lowBits(value) - 4) / 2, 0) + (value >> 5 & 0x7));
	}

	public final byte lowOffset(int value) {
		return (byte) (lowBits(value) - highBits(value));
	}

	/**
	 * Column headings of the battle screen.
	 */
	public final void drawIcons() {
		for (int i = 0; i < 4; i++)
			drawAt(this.columnX[i], 0, this.columnTitles[i]);
	}

	/**
	 * Draws a combatant row: the name, then either the four numbers at offsets 4, 5, 7 and 1, or,
	 * with fast, a bar. The bar's length is offset 6 scaled to maxHealth, left white past the
	 * current health. With maxHealth 20 and 60 pixels, a maximum of 10 gives 30 pixels and health
	 * 5 leaves 15 black.
	 */
	public final void drawFighter(int baseOffset, int value, boolean attr,
			boolean fast) {
		int offset = value * 13;
		if (value == 0) {
			drawWrapped(0, baseOffset, attr, this.stateTables[0], (byte) 0);
		} else {
			drawWrapped(0, baseOffset, attr, getDialog(this.entities[offset + 0]), (byte) 0);
		}
		int hp = baseOffset + this.clipY;
		if (fast) {
			int x = this.columnX[0];
			int width = this.entities[(offset + 6)] * (this.innerWidth - x) / this.maxHealth;
			fillRect(x, hp, width, 11, 0);
			int hpWidth = this.entities[(offset + 1)] * (this.innerWidth - x) / this.maxHealth;
			if (hpWidth < --width)
				fillRect(x + hpWidth, hp + 1, width - hpWidth, 9, 16777215);
		} else {
			drawBar(this.columnX[0], hp, attr, false, this.entities[(offset + 4)]);
			drawBar(this.columnX[1], hp, attr, false, this.entities[(offset + 5)]);
			drawBar(this.columnX[2], hp, attr, false, this.entities[(offset + 7)]);
			drawBar(this.columnX[3], hp, attr, false, this.entities[(offset + 1)]);
		}
	}

	/**
	 * Twenty-sided check that succeeds when the roll plus penalty does not exceed target. It is
	 * animated with the margin shown unless playerTurn is set.
	 */
	public final boolean rollAttack(int target, int penalty, boolean fast) {
		if (this.playerTurn)
			return nextRandom(20) + 1 + penalty <= target;
		drawBar(this.columnX[0], 12, true, false, target - penalty);
		return selectAnimate(0, 38, fast) + penalty <= target;
	}

	/**
	 * Same check for the defender, drawn in the second column and never showing a negative margin.
	 */
	public final boolean rollParry(int target, int penalty, boolean fast) {
		if (this.playerTurn)
			return nextRandom(20) + 1 + penalty <= target;
		drawBar(this.columnX[1], 24, true, false, Math.max(target - penalty, 0));
		return selectAnimate(this.innerWidth - this.panelImage.getWidth(), 38, fast) + penalty <= target;
	}

	/**
	 * Rolls damage: the die count from bits 5 to 7 of bonus, plus the bonus in bits 0 to 4 and
	 * extra. The total is tripled when tripled is set, halved for a counter, and reduced by armour
	 * unless ignored, never going below 0. Bonus 67 means 2 dice plus 3, so a roll of 9 gives 12
	 * and armour 2 leaves 10. Returns the new health as a byte.
	 */
	public final byte playAttack(byte bonus, byte extra, byte armor, byte health, int id,
			boolean counter, boolean tripled, boolean ignoreArmor, int entity) {
		for (int i = 0; i < this.lineTexts.length; i++)
			this.lineTexts[i] = null;
		int n = 0;
		int dieCount = bonus >>> 5 & 0x7;
		int plus = bonus & 0x1F;
		if (!this.playerTurn) {
			fillRect(this.panelImage.getWidth(), 36, this.innerWidth - this.panelImage.getWidth() * 2, 24, 16777215);
			if (!counter)
				drawCentered(36, strings[0x56]);
		}
		for (int i = 0; i < dieCount; i++) {
			n += this.playerTurn ? nextRandom(6) + 1 : rollAnimate(this.innerWidth
					* (i + 1) / (dieCount + 1) - 6, 48, true);
		}
		repaint();
		this.lineTexts[0] = toDigits(n);
		if (plus > 0) {
			this.lineTexts[1] = strings[0x54];
			this.lineTexts[2] = toDigits(plus);
			n += plus;
		}
		if (extra != 0) {
			this.lineTexts[3] = strings[0x54];
			this.lineTexts[4] = toDigits(extra);
			n += extra;
		}
		this.lineTexts[5] = strings[0x4a];
		this.lineTexts[6] = toDigits(n);
		if (tripled) {
			int k = 3;
			this.lineTexts[7] = strings[0x57];
			this.lineTexts[8] = toDigits(k);
			n *= k;
			this.lineTexts[9] = strings[0x4a];
			this.lineTexts[10] = toDigits(n);
		}
		if (counter) {
			int k = 2;
			this.lineTexts[11] = strings[0x58];
			this.lineTexts[12] = toDigits(k);
			n /= k;
			this.lineTexts[13] = strings[0x4a];
			this.lineTexts[14] = toDigits(n);
		}
		this.lineTexts[15] = strings[0x59];
		if ((armor > 0) && (!ignoreArmor)) {
			this.lineTexts[16] = strings[0x55];
			this.lineTexts[17] = toDigits(armor);
			this.lineTexts[18] = strings[0x5a];
			n -= armor;
			if (n < 0) {
				n = 0;
			}
		}
		this.lineTexts[19] = strings[0x4a];
		this.lineTexts[20] = toDigits(n);
		this.lineTexts[21] = strings[0x5b];
		if (this.playerTurn) {
			int x = this.columnX[0] - 13;
			id = 12 * this.entityOrder[entity];
			drawBar(x, id, false, false, n);
			repaint();
			pause(500);
		} else {
			drawWrapped(0, id, false, concat(this.lineTexts), (byte) 4);
			repaint();
			pause(1000);
		}
		if (n > 0) {
			if (!this.playerTurn)
				animateBars(false, n, n, 0, id, false, health, health - n, this.columnX[3],
						12 * (counter ? 1 : 2), this.canEscape);
			health -= n;
		}
		return health;
	}

	/**
	 * Least amount per action kind: 1 for kinds 1 and 2, 8 for kind 3.
	 */
	public final int minAmount(int id) {
		switch (id) {
		case 1:
		case 2:
			return 1;
		case 3:
			return 8;
		default:
			return 0;
		}
	}

	/**
	 * Largest amount: kind 1, and kind 3 with flag 0, are capped by both base and extra; kind 2 by
	 * base only; kind 3 otherwise by base and 8.
	 */
	public final int maxAmount(int kind, int base, int extra) {
		switch (kind) {
		case 1:
			return Math.min(base, extra);
		case 2:
			return base;
		case 3:
			if (hasFlag(0))
				return Math.min(base, extra);
			return Math.min(base, 8);
		default:
			return 0;
		}
	}

	public final void drawFlash(int x, int y, int kind) {
		this.graphics.setClip(x, y, 12, 12);
		this.graphics.drawImage(this.symbolImage, x - kind * 12, y, Graphics.TOP | Graphics.LEFT);
		repaint();
		pause(500);
	}

	public final void attackStep(int attacker, int defender) {
		int attackerOffset = attacker * 13;
		int defenderOffset = defender * 13;
		byte attackPenalty = 0;
		byte parryPenalty = 0;
		byte damageBonus = 0;
		boolean unarmed = false;
		int kind = 0;
		int amount = 0;
		if (this.reuse && (attacker != 0 || this.lastAction >= 0)) {
			if (attacker == 0) {
				kind = this.lastAction;
				amount = this.actionAmount;
			}
		} else {
			setViewport(0, 0, this.innerWidth, this.innerHeight);
			clearScreen();
			drawIcons();
			drawFighter(12, attacker, false, false);
			drawFighter(24, defender, false, false);
			if (attacker == 0) {
				byte[] w = getEquipped((byte) 0);
				unarmed = w == null;
				int range = this.entities[4] - 1;
				byte skill = w != null ? lowBits(getValue(w[8])) : (byte) 0;
				if (this.lastAction >= 0) {
					pushChoice((short) this.lastAction, this.menuTexts[4][this.lastAction]);
				}
				for (int k = 0; k < this.menuTexts[4].length; k++) {
					if (k != this.lastAction && (k == 0 || ((k == 2) || (w != null)) && hasFlag(k - 1)
							&& minAmount(k) <= maxAmount(k, range, skill))) {
						pushChoice((short) k, this.menuTexts[4][k]);
					}
				}
				kind = choose(2, 3);
				if (kind != this.lastAction) {
					this.lastAction = kind;
					this.actionAmount = -1;
				}
				choose(3, 3);
				if (kind > 0) {
					this.actionAmount = amount = pickTarget(this.menuTexts[4][kind], 3,
							minAmount(kind), maxAmount(kind, range, skill));
					choose(3, 3);
				}
				if (this.pendingRedraw) {
					this.pendingRedraw = false;
					pushKeyQueue(this.playerTurn ? (byte) 9 : (byte) 8);
				}
				if (this.playerTurn && this.needsRedraw) {
					this.needsRedraw = false;
					pushKeyQueue((byte) 7);
				}
			}
		}
		switch (kind) {
		case 1:
			attackPenalty += amount;
			damageBonus += amount;
			break;
		case 2:
			attackPenalty += amount;
			parryPenalty += amount;
			break;
		case 3:
			attackPenalty += amount;
			damageBonus = (byte) (amount - 8);
			break;
		default:
			break;
		}
		byte attackTotal = (byte) (attackPenalty + this.entities[(attackerOffset + 10)]);
		this.entities[(attackerOffset + 10)] = 0;
		byte defenseTotal = (byte) (parryPenalty + this.entities[(defenderOffset + 10)]);
		this.entities[(defenderOffset + 10)] = 0;
		if (kind > 0) {
			int x = this.panelImage.getWidth() + 2;
			int y = 36;
			drawNum(drawAt(drawAt(x, y, this.menuTexts[4][kind]), y, strings[0x5c]), y, amount);
		}
		if (this.playerTurn) {
			drawTurn(true);
			int position = 0;
			for (int i = 0; i < this.entityCount; i++)
				if (isActive(this.initiativeOrder[i])) {
					position++;
					this.entityOrder[this.initiativeOrder[i]] = (byte) position;
				}
			repaint();
			serviceRepaints();
			pause(500);
			if (attacker == 0)
				unarmed = getEquipped((byte) 0) == null;
			drawFlash(this.columnX[0] - 12, 12 * this.entityOrder[attacker], 2);
		}
		if (rollAttack(this.entities[(attackerOffset + 4)], attackTotal, (attacker != 0) || this.canEscape)) {
			if (this.entities[(defenderOffset + 12)] == 0
					&& rollParry(this.entities[(defenderOffset + 5)], defenseTotal, (defender != 0) || this.canEscape)) {
				if (!this.playerTurn)
					drawCentered(48, strings[0x5d]);
				switch (kind) {
				case 1:
				case 2:
					this.entities[(attackerOffset + 10)] = (byte) amount;
					break;
				default:
					break;
				}
				if (unarmed && (this.entities[(defenderOffset + 2)] != -1)) {
					this.entities[(attackerOffset + 1)] = playAttack(this.entities[(defenderOffset + 9)], (byte) 0,
							(byte) 0, this.entities[(attackerOffset + 1)], 72, true, false, false, attacker);
				} else if (this.playerTurn) {
					drawFlash(this.columnX[0] - 12, 12 * this.entityOrder[defender], 3);
				}
			} else {
				this.entities[(defenderOffset + 1)] = playAttack(this.entities[(attackerOffset + 9)], damageBonus,
						this.entities[(defenderOffset + 7)], this.entities[(defenderOffset + 1)], 72, false,
						kind == 3, (this.entities[(attackerOffset + 8)] & 0x2) != 0, defender);
				if ((defender != 0) && !isActive(defender)) {
					if (!this.playerTurn) {
						pushText(this.entities[(defenderOffset + 0)]);
						pushBytes(strings[0x5e]);
						closeRow((byte) 2);
						choose(3, 6);
					}
					this.lastTarget = -1;
				}
			}
			this.entities[(defenderOffset + 12)] = 1;
		} else {
			if (this.playerTurn) {
				int x = this.columnX[0] - 12;
				int y = 12 * this.entityOrder[attacker];
				this.graphics.setColor(16711680);
				this.graphics.drawLine(x, y, x + 10, y + 10);
				this.graphics.drawLine(x + 10, y, x, y + 10);
				repaint();
				pause(500);
			} else {
				drawAt(this.panelImage.getWidth() + 2, 48, strings[0x5f]);
			}
			if (kind == 3)
				this.entities[(attackerOffset + 12)] = 1;
		}
		if (!this.playerTurn) {
			repaint();
			pause(1000);
		}
	}

	public final int pickTarget(byte[] label, int y, int min, int max) {
		int value = this.actionAmount < 0 ? min : this.actionAmount;
		drawAt(0, y * 12, label);
		int key;
		do {
			drawBar(this.scrollLimit, y * 12, false, true, value);
			repaint();
			key = waitKey();
			switch (key) {
			case UP:
				if (value < max)
					value++;
				break;
			case DOWN:
				if (value > min)
					value--;
				break;
			default:
				break;
			}
		} while (key != FIRE);
		return value;
	}

	public final boolean isActive(int entity) {
		int offset = entity * 13;
		return (this.entities[(offset + 1)] > 0)
				&& ((this.entities[(offset + 8)] & 0x1) != 0 || this.entities[(offset + 1)] >= 5);
	}

	public void rollInitiative() {
		this.initiativeOrder = new byte[this.entityCount];
		for (int m = 0; m < this.entityCount; m++) {
			this.entities[(m * 13 + 3)] += nextRandom(6) + 1;
			this.initiativeOrder[m] = (byte) m;
		}
		for (int m = 0; m < this.entityCount; m++)
			for (int m2 = m + 1; m2 < this.entityCount; m2++)
				if (this.entities[(this.initiativeOrder[m] * 13 + 3)] < this.entities[(this.initiativeOrder[m2] * 13 + 3)]) {
					byte m3 = this.initiativeOrder[m];
					this.initiativeOrder[m] = this.initiativeOrder[m2];
					this.initiativeOrder[m2] = m3;
				}
	}

	public byte drawTurn(boolean fast) {
		setViewport(0, 0, this.innerWidth, this.innerHeight);
		clearScreen();
		if (!fast)
			drawIcons();
		byte y = 1;
		for (int i = 0; i < this.entityCount; i++)
			if (isActive(this.initiativeOrder[i])) {
				byte row = y;
				y++;
				drawFighter(row * 12, this.initiativeOrder[i], false, fast);
			}
		return y;
	}

	public final void loadBattle(int index) throws Exception {
		resetTimer();
		int length = this.script.available();
		this.turnCount = 0;
		this.entityCount = this.script.read() + 1;
		this.entities = new byte[this.entityCount * 13];
		this.entityOrder = new byte[this.entityCount];
		writeHeader(this.entities);
		rollInitiative();
		this.maxHealth = this.entities[6];
		int offset = 13;
		int best = getValue(51) - 1;
		for (int m = 1; m < this.entityCount; m++) {
			int type = this.script.read();
			this.script.read(this.entities, offset, 2);
			System.arraycopy(this.enemyData, type * 7, this.entities, offset + 2, 7);
			if ((this.entities[(offset + 8)] & 0x1) == 0) {
				this.entities[(offset + 9)] = this.itemDefs[this.entities[(offset + 2)]][2];
			} else {
				this.entities[(offset + 9)] = this.entities[(offset + 2)];
				this.entities[(offset + 2)] = -1;
			}
			if ((this.entities[(offset + 8)] & 0x4) != 0) {
				this.entities[(offset + 4)] += (best + 1) / 2;
				this.entities[(offset + 5)] += best / 2;
			}
			if ((this.entities[(offset + 8)] & 0x8) != 0) {
				this.entities[(offset + 1)] += best;
			}
			this.maxHealth = Math.max(this.maxHealth, this.entities[(offset + 6)]);
			offset += 13;
		}
		boolean hasLoot = this.script.readByte() >> 4 != 0;
		short winBlock = this.script.readShort();
		short loseBlock = this.script.readShort();
		short fleeBlock = this.script.readShort();
		short extraBlock = this.script.readShort();
		int conditionOffset = index + (length - this.script.available());
		int turnIndex = 0;
		this.playerTurn = getSlotState(0) == 3;
		this.canEscape = getSlotState(0) != 1;
		this.needsRedraw = true;
		this.pendingRedraw = true;
		this.lastTarget = -1;
		this.lastAction = -1;
		while (true) {
			if (this.needsRedraw) {
				this.reuse = false;
				this.pendingRedraw = true;
			}
			int enemiesLeft = 0;
			for (int m = 1; m < this.entityCount; m++) {
				if (isActive(m)) {
					enemiesLeft++;
				}
			}
			byte y = drawTurn(this.reuse);
			int n;
			if (isActive(0)) {
				n = 2;
				if (enemiesLeft == 0) {
					pushChoice(winBlock, strings[0x62]);
				} else {
					this.script.reset();
					this.script.skip(conditionOffset);
					if ((extraBlock >= 0) && (readExpression() != 0)) {
						pushChoice(extraBlock, strings[0x65]);
					} else if (!this.reuse && fleeBlock >= 0) {
						pushChoice((short) -1, strings[0x63]);
						pushChoice(fleeBlock, strings[0x64]);
					} else {
						n = 3;
					}
				}
			} else {
				pushBytes(this.introTexts[turnIndex]);
				pushItem(loseBlock);
				closeRow((byte) 0);
				n = 1;
			}
			if (n != 3) {
				clearKey((byte) 7);
				clearKey((byte) 8);
				clearKey((byte) 9);
				if ((this.nextBlock = (short) choose(n, y)) >= 0) {
					if (this.playerTurn) {
						setSlotState(0, 3);
					} else if (this.canEscape) {
						setSlotState(0, 2);
					} else {
						setSlotState(0, 1);
					}
					this.stateTables[3][9] -= getValue(9) - this.entities[1];
					if (hasLoot && this.nextBlock == winBlock) {
						runMenu(18, 18, this.entityCount, true);
					}
					this.entities = null;
					return;
				}
			} else {
				repaint();
				serviceRepaints();
			}
			for (int m = 0; m < this.entityCount; m++) {
				this.entities[(m * 13 + 12)] = 0;
			}
			this.turnCount++;
			for (int m = 0; m < this.entityCount; m++) {
				byte entity = this.initiativeOrder[m];
				if (isActive(entity)) {
					if (entity == 0) {
						if (!this.reuse || this.lastTarget < 0) {
							int n2 = 0;
							for (int m2 = 0; m2 < this.entityCount; m2++) {
								if ((this.initiativeOrder[m2] != 0) && isActive(this.initiativeOrder[m2])) {
									this.entityOrder[(n2++)] = this.initiativeOrder[m2];
								}
							}
							if (n2 > 1)
								this.lastTarget = this.entityOrder[runMenu(20, -1, n2, true)];
							else
								this.lastTarget = this.entityOrder[0];
						}
						attackStep(entity, this.lastTarget);
					} else {
						attackStep(entity, 0);
					}
					if (this.entities[1] < 5) {
						if (this.entities[1] > 0) {
							turnIndex = 1;
							break;
						}
						turnIndex = 0;
						break;
					}
				}
			}
			this.reuse = true;
			if (this.pendingRedraw) {
				this.playerTurn = !this.playerTurn;
			}
		}
	}

	public final int scalePrice(int id, int value) {
		return this.prices[id] * (100 + value) / 100;
	}

	public final synchronized int waitKey() {
		if (this.waiting) {
			this.command = this.pendingKey;
		} else {
			try {
				if (this.command == this.pendingKey && this.pendingKey != 0) {
					this.waiting = true;
				}
				this.command = 0;
				while (this.command == 0) {
					wait(500L);
					if (this.command == 0) {
						this.command = this.pendingKey;
					}
				}
			} catch (Exception e) {
			}
		}
		return this.command;
	}

	public void keyReleased(int keyCode) {
		this.pendingKey = 0;
		this.waiting = false;
	}

	public final int drawCost(byte ability, int y, int budget, int price, int max, int types) {
		int boxWidth = 13;
		int x1 = this.labelX - 1;
		int n = y * 12;
		fillRect(x1, n, boxWidth, 12, 0);
		repaint();
		int value2 = selectAnimate(this.innerWidth - 54, 67, getSlotState(1) == 2);
		drawBar(this.labelX, n, false, false, value2);
		repaint();
		int margin = costOf(ability) - value2;
		if ((price >= 0) && ((margin < 0) ^ (budget > 0))) {
			animateBars(true, budget, 0, this.scrollLimit, price * 12, false, value2, value2
					+ budget, this.labelX, n, getSlotState(1) == 2);
			value2 += budget;
			margin -= budget;
		}
		if (types >= 0) {
			int spent = Math.min(Math.max(-margin, 0), max);
			if ((margin < 0) ^ (spent < 0)) {
				animateBars(false, value2, value2 - spent, this.labelX, n, true, max, max
						- spent, this.scrollLimit, types * 12, getSlotState(1) == 2);
				if (spent < 0) {
					drawBar(this.scrollLimit, types * 12, false, true, max);
					margin += spent;
				}
			}
		}
		return margin;
	}

	public final int costOf(byte id) {
		int level;
		if ((id >= 11) && (id < 24)) {
			if (id == 23) {
				level = divideRound(getValue(2) + getValue(4) + getValue(7), 5)
						+ lowBits(getValue(id));
			} else {
				level = getValue(48);
				byte over = resolveAlias(id);
				if (over != id)
					level -= 2;
				level += highBits(getValue(over));
			}
		} else {
			level = getValue(id);
		}
		return level;
	}

	public final void drawRowCost(byte plus, int y) {
		drawAt(0, y, getDialog(plus));
		drawBar(this.innerWidth - 36, y, false, false, costOf(plus));
	}

	public final int showPrompt(byte ability, byte plus) {
		clearScreen();
		drawAt(0, 0, strings[0x66]);
		byte[] hint;
		if (plus < 0)
			hint = strings[0x67];
		else if (plus > 0)
			hint = strings[0x68];
		else
			hint = strings[0x69];
		drawAt(0, 12, hint);
		drawBar(this.scrollLimit, 12, false, true, plus);
		drawRowCost(ability, 36);
		return drawCost(ability, 3, plus, 1, 0, -1);
	}

	public final int showSkillPrompt(byte ability, byte plus) {
		int offset = (ability - 24) * 3;
		int ap = getValue(ability);
		clearScreen();
		int n = drawAt(0, 0, strings[0x6a]);
		byte[] hint;
		if (plus < 0)
			hint = strings[0x67];
		else if (plus > 0)
			hint = strings[0x68];
		else
			hint = strings[0x69];
		drawAt(n, 0, hint);
		drawBar(this.scrollLimit, 0, false, true, plus);
		drawAt(0, 12, getDialog(ability));
		drawBar(this.scrollLimit, 12, false, true, ap);
		for (int i = 0; i < 3; i++)
			drawRowCost(this.skillIds[(offset + i)], (i + 2) * 12);
		int total = ap - plus;
		int bonus = 0;
		drawAt(0, 60, strings[0x6b]);
		drawBar(this.scrollLimit, 60, false, true, total);
		byte penalty = getBonus(ability, true);
		if (penalty > 0) {
			total -= penalty;
			if (getSlotState(1) == 1) {
				drawAt(0, 72, strings[0x36]);
				drawBar(this.labelX, 72, false, false, penalty);
				repaint();
				pause(1000);
				animateBars(false, penalty, 0, this.labelX, 72, true, total
						+ penalty, total, this.scrollLimit, 60, false);
			} else {
				drawBar(this.scrollLimit, 60, false, true, total);
			}
			fillRect(0, 72, this.innerWidth, 12, 16777215);
		}
		if (getSlotState(1) == 2) {
			drawCentered(84, strings[0x6c]);
			repaint();
			waitKey();
			fillRect(0, 84, this.innerWidth, 12, 16777215);
		}
		for (int i = 0; i < 3; i++) {
			int cost = drawCost(this.skillIds[(offset + i)], (byte) (i + 2), bonus,
					-1, total, 5);
			if (cost < 0) {
				total += cost;
				if (total < 0)
					return total;
			}
		}
		return Math.max(0, total);
	}

	public final void showResult(byte ability, byte plus, short success, short failure) {
		resetTimer();
		int n = 0;
		if (((ability >= 0) && (ability <= 9)) || ((ability >= 11) && (ability < 24)))
			n = showPrompt(ability, plus);
		else if ((ability >= 24) && (ability <= 48)) {
			n = showSkillPrompt(ability, plus);
		}
		this.moveResult = n;
		byte[] hint;
		if (n >= 0) {
			hint = strings[0x6d];
			this.nextBlock = success;
		} else {
			hint = strings[0x6e];
			this.nextBlock = failure;
		}
		drawAt(0, 84, hint);
		repaint();
		pause(1000);
	}

	public final void fillRect(int x, int y, int w, int h, int color) {
		this.graphics.setColor(color);
		this.graphics.setClip(x, y, w, h);
		this.graphics.fillRect(x, y, w, h);
	}

	public final void shiftRows(int y0, int rows, int shift) {
		if (shift < 0) {
			for (int y = y0; y < y0 + rows + shift; y++)
				redrawRow(y, shift);
			return;
		}
		if (shift > 0) {
			for (int y = y0 + rows - 1; y >= y0 + shift; y--)
				redrawRow(y, shift);
		}
	}

	public final void redrawRow(int y, int shift) {
		this.graphics.setClip(0, y * 12, this.innerWidth, 12);
		this.graphics.drawImage(this.backImage, 0, shift * 12, Graphics.TOP | Graphics.LEFT);
	}

	public final void clearRow(int y) {
		this.lastBar = 0;
		fillRect(0, y * 12, this.innerWidth, 12, 16777215);
	}

	public final void drawProgress(int y, int position, int total) {
		if ((total > 0) && ((this.barEnd = this.innerWidth * position / total) != this.lastBar)
				&& ((y != 0) || (position == total) || (this.barEnd - this.lastBar > this.stepSize))) {
			fillRect(0, y * 12, this.barEnd, 11, 0);
			repaint(7, 7 + y * 12, this.innerWidth, 12);
			serviceRepaints();
			this.lastBar = this.barEnd;
		}
	}

	public final synchronized void setCommand(byte type) {
		this.pendingKey = 0;
		if (type == 1)
			this.command = -1;
		if ((type == 0) || (type == 6))
			this.command = -3;
		if (type == 2)
			this.command = -2;
		if ((type == 3) || (type == 4))
			this.command = -4;
		if (type == 5)
			this.command = -5;
		if ((type == 7) || (type == 9) || (type == 8)) {
			this.needsRedraw = true;
			this.pendingRedraw = type != 7;
			clearKey((byte) 7);
			clearKey((byte) 9);
			clearKey((byte) 8);
			repaint();
			serviceRepaints();
		}
		notify();
	}

	public final synchronized void keyPressed(int keyCode) {
		this.pendingKey = this.command = getGameAction(keyCode);
		notify();
	}

	public void setScroll(int count) {
		if ((count != this.scrollPos) && (count > 0)) {
			this.scrollPos = -1;
			int minHeight = this.cornerImages[0].getHeight()
					+ this.cornerImages[2].getHeight();
			this.scrollHeight = this.innerHeight - count * 4;
			if (this.scrollHeight < minHeight)
				this.scrollHeight = minHeight;
			this.bufferGraphics.drawImage(this.cornerImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			int height = this.cornerImages[0].getHeight();
			int k = this.scrollHeight - this.cornerImages[2].getHeight();
			int m = this.cornerImages[1].getHeight();
			for (int j = height; j < k; j += m)
				this.bufferGraphics.drawImage(this.cornerImages[1], 0, j, Graphics.TOP | Graphics.LEFT);
			this.bufferGraphics.drawImage(this.cornerImages[2], 0, k, Graphics.TOP | Graphics.LEFT);
		}
		this.scrollPos = count;
	}

	public final void paint(Graphics g) {
		switch (paintMode) {
		case 0:
			g.setColor(16777215);
			g.fillRect(0, 0, width, height);
			break;
		case 1:
			g.setColor(16777215);
			g.setClip(0, 0, width, height);
			g.fillRect(0, 0, width, height);
			g.drawImage(this.splash, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, this.progress, 12);
			break;
		case 3: {
			g.setColor(16777215);
			g.fillRect(0, innerHeight, width, height - innerHeight);
			g.drawImage(this.imageBoard, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.imageBottom, 0, height, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(this.imageTop, 0, this.imageBoard.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.imageRight, width, this.imageBoard.getHeight(), Graphics.TOP | Graphics.RIGHT);
			g.drawImage(backImage, 7, 7, Graphics.TOP | Graphics.LEFT);
			if (scrollPos > 0) {
				int barX = width - this.panelWidth;
				int barY = 7 + this.firstShownRow * (this.innerHeight - this.scrollHeight) / this.scrollPos;
				g.setClip(barX, barY, this.panelWidth, this.scrollHeight);
				g.drawImage(this.scrollImage, barX, barY, Graphics.TOP | Graphics.LEFT);
			}
			int keyY = height - 7 - 12;
			for (int i = 0; i < this.keyQueue.length; i++) {
				int k = 7;
				boolean flag = i == 0;
				if (flag)
					k += this.innerWidth;
				if (this.keyQueue[i] != -1) {
					int m = this.keyQueue[i] + 4;
					if (m < 7) {
						if (flag)
							k -= 12;
						g.setClip(k, keyY, 12, 12);
						g.drawImage(this.symbolImage, k - m * 12, keyY, Graphics.TOP | Graphics.LEFT);
					} else {
						m -= 7;
						if (flag)
							k -= this.labelImages[m].getWidth();
						g.setClip(k, keyY, this.labelImages[m].getWidth(), 12);
						g.drawImage(this.labelImages[m], k, keyY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

	public final void clearKey(byte value) {
		for (int i = 0; i < this.keyQueue.length; i++)
			if (this.keyQueue[i] == value) {
				this.keyQueue[i] = -1;
				break;
			}
	}

	public final void pushKeyQueue(byte value) {
		clearKey(value);
		for (int i = 0; i < this.keyQueue.length; i++)
			if (this.keyQueue[i] == -1) {
				this.keyQueue[i] = value;
				break;
			}
	}

	public final int getGameAction(int keyCode) {
		int i = -1;
		if (keyCode == -6)
			i = 1;
		if (keyCode == -7)
			i = 0;
		if (i >= 0) {
			setCommand(this.keyQueue[i]);
			return this.command;
		}
		return super.getGameAction(keyCode);
	}

	public final void showAbout() {
		pushBytes(strings[0x4d]);
		closeRow((byte) 2);
		pushBytes(strings[0x6f]);
		pushBytes(strings[0x70]);
		pushBytes(strings[0x71]);
		pushCode(255);
		pushItem((short) 0);
		closeRow((byte) 0);
		choose(1, 0);
	}
}
