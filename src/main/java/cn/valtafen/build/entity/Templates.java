/*
 * Classifies numeric product type codes into families (album, calendar, card, lomo, poster) and
 * keeps one shared, cached set of templates for the last requested type and category. get() maps
 * the type through fixType and compares that fixed type and the category with the cached keys,
 * reloading from the build folder when they differ. Loaded templates are split into covers and
 * regular templates, which the instance methods filter by channel and hidden flag, look up by id,
 * and step through. clear() resets the shared instance and keys so the next get() loads afresh.
 */
package cn.valtafen.build.entity;

import cn.valtafen.App;
import cn.valtafen.build.entity.template.Template;
import cn.valtafen.util.AppUtils;
import cn.valtafen.util.IOUtils;

import java.io.File;
import java.util.ArrayList;

public class Templates {
	public static final int TYPE_HEAD = 0;
	public static final int TYPE_ALBUM = 1;
	public static final int TYPE_CARD = 2;
	public static final int TYPE_POSTER = 3;
	public static final int TYPE_PIC_OLD = 4;
	public static final int TYPE_PIC_160 = 5;
	public static final int TYPE_YEAR_CALENDAR = 6;
	public static final int TYPE_CALENDAR = 7;
	public static final int TYPE_LOMO = 8;
	/**
	 * Same value as TYPE_LOMO (8), so at run time a 16 lomo cannot be told apart from the base
	 * lomo code.
	 */
	public static final int TYPE_LOMO_16 = TYPE_LOMO;
	public static final int TYPE_LOMO_35 = 9;
	/**
	 * Same value as TYPE_LOMO_35 (9).
	 */
	public static final int TYPE_LOMO_36 = TYPE_LOMO_35;
	public static final int TYPE_ALBUM_SQUARE_SIMPLE = 10;
	public static final int TYPE_ALBUM_SQUARE_FINE = 11;
	public static final int TYPE_ALBUM_VERTICAL_SIMPLE = 12;
	public static final int TYPE_ALBUM_VERTICAL_FINE = 13;
	public static final int TYPE_LOMO_VIP_16 = 14;
	public static final int TYPE_LOMO_VIP_35 = 15;
	public static final int TYPE_CARD_VIP = 16;
	public static final int TYPE_ALBUM_140x140 = 20;
	public static final int TYPE_ALBUM_140x140_FINE = 21;
	public static final int TYPE_POSTER_DIGIT = 30;
	public static final int TYPE_PIC = 50;
	public static final int TYPE_CALENDAR_2014 = 70;
	public static final int TYPE_CALENDAR_2014_SMALL = 71;

	/**
	 * TYPE_HEAD, TYPE_PIC_OLD and TYPE_PIC_160 fall outside every family, so they are not
	 * buildable; of the picture codes only 50 is.
	 */
	public static boolean isAllowToBuild(int type){
		return isAlbum(type) || isCalendar(type) || isCard(type) || isLomo(type) || isPoster(type) || type == TYPE_PIC;
	}

	/**
	 * Lists the variants offered for a family: any album code, such as 11, gives {20, 12}, and any
	 * calendar code gives {71, 70}. Cards, lomos, posters and pictures give an empty array.
	 */
	public static int[] getAll(int type) {
		if (isAlbum(type)) {
			return new int[] { TYPE_ALBUM_140x140, TYPE_ALBUM_VERTICAL_SIMPLE };
		} else if (isCalendar(type)) {
			return new int[] { TYPE_CALENDAR_2014_SMALL, TYPE_CALENDAR_2014 };
		} else {
			return new int[0];
		}
	}

