// Stand-in for the app's server (HTTP.java and the app's literal URLs); see Server.java.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD.Response;

/**
 * Stands in for the app's server: the works' file packages (pd/add lists the files, append stores
 * each one, check_upload_finished names the missing ones), SNS shares, the home guides (their zip
 * and clicks), and the template catalogue: the category list of each style and a zip per category
 * in the layout of the app's template assets (desc, mode/<id>.png, mode/cover/<id>.png,
 * preview/cover/cover.png, res/frame.png, intro/<type>/{pic,big,show}/1.jpg), drawn here; a
 * category the app bundles (assets/build/<style>/<category>) is served as bundled, as the app's
 * copy of it.
 */
class Content {
	static class Fpd {
		String id, userId, keyId;
		final List<String> names = new ArrayList<String>();
		final Set<String> received = new LinkedHashSet<String>();
	}

	static final Map<String, Fpd> FPDS = new LinkedHashMap<String, Fpd>();
	static final Map<String, byte[]> ZIPS = new LinkedHashMap<String, byte[]>();
	static final long CREATED = System.currentTimeMillis();

	static final int GUIDES_KEY = 2;
	/** id, url, subjectKeyId (product type), forward (1 = category list), aGroup (category). */
	static final String[][] GUIDES = { { "1", "", "10", "1", "0" }, { "2", "", "8", "0", "0" },
			{ "3", Server.HOST + "/w/user/help", "2", "0", "0" } };
	static final Map<String, Integer> CLICKS = new LinkedHashMap<String, Integer>();

	/** style, name, drawWidth, drawHeight (dp, the page size of the style's bundled category), variant types. */
	static final Object[][] STYLES = { { 1, "相册", 280, 280, new int[] { 1 } }, { 10, "方款相册", 270, 300, new int[] { 10, 11 } },
			{ 12, "竖款相册", 200, 280, new int[] { 12, 13 } }, { 20, "小方书", 280, 280, new int[] { 20, 21 } },
			{ 2, "明信片", 290, 200, new int[] { 2, 16 } }, { 3, "海报", 200, 286, new int[] { 3, 30, 6 } },
			{ 8, "lomo卡", 170, 250, new int[] { 8, 9, 14, 15 } }, { 50, "照片", 200, 290, new int[] { 50, 4, 5 } },
			{ 7, "台历", 300, 200, new int[] { 7 } }, { 70, "台历", 300, 200, new int[] { 70 } }, { 71, "小台历", 200, 290, new int[] { 71 } } };
	static final File BUNDLED = new File("assets/build");
	static final String[] CATEGORIES = { "", "简约", "留白", "相框" };
	static final int[] COLORS = { 0, 0x4A90D9, 0x7BB661, 0xE8563A };
	static final int PRINT_SCALE = 6;

	static void register(Map<String, Server.Route> r) {
		r.put("/m/file/pd/add", Content::addPackage);
		r.put("/m/file/pd/append", Content::append);
		r.put("/m/file/pd/check_upload_finished", Content::check);
		r.put("/upload/pd/*", req -> Server.file(new File(Server.DIR, req.uri().substring(1))));
		r.put("/m/sns/share/add", Content::share);
		r.put("/m/guide/index/get_last", req -> Server.ok("keyId", GUIDES_KEY, "path", "/public/guides/" + GUIDES_KEY + ".zip"));
		r.put("/public/guides/*", Content::guidesZip);
		r.put("/m/guide/pic/click", Content::click);
		r.put("/public/template/android/*", Content::template);
	}

	// ---- file packages

	static String cover(String fpdId) {
		return "/upload/pd/" + fpdId + "/cover";
	}

	/** The listed names of the package not received yet (none for an unknown package). */
	static List<String> missing(String fpdId) {
		List<String> missing = new ArrayList<String>();
		Fpd fpd = FPDS.get(fpdId);
		if (fpd != null) {
			for (String name : fpd.names) {
				if (!fpd.received.contains(name)) {
					missing.add(name);
				}
			}
		}
		return missing;
	}

	static Response addPackage(Server.Req req) {
		Users.User user = Users.auth(req);
		if (user == null) {
			return Users.expired();
		}
		Fpd fpd = new Fpd();
		for (String name : req.all("fileNames")) {
			if (name.length() > 0 && !name.contains("/") && !name.contains("\\") && !fpd.names.contains(name)) {
				fpd.names.add(name);
			}
		}
		if (fpd.names.isEmpty()) {
			return Server.error(400, "作品文件清单为空");
		}
		fpd.id = Server.nextId();
		fpd.userId = user.userId;
		fpd.keyId = req.get("keyId");
		FPDS.put(fpd.id, fpd);
		return Server.ok("msg", "作品已登记", "fpdId", fpd.id);
	}

