package de.raltevik.wasteland;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Locale;

/**
 * Immediate-mode UI toolkit.
 *
 * <ul>
 *   <li><b>Barlow Condensed</b> (ExtraBold-Italic display, Bold headings,
 *       SemiBold caps labels, tabular-figure numerals) plus <b>Barlow</b>
 *       Medium/SemiBold for body copy.</li>
 *   <li>Vector <b>glyph icons</b> ({@link Icons}) - mono, filled by the current
 *       paint, parsed once into cached {@link Path}s.</li>
 *   <li>Unit gradients mapped onto each shape; filled buttons get a
 *       highlight stroke along their top half.</li>
 *   <li>Press feedback (scale + inner shade) and eased values
 *       (caller drives {@link #easeOut(float)} / {@link #easeBack(float)}).</li>
 * </ul>
 *
 * <p>All drawing is in pixels from the top-left. {@link #T} is the design unit:
 * everything scales off it so the game looks the same phone-to-tablet.</p>
 */
final class Ui {

	/**
	 * ARGB colours written as signed ints; for example STROKE 536870911 is 0x1FFFFFFF, white at
	 * alpha 0x1F.
	 */
	static final int ACCENT = -34278;
	static final int ACCENT_HI = -23990;
	static final int ACCENT_LO = -1094122;
	static final int AMBER = -278748;
	static final int BG = -16052975;
	static final int GREEN = -11870592;
	static final int GREEN_LO = -15293622;
	static final int RED = -770210;
	static final int RED_LO = -4320708;
	static final int SKY = -13058568;
	static final int STROKE = 536870911;
	static final int STROKE_HI = 1090519039;
	static final int SURFACE = -652797408;
	static final int SURFACE_HI = -266460373;
	static final int TEXT = -723206;
	static final int TEXT2 = -5656130;
	static final int TEXT3 = -9537916;
	static final int VIOLET = -5796870;

	// Button styles
	static final int PRIMARY = 0;
	static final int SECONDARY = 1;
	static final int SUCCESS = 2;
	static final int DANGER = 3;
	static final int GHOST = 4;

	Ui(AssetManager am) {
		display = font(am, "BarlowCondensed-ExtraBoldItalic");  // logo & heroes
		heading = font(am, "BarlowCondensed-Bold");             // titles, buttons
		label   = font(am, "BarlowCondensed-SemiBold");         // caps labels
		body    = font(am, "Barlow-Medium");                    // paragraphs
		bodyBold= font(am, "Barlow-SemiBold");
		num.setTypeface(heading);
		num.setFontFeatureSettings("tnum"); // tabular figures
		// Btn objects are preallocated and reused every frame; a Btn returned by reg() or hit() is
		// overwritten by later registrations.
		for (int i = 0; i < btns.length; i++) btns[i] = new Btn();
		gAccent  = vertical(ACCENT_HI, ACCENT_LO);
		gSuccess = vertical(0xFF5EE38E, GREEN_LO);
		gDanger  = vertical(0xFFFB7185, RED_LO);
		gGlass   = vertical(0x1AFFFFFF, 0x00FFFFFF);           // top shine
		gVertical= vertical(0xFFFFFFFF, 0xFF000000);           // fade masks
		gScrimTop= vertical(0xE6080A0D, 0x00080A0D);           // menu scrim
		gScrimBottom = vertical(0x00080A0D, 0xF2080A0D);
	}

	final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint num = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Path path = new Path();
	private final RectF rf = new RectF();
	private final Matrix mx = new Matrix();
	private final Path[] icons = new Path[Icons.PATHS.length];

	final Typeface display, heading, label, body, bodyBold;

	int w = 1, h = 1;
	float T = 40;
	float insetTop, insetBottom;
	float dt, age;

	private final Btn[] btns = new Btn[64];
	private int nb;
	int pressedId = -1;
	float pressX, pressY;
	private final HashMap<Integer, float[]> anims = new HashMap<>();
	private final HashMap<Long, LinearGradient> barGrads = new HashMap<>();

	static final class Btn {
		int id;
		boolean on;
		final RectF r = new RectF();
	}

	// Unit gradients (0..1 along one axis); shade() maps them onto each rect.
	private final LinearGradient gAccent, gSuccess, gDanger, gGlass, gVertical;
	private final LinearGradient gScrimTop, gScrimBottom;

	private static Typeface font(AssetManager am, String style) {
		try {
			return Typeface.createFromAsset(am, "fonts/" + style + ".ttf");
		} catch (RuntimeException e) {
			// createFromAsset throws when the font asset is missing; a system condensed bold face
			// is used instead.
			return Typeface.create("sans-serif-condensed", Typeface.BOLD);
		}
	}

