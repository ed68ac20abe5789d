// Stand-in for the in-store map SDK's bundle reader (com.aisle411.mapsdk.map.MapBundleParser): unpacks the store's map zip and reads its map.json.
package com.aisle411.mapsdk.map;

import android.graphics.PointF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The bundle is a zip holding map.json, and the floor plan image it may name:
 * {"width": 800, "height": 600, "image": "floor.png",
 *  "locations": [{"map": 1, "location": 12, "sublocation": 3, "points": [[x, y], ...]}, ...]}
 * in map units; sublocation 0 (or none) is the whole location.
 */
public class MapBundleParser {

	private final File zip;
	private final File folder;

	public MapBundleParser(File zip, File cacheDir) {
		this.zip = zip;
		this.folder = new File(cacheDir, zip.getName() + ".parts");
	}

	/** Unpacks every file of the zip, by its bare name, into a folder of its own under the cache folder. */
	public void decompress() throws IOException {
		folder.mkdirs();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				if (!entry.isDirectory()) {
					try (OutputStream out = new FileOutputStream(new File(folder, new File(entry.getName()).getName()))) {
						copy(in, out);
					}
				}
			}
		}
	}

	public MapBundle parse() throws IOException {
		File map = new File(folder, "map.json");
		if (!map.isFile()) {
			throw new IOException("no map.json in " + zip);
		}
		try {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8));
			String image = json.optString("image", null);
			MapBundle bundle = new MapBundle((float) json.getDouble("width"), (float) json.getDouble("height"),
					image == null ? null : new File(folder, new File(image).getName()));
			JSONArray locations = json.getJSONArray("locations");
			for (int i = 0; i < locations.length(); i++) {
				JSONObject location = locations.getJSONObject(i);
				JSONArray points = location.getJSONArray("points");
				List<PointF> outline = new ArrayList<PointF>();
				for (int p = 0; p < points.length(); p++) {
					outline.add(new PointF((float) points.getJSONArray(p).getDouble(0), (float) points.getJSONArray(p).getDouble(1)));
				}
				bundle.locations.add(new MapBundle.Location(location.optInt("map"), location.getInt("location"), location.optInt("sublocation"), outline));
			}
			return bundle;
		} catch (JSONException e) {
			throw new IOException("bad map.json in " + zip, e);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
	}
}