	static Response append(Server.Req req) throws IOException {
		Users.User user = Users.auth(req);
		if (user == null) {
			return Users.expired();
		}
		Fpd fpd = FPDS.get(req.get("fpdId"));
		if (fpd == null || !fpd.userId.equals(user.userId)) {
			return Server.error(404, "作品不存在");
		}
		String name = req.get("file");
		if (name == null || req.files.get("file") == null) {
			return Server.error(400, "没有上传文件");
		}
		name = new File(name).getName();
		if (!fpd.names.contains(name)) {
			return Server.error(400, "文件不在作品清单中：" + name);
		}
		req.saveFile("file", new File(Server.DIR, cover(fpd.id).replace("/cover", "/") + name));
		boolean complete = missing(fpd.id).isEmpty();
		fpd.received.add(name);
		if (!complete && missing(fpd.id).isEmpty()) {
			Orders.packageUploaded(fpd.id);
		}
		return Server.json(Server.obj("code", 200, "msg", "上传成功"));
	}

	static Response check(Server.Req req) {
		if (FPDS.get(req.get("fpdId")) == null) {
			return Server.error(404, "作品不存在");
		}
		List<String> missing = missing(req.get("fpdId"));
		return Server.ok("noUploadFileNames", missing.isEmpty() ? null : Users.array(missing));
	}

	static Response share(Server.Req req) throws IOException {
		Users.User user = Users.auth(req);
		if (user == null) {
			return Users.expired();
		}
		Fpd fpd = FPDS.get(req.get("fpdId"));
		if (fpd == null || !fpd.userId.equals(user.userId)) {
			return Server.error(404, "作品不存在");
		}
		Server.append(new File(Server.DIR, "shares.log"), new Date() + "\t" + user.userId + "\t" + fpd.id + "\t"
				+ String.valueOf(req.get("content")).replace('\n', ' '));
		return Server.json(Server.obj("code", 200, "msg", "分享成功"));
	}

	// ---- guides

	static Response guidesZip(Server.Req req) throws IOException {
		if (!req.uri().equals("/public/guides/" + GUIDES_KEY + ".zip")) {
			return Server.notFound();
		}
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		JsonArray guides = new JsonArray();
		for (String[] g : GUIDES) {
			String pic = "guide_" + GUIDES_KEY + "_" + g[0] + ".png", bg = "guide_bg_" + GUIDES_KEY + "_" + g[0] + ".png";
			guides.add(Server.obj("id", g[0], "url", g[1], "subjectKeyId", g[2], "forward", Integer.parseInt(g[3]), "aGroup", g[4],
					"pic", pic, "bgPic", bg));
			int color = COLORS[Integer.parseInt(g[0])];
			entries.put(pic, picture(480, 300, 0xFFFFFF, new int[] { 40, 40, 400, 220 }, color, "png"));
			entries.put(bg, picture(480, 800, color, new int[] { 0, 600, 480, 200 }, 0xFFFFFF, "png"));
		}
		entries.put("description.js", Server.obj("keyId", GUIDES_KEY, "guides", guides).toString().getBytes(StandardCharsets.UTF_8));
		return Server.bytes("application/zip", zip(entries));
	}

	static Response click(Server.Req req) {
		String id = req.get("id");
		for (String[] guide : GUIDES) {
			if (guide[0].equals(id)) {
				Integer clicks = CLICKS.get(id);
				CLICKS.put(id, clicks == null ? 1 : clicks + 1);
				return Server.ok();
			}
		}
		return Server.error(404, "指南不存在");
	}

	// ---- templates

	/** The template folder a type loads from, as Templates.fixType in the app. */
	static int fixType(int type) {
		if (type == 4) {
			return 50;
		}
		if (type == 11 || type == 13 || type == 21) {
			return type - 1;
		}
		if (type == 16) {
			return 2;
		}
		if (type == 9 || type == 14 || type == 15) {
			return 8;
		}
		if (type == 30 || type == 6) {
			return 3;
		}
		return type;
	}

	static Object[] style(int style) {
		for (Object[] s : STYLES) {
			if ((Integer) s[0] == style) {
				return s;
			}
		}
		return null;
	}