	private static LinearGradient vertical(int top, int bot) {
		return new LinearGradient(0, 0, 0, 1, top, bot, Shader.TileMode.CLAMP);
	}

	// --- Frame -----------------------------------------------------------

	void resize(int w, int h) {
		this.w = w;
		this.h = h;
		// The design unit fits 18 across and 34 down; for example 1080×2340 gives min(60, 68.8) =
		// 60 px.
		T = Math.min(w / 18f, h / 34f);
	}

	void begin(Canvas c) {
		cv = c;
		// Hit-rects from the previous frame are dropped; hit() only sees what this frame
		// registered.
		nb = 0;
	}

	Canvas cv;

	// --- Easing ----------------------------------------------------------

	static float easeOut(float t) {
		// Cubic ease-out; t = 0.5 gives 1 − 0.5³ = 0.875.
		t = 1f - clamp(t, 0, 1);
		return 1f - t * t * t;
	}

	static float easeBack(float t) {
		final float s = 1.9f;
		// Back ease with overshoot: 0 at t = 0 and 1 at t = 1, but above 1 in between; t = 0.8
		// gives about 1.053.
		t = clamp(t, 0, 1) - 1;
		return 1f + (s + 1) * t * t * t + s * t * t;
	}

	static int alpha(int color, float a) {
		// Scales the colour's existing alpha rather than replacing it: alpha 0x80 with a = 0.5
		// becomes 0x40.
		int al = Math.round(((color >>> 24) & 0xFF) * clamp(a, 0, 1));
		return (color & 0x00FFFFFF) | (al << 24);
	}

	static int mix(int a, int b, float t) {
		t = clamp(t, 0, 1);
		// >>> on the alpha byte avoids sign extension. Every channel, alpha included, is
		// interpolated separately.
		int aa = (a >>> 24) & 0xFF, ba = (b >>> 24) & 0xFF;
		int ar = (a >> 16) & 0xFF, br = (b >> 16) & 0xFF;
		int ag = (a >> 8) & 0xFF, bg = (b >> 8) & 0xFF;
		int ab = a & 0xFF, bb = b & 0xFF;
		return (Math.round(aa + (ba - aa) * t) << 24)
				| (Math.round(ar + (br - ar) * t) << 16)
				| (Math.round(ag + (bg - ag) * t) << 8)
				| Math.round(ab + (bb - ab) * t);
	}

	float anim(int id, float target, float speed) {
		float[] s = anims.get(id);
		if (s == null) {
			// The first request for an id starts at its target, so nothing tweens on first
			// appearance.
			anims.put(id, new float[] { target });
			return target;
		}
		// Exponential approach: each frame closes dt*speed of the remaining gap, capped at 1 so a
		// long frame lands on the target instead of overshooting. With dt 0.016 and speed 14 the
		// gap shrinks by about 22% per frame.
		s[0] += (target - s[0]) * Math.min(1f, dt * speed);
		if (Math.abs(target - s[0]) < 0.001f) s[0] = target; // settle to its exact value
		return s[0];
	}

	// --- Hit-rects -------------------------------------------------------

	Btn reg(int id, float l, float t, float r, float b, boolean on) {
		// Once all 64 slots are used, every further call reuses the last slot, so only the newest
		// of the overflow keeps a hit-rect.
		if (nb >= btns.length) nb = btns.length - 1;
		Btn x = btns[nb++];
		x.id = id;
		x.on = on;
		x.r.set(l, t, r, b);
		return x;
	}

	void clearButtons() {
		nb = 0;
	}

	Btn hit(float x, float y) {
		for (int i = nb - 1; i >= 0; i--) { // last registered = on top
			if (btns[i].r.contains(x, y)) return btns[i];
		}
		return null;
	}

	private boolean pressed(int id, float l, float t, float r, float b) {
		// A press only counts while the press point is still inside the rect, edges included.
		return pressedId == id && pressX >= l && pressX <= r && pressY >= t && pressY <= b;
	}

	// --- Text ------------------------------------------------------------

	void text(String s, float x, float y, Typeface f, float sz, int color, Paint.Align a) {
		// p is shared by all drawing; shader and style are reset so an earlier gradient or stroke
		// does not leak into the text.
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		p.setTypeface(f);
		p.setTextSize(sz);
		p.setTextAlign(a);
		p.setColor(color);
		cv.drawText(s, x, y, p);
	}

	void textShadow(String s, float x, float y, Typeface f, float sz, int color, Paint.Align a) {
		// The shadow's alpha is scaled by the text's own alpha, so fading text fades its shadow
		// too.
		p.setShadowLayer(sz * 0.18f, 0, sz * 0.06f, alpha(0xCC000000, ((color >>> 24) & 0xFF) / 255f));
		text(s, x, y, f, sz, color, a);
		p.clearShadowLayer();
	}

