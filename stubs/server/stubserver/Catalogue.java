// Stand-in, not the real server: the catalogue of the local stand-in server, read from the
// plain data file catalogue.txt (stubs/data) on the class path.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of the data file. Image and file paths are relative ("img/icon/1001.png"); the
 * server puts its base URL in front of them.
 */
final class Catalogue {

	static final class Item {
		int id, downloads, cat;
		boolean game;
		String name, des, icon, apk, version, pkg, size, date;
	}

	static final class Cls {
		int id, type, parent;
		String name;
		final List<Cls> subs = new ArrayList<Cls>();
	}

	static final class Special {
		int id, type;
		String name, detail, date;
		final List<Item> items = new ArrayList<Item>();
	}

	/** A video, a picture or an advert: id, name, text (detail / description / advType) and date. */
	static final class Entry {
		int id;
		String name, text, date;
	}

	final List<Item> items = new ArrayList<Item>();
	final List<Cls> classes = new ArrayList<Cls>();
	final List<Special> specials = new ArrayList<Special>();
	final List<Entry> videos = new ArrayList<Entry>();
	final List<Entry> pictures = new ArrayList<Entry>();
	final List<Entry> adverts = new ArrayList<Entry>();
	final LinkedHashMap<String, Integer> hotKeys = new LinkedHashMap<String, Integer>();

	final Map<Integer, Item> itemById = new HashMap<Integer, Item>();
	final Map<Integer, Cls> classById = new HashMap<Integer, Cls>();
	/** Every image path the server answers: path to {width, height, colour}. */
	final Map<String, int[]> images = new HashMap<String, int[]>();
	final Map<String, Item> apks = new HashMap<String, Item>();

	static Catalogue load() throws IOException {
		InputStream in = Catalogue.class.getResourceAsStream("/catalogue.txt");
		if (in == null) {
			throw new IOException("catalogue.txt is not on the class path");
		}
		Catalogue c = new Catalogue();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String section = "";
			for (String line; (line = reader.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[")) {
					section = line.substring(1, line.length() - 1);
					continue;
				}
				c.add(section, line.split("\\|", -1));
			}
		} finally {
			reader.close();
		}
		return c;
	}

	private void add(String section, String[] f) {
		if (section.equals("class")) {
			Cls k = new Cls();
			k.id = Integer.parseInt(f[0]);
			k.type = Integer.parseInt(f[1]);
			k.parent = Integer.parseInt(f[2]);
			k.name = f[3];
			classes.add(k);
			classById.put(k.id, k);
			if (k.parent != 0) {
				classById.get(k.parent).subs.add(k);
			}
		} else if (section.equals("item")) {
			Item i = new Item();
			i.id = Integer.parseInt(f[0]);
			i.game = f[1].equals("game");
			i.name = f[2];
			i.des = f[3];
			i.icon = f[4];
			i.apk = f[5];
			i.version = f[6];
			i.pkg = f[7];
			i.size = f[8];
			i.downloads = Integer.parseInt(f[9]);
			i.date = f[10];
			i.cat = Integer.parseInt(f[11]);
			items.add(i);
			itemById.put(i.id, i);
			apks.put(i.apk, i);
			images.put(i.icon, new int[] { 72, 72, colour(i.id, 0.55, 0.9) });
			images.put("img/item/" + i.id + ".png", new int[] { 240, 100, colour(i.id + 90, 0.5, 0.75) });
		} else if (section.equals("special")) {
			Special s = new Special();
			s.id = Integer.parseInt(f[0]);
			s.type = Integer.parseInt(f[1]);
			s.name = f[2];
			s.detail = f[3];
			s.date = f[4];
			for (String id : f[5].split(",")) {
				s.items.add(itemById.get(Integer.parseInt(id)));
			}
			specials.add(s);
			images.put("img/special/" + s.id + ".png", new int[] { 240, 100, colour(s.id * 7, 0.45, 0.8) });
		} else if (section.equals("video")) {
			videos.add(entry(f[0], f[1], f[2], f[3]));
			images.put("img/video/" + f[0] + ".png", new int[] { 160, 100, colour(Integer.parseInt(f[0]) * 11, 0.6, 0.6) });
		} else if (section.equals("picture")) {
			pictures.add(entry(f[0], f[1], f[2], null));
			images.put("img/pic/" + f[0] + ".png", new int[] { 120, 200, colour(Integer.parseInt(f[0]) * 13, 0.35, 0.85) });
		} else if (section.equals("advert")) {
			adverts.add(entry(f[0], f[2], f[1], null));
			images.put("img/adv/" + f[0] + ".png", new int[] { 320, 120, colour(Integer.parseInt(f[0]) * 17, 0.7, 0.7) });
		} else if (section.equals("hotkey")) {
			hotKeys.put(f[0], Integer.parseInt(f[1]));
		}
	}

	private static Entry entry(String id, String name, String text, String date) {
		Entry e = new Entry();
		e.id = Integer.parseInt(id);
		e.name = name;
		e.text = text;
		e.date = date;
		return e;
	}

	Special special(int id) {
		for (Special s : specials) {
			if (s.id == id) {
				return s;
			}
		}
		return null;
	}

	static Entry find(List<Entry> list, int id) {
		for (Entry e : list) {
			if (e.id == id) {
				return e;
			}
		}
		return null;
	}

	/** A solid RGB colour from a seed: hue spread over the circle, given saturation and value. */
	private static int colour(int seed, double s, double v) {
		double h = (seed * 47 % 360) / 60.0;
		int i = (int) h;
		double f = h - i, p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
		double[][] table = { { v, t, p }, { q, v, p }, { p, v, t }, { p, q, v }, { t, p, v }, { v, p, q } };
		double[] rgb = table[i % 6];
		return ((int) (rgb[0] * 255) << 16) | ((int) (rgb[1] * 255) << 8) | (int) (rgb[2] * 255);
	}
}
