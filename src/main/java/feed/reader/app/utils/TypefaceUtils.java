/*
 * Returns Roboto typefaces by building a path under "fonts/" and delegating to
 * MyApplication.getOrCreateTypeface, which takes the context and that asset path.
 */
package feed.reader.app.utils;

import android.content.Context;
import android.graphics.Typeface;

import feed.reader.app.MyApplication;

public class TypefaceUtils {

	private static final String FONTS_PATH = "fonts/";

    private TypefaceUtils() {
	}

	public static Typeface getRobotoRegular(Context context) {
		return MyApplication.getOrCreateTypeface(context, FONTS_PATH + "Roboto-Regular.ttf");
	}

    public static Typeface getRobotoLight(Context context) {
		return MyApplication.getOrCreateTypeface(context, FONTS_PATH + "Roboto-Light.ttf");
	}
}
