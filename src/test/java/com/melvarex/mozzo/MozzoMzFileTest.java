/*
 * Checks MozzoMzFile against content written on the fly by MozzoTestContent: an .mz of
 * plain-coloured pages and, in the second test, a published.json listing one component of each
 * type. Each test writes its files through MozzoFileProxy, builds the file by content id and calls
 * load. It then reads pages, bitmaps or components and ends with destroy. setUp resets the shared
 * MozzoBitmapManager singleton first, because its state outlives each test.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoMzFile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric supplies the application context, and NATIVE graphics lets MozzoTestContent draw and
 * compress real bitmaps that getPixel can read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MozzoMzFileTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// MozzoBitmapManager.instance is static, so it is reset before every test rather than
		// keeping a previous test's data.
		MozzoBitmapManager.instance.purgeMZ_Zip();
		MozzoBitmapManager.instance.context = context;
		// 64 << 20 is 67,108,864, a 64 MiB budget, and available starts equal to it with nothing
		// yet counted against it.
		MozzoBitmapManager.instance.MAX_SIZE = 64 << 20;
		MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;
	}

	@Test
	public void loadsPagesAndGivesEachPageItsOwnThumbnail() throws Exception {
		// A 300x600 page gives (300+255)/256 = 2 columns and (600+255)/256 = 3 rows of 256-pixel
		// tiles, so each page spans several tiles; the two pages are red and blue and carry no
		// number.
		MozzoTestContent.writeMz(MozzoFileProxy.getFile("two.mz"), 300, 600, new int[] {Color.RED, Color.BLUE}, false);
		MozzoMzFile mz = new MozzoMzFile("two", "", "", "");
		mz.load(context);
		// The manager is pointed at this file before any bitmap is requested from its pages.
		MozzoBitmapManager.instance.mzFile = mz;

		assertEquals(2, mz.nbPages);
		assertEquals(300, mz.width);
		assertEquals(600, mz.height);
		// (150, 300) is the centre of a 300x600 page. Page 1 is read before page 0, so a bitmap
		// left over from the first request would give the wrong colour for the second.
		assertEquals(Color.BLUE, mz.getPage(1).getBitmapForSize(600, 900, false).bmp.getPixel(150, 300));
		assertEquals(Color.RED, mz.getPage(0).getBitmapForSize(600, 900, false).bmp.getPixel(150, 300));
		mz.destroy();
	}

	/**
	 * Fixes the content id at "9", so every name becomes issue9_<name>; LinkedComponent and the
	 * EditGroup's Components list refer to components by that full form.
	 */
	private static String component(String type, String name, String zone, String properties) {
		return MozzoTestContent.component("9", type, name, zone, properties);
	}

	@Test
	public void buildsEachComponentTypeAndSkipsAnUnknownOne() throws Exception {
		// One white 512x512 page (2x2 tiles) holds the components, and all their zones lie inside
		// it.
		MozzoTestContent.writeMz(MozzoFileProxy.getFile("9.mz"), 512, 512, new int[] {Color.WHITE}, false);
		// box covers x 100–300 and y 100–200; oval has the same size, with its box at y 300–400.
		String box = "{\"X\":100,\"Y\":100,\"Width\":200,\"Height\":100}";
		String oval = "{\"Type\":\"ellipse\",\"X\":100,\"Y\":300,\"Width\":200,\"Height\":100}";
		String components = String.join(",",
				component("Button", "button", box, "{\"Fullscreen\":\"false\",\"Fullpage\":\"false\",\"LinkedComponent\":\"issue9_text\"}"),
				component("GoToPage", "goto", box, "{\"Page\":\"1\"}"),
				component("Diapo", "diapo", box, "{\"Pictures\":[\"a.png\"],\"Credits\":[\"\"],\"ScaleType\":\"Aspect fit\",\"AlignType\":\"Center\"}"),
				component("Text", "text", box, "{\"Body\":\"<b>hi</b>\"}"),
				component("Hologram", "unknown", box, "{}"),
				component("Web", "web", box, "{\"URL\":\"page.html\"}"),
				component("HTML5", "html5", box, "{\"Zip\":\"quiz.zip\"}"),
				component("Video", "video", box, "{\"Platform\":\"YouTube\",\"Link\":\"abc\"}"),
				component("Audio", "audio", box, "{\"URL\":\"music.mp3\"}"),
				component("Tooltip", "tooltip", box, "{\"Body\":\"\",\"Title\":\"t\",\"Link\":\"\",\"Credits\":\"\",\"Size\":\"Small\",\"SocialNetwork\":\"false\"}"),
				component("Popup", "popup", oval, "{}"),
				component("Panorama", "pano", box, "{\"Image\":\"pano.png\"}"),
				component("3DObj", "obj", box, "{\"Zip\":\"obj.zip\"}"),
				component("EditText", "edit", box, "{\"Key\":\"k\"}"),
				component("EditSpinner", "spin", box, "{\"Key\":\"s\",\"NumberOfDigit\":2}"),
				component("EditGroup", "group", box, "{\"Components\":[\"issue9_edit\"]}"));
		// published.json lives in the folder of content 9, and its single page key "000" holds all
		// sixteen components in this order.
		MozzoTestContent.writeText(MozzoFileProxy.getFile("published.json", "9"),
				"{\"Pages\":{\"000\":{\"Components\":[" + components + "]}}}");

		MozzoMzFile mz = new MozzoMzFile("9", "", "", "");
		mz.load(context);
		// Components are read in this separate call after load; the second argument is null here.
		mz.loadAllComponents(context, null);

		List<String> types = new ArrayList<String>();
		for (MozzoIAComponent c : mz.getPage(0).components) {
			types.add(c.getClass().getSimpleName());
		}
		// Fifteen classes appear in the order written: the Hologram entry is dropped without
		// failing the load or upsetting its neighbours' order.
		assertEquals("[MozzoIAC_Button, MozzoIAC_GoToPage, MozzoIAC_Diapo, MozzoIAC_Text, MozzoIAC_Web, MozzoIAC_HTML5, "
				+ "MozzoIAC_Video, MozzoIAC_Audio, MozzoIAC_Tooltip, MozzoIAC_Popup, MozzoIAC_Panorama, MozzoIAC_3DObj, "
				+ "MozzoIAC_EditText, MozzoIAC_EditSpinner, MozzoIAC_EditGroup]", types.toString());

		MozzoIAComponent goTo = mz.getPage(0).components.get(1);
		// (150, 150) lies inside the box, while (150, 250) lies 50 px below its bottom edge at y
		// 200.
		assertTrue(goTo.onTouch(150, 150, false));
		assertFalse(goTo.onTouch(150, 250, false));
		// Index 9 is the Popup: it was written eleventh, but the skipped Hologram moves it up one
		// place.
		MozzoIAComponent popup = mz.getPage(0).components.get(9);
		// (200, 350) is the ellipse's centre; for (110, 310) the sum (90/100)² + (40/50)² = 0.81 +
		// 0.64 = 1.45 is over 1.
		assertTrue(popup.onTouch(200, 350, false));
		// inside the ellipse's box, outside the ellipse
		assertFalse(popup.onTouch(110, 310, false));
		mz.destroy();
	}
}