	static boolean album(int style) {
		return style == 1 || style == 10 || style == 12 || style == 20;
	}

	/** The folder of a category the app bundles, or null. */
	static File bundled(int style, int category) {
		File dir = new File(BUNDLED, style + "/" + category);
		return new File(dir, "desc").isFile() ? dir : null;
	}

	/** The id a category is listed under: a bundled one keeps its number, the others are unique across styles. */
	static int categoryId(int style, int category) {
		return bundled(style, category) != null ? category : style * 10 + category;
	}

	/** The category (1-3) of the style listed under the given id, or 0. */
	static int category(int style, int id) {
		for (int category = 1; category < CATEGORIES.length; category++) {
			if (categoryId(style, category) == id) {
				return category;
			}
		}
		return 0;
	}

	static boolean cover(JsonObject template) {
		return template.has("cover") && template.get("cover").getAsBoolean();
	}

	/** The templates of one category: the image slot of each and whether it is a cover or framed. */
	static List<JsonObject> templates(int style, int category) throws IOException {
		File bundled = bundled(style, category);
		if (bundled != null) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonElement template : JsonParser.parseString(new String(Files.readAllBytes(new File(bundled, "desc").toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
				list.add(template.getAsJsonObject());
			}
			return list;
		}
		Object[] s = style(style);
		int w = (Integer) s[2], h = (Integer) s[3], margin = Math.min(w, h) / 10;
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (int n = album(style) ? 0 : 1; n <= 3; n++) {
			int inset = n == 1 ? 0 : n == 0 ? margin * 2 : margin;
			int x = inset, y = inset, width = w - 2 * inset, height = h - 2 * inset;
			if (style == 7 || style == 70 || style == 71) {
				// the lower third keeps the month's dates
				height = height * 2 / 3;
			}
			JsonObject template = Server.obj("id", category * 100 + n, "type", style, "category", categoryId(style, category),
					"categoryName", CATEGORIES[category], "sort", n, "channel", 0, "cover", n == 0,
					"image", Server.obj("x", x, "y", y, "width", width, "height", height,
							"outputWidth", width * PRINT_SCALE, "outputHeight", height * PRINT_SCALE));
			if (n == 3) {
				template.add("resources", Server.obj("resId", "frame.png", "x", 0, "y", 0, "width", w, "height", h, "bottom", false));
			}
			list.add(template);
		}
		return list;
	}

	static String url(int style, int category, String file) {
		return "/public/template/android/" + style + "/" + categoryId(style, category) + "/" + file;
	}

	static JsonObject category(int type, int style, int category) throws IOException {
		Object[] s = style(style);
		JsonArray thumbnails = new JsonArray(), sort = new JsonArray();
		List<JsonObject> templates = templates(style, category);
		for (JsonObject template : templates) {
			int id = template.get("id").getAsInt();
			thumbnails.add(url(style, category, "mode_" + id + ".png"));
			if (!cover(template)) {
				sort.add(id);
			}
		}
		JsonArray introduces = new JsonArray();
		introduces.add(url(style, category, "intro.jpg"));
		return Server.obj("categoryId", categoryId(style, category), "ver", 1, "type", type, "name", s[1] + "·" + CATEGORIES[category],
				"thumbnail", url(style, category, "thumbnail.png"), "thumbnails", thumbnails, "introduces", introduces,
				"drawWidth", s[2], "drawHeight", s[3], "templateSize", templates.size(), "createTime", CREATED, "buildSort", sort);
	}

	/** The page of a template drawn small: white paper (grey where a frame lies over it), the photo slot in the category's colour. */
	static byte[] thumbnail(int style, int category, JsonObject template, int width) throws IOException {
		Object[] s = style(style);
		float scale = width / (float) (Integer) s[2];
		JsonObject image = template.getAsJsonObject("image");
		int[] slot = { Math.round(image.get("x").getAsInt() * scale), Math.round(image.get("y").getAsInt() * scale),
				Math.max(1, Math.round(image.get("width").getAsInt() * scale)), Math.max(1, Math.round(image.get("height").getAsInt() * scale)) };
		int paper = template.has("resources") && !cover(template) ? 0x9E9E9E : 0xFFFFFF;
		return picture(width, Math.round((Integer) s[3] * scale), paper, slot, COLORS[category], "png");
	}

	/** GET .../android/<type>/category, .../android/<type>/<categoryId>.zip, .../android/<style>/<categoryId>/<image>. */
	static Response template(Server.Req req) throws IOException {
		String[] parts = req.uri().substring("/public/template/android/".length()).split("/");
		int type, style;
		try {
			type = Integer.parseInt(parts[0]);
		} catch (NumberFormatException e) {
			return Server.notFound();
		}
		style = fixType(type);
		if (style(style) == null) {
			return Server.notFound();
		}
		if (parts.length == 2 && parts[1].equals("category")) {
			JsonArray categories = new JsonArray();
			for (int c = 1; c < CATEGORIES.length; c++) {
				categories.add(category(type, style, c));
			}
			return Server.ok("name", style(style)[1], "keyId", String.valueOf(style), "type", type, "categories", categories);
		}
		int category;
		try {
			category = category(style, Integer.parseInt(parts[1].replace(".zip", "")));
		} catch (NumberFormatException e) {
			return Server.notFound();
		}
		if (category < 1 || category >= CATEGORIES.length) {
			return Server.notFound();
		}
		if (parts.length == 2 && parts[1].endsWith(".zip")) {
			return Server.bytes("application/zip", templateZip(style, category));
		}
		if (parts.length == 3 && style == type) {
			for (JsonObject template : templates(style, category)) {
				if (parts[2].equals("mode_" + template.get("id").getAsInt() + ".png")) {
					return Server.bytes("image/png", thumbnail(style, category, template, 100));
				}
			}
			if (parts[2].equals("thumbnail.png")) {
				return Server.bytes("image/png", thumbnail(style, category, templates(style, category).get(0), 160));
			}
			if (parts[2].equals("intro.jpg")) {
				return Server.bytes("image/jpeg", picture(480, 320, COLORS[category], new int[] { 60, 40, 360, 240 }, 0xFFFFFF, "jpg"));
			}
		}
		return Server.notFound();
	}

	static byte[] templateZip(int style, int category) throws IOException {
		String key = style + "/" + category;
		byte[] zip = ZIPS.get(key);
		if (zip != null) {
			return zip;
		}
		Object[] s = style(style);
		int w = (Integer) s[2], h = (Integer) s[3], color = COLORS[category];
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		File bundled = bundled(style, category);
		if (bundled != null) {
			try (Stream<Path> files = Files.walk(bundled.toPath())) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					entries.put(bundled.toPath().relativize(file).toString(), Files.readAllBytes(file));
				}
			}
			return pack(key, entries);
		}
		JsonArray desc = new JsonArray();
		for (JsonObject template : templates(style, category)) {
			desc.add(template);
			boolean cover = cover(template);
			entries.put("mode/" + (cover ? "cover/" : "") + template.get("id").getAsInt() + ".png", thumbnail(style, category, template, 100));
		}
		entries.put("desc", desc.toString().getBytes(StandardCharsets.UTF_8));
		entries.put("preview/cover/cover.png", thumbnail(style, category, templates(style, category).get(0), 160));
		int border = Math.min(w, h) / 10;
		entries.put("res/frame.png", picture(w * 2, h * 2, color, new int[] { border, border, w * 2 - 2 * border, h * 2 - 2 * border }, -1, "png"));
		for (int variant : (int[]) s[4]) {
			for (String kind : new String[] { "pic", "big", "show" }) {
				entries.put("intro/" + variant + "/" + kind + "/1.jpg", picture(480, 320, color, new int[] { 60, 40, 360, 240 }, 0xFFFFFF, "jpg"));
			}
		}
		return pack(key, entries);
	}

	static byte[] pack(String key, Map<String, byte[]> entries) throws IOException {
		byte[] zip = zip(entries);
		ZIPS.put(key, zip);
		File file = new File(Server.DIR, "templates/" + key + ".zip");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), zip);
		return zip;
	}

	// ---- drawing and packing

	/**
	 * A w x h picture in the background colour with rect (x, y, width, height) filled in rectColor,
	 * or cut out (transparent) when rectColor is -1.
	 */
	static byte[] picture(int w, int h, int background, int[] rect, int rectColor, String format) throws IOException {
		BufferedImage image = new BufferedImage(w, h, format.equals("jpg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(background));
		g.fillRect(0, 0, w, h);
		if (rectColor == -1) {
			g.setComposite(AlphaComposite.Clear);
		} else {
			g.setColor(new Color(rectColor));
		}
		g.fillRect(rect[0], rect[1], rect[2], rect[3]);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			zip.putNextEntry(new ZipEntry(entry.getKey()));
			zip.write(entry.getValue());
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private Content() {
	}
}