	/** Letterspaced upper-case label. */
	void caps(String s, float x, float y, float sz, int color, Paint.Align a) {
		// p is shared, so the letter spacing is reset after the draw or every later text would
		// inherit it.
		p.setLetterSpacing(0.1f);
		// A fixed locale keeps upper-casing the same on every device, for example unaffected by
		// Turkish dotted and dotless i rules.
		text(s.toUpperCase(Locale.GERMANY), x, y, label, sz, color, a);
		p.setLetterSpacing(0);
	}

	/** Bold display numerals with tabular figures - counters never jitter. */
	void number(String s, float x, float y, float sz, int color, Paint.Align a, boolean shadow) {
		num.setTextSize(sz);
		num.setTextAlign(a);
		num.setColor(color);
		if (shadow) num.setShadowLayer(sz * 0.18f, 0, sz * 0.06f, 0xCC000000);
		cv.drawText(s, x, y, num);
		if (shadow) num.clearShadowLayer();
	}

	float numberWidth(String s, float sz) {
		num.setTextSize(sz);
		return num.measureText(s);
	}

	float measure(String s, Typeface f, float sz) {
		p.setTypeface(f);
		p.setTextSize(sz);
		return p.measureText(s);
	}

	/** Ellipsise a string to fit width on ONE line. */
	String fit(String s, Typeface f, float sz, float maxW) {
		// Otherwise trims one character at a time until text plus ellipsis fits. Trimming stops at
		// one character, so a very narrow maxW can still get a result wider than maxW.
		if (measure(s, f, sz) <= maxW) return s;
		while (s.length() > 1 && measure(s + "…", f, sz) > maxW) s = s.substring(0, s.length() - 1);
		return s + "…";
	}

	/** Greedy word-wrap for body copy. Returns y after the last line. */
	float wrap(String s, float x, float y, float maxW, Typeface f, float sz, int color, Paint.Align a) {
		p.setTypeface(f);
		p.setTextSize(sz);
		StringBuilder line = new StringBuilder();
		// Splits on single spaces, so repeated spaces give empty words. A word wider than maxW
		// still gets its own line, unbroken. An empty string draws one empty line.
		for (String word : s.split(" ")) {
			String test = line.length() == 0 ? word : line + " " + word;
			if (p.measureText(test) > maxW && line.length() > 0) {
				text(line.toString(), x, y, f, sz, color, a);
				y += sz * 1.3f;
				line.setLength(0);
				line.append(word);
			} else {
				line.setLength(0);
				line.append(test);
			}
		}
		text(line.toString(), x, y, f, sz, color, a);
		return y + sz * 1.3f;
	}

	/** Line count wrap() would produce (for height-aware layouts). */
	int lines(String s, float maxW, Typeface f, float sz) {
		p.setTypeface(f);
		p.setTextSize(sz);
		// Must break lines exactly as wrap() does to stay in step with it; an empty string counts
		// as one line.
		int n = 1;
		StringBuilder line = new StringBuilder();
		for (String word : s.split(" ")) {
			String test = line.length() == 0 ? word : line + " " + word;
			if (p.measureText(test) > maxW && line.length() > 0) {
				n++;
				line.setLength(0);
				line.append(word);
			} else {
				line.setLength(0);
				line.append(test);
			}
		}
		return n;
	}

	// --- Icons -----------------------------------------------------------

	Path iconPath(int id) {
		// Paths are parsed on first use and cached. id must be a valid index into Icons.PATHS.
		Path pt = icons[id];
		if (pt == null) {
			pt = parse(Icons.PATHS[id]);
			icons[id] = pt;
		}
		return pt;
	}

	/** Draw glyph {@code id} centred at (cx,cy) filled with {@code color}. */
	void icon(int id, float cx, float cy, float size, int color) {
		icon(id, cx, cy, size, color, 0, 0);
	}

	/** As {@link #icon(int, float, float, float, int)} with a glow of colour
	 *  {@code shadow} around the filled shape. */
	void icon(int id, float cx, float cy, float size, int color, int shadow, float shadowDy) {
		// Glyph 43 is always drawn as the coin; color and shadow are ignored for it.
		if (id == 43) {
			coin(cx, cy, size * 0.36f); // glyph = full coin disc
			return;
		}
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		cv.save();
		cv.translate(cx - size / 2, cy - size / 2);
		float s = size / 960f; // icon paths use a 960-unit viewbox
		cv.scale(s, s);
		// The canvas is scaled by s, so the pixel value shadowDy is divided by s to express it in
		// the 960-unit path space.
		if (shadow != 0) p.setShadowLayer(shadowDy / s, 0, 0, shadow);
		cv.drawPath(iconPath(id), p);
		if (shadow != 0) p.clearShadowLayer();
		cv.restore();
	}

