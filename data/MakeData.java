/*
 * Writes the game's resource files into src/main/resources: strings.dat, main.dat, text0.dat,
 * pics0.dat and para0.dat, in the formats GameCore reads (see loadMain, readBlobTable, runScript,
 * runBlock and loadBattle). The font is drawn from a system font; the pictures are blank
 * placeholders. Run from the project root: java data/MakeData.java
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * All tables here are static and grow while the builders run, so main's order matters.
 * Story.script registers the pages, block lengths and enemy names. Inside writeMain, Story.tables
 * adds the class, item and skill names before dialogTable writes the name list.
 */
public class MakeData {
	/**
	 * A glyph code is a character's index in this string, so codes run from 0 to 75. Codes 254 and
	 * 255 are kept for row ends and spaces, and the font holds exactly these 76 glyphs.
	 */
	static final String GLYPHS = "0123456789+-ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜabcdefghijklmnopqrstuvwxyzäöüß:,./?";
	static final String OUT = "src/main/resources/";

	/** Glyph codes of a text: a space is the stretchable break 255 and a newline ends a row (254). */
	static byte[] glyphs(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) {
			char c = s.charAt(i);
			// The byte cast below turns 255 into -1 and 254 into -2, which tokens relies on. Any
			// other character missing here, such as 'é', stops the build.
			int g = c == ' ' ? 255 : c == '\n' ? 254 : GLYPHS.indexOf(c);
			if (g < 0)
				throw new IllegalArgumentException("no glyph for '" + c + "' in " + s);
			b[i] = (byte) g;
		}
		return b;
	}

	// ---- strings.dat: fixed entries 0x00-0x73, then the menu texts in the free entries ----

	static final String[] strings = new String[255];
	static {
		// Keys are hex indices, so "1e" lands in entry 30 and "73" in entry 115, the last fixed
		// one.
		String[][] fixed = { { "0", "Werte" }, { "1", "Kosten" }, { "2", "Ja" }, { "3", "Nein" },
				{ "4", "Stopp" }, { "5", "Schnell" }, { "6", "Langsam" }, { "1e", "Waffe" },
				{ "1f", "Schild" }, { "20", "Rüstung" }, { "36", "Behinderung" },
				{ "37", "Dein Gepäck ist voll. Für " }, { "38", " musst du etwas ablegen." },
				{ "39", "AT " }, { "3a", " PA " }, { "3b", " INI " }, { "3c", "TP " }, { "3d", "W+" },
				{ "3e", " RS " }, { "3f", " BE " }, { "40", "Punkte" }, { "41", "Silber" },
				{ "42", "Wähle deinen Gegner." }, { "43", "Kosten" }, { "44", "Wert" }, { "45", "AT" },
				{ "46", "PA" }, { "47", "Wert" }, { "48", "Punkte" }, { "49", ", " }, { "4a", ": " },
				{ "4b", "max" }, { "4c", "nichts" }, { "4d", "Hinweis" },
				{ "4e", "Dein laufendes Spiel geht dabei verloren. Weiter?" },
				{ "4f", "Dein Held ist jetzt auf dem Server gespeichert." }, { "50", "RS" }, { "51", "LE" },
				{ "52", "gespeichert" }, { "53", "Benötigt:" }, { "54", "+" }, { "55", ", RS " },
				{ "56", "Treffer." }, { "57", " mal " }, { "58", " geteilt durch " }, { "59", "" },
				{ "5a", " ab" }, { "5b", " Schaden." }, { "5c", ": " }, { "5d", "Pariert." },
				{ "5e", " ist besiegt." }, { "5f", "Daneben." }, { "60", "Du bist tot." },
				{ "61", "Du bist bewusstlos." }, { "62", "Sieg. Weiter" }, { "63", "Weiterkämpfen" },
				{ "64", "Fliehen" }, { "65", "Weiter" }, { "66", "Probe" }, { "67", "erleichtert um" },
				{ "68", "erschwert um" }, { "69", "ohne Zuschlag" }, { "6a", "Talent " },
				{ "6b", "Rest" }, { "6c", "Weiter mit Feuer" }, { "6d", "Gelungen." },
				{ "6e", "Misslungen." }, { "6f", "Dein Held verlässt nun das Telefon und wird " },
				{ "70", "auf dem Server gespeichert. Dort kannst du ihn später mit Name und " },
				{ "71", "Passwort wieder laden." }, { "72", "Held wird gespeichert" },
				{ "73", "Held wird geladen" } };
		for (String[] f : fixed)
			strings[Integer.parseInt(f[0], 16)] = f[1];
		// Gaps below 0x74 get empty strings because writeStrings counts entries only up to the
		// first null. Without them the count would stop at the gap at entry 7.
		for (int i = 0; i < 0x74; i++)
			if (strings[i] == null)
				strings[i] = "";
	}

	/** Index of a text in the string table, taking a free entry the first time. */
	static int ref(String text) {
		// Null marks an absent text, as in TITLES entry 19, and maps to 255 without using an
		// entry.
		if (text == null)
			return 255;
		// Only entries from 0x74 up are searched, so "Weiter", fixed at 0x65, still gets a second
		// entry from the main menu. Entries fill in order, so the first null proves the text is
		// new, while repeats such as "Kaufen" share one index. There are 139 free entries in all.
		for (int i = 0x74; i < strings.length; i++) {
			if (strings[i] == null) {
				strings[i] = text;
				return i;
			}
			if (strings[i].equals(text))
				return i;
		}
		throw new IllegalStateException("string table full");
	}

	static final String[] TITLES = { "Hauptmenü", "Charakter", "Gepäck", "Händler", "Aktion", "Dein Held",
			"Einstellungen", "Eigenschaften", "Kampftechniken", "Talente", "Sonderfertigkeiten", "Kaufen",
			"Verkaufen", "Übersicht", "Heldentyp", "Spielstand laden", "Ende des Abenteuers", "Ablegen",
			"Beute", null, "Gegner" };
	static final String[][] MENUS = {
			{ "Neues Spiel", "Held laden", "Held speichern", "Charakter", "Weiter", "Spielstand laden",
					"Einstellungen", "Beenden" },
			{ "Übersicht", "Eigenschaften", "Kampftechniken", "Talente", "Sonderfertigkeiten", "Gepäck" },
			{ "Waffen", "Schilde", "Rüstungen", "Tränke", "Besonderes" },
			{ "Kaufen", "Verkaufen" },
			{ "Angriff", "Wuchtschlag", "Finte", "Gezielter Stich" },
			{ "Ein Held", "Eine Heldin" },
			{ "Kampf", "ausführlich", "schnell", "sofort", "Proben", "ausführlich", "mit Pause", "",
					"Textsatz", "Blocksatz", "Flattersatz", "" } };
	static final String[][] OPTIONS = { { "TP", "KK", "AT", "PA", "INI", null }, { "RS", "BE" },
			{ "AT", "PA", "INI" } };

	static void writeStrings() throws IOException {
		// Index lists go to their own buffer because ref adds texts to the table while they are
		// collected. The table's count and bodies must come first in the file.
		ByteArrayOutputStream refs = new ByteArrayOutputStream();
		// Each list is written as a count byte followed by one index byte per item: titles first,
		// then each menu, then each option table.
		refs.write(TITLES.length);
		for (String t : TITLES)
			refs.write(ref(t));
		for (String[] table : MENUS) {
			refs.write(table.length);
			for (String t : table)
				refs.write(ref(t));
		}
		for (String[] table : OPTIONS) {
			refs.write(table.length);
			for (String t : table)
				refs.write(ref(t));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 0;
		// The count covers the 116 fixed entries plus every text ref added. The count and each
		// length are single bytes, because ByteArrayOutputStream.write keeps the low eight bits.
		while (n < strings.length && strings[n] != null)
			n++;
		out.write(n);
		for (int i = 0; i < n; i++) {
			byte[] b = glyphs(strings[i]);
			out.write(b.length);
			out.write(b);
		}
		refs.writeTo(out);
		save("strings.dat", out.toByteArray());
	}

	// ---- dialogs: stat names 0-55, then every other name ----

	static final List<String> dialogs = new ArrayList<>(List.of("Mut", "Klugheit", "Intuition", "Charisma",
			"Fingerfertigkeit", "Gewandtheit", "Konstitution", "Körperkraft", "Stand", "Lebenskraft",
			"Ausdauer", "Dolche", "Fechtwaffen", "Hiebwaffen", "Kettenwaffen", "Säbel", "Schwerter", "Speere",
			"Stäbe", "Zweihänder", "Äxte", "Raufen", "Ringen", "Bogen", "Klettern", "Schwimmen", "Schleichen",
			"Sinnesschärfe", "Fährtensuchen", "Wildnisleben", "Pflanzenkunde", "Tierkunde", "Heilkunde",
			"Schlösser knacken", "Überreden", "Menschenkenntnis", "Feilschen", "Lesen", "Sagen und Legenden",
			"Rechnen", "Orientierung", "Zechen", "Tanzen", "Singen", "Reiten", "Fischen", "Kochen",
			"Holzbearbeitung", "Attacke", "Parade", "Initiative", "Stufe", "Gold", "Silber", "Kupfer", "Eisen"));

	static int dialog(String name) {
		// Returns the index of an existing name or appends a new one. The stat names hold 0 to 55,
		// so the script's Räuber gets 56 and Wolf 57, ahead of every name from Story.tables.
		int i = dialogs.indexOf(name);
		if (i < 0) {
			i = dialogs.size();
			dialogs.add(name);
		}
		return i;
	}

	// ---- text pages ----

	static final List<String> pages = new ArrayList<>();

	/** Id of a text page; each page ends with a row end, so its rows are closed. */
	static int page(String text) {
		// Pages are never deduplicated: "Spielstand laden" appears as two pages with separate ids.
		pages.add(text + "\n");
		return pages.size() - 1;
	}

	/** Tokens of a page as runScript reads them: 2 row end, 3 space, 4 + glyph, 0 the end. */
	static int[] tokens(String page) {
		// The array has one slot more than the page's characters, and that last slot stays 0 as
		// the end token. Glyph A, code 12, becomes token 16, so tokens are 0 and 2 to 79.
		int[] t = new int[page.length() + 1];
		byte[] g = glyphs(page);
		for (int i = 0; i < g.length; i++)
			t[i] = g[i] == -2 ? 2 : g[i] == -1 ? 3 : 4 + g[i];
		return t;
	}

	// ---- main.dat ----

	static final int LEVELS = 1;

	static void writeMain(byte[] script) throws IOException {
		// One Huffman code for every context: code lengths from the token counts.
		int[] freq = new int[256];
		for (String p : pages)
			for (int t : tokens(p))
				freq[t]++;
		int[] length = huffmanLengths(freq);
		int max = 0;
		for (int l : length)
			max = Math.max(max, l);
		int[] counts = new int[max + 1];
		for (int l : length)
			if (l > 0)
				counts[l]++;
		int[] first = new int[max + 1];
		int limit = 0;
		// Canonical codes are numbered from the longest length down, and first[l] is the lowest
		// code of length l. For lengths 3, 3, 2 and 1: first[3] = 0 gives 000 and 001. Limit
		// (0+2)/2 = 1 gives 01, then limit (1+1)/2 = 1 gives 1.
		for (int l = max; l >= 0; l--) {
			first[l] = limit;
			limit = (first[l] + counts[l]) / 2;
		}
		int[] code = new int[256];
		int[] next = first.clone();
		ByteArrayOutputStream symbols = new ByteArrayOutputStream();
		// Codes go out longest length first and by ascending token within a length. symbols lists
		// the tokens in that same order, so the counts plus this list fix every code.
		for (int l = max; l > 0; l--)
			for (int s = 0; s < 256; s++)
				if (length[s] == l) {
					code[s] = next[l]++;
					symbols.write(s);
				}

		ByteArrayOutputStream text = new ByteArrayOutputStream();
		List<Integer> textLengths = new ArrayList<>();
		for (String p : pages) {
			// A fresh writer per page pads each page to whole bytes, so every page starts on a
			// byte boundary and textLengths holds byte sizes.
			BitWriter w = new BitWriter();
			for (int t : tokens(p))
				w.write(code[t], length[t]);
			byte[] b = w.bytes();
			textLengths.add(b.length);
			text.write(b);
		}
		List<byte[]> pictures = pictures();
		ByteArrayOutputStream pics = new ByteArrayOutputStream();
		List<Integer> picLengths = new ArrayList<>();
		for (byte[] p : pictures) {
			picLengths.add(p.length);
			pics.write(p);
		}
		// This is the largest of the script, text and picture data. At 10000 bytes or more the
		// build stops before any of the three files is written.
		int chunkSize = Math.max(script.length, Math.max(text.size(), pics.size()));
		if (chunkSize >= 10000)
			throw new IllegalStateException("a resource file would pass 10 KB: " + chunkSize);
		save("text0.dat", text.toByteArray());
		save("pics0.dat", pics.toByteArray());
		save("para0.dat", script);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(bytes);
		// The size is written as a big-endian short. Then, for text pages, pictures and script
		// blocks in that order, come a 1 byte, a short count and a short length per entry.
		s.writeShort(chunkSize);
		for (List<Integer> dir : List.of(textLengths, picLengths, blockLengths)) {
			s.write(1);
			s.writeShort(dir.size());
			for (int len : dir)
				s.writeShort(len);
		}
		s.write(LEVELS);
		Story.tables(s);
		byte[] d = dialogTable();
		s.write(d);
		s.write(LEVELS + 12);
		writeFont(s);
		writeSymbols(s);
		// Writes (256 − 80) × 2 = 352 zero bytes, where 80 is the 76 glyphs plus the four control
		// tokens.
		s.write(new byte[(256 - GLYPHS.length() - 4) * 2]);
		byte[] table = symbols.toByteArray();
		boolean[] context = new boolean[GLYPHS.length() + 4];
		// Slot 0 is forced on. Token 1 is never produced, so its slot always gets 255, as does any
		// glyph no page uses. Every used slot repeats one table: the longest length, the counts
		// from it down to 0, then the symbols.
		context[0] = true;
		for (String p : pages)
			for (int t : tokens(p))
				if (t > 0)
					context[t] = true;
		for (boolean used : context) {
			if (!used) {
				s.write(255);
				continue;
			}
			s.write(max);
			for (int l = max; l >= 0; l--)
				s.write(counts[l]);
			s.write(table);
		}
		Story.rules(s);
		s.close();
		save("main.dat", bytes.toByteArray());
	}

	static byte[] dialogTable() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(dialogs.size());
		for (String d : dialogs) {
			byte[] b = glyphs(d);
			out.write(b.length);
			out.write(b);
		}
		// The count byte above keeps only the low eight bits, so more than 255 names stops the
		// build here, before main.dat is saved.
		if (dialogs.size() > 255)
			throw new IllegalStateException("too many dialogs");
		return out.toByteArray();
	}

	/** Huffman code lengths: the two rarest nodes are joined until one is left. */
	static int[] huffmanLengths(int[] freq) {
		// Each node is its weight followed by every token below it. Joining two nodes deepens each
		// of their tokens by one.
		List<int[]> nodes = new ArrayList<>(); // weight, then the symbols below
		for (int s = 0; s < freq.length; s++)
			if (freq[s] > 0)
				nodes.add(new int[] { freq[s], s });
		int[] length = new int[freq.length];
		while (nodes.size() > 1) {
			// List.sort is stable, so equal weights are taken in list order. With A 5, B 2 and C
			// 1: C and B join at length 1, then that node joins A, giving B and C length 2 and A
			// length 1.
			nodes.sort((a, b) -> a[0] - b[0]);
			int[] a = nodes.remove(0), b = nodes.remove(0);
			int[] joined = new int[a.length + b.length - 1];
			joined[0] = a[0] + b[0];
			System.arraycopy(a, 1, joined, 1, a.length - 1);
			System.arraycopy(b, 1, joined, a.length, b.length - 1);
			for (int i = 1; i < joined.length; i++)
				length[joined[i]]++;
			nodes.add(joined);
		}
		// Unused tokens keep length 0, and a lone distinct token would also stay at 0, since no
		// join happens.
		return length;
	}

	static class BitWriter {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int value, bits;

		/**
		 * Appends the low n bits of code, most significant first, filling each byte from its top
		 * bit.
		 */
		void write(int code, int n) {
			for (int i = n - 1; i >= 0; i--) {
				value = value << 1 | code >> i & 1;
				if (++bits == 8) {
					out.write(value);
					value = bits = 0;
				}
			}
		}

		byte[] bytes() {
			// Pads the last partial byte with zeros, so 101 written alone yields 0xA0.
			if (bits > 0)
				write(0, 8 - bits);
			return out.toByteArray();
		}
	}

	/** 12 rows of width bits per glyph, most significant bit first, packed across glyphs. */
	static void writeFont(DataOutputStream s) throws IOException {
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
		int n = GLYPHS.length();
		boolean[][][] cells = new boolean[n][][];
		s.write(n);
		for (int i = 0; i < n; i++) {
			// Each glyph is drawn alone, without antialiasing, into a 16 by 12 image at baseline
			// 9. A pixel counts as ink when its blue channel is below 128.
			BufferedImage im = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = im.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 16, 12);
			g.setColor(Color.BLACK);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setFont(font);
			g.drawString(GLYPHS.substring(i, i + 1), 1, 9);
			// left and right bound the inked columns. A glyph must ink at least one pixel, or the
			// width comes out negative and the allocation throws.
			int left = 16, right = -1;
			for (int x = 0; x < 16; x++)
				for (int y = 0; y < 12; y++)
					if ((im.getRGB(x, y) & 0xff) < 128) {
						left = Math.min(left, x);
						right = Math.max(right, x);
					}
			cells[i] = new boolean[12][right - left + 1];
			for (int y = 0; y < 12; y++)
				for (int x = left; x <= right; x++)
					cells[i][y][x - left] = (im.getRGB(x, y) & 0xff) < 128;
			s.write(right - left + 1);
		}
		// Bitmaps are packed end to end, row by row. A glyph 5 wide takes 60 bits, so the next one
		// starts mid-byte, and only the very end is padded.
		BitWriter w = new BitWriter();
		for (boolean[][] cell : cells)
			for (boolean[] row : cell)
				for (boolean on : row)
					w.write(on ? 1 : 0, 1);
		s.write(w.bytes());
	}

	/**
	 * The 84x12 symbol strip: 0 item marker, 1 selected marker, 2 and 3 battle flashes, 4 back, 5
	 * menu, 6 details.
	 */
	static void writeSymbols(DataOutputStream s) throws IOException {
		// Each of the seven symbols owns 12 columns, so symbol k is drawn in columns 12k to
		// 12k+11: the outline triangle at 0, the filled one at 12, the cross at 24.
		BufferedImage im = new BufferedImage(84, 12, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 84, 12);
		g.setColor(Color.BLACK);
		g.drawPolygon(new int[] { 3, 8, 3 }, new int[] { 2, 6, 10 }, 3);
		g.fillPolygon(new int[] { 15, 21, 15 }, new int[] { 2, 6, 10 }, 3);
		g.drawLine(26, 2, 34, 10);
		g.drawLine(34, 2, 26, 10);
		g.drawRect(38, 2, 8, 8);
		g.drawLine(50, 6, 58, 6);
		g.drawLine(50, 6, 53, 3);
		g.drawLine(50, 6, 53, 9);
		for (int y = 3; y <= 9; y += 3)
			g.drawLine(62, y, 70, y);
		g.fillRect(78, 2, 2, 2);
		g.drawLine(79, 5, 79, 10);
		BitWriter w = new BitWriter();
		// Rows run across the whole strip: 84 × 12 = 1008 bits, exactly 126 bytes, so no padding
		// is added.
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 84; x++)
				w.write((im.getRGB(x, y) & 0xff) < 128 ? 1 : 0, 1);
		s.write(w.bytes());
	}

	/**
	 * Blank placeholders in the order loadMain takes them: splash, dice panel, eight frame tiles,
	 * three scroll-bar pieces, then the story pictures.
	 */
	static List<byte[]> pictures() throws IOException {
		List<byte[]> list = new ArrayList<>();
		// There are fourteen images, and in pics0.dat only their lengths, in this order, tell them
		// apart.
		list.add(png(120, 80, 0xffffff));
		list.add(png(26, 26, 0xffffff));
		for (int i = 0; i < 8; i++)
			list.add(png(7, 7, 0x808080));
		for (int i = 0; i < 3; i++)
			list.add(png(7, 7, 0x404040));
		list.add(png(100, 36, 0xffffff));
		return list;
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}

	static void save(String name, byte[] data) throws IOException {
		// Paths are relative to the working directory, so src/main/resources must already exist
		// there or FileOutputStream throws.
		try (FileOutputStream f = new FileOutputStream(OUT + name)) {
			f.write(data);
		}
	}

	// ---- the story script ----

	static final List<Integer> blockLengths = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		// The script comes first because its pages feed the Huffman counts and text0.dat, and its
		// block lengths fill main.dat's third directory.
		byte[] script = Story.script();
		writeStrings();
		writeMain(script);
	}

	/**
	 * The adventure, its tables and rules. Each block is an event count with (block, bit, points)
	 * triples, then commands as runBlock reads them.
	 */
	static class Story {
		static final int START = 0, VILLAGE = 1, WELL = 2, FOREST = 3, CLEARING = 4, THORNS = 5, RUIN = 6,
				VICTORY = 7, VAULT = 8, VOICE = 9, TRAPDOOR = 10, DEATH = 11, TREASURE = 12;
		static final String[] ITEMS = { "Schwert", "Dolch", "Knüppel", "Streitaxt", "Holzschild", "Lederrüstung",
				"Kettenhemd", "Heiltrank", "Fackel", "Kräutertrank" };
		/**
		 * Holds the block being built: begin replaces it and end appends it to the script.
		 */
		static ByteArrayOutputStream block;

		/**
		 * Each value is written as its low eight bits, so -1 becomes 255.
		 */
		static void op(int... bytes) {
			for (int b : bytes)
				block.write(b);
		}

		static void sh(int v) {
			op(v >> 8 & 0xff, v & 0xff);
		}

		static void text(String s) {
			int id = page(s);
			op(0);
			sh(id);
		}

		static void choice(int target, String s) {
			op(2);
			sh(target);
			text(s);
		}

		static int[] lit(int n) {
			// Literals are doubled, which leaves their low bit 0. Only values 0 to 127 survive
			// op's eight bits.
			return new int[] { n * 2 };
		}

		static int[] var(int id) {
			return new int[] { 31, id };
		}

		static int[] stat(int id) {
			return new int[] { 63, id };
		}

		static int[] dice(int n) {
			return new int[] { 29, n };
		}

		static int[] lookup(int subtype) {
			// lookup(4) is 4 × 32 + 29 = 157 and lookup(5) is 189. Their low five bits equal
			// dice's prefix 29.
			return new int[] { subtype << 5 | 29 };
		}

		static int[] bin(int operator, int[] a, int[] b) {
			int[] r = new int[1 + a.length + b.length];
			// Expressions are in prefix form: an odd operator byte, then both operand encodings.
			// bin(4, var(0), lit(1)) is 9, 31, 0, 2.
			r[0] = operator << 1 | 1;
			System.arraycopy(a, 0, r, 1, a.length);
			System.arraycopy(b, 0, r, 1 + a.length, b.length);
			return r;
		}

		static int[] neg(int[] a) {
			int[] r = new int[a.length + 1];
			// 3 is the byte bin writes for operator 1, so neg(lit(50)) is 3, 100.
			r[0] = 3;
			System.arraycopy(a, 0, r, 1, a.length);
			return r;
		}

		/** Starts a block with its event triples. */
		static void begin(int id, int... events) {
			// Blocks must begin in ascending order from 0, since a block's id is its position in
			// blockLengths.
			if (id != blockLengths.size())
				throw new IllegalStateException("block " + id + " out of order");
			block = new ByteArrayOutputStream();
			// begin(START, VILLAGE, 0, 10) writes count 1, then 0x0001, 0x0000 and 0x000A as
			// shorts: seven bytes.
			op(events.length / 3);
			for (int e : events)
				sh(e);
		}

		static void end(ByteArrayOutputStream script) throws IOException {
			blockLengths.add(block.size());
			block.writeTo(script);
		}

		/** Damage (sign 1) or healing (sign 0), its text, the fatal expression and the block it leads to. */
		static void hurt(int[] amount, int sign, String s, int[] fatal, int target) {
			op(20);
			op(amount);
			op(sign);
			sh(page(s));
			op(fatal);
			sh(target);
		}

		static byte[] script() throws IOException {
			ByteArrayOutputStream script = new ByteArrayOutputStream();
			// Block 0 holds one event, so its count byte is harmless when run reads it as an opcode.
			begin(START, VILLAGE, 0, 10);
			op(3, 0);
			// Opcode 1 takes two page ids: the text in male wording, then in female wording.
			op(1);
			sh(page("Du bist ein junger Abenteurer auf der Suche nach Ruhm und Gold."));
			sh(page("Du bist eine junge Abenteurerin auf der Suche nach Ruhm und Gold."));
			text("Vor dir liegen ein Dorf, ein dunkler Wald und eine alte Ruine.");
			choice(VILLAGE, "Ins Dorf gehen");
			choice(FOREST, "In den Wald gehen");
			choice(RUIN, "Zur Ruine gehen");
			end(script);

			begin(VILLAGE, WELL, 1, 5);
			text("Im Dorf herrscht reges Treiben. Im Gasthaus rastest du kurz.");
			op(14, 0);
			op(22);
			op(lit(0));
			op(neg(lit(50)));
			sh(VILLAGE);
			op(0xd9, 0x03);
			text("Zum Händler");
			choice(WELL, "Zum Brunnen");
			choice(START, "Zurück zur Wegkreuzung");
			end(script);

			begin(WELL);
			text("Du trinkst vom kühlen Wasser des Brunnens.");
			hurt(lit(2), 0, " Punkte geheilt.", lit(0), WELL);
			op(6, 0);
			op(bin(4, var(0), lit(1)));
			op(8);
			op(bin(7, var(0), lit(1)));
			text("Du warst schon einmal hier.");
			op(10);
			op(8);
			op(bin(8, var(1), lit(0)));
			text("Auf dem Grund glänzt ein rostiger Schlüssel. Du fischst ihn heraus.");
			op(6, 1);
			op(lit(1));
			op(10);
			op(0x20, 0);
			sh(page("Am Brunnenrand steht ein Heiltrank."));
			op(0x20 | 13, 0, 7);
			sh(VILLAGE);
			op(0x20, 0);
			sh(page("Den Heiltrank am Brunnenrand nehmen"));
			choice(VILLAGE, "Zurück ins Dorf");
			end(script);

			begin(FOREST, CLEARING, 2, 15);
			text("Der Wald ist dicht. Ein umgestürzter Baum versperrt den Weg.");
			// 5 and 24 are the positions of Gewandtheit and Klettern in the stat names. Each
			// command gives CLEARING and THORNS as targets before its text.
			op(4, 5);
			op(lit(0));
			sh(CLEARING);
			sh(THORNS);
			text("Über den Baum springen");
			op(4, 24);
			op(neg(lit(2)));
			sh(CLEARING);
			sh(THORNS);
			text("Über den Baum klettern");
			choice(START, "Umkehren");
			end(script);

			begin(CLEARING);
			text("Du erreichst eine stille Lichtung.");
			op(8);
			op(bin(7, dice(1), lit(3)));
			text("Im Gras findest du ein paar Münzen.");
			// 53 is Silber's position in the stat names, so this byte is 107. stat(53) below names
			// the same index.
			op(7, 53 * 2 + 1);
			op(lit(2));
			op(9);
			text("Hier gibt es nichts zu finden.");
			op(10);
			op(0);
			sh(page("Du hast jetzt Silber:"));
			op(11);
			op(stat(53));
			op(0);
			sh(page(""));
			op(7, 6 * 2);
			op(lit(1));
			text("Die frische Luft stärkt dich.");
			choice(START, "Zurück zur Wegkreuzung");
			end(script);

			begin(THORNS);
			text("Du stürzt in ein Dornengestrüpp.");
			// The fatal expression compares stat 9, Lebenskraft, with 1 through operator 6, and
			// leads to DEATH.
			hurt(dice(1), 1, " Punkte Schaden.", bin(6, stat(9), lit(1)), DEATH);
			choice(FOREST, "Zurück in den Wald");
			end(script);

			begin(RUIN, VICTORY, 3, 30);
			text("In der Ruine lauern ein Räuber und sein Wolf.");
			op(5, 2);
			// The 2 counts the two enemy entries that follow. They name Räuber as 56 and Wolf as
			// 57.
			op(0, dialog("Räuber"), 10);
			op(1, dialog("Wolf"), 8);
			op(0x10);
			sh(VICTORY);
			sh(DEATH);
			sh(START);
			sh(START);
			op(bin(10, lookup(4), lit(6)));
			text("Kämpfen");
			choice(START, "Lieber umkehren");
			end(script);

			begin(VICTORY);
			text("Die Räuber sind besiegt. Du rastest und verbindest deine Wunden.");
			op(21, 9);
			op(12);
			sh(25);
			text("Da springt ein Räuber auf, der sich nur tot gestellt hat, greift in dein Gepäck und rennt davon.");
			op(23, 0xc0);
			choice(VAULT, "Tiefer in die Ruine");
			choice(START, "Zurück zur Wegkreuzung");
			end(script);

			begin(VAULT);
			text("Du steigst in ein altes Gewölbe hinab.");
			op(14, 1);
			op(26);
			sh(VOICE);
			op(24);
			sh(500);
			op(8);
			op(bin(11, var(1), lit(0)));
			text("Mit dem rostigen Schlüssel öffnest du eine Truhe.");
			choice(TREASURE, "Die Truhe durchsuchen");
			op(9);
			text("In der Ecke steht eine verschlossene Truhe.");
			op(10);
			op(8);
			op(bin(8, lookup(5), lit(0)));
			text("Ohne Waffe fühlst du dich hier unsicher.");
			op(10);
			choice(TRAPDOOR, "Die Falltür öffnen");
			op(15);
			text("Spielstand laden");
			choice(START, "Hinaus");
			end(script);

			begin(VOICE);
			text("Eine Stimme flüstert: Wer den Schlüssel hat, findet den Schatz.");
			end(script);

			begin(TRAPDOOR);
			op(25);
			sh(THORNS);
			end(script);

			begin(DEATH);
			text("Dein Abenteuer ist hier zu Ende.");
			op(15);
			text("Spielstand laden");
			op(19);
			text("Abenteuer beenden");
			end(script);

			begin(TREASURE);
			text("In der Truhe liegt ein Beutel voller Gold. Du hast das Abenteuer bestanden.");
			op(7, 52 * 2 + 1);
			op(lit(1));
			op(12);
			sh(50);
			op(19);
			text("Abenteuer beenden");
			choice(START, "Weiter umherziehen");
			end(script);
			return script.toByteArray();
		}

		/** A packed combat skill: the total in bits 0-4 and in bits 5-7 how far at passes the default split. */
		static int pack(int at, int pa) {
			// Shift binds tighter than | and minus tighter than shift, so this is total | (at −
			// split) << 5. pack(5, 5): total 10, split 3, giving 2 << 5 | 10 = 74. pack(3, 2):
			// split 0, giving 101.
			int total = at + pa;
			return total | at - Math.max((total - 4) / 2, 0) << 5;
		}

		static void cls(DataOutputStream s, String male, String female, int[] attributes, int[] combat,
				int[] talents, int... items) throws IOException {
			// The record holds two name indices, four zero bytes, then the given attributes,
			// combat values and talents (11, 13 and 24 in both calls), then 20 item slots, with
			// unused slots written as 255.
			s.write(dialog(male));
			s.write(dialog(female));
			s.write(new byte[4]);
			for (int v : attributes)
				s.write(v);
			for (int v : combat)
				s.write(v);
			for (int v : talents)
				s.write(v);
			for (int i = 0; i < 20; i++)
				s.write(i < items.length ? items[i] : -1);
		}

		static void item(DataOutputStream s, int kind, int price, String name, int... data) throws IOException {
			// After kind, price and name come as many data bytes as given: seven for kind 0 in
			// these calls, two for 1, three for 2, one for 3 and none for 4.
			s.write(kind);
			s.writeShort(price);
			s.write(dialog(name));
			for (int d : data)
				s.write(d);
		}

		static void skill(DataOutputStream s, String name, int cost, int... requirements) throws IOException {
			// After name and cost come the requirement bytes, four per call here, with -1 written
			// as 255.
			s.write(dialog(name));
			s.writeShort(cost);
			for (int r : requirements)
				s.write(r);
		}

		/** From the variable count up to the special skills, in loadMain's order. */
		static void tables(DataOutputStream s) throws IOException {
			s.write(4);
			s.write(1);
			// Rostiger Schlüssel is the first name added here, so its index is 58.
			s.write(new byte[] { 1, (byte) dialog("Rostiger Schlüssel") });
			s.write(3);
			s.write(new byte[] { (byte) dialog("Gasthaus"), (byte) dialog("Gewölbe"), (byte) dialog("Lager") });
			s.write(8);
			s.write(8);
			s.write(2);
			cls(s, "Tapferer Kämpfer", "Tapfere Kämpferin", new int[] { 13, 10, 11, 10, 10, 12, 13, 13, 4, 8, 10 },
					new int[] { pack(2, 2), 0, pack(3, 3), 0, 0, pack(5, 5), 0, 0, 0, pack(3, 2), pack(2, 2),
							pack(2, 2), 2 },
					new int[] { 3, 2, 1, 3, 1, 2, 1, 1, 2, 0, 1, 1, 1, 2, 1, 1, 2, 3, 1, 1, 2, 1, 1, 1 }, 0, 4, 5, 7);
			cls(s, "Listiger Streuner", "Listige Streunerin", new int[] { 12, 12, 13, 12, 13, 13, 11, 11, 3, 7, 9 },
					new int[] { pack(5, 4), pack(4, 4), 0, 0, 0, 0, 0, 0, 0, 0, pack(2, 2), 0, 3 },
					new int[] { 4, 3, 5, 4, 2, 2, 2, 2, 1, 4, 4, 3, 3, 3, 3, 2, 3, 2, 2, 2, 1, 2, 2, 1 }, 1, 7, 8);
			s.write(2);
			s.write(new byte[] { 2, 8, 10, 6, 15, 1, 0 });
			s.write(new byte[] { 1 << 5 | 2, 10, 9, 4, 12, 1, 1 });
			// The ten item records follow in ITEMS order, so an item's index is its position
			// there.
			s.write(ITEMS.length);
			item(s, 0, 8, ITEMS[0], 1 << 5 | 4, 14, 3, 0, 0, 0, 16);
			item(s, 0, 2, ITEMS[1], 1 << 5 | 1, 14, 4, 0, -1, 1, 11);
			item(s, 0, 1, ITEMS[2], 1 << 5 | 2, 15, 3, 0, -2, 0, 13);
			item(s, 0, 12, ITEMS[3], 1 << 5 | 5, 13, 2, 0, -3, -1, 20);
			item(s, 1, 4, ITEMS[4], 1, 1);
			item(s, 2, 6, ITEMS[5], 0, 2, -1);
			item(s, 2, 15, ITEMS[6], -1, 3, -2);
			item(s, 3, 3, ITEMS[7], 10);
			item(s, 4, 1, ITEMS[8]);
			item(s, 3, 2, ITEMS[9], 5);
			skill(s, "Wuchtschlag", 20, 7, 13, -1, -1);
			skill(s, "Finte", 20, 5, 12, -1, -1);
			skill(s, "Gezielter Stich", 40, -1, 1, 5, 14);
			skill(s, "Rüstungsgewöhnung I", 30, 6, 12, -1, -1);
			skill(s, "Schildkampf I", 30, 5, 12, -1, -1);
			skill(s, "Schildkampf II", 50, -1, 4, 7, 14);
			skill(s, "Linkhand", 40, 4, 13, 5, 13);
			skill(s, "Rüstungsgewöhnung II", 50, -1, 3, 6, 14);
			skill(s, "Rüstungsgewöhnung III", 80, -1, 7, 6, 15);
		}

		/** The talents' three attributes, weapon ratios, neighbours, price grid and the choices table. */
		static void rules(DataOutputStream s) throws IOException {
			// These are 72 bytes, three per talent for the 24 talents, each from 0 to 7.
			s.write(new byte[] { 0, 5, 7, 5, 6, 7, 0, 2, 5, 1, 2, 2, 1, 2, 2, 0, 5, 6, 1, 4, 5, 0, 1, 2, 1, 3, 4, 2, 4,
					4, 0, 2, 3, 1, 2, 3, 0, 1, 3, 1, 1, 4, 1, 1, 2, 1, 1, 2, 1, 2, 2, 1, 6, 7, 3, 5, 5, 2, 3, 3, 3, 5,
					7, 2, 4, 6, 1, 2, 4, 1, 4, 7 });
			s.write(new byte[] { 0, 1, 1, 1, 1, 1, 1, 1, 2, 1, -1, -1, 2, 1, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0 });
			s.write(new byte[] { 12, 11, 15, 16, 14, 13, -1, -1, 15, 16, 12, -1, 17, 18, -1, -1, 18, 17, -1, -1, 19,
					16, 20, -1, 20, 13, -1, -1, 22, 21, -1, -1, -1, -1, -1, -1 });
			// Writes 160 shorts with integer division: level 0 tier 0 gives 1, level 3 tier 2
			// gives 1 + 12/2 = 7, and level 31 tier 4 gives 81.
			for (int level = 0; level < 32; level++)
				for (int tier = 0; tier < 5; tier++)
					s.writeShort(1 + (level + 1) * (tier + 1) / 2);
			s.write(3);
			s.write(new byte[] { 1, 2, 3 });
		}
	}
}
