/*
 * A lazily made singleton whose cache is keyed by asset path, so every caller asking for the same
 * path shares one Typeface.
 */
package at.evterel.baudeal.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each font from the assets once and hands out the same Typeface afterwards.
 */
public class FontManager {

	private static FontManager instance;
	private AssetManager assets;
	private final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

	public static synchronized FontManager getInstance(AssetManager assets) {
		if (instance == null)
			instance = new FontManager();
		// Each getInstance call replaces the AssetManager used for later loads; fonts already
		// cached stay.
		instance.assets = assets;
		return instance;
	}

	public synchronized Typeface getFont(String assetPath) {
		Typeface font = fonts.get(assetPath);
		if (font == null) {
			font = Typeface.createFromAsset(assets, assetPath);
			fonts.put(assetPath, font);
		}
		return font;
	}
}