	/** Glyph drawn over an offset dark copy of itself. */
	void iconShadow(int id, float cx, float cy, float size, int color) {
		icon(id, cx + size * 0.02f, cy + size * 0.05f, size, alpha(0x99000000, ((color >>> 24) & 0xFF) / 255f));
		icon(id, cx, cy, size, color);
	}

	/**
	 * Parses absolute M, L, Q and Z commands only. Numbers are read from digits, '.' and '-' and
	 * must be separated by a comma or space, so an exponent, a lowercase command or "10-5" gives
	 * an empty or malformed number and Float.parseFloat throws NumberFormatException.
	 */
	private static Path parse(String s) {
		Path pt = new Path();
		int n = s.length(), i = 0;
		float[] v = new float[4];
		char cmd = 'M';
		while (i < n) {
			char c = s.charAt(i);
			if (c == 'M' || c == 'L' || c == 'Q' || c == 'Z') {
				i++;
				if (c == 'Z') {
					pt.close();
					cmd = c;
					continue;
				}
				cmd = c;
				continue;
			}
			if (c == ',' || c == ' ') {
				i++;
				continue;
			}
			// A Q segment reads the control point then the end point, four numbers. Pairs that
			// follow a Z with no new command are read but draw nothing.
			int args = cmd == 'Q' ? 4 : 2;
			for (int k = 0; k < args; k++) {
				while (i < n && (s.charAt(i) == ',' || s.charAt(i) == ' ')) i++;
				int st = i;
				while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == '-')) i++;
				v[k] = Float.parseFloat(s.substring(st, i));
			}
			if (cmd == 'M') {
				pt.moveTo(v[0], v[1]);
				// As in SVG, further coordinate pairs after a moveto are drawn as line segments.
				cmd = 'L';
			} else if (cmd == 'L') pt.lineTo(v[0], v[1]);
			else if (cmd == 'Q') pt.quadTo(v[0], v[1], v[2], v[3]);
		}
		return pt;
	}

	// --- Gradients / panels ----------------------------------------------

	private void shade(LinearGradient g, float l, float t, float r, float b) {
		// Stretches the 0..1 unit gradient over the rect. The gradient objects are shared, so the
		// matrix must be set right before each draw that uses them.
		mx.setScale(r - l, b - t);
		mx.postTranslate(l, t);
		g.setLocalMatrix(mx);
		p.setShader(g);
	}

	/** Full-screen two-part vertical fade over the menu backdrop. */
	void scrimMenu() {
		p.setStyle(Paint.Style.FILL);
		// With a shader set, the paint's alpha still modulates the fill. Opaque black lets the
		// gradient show at full strength.
		p.setColor(0xFF000000);
		shade(gScrimTop, 0, 0, w, h * 0.4f);
		cv.drawRect(0, 0, w, h * 0.4f, p);
		shade(gScrimBottom, 0, h * 0.4f, w, h);
		cv.drawRect(0, h * 0.4f, w, h, p);
		p.setShader(null);
	}

	/** Uniform dim over the whole frame. */
	void scrim(int color) {
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		cv.drawRect(0, 0, w, h, p);
	}

	/** Plain glass panel: fill + top shine + hairline stroke. */
	void panel(float l, float t, float r, float b, float radius, int fill, int stroke) {
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		p.setColor(fill);
		cv.drawRoundRect(l, t, r, b, radius, radius, p);
		// The shine covers at most 3T from the top; CLAMP holds the transparent end colour below
		// that, so the whole rect can be drawn with it.
		shade(gGlass, l, t, r, t + Math.min(b - t, T * 3));
		cv.drawRoundRect(l, t, r, b, radius, radius, p);
		p.setShader(null);
		if (stroke != 0) {
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(Math.max(1.5f, T * 0.04f));
			p.setColor(stroke);
			// Inset by half the stroke so the hairline lies fully inside the rect.
			float k = p.getStrokeWidth() / 2;
			cv.drawRoundRect(l + k, t + k, r - k, b - k, radius, radius, p);
			p.setStyle(Paint.Style.FILL);
		}
	}

	void panel(float l, float t, float r, float b) {
		panel(l, t, r, b, T * 0.6f, SURFACE, STROKE);
	}

	/** Brighter panel with a coloured glow and stroke. */
	void panelHi(float l, float t, float r, float b, int glowColor) {
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		p.setColor(BG);
		// An opaque BG shape casts the coloured glow, then the panel is drawn over it.
		p.setShadowLayer(T * 0.6f, 0, 0, alpha(glowColor, 0.45f));
		cv.drawRoundRect(l, t, r, b, T * 0.6f, T * 0.6f, p);
		p.clearShadowLayer();
		panel(l, t, r, b, T * 0.6f, SURFACE_HI, glowColor);
	}

	// --- Buttons ----------------------------------------------------------

	private void fillStyle(int style, float l, float t, float r, float b) {
		p.setStyle(Paint.Style.FILL);
		switch (style) {
			default:
				p.setShader(null);
				p.setColor(0x24FFFFFF);
				break;
			case DANGER:
				p.setColor(0xFF000000); shade(gDanger, l, t, r, b); break;
			case SUCCESS:
				p.setColor(0xFF000000); shade(gSuccess, l, t, r, b); break;
			case GHOST:
				p.setShader(null);
				p.setColor(0x00000000);
				break;
			case PRIMARY:
				p.setColor(0xFF000000); shade(gAccent, l, t, r, b); break;
		}
	}

	private static int glow(int style) {
		switch (style) {
			case SUCCESS:
				return 0x6022C55E;
			case DANGER:
				return 0x60F43F5E;
			case PRIMARY:
				return 0x80FF6A1A;
			default:
				return 0; // secondary, ghost: no glow
		}
	}

	/** Styled, centred action button registered for hit testing under {@code id}. */
	void button(int id, String label, int icon, float l, float t, float r, float b, int style, boolean enabled) {
		reg(id, l, t, r, b, enabled);
		boolean down = enabled && pressed(id, l, t, r, b);
		float cx = (l + r) / 2, cy = (t + b) / 2;
		float h = b - t;
		float cr = Math.min(h * 0.5f, T * 0.7f); // pill for low buttons, rounded card for tall ones
		cv.save();
		if (down) cv.scale(0.965f, 0.965f, cx, cy);

		if (!enabled) {
			p.setShader(null);
			p.setStyle(Paint.Style.FILL);
			p.setColor(0x14FFFFFF);
			cv.drawRoundRect(l, t, r, b, cr, cr, p);
		} else {
			int g = glow(style);
			if (g != 0 && !down) {
				p.setShader(null);
				p.setStyle(Paint.Style.FILL);
				// The glow's body is drawn opaque and inset, then covered by the fill, so only its
				// shadow shows around the button. It is skipped while pressed.
				p.setColor((g & 0x00FFFFFF) | 0xFF000000);
				p.setShadowLayer(T * 0.55f, 0, T * 0.18f, g);
				cv.drawRoundRect(l + T * 0.1f, t + T * 0.1f, r - T * 0.1f, b - T * 0.05f, cr, cr, p);
				p.clearShadowLayer();
			}
			fillStyle(style, l, t, r, b);
			cv.drawRoundRect(l, t, r, b, cr, cr, p);
			p.setShader(null);
			if (style == SECONDARY) {
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(Math.max(1.5f, T * 0.04f));
				p.setColor(STROKE_HI);
				cv.drawRoundRect(l, t, r, b, cr, cr, p);
				p.setStyle(Paint.Style.FILL);
			} else if (style != GHOST) {
				p.setColor(0x33FFFFFF);
				cv.save();
				// Clipped to the upper half so the highlight stroke only traces the top edge.
				cv.clipRect(l, t, r, t + h * 0.5f);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(Math.max(1.5f, T * 0.04f));
				cv.drawRoundRect(l + 1, t + 1, r - 1, b - 1, cr, cr, p);
				cv.restore();
				p.setStyle(Paint.Style.FILL);
			}
			if (down) {
				p.setColor(0x26000000);
				cv.drawRoundRect(l, t, r, b, cr, cr, p);
			}
		}

		int ink = !enabled ? TEXT3 : style == GHOST ? TEXT2 : TEXT;
		String s = label.toUpperCase(Locale.GERMANY);
		float sz = Math.min(h * 0.38f, T * 1.0f);
		// Letterspaced caps; the size shrinks until label and icon fit the button.
		p.setLetterSpacing(0.05f);
		float iconW = icon >= 0 ? sz * 1.45f : 0;
		float gap = icon >= 0 ? sz * 0.3f : 0;
		float maxW = r - l - T * 0.8f;
		// Shrinks by 7% per step until label and icon fit or the size reaches 8 px.
		while (measure(s, heading, sz) + iconW + gap > maxW && sz > 8) {
			sz *= 0.93f;
			iconW = icon >= 0 ? sz * 1.45f : 0;
		}
		float tw = measure(s, heading, sz);
		float startX = cx - (tw + iconW + gap) / 2;
		if (icon >= 0)
			icon(icon, startX + iconW / 2, cy, iconW, ink);
		if (style != GHOST && enabled)
			p.setShadowLayer(sz * 0.12f, 0, sz * 0.05f, 0x55000000);
		// Adding 0.36 of the size to the centre puts cap-height text visually centred on cy.
		text(s, startX + iconW + gap, cy + sz * 0.36f, heading, sz, ink, Paint.Align.LEFT);
		p.clearShadowLayer();
		p.setLetterSpacing(0);
		cv.restore();
	}

	/** Registers and draws a circular icon button (chrome).
	 *  {@code style}: PRIMARY (accent), SECONDARY (glass), SUCCESS, DANGER, GHOST. */
	void iconButton(int id, int icon, float cx, float cy, float r, int style, boolean enabled) {
		// The hit-rect reaches 15% beyond the drawn circle on every side, for a bigger touch
		// target.
		reg(id, cx - r * 1.15f, cy - r * 1.15f, cx + r * 1.15f, cy + r * 1.15f, enabled);
		boolean down = enabled && pressed(id, cx - r * 1.15f, cy - r * 1.15f, cx + r * 1.15f, cy + r * 1.15f);
		cv.save();
		if (down) cv.scale(0.92f, 0.92f, cx, cy);
		if (style == SECONDARY) {
			p.setShader(null);
			p.setStyle(Paint.Style.FILL);
			p.setColor(0xB3171A20);
			cv.drawCircle(cx, cy, r, p);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(Math.max(1.5f, T * 0.04f));
			p.setColor(STROKE_HI);
			cv.drawCircle(cx, cy, r, p);
			p.setStyle(Paint.Style.FILL);
		} else {
			fillStyle(style, cx - r, cy - r, cx + r, cy + r);
			cv.drawCircle(cx, cy, r, p);
			p.setShader(null);
		}
		icon(icon, cx, cy, r * 1.25f, enabled ? TEXT : TEXT3);
		cv.restore();
	}

	// --- Pieces ------------------------------------------------------------

	/** Status chip (count + icon); returns its width so callers can measure rows. */
	float chip(String s, int icon, float cx, float cy, float h, int ink, int bg, boolean rightAnchored) {
		float sz = h * 0.52f;
		// Padding 0.42h each side, icon 0.72h, gap 0.12h.
		float w = h * 0.84f + (icon >= 0 ? h * 0.12f + h * 0.72f : 0) + measure(s, heading, sz);
		if (rightAnchored) cx -= w;
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		p.setColor(bg);
		cv.drawRoundRect(cx, cy - h / 2, cx + w, cy + h / 2, h / 2, h / 2, p);
		float x = cx + h * 0.42f;
		if (icon >= 0) {
			icon(icon, x + h * 0.72f / 2 - h * 0.06f, cy, h * 0.72f, ink);
			x += h * 0.72f + h * 0.12f;
		}
		text(s, x, cy + sz * 0.36f, heading, sz, ink, Paint.Align.LEFT);
		return w;
	}

	/** The credits coin, fully opaque. */
	void coin(float cx, float cy, float r) {
		coin(cx, cy, r, 1);
	}

	/** The credits coin; {@code shown} 0..1 fades it in.
	 *  Pure rendered art, no assets. */
	void coin(float cx, float cy, float r, float shown) {
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		p.setColor(alpha(0xFF8B95A3, shown)); // rim
		cv.drawCircle(cx, cy, r, p);
		p.setColor(0xFF000000);
		// The gradient runs down to 2.4r below centre, so the face (radius 0.84r) only reaches
		// about 54% of the way from white to black: 1.84r / 3.4r.
		shade(gVertical, cx - r, cy - r, cx + r, cy + r * 2.4f);
		// Must come after setColor, which would overwrite the alpha. It fades the shaded face.
		p.setAlpha(Math.round(clamp(shown, 0, 1) * 255)); // face fades in
		cv.drawCircle(cx, cy, r * 0.84f, p);
		p.setShader(null);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(r * 0.1f);
		p.setColor(alpha(0x668B95A3, shown)); // inner ring
		cv.drawCircle(cx, cy, r * 0.62f, p);
		p.setStyle(Paint.Style.FILL);
		text("S", cx, cy + r * 0.38f, heading, r * 1.05f, alpha(0xFF5B6574, shown), Paint.Align.CENTER);
	}

	/** Display headline drawn as a dark stroke, then the ink fill.
	 *  The dark outline makes a light title pop over busy art. */
	void outlined(String s, float x, float y, Typeface f, float sz, int fill, Paint.Align a) {
		p.setShader(null);
		p.setTypeface(f);
		p.setTextSize(sz);
		p.setTextAlign(a);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeWidth(sz * 0.14f);
		p.setColor(alpha(0xCC000000, ((fill >>> 24) & 0xFF) / 255f));
		cv.drawText(s, x, y, p);
		p.setStyle(Paint.Style.FILL);
		p.setColor(fill);
		cv.drawText(s, x, y, p);
	}

	/** Right-anchored credits pill (coin + count). Returns its width. */
	float coinPill(float rightX, float cy, int credits) {
		// German grouping uses a dot: 12345 becomes "12.345".
		String s = String.format(Locale.GERMANY, "%,d", credits);
		float h = T * 1.5f, sz = T * 0.82f, tw = numberWidth(s, sz);
		float coinR = h * 0.36f;
		// Padding 0.8h around the coin, a 0.3T gap, the text, then 0.45h on the right. With T =
		// 40, h = 60 and the width is 108.6 px plus the text.
		float w = h * 0.8f + coinR + T * 0.3f + tw + h * 0.45f;
		float l = rightX - w;
		panel(l, cy - h / 2, rightX, cy + h / 2, h / 2, 0xB3171A20, STROKE_HI);
		coin(l + coinR + h * 0.4f, cy, coinR);
		number(s, rightX - h * 0.45f, cy + sz * 0.36f, sz, TEXT, Paint.Align.RIGHT, false);
		return w;
	}

	/** Progress bar track + gradient fill. */
	void bar(float l, float t, float r, float b, float frac, int from, int to) {
		float h = b - t, cr = h / 2;
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		p.setColor(0x2EFFFFFF);
		cv.drawRoundRect(l, t, r, b, cr, cr, p);
		frac = clamp(frac, 0, 1);
		if (frac <= 0) return;
		// The fill is at least h wide, so its rounded ends stay whole even at tiny fractions.
		float fr = l + Math.max(h, (r - l) * frac);
		// Packs both colours into one key; the low word is masked so a negative 'to' does not
		// sign-extend over 'from'. One gradient is kept for every distinct colour pair drawn.
		long key = ((long) from << 32) | (to & 0xFFFFFFFFL);
		LinearGradient g = barGrads.get(key);
		if (g == null) {
			g = new LinearGradient(0, 0, 1, 0, from, to, Shader.TileMode.CLAMP);
			barGrads.put(key, g);
		}
		p.setColor(0xFF000000);
		// Keeps the gradient's x-scale at least 1 px so the mapping matrix never collapses to zero
		// width.
		shade(g, l, t, Math.max(fr, l + 1), b);
		cv.drawRoundRect(l, t, fr, b, cr, cr, p);
		p.setShader(null);
		p.setColor(0x38FFFFFF);
		cv.drawRoundRect(l + cr * 0.5f, t + h * 0.12f, fr - cr * 0.5f, t + h * 0.42f, cr * 0.3f, cr * 0.3f, p);
	}

	/** Row of {@code n} pips, the first {@code filled} lit in {@code color}. */
	void pips(float x, float cy, int n, int filled, float size, float gap, int color) {
		// Pips are spaced at 45% of gap. A filled count above n lights all pips; zero or less
		// lights none.
		float g = gap * 0.45f;
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		for (int i = 0; i < n; i++) {
			float px = x + i * (size + g);
			p.setColor(i < filled ? color : 0x2EFFFFFF);
			cv.drawRoundRect(px, cy - size / 2, px + size, cy + size / 2, size / 2, size / 2, p);
		}
	}

	/**
	 * Segmented control with optional icons; the selection highlight tweens.
	 * Tab {@code i} registers its own button under {@code tabIds + i}.
	 *
	 * @param tabIds first of the caller-owned button ids (must not collide with
	 *               the scene's other buttons)
	 */
	void segmented(int tabIds, String[] labels, int[] icons, float l, float t, float r, float b, int sel) {
		float h = b - t, cr = h / 2, tw = (r - l) / labels.length, gap = h * 0.09f;
		panel(l, t, r, b, cr, 0xB3171A20, STROKE);
		// Tweens the selected index itself. anim() is keyed by tabIds, so each segmented control
		// needs its own tabIds.
		float hl = l + gap + anim(tabIds, sel, 14) * tw;
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xFF000000);
		shade(gAccent, hl, t + gap, hl + tw - gap * 2, b - gap);
		cv.drawRoundRect(hl, t + gap, hl + tw - gap * 2, b - gap, cr - gap, cr - gap, p);
		p.setShader(null);
		float sz0 = Math.min(h * 0.4f, T * 0.8f);
		for (int i = 0; i < labels.length; i++) {
			float tl = l + i * tw;
			float cx = tl + tw / 2, cy = (t + b) / 2;
			reg(tabIds + i, tl, t, tl + tw, b, true);
			int ink = i == sel ? TEXT : TEXT2;
			String s = labels[i].toUpperCase(Locale.GERMANY);
			float sz = sz0;
			float iconW = icons != null ? sz * 1.3f : 0;
			while (measure(s, heading, sz) + iconW + sz * 0.25f > tw - gap * 2 - T * 0.6f && sz > 8) {
				sz *= 0.93f;
				if (icons != null) iconW = sz * 1.3f;
			}
			float gap2 = sz * 0.25f;
			float sx = cx - (measure(s, heading, sz) + iconW + (icons != null ? gap2 : 0)) / 2;
			if (icons != null)
				icon(icons[i], sx + iconW / 2, cy, iconW, ink);
			p.setLetterSpacing(0.04f);
			text(s, sx + iconW + (icons != null ? gap2 : 0), cy + sz * 0.36f, heading, sz, ink, Paint.Align.LEFT);
			p.setLetterSpacing(0);
		}
	}

	/** Custom toggle: eased knob, accent fill. Registers under {@code id}. */
	void toggle(int id, float l, float t, float r, float b, boolean on) {
		reg(id, l, t, r, b, true);
		// The track has a fixed size set by T and sits at the right edge, but the whole rect is
		// registered for touches.
		float h = T * 1.15f, w = h * 1.75f, cy = (t + b) / 2;
		float l2 = r - w;
		// Offset by 1000 to keep the knob's tween apart from ids passed straight to anim(). A
		// segmented control whose tabIds equals this id + 1000 would share the same state.
		float k = anim(id + 1000, on ? 1 : 0, 16);
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		p.setColor(mix(0x33FFFFFF, ACCENT, k));
		cv.drawRoundRect(l2, cy - h / 2, r, cy + h / 2, h / 2, h / 2, p);
		p.setColor(0xFFFFFFFF);
		p.setShadowLayer(T * 0.15f, 0, T * 0.05f, 0x66000000);
		// The knob centre slides from l2 + h/2 to r − h/2 as k goes from 0 to 1.
		cv.drawCircle(l2 + h / 2 + (w - h) * k, cy, h * 0.4f, p);
		p.clearShadowLayer();
	}

	/** Number badge. */
	void badge(String s, float cx, float cy, float size, int bg, int ink) {
		float sz = size * 0.66f;
		// At least size wide, so a single digit gets a circle and longer strings a pill.
		float w = Math.max(size, numberWidth(s, sz) + size * 0.5f);
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		p.setColor(bg);
		cv.drawRoundRect(cx - w / 2, cy - size / 2, cx + w / 2, cy + size / 2, size / 2, size / 2, p);
		number(s, cx, cy + sz * 0.36f, sz, ink, Paint.Align.CENTER, false);
	}

	/** Simple status dot. */
	void dot(float cx, float cy, float r, int color) {
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		p.setColor(BG);
		// A BG ring of 1.35r separates the dot from what lies underneath.
		cv.drawCircle(cx, cy, r * 1.35f, p);
		p.setColor(color);
		cv.drawCircle(cx, cy, r, p);
	}

	/** Bordered icon disc. */
	void iconDisc(int id, float cx, float cy, float r, int color) {
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		p.setColor(alpha(color, 0.16f));
		cv.drawCircle(cx, cy, r, p);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(Math.max(1.5f, T * 0.04f));
		p.setColor(alpha(color, 0.45f));
		cv.drawCircle(cx, cy, r, p);
		p.setStyle(Paint.Style.FILL);
		icon(id, cx, cy, r * 1.3f, color);
	}

	/**
	 * Shared screen header: back button + title (+ caps overline) +
	 * optional coin pill. Returns the y below it for content to start at.
	 */
	float header(int backId, String title, String overline, int credits) {
		float row = insetTop + T * 1.25f;
		iconButton(backId, 2, T * 0.6f + T * 0.95f, row, T * 0.95f, SECONDARY, true);
		float tx = T * 0.6f + T * 2.3f;
		if (overline != null) {
			textShadow(title, tx, row + T * 0.12f, heading, T * 1.35f, TEXT, Paint.Align.LEFT);
			caps(overline, tx, row + T * 0.9f, T * 0.58f, TEXT2, Paint.Align.LEFT);
		} else {
			textShadow(title, tx, row + T * 0.48f, heading, T * 1.35f, TEXT, Paint.Align.LEFT);
		}
		// A negative credits value hides the pill.
		if (credits >= 0) coinPill(w - T * 0.6f, row, credits);
		return row + T * 1.6f;
	}

	/** Section label (small, gray, letterspaced caps). */
	void section(String s, float x, float y) {
		caps(s, x, y, T * 0.6f, TEXT3, Paint.Align.LEFT);
	}

	/** Star glyph, glowing amber when filled, faint otherwise. */
	void star(float cx, float cy, float size, boolean filled) {
		if (filled)
			icon(11, cx, cy, size, AMBER, 0x88FBBF24, size * 0.14f);
		else
			icon(11, cx, cy, size, 0x33FFFFFF);
	}

	// --- Helpers ----------------------------------------------------------

	static float clamp(float v, float lo, float hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}
}
