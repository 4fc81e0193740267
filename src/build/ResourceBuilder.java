import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the directory given as the first argument: font.bin, ud.bin
 * and ur.bin (menu layout and placeholder art), ld.bin (LevelData's table), sheets.bin, map.bin
 * and l0.bin..l11.bin (the levels and their objects). Art is flat-colour placeholders. Run by
 * the Maven build as a single-file Java program; the font is rasterised from WenQuanYi Zen Hei
 * (Debian's fonts-wqy-zenhei).
 */
public class ResourceBuilder
{
	static final String FONT = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";
	static final int LEVELS = 12;

	static final String[] HINTS = { "\u7528\u8e66\u5e8a\u628a\u4eba\u5f39\u8fdb\u5c4b", "\u52a0\u901f\u9053\u5177\u8ba9\u4f60\u66f4\u5feb",
			"\u5c0f\u5fc3\u51cf\u901f\u9053\u5177", "\u51fa\u602a\u4f1a\u53d8\u5feb\u54e6", "\u51fa\u602a\u53d8\u6162\u597d\u65f6\u673a",
			"\u53cd\u5411\u9053\u5177\u4f1a\u53cd\u8f6c", "\u8fde\u7eed\u6551\u63f4\u6709\u6210\u5c31", "\u8df3\u5f97\u66f4\u9ad8\u66f4\u8fdc\u4e86",
			"\u4fdd\u6301\u8282\u594f\u522b\u614c\u5f20", "\u4eba\u8d8a\u6765\u8d8a\u591a\u4e86", "\u6700\u540e\u51b2\u523a\u52a0\u6cb9",
			"\u7ec8\u6781\u8003\u9a8c\u6765\u4e86" };

	// name, description of achievements 0..14, as the code grants them
	static final String[][] ACHIEVEMENTS = {
			{ "\u521d\u6b21\u6551\u63f4", "\u7b2c\u4e00\u6b21\u628a\u5c0f\u4eba\u9001\u8fdb\u623f\u5c4b" },
			{ "\u51fa\u5e08\u4e0d\u5229", "\u7b2c\u4e00\u5173\u672a\u80fd\u901a\u8fc7" },
			{ "\u53cd\u5411\u9ad8\u624b", "\u5728\u53cd\u5411\u72b6\u6001\u4e0b\u5b8c\u6210\u6551\u63f4" },
			{ "\u4e94\u8fde\u6551", "\u8fde\u7eed\u6551\u63f4\u4e94\u4e2a\u5c0f\u4eba" },
			{ "\u4e09\u8fde\u52a0\u901f", "\u8fde\u7eed\u62fe\u53d6\u4e09\u4e2a\u52a0\u901f\u9053\u5177" },
			{ "\u7a33\u5982\u6cf0\u5c71", "\u4ee5\u4e09\u6761\u4ee5\u4e0a\u751f\u547d\u901a\u8fc7\u7b2c\u4e94\u5173\u6216\u7b2c\u516d\u5173" },
			{ "\u6162\u6761\u65af\u7406", "\u8fde\u7eed\u62fe\u53d6\u4e94\u4e2a\u51cf\u901f\u9053\u5177" },
			{ "\u6781\u901f\u72c2\u98d9", "\u8fde\u7eed\u62fe\u53d6\u4e94\u4e2a\u52a0\u901f\u9053\u5177" },
			{ "\u9053\u5177\u8fbe\u4eba", "\u8fde\u7eed\u62fe\u53d6\u516b\u4e2a\u52a0\u901f\u6216\u53cd\u5411\u9053\u5177" },
			{ "\u4ece\u5bb9\u4e0d\u8feb", "\u8fde\u7eed\u62fe\u53d6\u4e94\u4e2a\u51cf\u901f\u51fa\u602a\u9053\u5177" },
			{ "\u521d\u9732\u950b\u8292", "\u901a\u8fc7\u7b2c\u4e09\u5173" },
			{ "\u6e10\u5165\u4f73\u5883", "\u901a\u8fc7\u7b2c\u516d\u5173" },
			{ "\u6551\u63f4\u4e13\u5bb6", "\u901a\u8fc7\u7b2c\u4e5d\u5173" },
			{ "\u5168\u90e8\u901a\u5173", "\u901a\u8fc7\u7b2c\u5341\u4e8c\u5173" },
			{ "\u6311\u6218\u65b0\u7eaa\u5f55", "\u5728\u6311\u6218\u6a21\u5f0f\u4e2d\u5237\u65b0\u6700\u9ad8\u5206" } };

	// level 1's dialogue, lines 1.. of its texts: the HUD walk (78 = 1, 2, 3, 5), the first jump,
	// bounce, landing over the house and rescue (78 = 10, 15, 20, 25), the first life and speed-up
	// pickups (77 = 5, 10)
	static final String[] LEVEL_1_LINES = { "\u6b22\u8fce\uff01\u8fd9\u91cc\u663e\u793a\u4f60\u7684\u5f97\u5206\u3002",
			"\u8fd9\u91cc\u662f\u672c\u5173\u9700\u8981\u6551\u63f4\u7684\u76ee\u6807\u4eba\u6570\u3002",
			"\u8fd9\u91cc\u662f\u5df2\u7ecf\u6551\u63f4\u7684\u4eba\u6570\u3002",
			"\u53f3\u4e0a\u89d2\u662f\u4f60\u7684\u5269\u4f59\u751f\u547d\u3002",
			"\u5c0f\u4eba\u8df3\u51fa\u6765\u4e86\uff01\u5de6\u53f3\u79fb\u52a8\u8e66\u5e8a\u53bb\u63a5\u4f4f\u4ed6\u3002",
			"\u5f39\u5f97\u597d\uff01\u518d\u628a\u4ed6\u5f39\u8fdb\u53f3\u8fb9\u7684\u623f\u5c4b\u3002",
			"\u843d\u5728\u623f\u5c4b\u4e0a\u4e86\uff01",
			"\u6210\u529f\u6551\u63f4\uff01\u8fbe\u5230\u76ee\u6807\u5373\u53ef\u8fc7\u5173\u3002",
			"\u62fe\u53d6\u751f\u547d\u9053\u5177\uff0c\u751f\u547d\u52a0\u4e00\u3002",
			"\u52a0\u901f\u9053\u5177\u8ba9\u8e66\u5e8a\u79fb\u52a8\u5f97\u66f4\u5feb\u3002" };

	// level 1's scripts: a condition (variable, value), then 1 n wait, 2 v x set, 3 n say,
	// 4 id a n animate, 0 end
	static final byte[][] LEVEL_1_SCRIPTS = {
			{ 78, 0, 1, 5, 2, 78, 1, 3, 1, 2, 78, 2, 3, 2, 2, 78, 3, 3, 3, 2, 78, 5, 3, 4, 2, 78, 6, 0 },
			{ 78, 10, 2, 78, 11, 3, 5, 0 },
			{ 78, 15, 2, 78, 16, 3, 6, 0 },
			{ 78, 20, 2, 78, 21, 4, 1, 1, 3, 3, 7, 0 },
			{ 78, 25, 2, 78, 26, 3, 8, 0 },
			{ 77, 5, 2, 77, 6, 3, 9, 0 },
			{ 77, 10, 2, 77, 11, 3, 10, 0 } };

	public static void main(String[] args) throws Exception
	{
		// Set before any AWT class loads, so fonts and images render without a display.
		System.setProperty("java.awt.headless", "true");
		// args[0] is the output directory; every text the game draws is gathered into the
		// character set before font.bin is written, since each needs a glyph.
		File out = new File(args[0]);
		out.mkdirs();
		TreeSet<Character> chars = new TreeSet<>();
		for (char c = 32; c < 127; c++)
		{
			chars.add(c);
		}
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java")))
		{
			for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator)
			{
				addChars(chars, unescape(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)));
			}
		}
		for (String s : HINTS)
		{
			addChars(chars, s);
		}
		for (String s : LEVEL_1_LINES)
		{
			addChars(chars, s);
		}
		for (String[] a : ACHIEVEMENTS)
		{
			addChars(chars, a[0] + a[1]);
		}
		write(new File(out, "font.bin"), font(chars));
		menus(out);
		write(new File(out, "ld.bin"), table());
		levels(out);
	}

	static void addChars(TreeSet<Character> chars, String s)
	{
		for (char c : s.toCharArray())
		{
			// Only non-ASCII is added here; 32..126 are already in the set from main.
			if (c >= 127)
			{
				chars.add(c);
			}
		}
	}

	static String unescape(String s)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			if (s.startsWith("\\u", i) && i + 6 <= s.length())
			{
				try
				{
					b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					i += 5;
					continue;
				} catch (NumberFormatException e)
				{
					// not an escape
				}
			}
			b.append(s.charAt(i));
		}
		return b.toString();
	}

	static void write(File f, byte[] data) throws IOException
	{
		try (FileOutputStream o = new FileOutputStream(f))
		{
			o.write(data);
		}
	}

	interface Body
	{
		void write(DataOutputStream d) throws IOException;
	}

	static byte[] bytes(Body body) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		body.write(d);
		d.flush();
		return b.toByteArray();
	}

	// ---- font.bin: byte cell size, short count, codes sorted as signed shorts, 24 bytes a glyph

	static byte[] font(TreeSet<Character> chars) throws Exception
	{
		// A .ttc file holds several faces; the first one is used.
		Font font = Font.createFonts(new File(FONT))[0].deriveFont(11f);
		TreeMap<Short, byte[]> glyphs = new TreeMap<>();
		for (char c : chars)
		{
			BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setFont(font);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			// an 11 px face on the bottom row keeps whole CJK glyphs inside the 12 px cell
			g.drawString(String.valueOf(c), 0, 11);
			g.dispose();
			byte[] rows = new byte[24];
			for (int y = 0; y < 12; y++)
			{
				for (int x = 0; x < 12; x++)
				{
					// The blue channel of the anti-aliased white text decides; a pixel counts as
					// ink only above 100 of 255.
					if ((img.getRGB(x, y) & 0xFF) > 100)
					{
						// Two bytes per row, leftmost pixel in the top bit: x = 9 goes to byte y *
						// 2 + 1 at bit 128 >> 1 = 64. Twelve rows of two bytes make the 24 bytes
						// of a glyph.
						rows[y * 2 + (x >> 3)] |= 128 >> (x & 7);
					}
				}
			}
			glyphs.put((short) c, rows);
		}
		return bytes(d -> {
			d.writeByte(12);
			d.writeShort(glyphs.size());
			for (short code : glyphs.keySet())
			{
				d.writeShort(code);
			}
			// values() walks in key order, so glyph n here belongs to code n above.
			for (byte[] rows : glyphs.values())
			{
				d.write(rows);
			}
		});
	}

	static byte[] png(int w, int h, int rgb) throws IOException
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	// ---- ud.bin and ur.bin: the menus' sprite table, their groups and placeholder images

	static List<short[]> spriteTable = new ArrayList<>();
	/**
	 * The key is state << 16 | page << 8 | selection, one byte each for page and selection; each
	 * list holds triples of sprite index, dx and dy.
	 */
	static TreeMap<Integer, List<Integer>> groups = new TreeMap<>();
	static List<byte[]> images = new ArrayList<>();

	static void entry(int key, short[] sprite, int dx, int dy)
	{
		spriteTable.add(sprite);
		List<Integer> g = groups.computeIfAbsent(key, k -> new ArrayList<>());
		g.add(spriteTable.size() - 1);
		g.add(dx);
		g.add(dy);
	}

	// an image of w x h whose centre lies dx, dy from the point the group is drawn at
	static void image(int key, int w, int h, int rgb, int dx, int dy) throws IOException
	{
		images.add(png(w, h, rgb));
		entry(key, new short[] { (short) (images.size() - 1), 0, 0, (short) w, (short) h }, dx, dy);
	}

	// an image placed at screen position x, y when its group is drawn full-screen
	static void screenImage(int key, int x, int y, int w, int h, int rgb) throws IOException
	{
		// 88 and 104 are half of the 176 x 208 screen, so dx, dy is the centre's offset from the
		// screen centre: a full-screen image gives 0, 0.
		image(key, w, h, rgb, x + (w >> 1) - 88, y + (h >> 1) - 104);
	}

	// a layout rect at screen position x, y
	static void rect(int key, int x, int y, int w, int h)
	{
		// -1 in place of an image index marks a rect without art.
		entry(key, new short[] { -1, 0, 0, 0, (short) w, (short) h }, x + (w >> 1) - 88, y + (h >> 1) - 104);
	}

	static void softKeys(int key)
	{
		rect(key, 0, 188, 40, 20);
		rect(key, 136, 188, 40, 20);
	}

	static void menus(File out) throws IOException
	{
		// main menu
		screenImage(65536, 0, 0, 176, 208, 0x203060);
		screenImage(65792, 28, 40, 120, 140, 0x4060A0);
		for (int i = 0; i < 4; i++)
		{
			rect(65792, 38, 50 + i * 32, 100, 24);
		}
		rect(65792, 150, 50, 8, 120);
		rect(65792, 0, 188, 40, 20);
		image(65793, 100, 24, 0xA0B0D0, 0, 0);
		image(65794, 100, 24, 0xFFD040, 0, 0);
		// records: rows of name and score, tabs, headers, title, scroll bar, soft keys
		screenImage(66816, 0, 0, 176, 208, 0x305070);
		for (int i = 0; i < 5; i++)
		{
			rect(66816, 4, 62 + i * 22, 100, 18);
			rect(66816, 108, 62 + i * 22, 52, 18);
		}
		for (int i = 0; i < 3; i++)
		{
			rect(66816, 8 + i * 54, 24, 52, 18);
		}
		rect(66816, 4, 44, 100, 16);
		rect(66816, 108, 44, 52, 16);
		rect(66816, 48, 4, 80, 16);
		rect(66816, 164, 62, 8, 108);
		softKeys(66816);
		image(66817, 52, 18, 0xA0B0D0, 0, 0);
		image(66818, 52, 18, 0xFFD040, 0, 0);
		image(66819, 160, 20, 0x6080C0, 80, 10);
		// mode selection
		screenImage(67072, 28, 40, 120, 140, 0x4060A0);
		for (int i = 0; i < 3; i++)
		{
			rect(67072, 38, 60 + i * 36, 100, 26);
		}
		softKeys(67072);
		image(67073, 100, 26, 0xA0B0D0, 0, 0);
		image(67074, 100, 26, 0xFFD040, 0, 0);
		// level grid, 4 rows of 3
		screenImage(67328, 0, 0, 176, 208, 0x305070);
		for (int i = 0; i < 12; i++)
		{
			rect(67328, 28 + (i % 3) * 42, 30 + (i / 3) * 38, 36, 32);
		}
		rect(67328, 48, 6, 80, 18);
		softKeys(67328);
		image(67329, 36, 32, 0x707070, 0, 0);
		image(67330, 36, 32, 0x40C060, 0, 0);
		// achievements: background, slots, page arrows, then the rects of pages 0..3
		screenImage(67584, 0, 0, 176, 208, 0x305070);
		image(67585, 140, 20, 0xA0B0D0, 0, 0);
		image(67586, 140, 20, 0xFFD040, 0, 0);
		image(67587, 12, 12, 0xFFFFFF, 0, 0);
		image(67588, 12, 12, 0xFFFFFF, 0, 0);
		for (int page = 0; page < 4; page++)
		{
			int key = 67840 + page;
			rect(key, 48, 6, 80, 18);
			for (int i = 0; i < 5; i++)
			{
				rect(key, 18, 28 + i * 24, 140, 20);
			}
			rect(key, 10, 150, 156, 36);
			rect(key, 2, 80, 12, 12);
			rect(key, 162, 80, 12, 12);
			softKeys(key);
		}
		// loading screen: hint area, progress bar
		rect(131072, 8, 60, 160, 60);
		rect(131072, 28, 150, 120, 7);
		// HUD: score, target and rescue boxes, lives
		screenImage(196608, 0, 0, 176, 35, 0xE0D0A0);
		for (int i = 0; i < 3; i++)
		{
			rect(196608, 1 + i * 41, 2, 40, 15);
			rect(196608, 1 + i * 41, 18, 40, 15);
		}
		rect(196608, 128, 1, 47, 22);
		image(196609, 10, 10, 0xE02020, 0, 0);
		// pause menu
		screenImage(196864, 28, 40, 120, 130, 0x4060A0);
		for (int i = 0; i < 3; i++)
		{
			rect(196864, 38, 50 + i * 32, 100, 24);
		}
		rect(196864, 38, 146, 100, 16);
		rect(196864, 38, 162, 100, 16);
		rect(196864, 0, 188, 40, 20);
		// the HUD below the pause menu reads its lives rect (6) from these rects too
		rect(196864, 100, 146, 40, 16);
		image(196865, 100, 24, 0xA0B0D0, 0, 0);
		image(196866, 100, 24, 0xFFD040, 0, 0);
		// pickup icons by kind, then the icon frame
		int[] kindColors = { 0xE02020, 0xFF8000, 0x2060FF, 0xA040E0, 0x20C0C0, 0xFF40FF };
		for (int k = 0; k < 6; k++)
		{
			image(197376 + k, 16, 16, kindColors[k], 0, 0);
		}
		image(197382, 20, 20, 0xFFFFFF, 0, 0);
		// results
		screenImage(262144, 4, 4, 168, 182, 0xD0E0F0);
		for (int i = 0; i < 6; i++)
		{
			rect(262144, 36 + (i % 3) * 50, 28 + (i / 3) * 20, 30, 14);
		}
		rect(262144, 4, 4, 8, 8);
		rect(262144, 87, 166, 2, 2);
		rect(262144, 48, 8, 80, 16);
		for (int i = 0; i < 5; i++)
		{
			rect(262144, 10, 72 + i * 18, 90, 14);
			rect(262144, 100, 72 + i * 18, 60, 14);
		}
		rect(262144, 124, 6, 44, 20);
		rect(262144, 0, 188, 40, 20);
		image(262145, 44, 20, 0x20B040, 0, 0);
		image(262146, 44, 20, 0xD02020, 0, 0);
		// after-stage menu
		screenImage(262400, 28, 14, 120, 170, 0x4060A0);
		rect(262400, 48, 20, 80, 16);
		for (int i = 0; i < 5; i++)
		{
			rect(262400, 38, 42 + i * 26, 100, 22);
		}
		softKeys(262400);
		image(262401, 100, 22, 0xA0B0D0, 0, 0);
		image(262402, 100, 22, 0xFFD040, 0, 0);
		// dialog box and its text rect
		screenImage(393216, 8, 66, 160, 76, 0xF0F0E0);
		rect(393216, 14, 72, 148, 64);
		// scroll bar: bottom cap, segment, top cap, thumb, each drawn from its top-left corner
		image(393728, 8, 4, 0xC0C0C0, 4, 2);
		image(393729, 8, 31, 0x808080, 4, 15);
		image(393730, 8, 4, 0xC0C0C0, 4, 2);
		image(393731, 8, 10, 0xFFD040, 4, 5);
		// digit glyphs 0-9 - + / of glyph set 1, drawn from their top-left corner
		for (int i = 0; i < 13; i++)
		{
			image(458752 + i, 12, 15, 0xFFFFFF, 6, 7);
		}
		// soft key labels: OK, back
		image(459008, 40, 20, 0x20A040, 0, 0);
		image(459009, 40, 20, 0xC03030, 0, 0);

		write(new File(out, "ud.bin"), bytes(d -> {
			d.writeShort(spriteTable.size());
			for (short[] s : spriteTable)
			{
				d.writeShort(s.length);
				for (short v : s)
				{
					d.writeShort(v);
				}
			}
			// The layout is dense. States run from 0 to the highest one used, pages from 0 to the
			// highest of that state, and selections likewise. A state or page with no groups
			// writes a count of 0, but a missing selection below the highest one stops the build.
			int states = (groups.lastKey() >> 16) + 1;
			d.writeShort(states);
			for (int state = 0; state < states; state++)
			{
				int pages = 0;
				for (int key : groups.keySet())
				{
					if (key >> 16 == state)
					{
						pages = Math.max(pages, (key >> 8 & 0xFF) + 1);
					}
				}
				d.writeShort(pages);
				for (int page = 0; page < pages; page++)
				{
					int sels = 0;
					for (int key : groups.keySet())
					{
						// Compares state and page together.
						if (key >> 8 == (state << 8 | page))
						{
							sels = Math.max(sels, (key & 0xFF) + 1);
						}
					}
					d.writeShort(sels);
					for (int sel = 0; sel < sels; sel++)
					{
						List<Integer> g = groups.get(state << 16 | page << 8 | sel);
						if (g == null)
						{
							throw new IOException("group without entries: " + (state << 16 | page << 8 | sel));
						}
						d.writeShort(g.size());
						for (int v : g)
						{
							d.writeShort(v);
						}
					}
				}
			}
		}));
		write(new File(out, "ur.bin"), bytes(d -> {
			d.writeShort(images.size());
			d.writeShort(images.size());
			for (int i = 0; i < images.size(); i++)
			{
				d.writeShort(i);
				d.writeInt(images.get(i).length);
				d.write(images.get(i));
			}
		}));
	}

	// ---- ld.bin: a Table of string and short columns, each row a list of cells

	static void column(DataOutputStream d, String name, String type, Object[][] rows) throws IOException
	{
		d.writeUTF(name);
		d.writeUTF(type);
		d.writeShort(rows.length);
		for (Object[] row : rows)
		{
			// All cell counts come before any cell, followed by a 0 short.
			d.writeShort(row.length);
		}
		d.writeShort(0);
		for (Object[] row : rows)
		{
			for (Object cell : row)
			{
				// A string is written as a cell of one value; short cells keep only the low 16
				// bits of each value.
				if (cell instanceof String)
				{
					d.writeShort(1);
					d.writeUTF((String) cell);
				} else
				{
					int[] values = (int[]) cell;
					d.writeShort(values.length);
					for (int v : values)
					{
						d.writeShort(v);
					}
				}
			}
		}
	}

	static byte[] table() throws IOException
	{
		Object[][] texts = new Object[LEVELS][];
		Object[][] numbers = new Object[LEVELS][];
		for (int level = 0; level < LEVELS; level++)
		{
			// Level 1 gets its hint at index 0 and then its dialogue, so the script's line n shows
			// LEVEL_1_LINES[n - 1].
			texts[level] = new Object[level == 0 ? 1 + LEVEL_1_LINES.length : 1];
			texts[level][0] = HINTS[level];
			for (int i = 1; i < texts[level].length; i++)
			{
				texts[level][i] = LEVEL_1_LINES[i - 1];
			}
			// Two kinds on level 1, one more each level, all six from the fifth level on.
			int kinds = Math.min(level + 2, 6);
			int[] pickupKinds = new int[kinds];
			int[] pickupWeights = new int[kinds];
			for (int k = 0; k < kinds; k++)
			{
				pickupKinds[k] = k;
				// lives are rarer than the other pickups
				pickupWeights[k] = k == 0 ? 1 : 3;
			}
			// For the last level (11): targets 16, 30 and 60, and 24 ticks between jumpers, the
			// floor reached from level 10. Gravity is 5, and the third value is 3. Game reads that
			// third value as EffectManager.spawnLimit. The fourth value, 3, is the id of the
			// pickup template in every l<n>.bin, and 10 and 11 are the jumper templates, weighted
			// 2 to 1.
			numbers[level] = new Object[] {
					// rescue targets: normal, hard, challenge
					new int[] { 5 + level, 8 + level * 2, 60 },
					// ticks between jumpers, gravity, physics kinds, pickup template id
					new int[] { Math.max(24, 44 - level * 2), level < 6 ? 4 : 5, Math.min(1 + level / 2, 3), 3 },
					// jumper template ids and weights
					new int[] { 10, 11 }, new int[] { 2, 1 },
					pickupKinds, pickupWeights };
		}
		return bytes(d -> {
			d.writeUTF("LevelData");
			// The number of columns that follow.
			d.writeByte(3);
			column(d, "levelTexts", "string", texts);
			column(d, "achievementTexts", "string", ACHIEVEMENTS);
			column(d, "levelNumbers", "short", numbers);
		});
	}

	// ---- sheets.bin, map.bin and the objects of each level

	static final int TILE = 16;
	static final int COLS = 11;
	static final int ROWS = 13;

	// one sheet whose frame f is frame f of one sprite, offset by dx, dy; each animation lists
	// frame, duration and frame event triples, and mark is its first animData byte
	static void sheet(DataOutputStream d, int sprite, int frames, int dx, int dy, int[][] anims, int[] marks) throws IOException
	{
		d.writeShort(1);
		d.writeShort(sprite);
		d.writeShort(0);
		d.writeByte(0);
		d.writeShort(frames);
		for (int f = 0; f < frames; f++)
		{
			d.writeInt(sprite << 16 | f);
		}
		d.writeShort(frames);
		d.write(new byte[frames * 2]);
		for (int f = 0; f < frames; f++)
		{
			d.writeByte(1);
		}
		// frames + 1 boundaries, 0 to frames.
		for (int f = 0; f <= frames; f++)
		{
			d.writeShort(f);
		}
		d.writeShort(frames);
		for (int f = 0; f < frames; f++)
		{
			// dx and dy are kept as 9-bit two's complement, -256..255: -20 & 511 = 492. The frame
			// index sits from bit 18 up.
			d.writeInt(f << 18 | (dx & 511) << 9 | (dy & 511));
		}
		d.writeShort(anims.length);
		for (int a = 0; a < anims.length; a++)
		{
			d.writeByte(a);
		}
		for (int[] anim : anims)
		{
			d.writeByte(anim.length / 3);
		}
		int offset = 0;
		int layers = 0;
		for (int[] anim : anims)
		{
			d.writeShort(offset);
			// Each layer takes two shorts, so offsets count shorts. The player's layer counts 1,
			// 2, 2, 2, 2 give offsets 0, 2, 6, 10, 14, an end of 18 and 9 layers.
			offset += anim.length / 3 * 2;
			layers += anim.length / 3;
		}
		d.writeShort(offset);
		d.writeShort(layers);
		for (int[] anim : anims)
		{
			for (int i = 0; i < anim.length; i += 3)
			{
				// The duration sits from bit 10 up and the frame below it, so frames stay under
				// 1024; the event goes in the high byte.
				d.writeShort(anim[i + 1] << 10 | anim[i]);
				d.writeShort(anim[i + 2] << 8);
			}
		}
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(anims.length);
		// One five-byte record per animation; the count above is anims.length, so marks must have
		// the same length.
		for (int mark : marks)
		{
			d.write(new byte[] { (byte) mark, 0, 0, 0, 0 });
		}
	}

	static byte[] spriteRecord(int w, int h, int[] colors) throws IOException
	{
		BufferedImage img = new BufferedImage(w * colors.length, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < colors.length; i++)
		{
			g.setColor(new Color(colors[i]));
			g.fillRect(i * w, 0, w, h);
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return bytes(d -> {
			d.writeInt(b.size());
			d.write(b.toByteArray());
			d.writeShort(colors.length);
			for (int i = 0; i < colors.length; i++)
			{
				// Frame i starts at x = i * w, with all the colours side by side in one PNG.
				d.writeShort(i * w);
				d.writeShort(0);
				d.writeShort(w);
				d.writeShort(h);
			}
		});
	}

	// a section of map.bin: its count, then the records with the table of where each ends
	static void section(DataOutputStream d, List<byte[]> records) throws IOException
	{
		// The count is one byte, so a section holds at most 255 records.
		d.writeByte(records.size());
		records(d, records);
	}

	static void records(DataOutputStream d, List<byte[]> records) throws IOException
	{
		// An offset table of count + 1 ints, starting at 0 and each the end of a record: records
		// of 10 and 20 bytes give 0, 10, 30.
		int offset = 0;
		d.writeInt(0);
		for (byte[] r : records)
		{
			offset += r.length;
			d.writeInt(offset);
		}
		for (byte[] r : records)
		{
			d.write(r);
		}
	}

	// an object record: type, attributes (0 id, 2 flags, 5 scripts, 6 sheet, 8 9 position,
	// 10..13 box, 15 slot, then the type's own), scripts
	static void object(DataOutputStream d, int type, int id, int flags, int sheet, int x, int y, int[] box, int[] extra, byte[][] scripts) throws IOException
	{
		d.writeByte(type);
		// Attributes 1, 3, 4, 7 and 14 stay 0; the type's own values start at 15.
		short[] a = new short[15 + extra.length];
		a[0] = (short) id;
		a[2] = (short) flags;
		a[5] = (short) (scripts == null ? -1 : 0);
		a[6] = (short) sheet;
		a[8] = (short) x;
		a[9] = (short) y;
		for (int i = 0; i < 4; i++)
		{
			a[10 + i] = (short) box[i];
		}
		for (int i = 0; i < extra.length; i++)
		{
			a[15 + i] = (short) extra[i];
		}
		d.writeShort(a.length);
		for (short v : a)
		{
			d.writeShort(v);
		}
		// -1 and no entries when the object has no scripts.
		d.writeShort(scripts == null ? -1 : scripts.length);
		for (int i = 0; scripts != null && i < scripts.length; i++)
		{
			d.writeShort(scripts[i].length);
			d.write(scripts[i]);
		}
	}

	static void levels(File out) throws IOException
	{
		// sprites: 0 tiles, 1 player, 2 jumper, 3 house, 4 pickups
		List<byte[]> spriteRecords = new ArrayList<>();
		// Order matters: sheets and cells refer to these sprites by index.
		spriteRecords.add(spriteRecord(16, 16, new int[] { 0x40A040, 0x806040 }));
		spriteRecords.add(spriteRecord(40, 12, new int[] { 0x2040E0, 0x4060FF, 0x20C0FF, 0x20C040, 0xC02020 }));
		spriteRecords.add(spriteRecord(12, 12, new int[] { 0xFFE020, 0xFFC000, 0xFFFF60, 0xFFFFFF, 0xFFA0A0, 0x808080, 0x40FF40 }));
		spriteRecords.add(spriteRecord(32, 58, new int[] { 0xA06030, 0xFF9040 }));
		spriteRecords.add(spriteRecord(12, 12, new int[] { 0xE02020, 0xFF8000, 0x2060FF, 0xA040E0, 0x20C0C0, 0xFF40FF }));

		write(new File(out, "sheets.bin"), bytes(d -> {
			d.writeShort(spriteRecords.size());
			// Four sheets follow; this count must match the sheet calls.
			d.writeShort(4);
			// player: 0 idle, 1 walk (8 px a tick), 2 bounce (keeps the step, a shake on its
			// second frame), 3 win, 4 lose
			sheet(d, 1, 5, -20, -12, new int[][] { { 0, 1, 0 }, { 1, 2, 0, 0, 2, 0 }, { 2, 2, 0, 2, 2, 1 }, { 3, 4, 0, 0, 4, 0 }, { 4, 4, 0, 0, 4, 0 } },
					new int[] { 0, 8, 127, 0, 0 });
			// jumper: JumpingSprite's states 0..7
			sheet(d, 2, 7, -6, -12, new int[][] { { 0, 1, 0 }, { 1, 2, 0, 0, 2, 0 }, { 2, 2, 0, 0, 2, 0 }, { 3, 2, 0, 2, 2, 0 }, { 3, 2, 0 },
					{ 4, 3, 0, 5, 3, 0 }, { 6, 3, 0, 3, 3, 0 }, { 5, 4, 0, 4, 4, 0 } }, new int[] { 0, 0, 0, 0, 0, 0, 0, 0 });
			// house: 0 idle, 1 hit
			sheet(d, 3, 2, 0, 0, new int[][] { { 0, 1, 0 }, { 1, 3, 0, 0, 3, 0 } }, new int[] { 0, 0 });
			// pickups by kind
			sheet(d, 4, 6, -6, -12, new int[][] { { 0, 1, 0 }, { 1, 1, 0 }, { 2, 1, 0 }, { 3, 1, 0 }, { 4, 1, 0 }, { 5, 1, 0 } },
					new int[] { 0, 0, 0, 0, 0, 0 });
		}));

		write(new File(out, "map.bin"), bytes(d -> {
			// An empty section still writes its count and the single 0 offset.
			section(d, new ArrayList<>());
			// one screen for every level: a ground row to draw; walls at the left edge and
			// under the house hold the player
			byte[] ground = new byte[COLS * ROWS];
			byte[] walls = new byte[COLS * ROWS];
			for (int i = 0; i < ground.length; i++)
			{
				int x = i % COLS;
				// Only the bottom row has cells: columns 9 and 10 use cell 1, the rest cell 0, and
				// -1 leaves the upper rows empty. Columns 9 and 10 cover x 144..176, where the
				// house stands.
				ground[i] = (byte) (i / COLS == ROWS - 1 ? (x >= 9 ? 1 : 0) : -1);
				walls[i] = (byte) (x == 0 || x >= 9 ? 1 : 0);
			}
			List<byte[]> maps = new ArrayList<>();
			for (int level = 0; level < LEVELS; level++)
			{
				maps.add(bytes(m -> {
					m.writeShort(COLS);
					m.writeShort(ROWS);
					m.writeByte(TILE);
					m.writeByte(TILE);
					m.writeByte(0);
					m.writeByte(0);
					m.write(new byte[COLS * ROWS]);
					m.write(ground);
					m.write(walls);
				}));
			}
			section(d, maps);
			// the tile sprite, no paths, one animation entry
			List<byte[]> tiles = new ArrayList<>();
			tiles.add(bytes(m -> {
				m.writeByte(1);
				m.writeShort(0);
				m.writeShort(0);
				m.writeByte(1);
				m.write(new byte[2]);
				m.writeByte(1);
				m.write(new byte[2]);
			}));
			section(d, tiles);
			// cells: 0 ground, 1 wall, each one frame of the tile sprite
			List<byte[]> cells = new ArrayList<>();
			cells.add(bytes(m -> {
				m.writeByte(0);
				m.writeByte(2);
				m.write(new byte[] { 0, 0, 0, 1 });
				m.writeByte(2);
				m.writeByte(1);
				m.write(new byte[] { 0, 0, 0, 0 });
				m.writeByte(1);
				m.write(new byte[] { 1, 0, 0, 0 });
			}));
			section(d, cells);
			// the sprites, counted by sheets.bin
			records(d, spriteRecords);
		}));

		for (int level = 0; level < LEVELS; level++)
		{
			boolean first = level == 0;
			write(new File(out, "l" + level + ".bin"), bytes(d -> {
				// Level 1 has one more object, the script carrier.
				d.writeShort(first ? 7 : 6);
				// player: catch width 40 in its slot
				object(d, 0, 0, 144, 0, 80, 200, new int[] { -20, -12, 20, 0 }, new int[] { 40 }, null);
				// house: rescues over x 144..208, slot 1 draws it unmirrored
				object(d, 1, 1, 144, 2, 144, 150, new int[] { 144, 150, 208, 208 }, new int[] { 1 }, null);
				// camera: the whole screen on every edge
				object(d, 4, 2, 128, -1, 0, 0, new int[] { 0, 0, 176, 208 }, new int[] { 1, 1, 1, 1, 0, 0, 0, 0 }, null);
				// pickup template: 35% chance every 40 ticks
				object(d, 3, 3, 0, 3, 0, 0, new int[] { 0, 0, 0, 0 }, new int[] { 35, 40 }, null);
				// jumper templates
				object(d, 2, 10, 16, 1, 0, 0, new int[] { 0, 0, 0, 0 }, new int[] { 1 }, null);
				object(d, 2, 11, 16, 1, 0, 0, new int[] { 0, 0, 0, 0 }, new int[] { 1 }, null);
				if (first)
				{
					// the carrier of level 1's scripts
					object(d, 5, 20, 128, -1, 0, 0, new int[] { 0, 0, 0, 0 }, new int[0], LEVEL_1_SCRIPTS);
				}
			}));
		}
	}
}