	public static boolean isAlbum(int type) {
		for (int t : new int[] { TYPE_ALBUM, TYPE_ALBUM_SQUARE_SIMPLE, TYPE_ALBUM_SQUARE_FINE, TYPE_ALBUM_VERTICAL_SIMPLE, TYPE_ALBUM_VERTICAL_FINE, TYPE_ALBUM_140x140, TYPE_ALBUM_140x140_FINE }) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	public static boolean isLomo(int type) {
		for (int t : new int[] { TYPE_LOMO_16, TYPE_LOMO_35, TYPE_LOMO_VIP_16, TYPE_LOMO_VIP_35 }) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	public static boolean isCard(int type) {
		for (int t : new int[] { TYPE_CARD, TYPE_CARD_VIP }) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	public static boolean isCalendar(int type) {
		for (int t : new int[] { TYPE_CALENDAR, TYPE_CALENDAR_2014, TYPE_CALENDAR_2014_SMALL }) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPoster(int type) {
		// The year calendar (6) is grouped with posters, not calendars, so it is single-template
		// and fixType maps it to TYPE_POSTER.
		for (int t : new int[] { TYPE_POSTER, TYPE_POSTER_DIGIT, TYPE_YEAR_CALENDAR}) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Single-template families load templates from every category of the type at once, so get()
	 * does not use the requested category to pick their folder.
	 */
	public static boolean isSingleTemplate(int type) {
		return (isLomo(type) || isCard(type) || isPoster(type));
	}

	/**
	 * Collapses variants onto the code whose template folder is shared. 4 becomes 50, and a fine
	 * album becomes the code one below it (11 to 10, 13 to 12, 21 to 20), which relies on each
	 * fine code sitting directly above its simple one. Every card, lomo or poster code becomes the
	 * base code, e.g. 15 to 8 and 6 to 3. Other codes pass through unchanged.
	 */
	public static int fixType(int type) {
		int fix = type;
		if (type == TYPE_PIC_OLD) {
			fix = TYPE_PIC;
		}
		if (type == TYPE_ALBUM_SQUARE_FINE || type == TYPE_ALBUM_VERTICAL_FINE || type == TYPE_ALBUM_140x140_FINE) {
			fix -= 1;
		}
		if (isCard(type)) {
			fix = TYPE_CARD;
		}
		if (isLomo(type)) {
			fix = TYPE_LOMO;
		}
		if (isPoster(type)) {
			fix = TYPE_POSTER;
		}
		return fix;
	}

	public static String buildTitle(int type) {
		String name = "";
		// Album codes are checked before the switch, so the switch only separates calendar 7 and
		// picture 50 from the generic title.
		if (isAlbum(type)) {
			if (type == 201) {
				name = "印制照片书 ";
			} else {
				name = "印制相册";
			}
		} else {
			switch (type) {
			case Templates.TYPE_CALENDAR:
				name = "印制台历";
				break;
			case Templates.TYPE_PIC:
				name = "批量印照片";
				break;
			case Templates.TYPE_ALBUM:
				name = "印制相册";
				break;
			default:
				name = "印制作品";
				break;
			}
		}
		return name;
	}

	/**
	 * Matches exact base codes only, so a variant such as 14 gets the generic title unless the
	 * caller passes fixType(14), which is 8.
	 */
	public static String delTitle(int type) {
		String name = "";
		switch (type) {
		case Templates.TYPE_CALENDAR:
			name = "删除台历";
			break;
		case Templates.TYPE_PIC:
			name = "删除照片";
			break;
		case Templates.TYPE_ALBUM:
			name = "删除相册";
			break;
		case Templates.TYPE_LOMO:
			name = "删除lomo卡";
			break;
		case Templates.TYPE_POSTER:
			name = "删除海报";
			break;
		case Templates.TYPE_CARD:
			name = "删除明信片";
			break;
		default:
			name = "删除作品";
			break;
		}
		return name;
	}

	/**
	 * Shared cache state: the single instance, plus the fixed type and category its lists were
	 * loaded for. A value of -1 means nothing is cached.
	 */
	private static Templates instance = null;
	private static int cacheType = -1;
	private static int cacheCategory = -1;
	/**
	 * Both lists stay null until a load returns a list; after that they hold the cover-flagged
	 * templates and the rest.
	 */
	private ArrayList<Template> covers = null;
	private ArrayList<Template> templates = null;

	/**
	 * Drops both lists and the instance itself, so the next get() builds a new instance (with
	 * lastIndex back at 0) and reloads from disk.
	 */
	public static void clear() {
		if (instance != null) {
			if (instance.templates != null) {
				instance.templates.clear();
			}
			instance.templates = null;
			if (instance.covers != null) {
				instance.covers.clear();
			}
			instance.covers = null;
		}
		instance = null;
		cacheType = -1;
		cacheCategory = -1;
	}

	/**
	 * Because the cache key is the fixed type, asking for 13 after 12 in the same category reuses
	 * the loaded lists. A category change forces a reload even for single-template types.
	 */
	public static Templates get(int type, int category) {
		if (instance == null) {
			instance = new Templates();
		}
		int typeFix = Templates.fixType(type);
		if (cacheType != typeFix || cacheCategory != category) {
			instance.covers = null;
			instance.templates = null;
		}
		cacheType = typeFix;
		cacheCategory = category;
		// A failed load leaves templates null, so each later call tries loading again.
		if (instance.templates == null) {
			float scale = App.getInstance().scale;
			Categories categories = AppUtils.readCategories(typeFix);
			ArrayList<Template> templates = null;
			// For single-template types, this reads build/<type>/<id> for each category id the
			// type lists; other types read only build/<type>/<category>.
			if (Templates.isSingleTemplate(typeFix)) {
				templates = new ArrayList<Template>();
				for (Category c : categories.getCategories()) {
					String path = IOUtils.getFolder("build", typeFix + File.separator + c.getCategoryId()).getAbsolutePath();
					ArrayList<Template> temps = AppUtils.loadFromDesc4sd(path, scale);
					if (temps != null) {
						templates.addAll(temps);
					}
				}
			} else {
				String path = IOUtils.getFolder("build", typeFix + File.separator + category).getAbsolutePath();
				templates = AppUtils.loadFromDesc4sd(path, scale);
			}
			if (templates != null) {
				instance.templates = new ArrayList<Template>();
				instance.covers = new ArrayList<Template>();
				for (Template template : templates) {
					if (template.cover) {
						instance.covers.add(template);
					} else {
						instance.templates.add(template);
					}
				}
				// Only the temporary loaded list is emptied; its Template objects remain in the
				// two split lists.
				templates.clear();
			}
		}
		return instance;
	}

	public boolean hasCover() {
		return covers != null && !covers.isEmpty();
	}

	public ArrayList<Template> covers() {
		return covers;
	}
	
	/**
	 * Regular templates come first, then covers. The result is a new list, so changing it does not
	 * alter the cache.
	 */
	public ArrayList<Template> getAllTemplate() {
		ArrayList<Template> temps = new ArrayList<Template>();
		if(instance.templates != null){
			temps.addAll(instance.templates);
		}
		if(instance.covers != null){
			temps.addAll(instance.covers);
		}
		return temps;
	}

	public ArrayList<Template> getShowTemplate() {
		return getShowTemplate(templates);
	}
	
	public ArrayList<Template> getShowTemplate(boolean hidden) {
		return getShowTemplate(templates, hidden);
	}

	public ArrayList<Template> getShowTemplate(ArrayList<Template> ts) {
		return getShowTemplate(ts,false);
	}

	/**
	 * A template is kept when its channel is 0 or equals App.CHANNEL_ID. Passing hidden as true
	 * also drops those with hidden set to 1. The result is never null.
	 */
	public ArrayList<Template> getShowTemplate(ArrayList<Template> ts, boolean hidden) {
		ArrayList<Template> temps = new ArrayList<Template>();
		if (ts != null) {
			for (Template t : ts) {
				if(t.channel == 0 || t.channel == App.CHANNEL_ID){
					if(hidden && t.hidden == 1){
						continue;
					}
					temps.add(t);
				}
			}
		}
		return temps;
	}

	public ArrayList<Template> templates() {
		return templates;
	}

	/**
	 * Falls back to the first regular template when there are no covers.
	 */
	public Template getFirstCoverTemplate() {
		if (covers != null && !covers.isEmpty()) {
			return covers.get(0);
		} else if (templates != null && !templates.isEmpty()) {
			return templates.get(0);
		} else {
			return null;
		}
	}
	
	public Template getCoverTemplate(int id) {
		if (covers != null) {
			for (Template template : covers) {
				if (template.id == id) {
					return template;
				}
			}
		}
		return null;
	}

	/**
	 * Position 0 refers to the cover slot only when covers exist; otherwise every position
	 * searches the regular templates. These lookups ignore the channel and hidden filters.
	 */
	public Template getTemplate(int pos, int id) {
		if (pos == 0 && hasCover()) {
			return getCoverTemplate(id);
		} else {
			return getTemplate(id);
		}
	}
	
	public Template getTemplate(int id) {
		if (templates != null) {
			for (Template template : templates) {
				if (template.id == id) {
					return template;
				}
			}
		}
		return null;
	}

	/**
	 * Cursor for random(). It lives on the shared instance, so a type change does not reset it;
	 * only clear() does.
	 */
	int lastIndex = 0;

	/**
	 * Steps through the shown templates in turn and wraps to 0 at the end. Covers are never in
	 * this list. An empty list throws.
	 */
	public int random() {
		ArrayList<Template> temps = getShowTemplate(templates);
		// The index is incremented before it is read, so the first call returns the second shown
		// template. With three shown templates, successive calls give indexes 1, 2, 0, 1.
		lastIndex++;
		if (lastIndex >= temps.size()) {
			lastIndex = 0;
		}
		return temps.get(lastIndex).id;
	}

	/**
	 * Returns the id that follows the given one among the shown covers (index 0 with covers) or
	 * shown templates, wrapping to the first. With ids 5, 7, 9: after 7 comes 9, after 9 comes 5,
	 * and an unknown id gives 5. An empty list throws.
	 */
	public int next(int categoryIndex,int id) {
		ArrayList<Template> temps = categoryIndex == 0 && hasCover() ? covers : templates;
		temps = getShowTemplate(temps);
		int len = temps.size();
		Template template = null;
		for (Template t : temps) {
			if (t.id == id) {
				template = t;
				break;
			}
		}
		if (template != null) {
			int index = temps.indexOf(template);
			// In effect this returns position index + 1 when that position exists.
			for (int i = 0; i < len; i++) {
				if (i > index) {
					return temps.get(i).id;
				}
			}
		}
		return temps.get(0).id;
	}

	public Template randomTemplate() {
		return getTemplate(random());
	}

	/**
	 * Draws again until the orientation matches, at most once per shown template; when none
	 * matches, the last draw is returned. A square image counts as horizontal.
	 */
	public Template randomTemplate(boolean horizontal) {
		Template t = getTemplate(random());
		int tries = getShowTemplate(templates).size();
		// The loop continues while the drawn image has the wrong orientation and redraws remain.
		while (tries-- > 0 && (horizontal ? t.image.width < t.image.height : t.image.width >= t.image.height)) {
			t = getTemplate(random());
		}
		return t;
	}

	/**
	 * Private, so get() is the only way to obtain an instance.
	 */
	private Templates() {
	}
}
