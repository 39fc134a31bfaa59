package com.melvarex.mozzo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the files a content is made of (.mz pages, published.json, images, zips), as described in
 * shared/content-format.md. Needs NATIVE graphics.
 */
public class MozzoTestContent {

	/**
	 * An .mz of pages width x height, each one plain colour, with its 1-based number drawn large
	 * when numbered. Tiles are 256x256, listed column by column; the thumbnail is the page at full
	 * size and the mini thumbnail a quarter of it.
	 */
	public static void writeMz(File file, int width, int height, int[] colors, boolean numbered) throws IOException {
		// Rounds up: a 300x600 page makes 2 columns and 3 rows.
		int columns = (width + 255) / 256, rows = (height + 255) / 256;
		List<byte[]> pagesData = new ArrayList<byte[]>(), minis = new ArrayList<byte[]>();
		// Layout: five header ints, then each page's tile sizes, thumbnail size and mini size in
		// bytes. After that come every page's tiles and thumbnail in page order, then every mini.
		// Each page's index has columns*rows + 2 ints.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(colors.length);
		out.writeInt(width);
		out.writeInt(height);
		out.writeInt(columns);
		out.writeInt(rows);
		for (int p = 0; p < colors.length; p++) {
			Bitmap page = page(width, height, colors[p], numbered ? String.valueOf(p + 1) : null);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int c = 0; c < columns; c++) {
				for (int r = 0; r < rows; r++) {
					Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
					// Beyond the page's edge a tile stays transparent. The second column of a
					// 300-wide page has only 44 px drawn.
					new Canvas(tile).drawBitmap(page, -c * 256, -r * 256, null);
					out.writeInt(write(data, tile));
				}
			}
			out.writeInt(write(data, page));
			ByteArrayOutputStream mini = new ByteArrayOutputStream();
			// Minis go in their own stream because they follow all the pages. Integer division:
			// 300 wide gives a 75 px mini.
			out.writeInt(write(mini, Bitmap.createScaledBitmap(page, width / 4, height / 4, true)));
			pagesData.add(data.toByteArray());
			minis.add(mini.toByteArray());
		}
		for (byte[] data : pagesData) out.write(data);
		for (byte[] data : minis) out.write(data);
		out.close();
	}

	public static final int[] COLORS = {0xFFC0392B, 0xFF27AE60, 0xFF2980B9};

	/**
	 * A content on storage: <id>.mz of three pages 512x768 in COLORS, numbered, and
	 * <id>/published.json holding pagesJson as its "Pages".
	 */
	public static void writeContent(String contentId, String pagesJson) throws IOException {
		writeMz(MozzoFileProxy.getFile(contentId + ".mz"), 512, 768, COLORS, true);
		writeText(MozzoFileProxy.getFile("published.json", contentId), "{\"Pages\":" + pagesJson + "}");
	}

	/** A component's JSON; its name gets the content's prefix "issue<contentId>_". */
	public static String component(String contentId, String type, String name, String zone, String properties) {
		// zone and properties go in as JSON as given. type and name are inserted without escaping,
		// so they must hold no quotes.
		return "{\"Type\":\"" + type + "\",\"Name\":\"issue" + contentId + "_" + name + "\",\"MainZone\":" + zone + ",\"Properties\":" + properties + "}";
	}

	public static Bitmap page(int width, int height, int color, String label) {
		Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(page);
		canvas.drawColor(color);
		if (label != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextSize(height / 3f);
			Rect bounds = new Rect();
			paint.getTextBounds(label, 0, label.length(), bounds);
			// Subtracting bounds.left centres the glyphs themselves. The baseline at (height +
			// text height)/2 centres them vertically.
			canvas.drawText(label, (width - bounds.width()) / 2f - bounds.left, (height + bounds.height()) / 2f, paint);
		}
		return page;
	}

	/** A plain PNG image of one colour. */
	public static void writePng(File file, int width, int height, int color) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		write(out, page(width, height, color, null));
		out.close();
	}

	public static void writeText(File file, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	/** A zip of the given entries, names and contents alternating. */
	public static void writeZip(File file, Object... entries) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// Entries must come in pairs, and each content must be a String (written as UTF-8) or a
		// byte[].
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry((String) entries[i]));
			Object content = entries[i + 1];
			zip.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
			zip.closeEntry();
		}
		zip.close();
	}

	/** A server on 127.0.0.1 (a free port) answering each path of files with its bytes, 404 otherwise. */
	public static HttpServer serve(Map<String, byte[]> files) throws IOException {
		// Port 0 lets the system pick a free port; the real one is in server.getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 sends no body, which the 404 needs.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static int write(java.io.OutputStream out, Bitmap bitmap) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.writeTo(out);
		// The size returned is what writeMz puts in the index.
		return png.size();
	}
}
