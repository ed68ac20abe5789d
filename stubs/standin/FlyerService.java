// Stand-in for the flyer service (www.flyertown.ca / .com): a store's publications, a publication's products and positions, its pages (/pages: a list of page images, one under the other).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FlyerService implements HttpHandler {

	private static final Pattern PUBLICATION = Pattern.compile("/flyerkit/publication/(\\d+)/(products|pages|pages/(\\d+)|product/(\\d+)\\.png)");

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = StandInServer.params(ex);
		if (p.getOrDefault("access_token", "").isEmpty() && (path.matches(".*/(products|pages)") || path.startsWith("/flyerkit/publications/"))) {
			StandInServer.send(ex, 401, "text/plain", "access_token missing");
			return;
		}
		try {
			JSONArray flyers = new JSONArray(StandInServer.data("flyers.json"));
			if (path.startsWith("/flyerkit/publications/")) {
				StandInServer.send(ex, 200, "application/json", publications(flyers, p.getOrDefault("store_code", "")).toString());
				return;
			}
			Matcher m = PUBLICATION.matcher(path);
			JSONObject flyer = null;
			for (int i = 0; m.matches() && i < flyers.length(); i++) {
				if (String.valueOf(flyers.getJSONObject(i).getInt("id")).equals(m.group(1))) {
					flyer = flyers.getJSONObject(i);
				}
			}
			if (flyer == null) {
				StandInServer.send(ex, 404, "text/plain", "no such publication");
			} else if (m.group(2).equals("products")) {
				JSONArray products = flyer.getJSONArray("products");
				for (int i = 0; i < products.length(); i++) {
					JSONObject product = products.getJSONObject(i);
					product.put("large_image_url", base(flyer) + "/product/" + product.getInt("id") + ".png");
				}
				StandInServer.send(ex, 200, "application/json", products.toString());
			} else if (m.group(2).equals("pages")) {
				JSONArray pages = new JSONArray();
				for (int n = 1; n <= flyer.getInt("pages"); n++) {
					pages.put(new JSONObject().put("number", n).put("image_url", base(flyer) + "/pages/" + n));
				}
				StandInServer.send(ex, 200, "application/json", pages.toString());
			} else if (m.group(3) != null) {
				int n = Integer.parseInt(m.group(3));
				if (n < 1 || n > flyer.getInt("pages")) {
					StandInServer.send(ex, 404, "text/plain", "no such page");
				} else {
					StandInServer.send(ex, 200, "image/png", page(flyer, n));
				}
			} else {
				// Every product image is the same generated 300×300 white PNG with a single red
				// box, whatever the product id, where the real flyer service returns that
				// product's own picture.
				StandInServer.send(ex, 200, "image/png", png(300, 300, new int[] { 30, 30, 240, 240 }));
			}
		} catch (JSONException e) {
			StandInServer.send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** The store's publications, valid this week (Wednesday to Tuesday). */
	private static JSONArray publications(JSONArray flyers, String store) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		format.setTimeZone(TimeZone.getTimeZone("America/Indiana/Indianapolis"));
		// The validity dates come from the current Wednesday-to-Tuesday week on each call, not
		// from anything stored with the flyer, so every listed publication always shows as valid
		// this week.
		Calendar from = Calendar.getInstance(format.getTimeZone());
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		while (from.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
			from.add(Calendar.DAY_OF_MONTH, -1);
		}
		Calendar to = (Calendar) from.clone();
		to.add(Calendar.SECOND, 7 * 86400 - 1);
		JSONArray reply = new JSONArray();
		for (int i = 0; i < flyers.length(); i++) {
			JSONObject flyer = flyers.getJSONObject(i);
			if (flyer.getJSONArray("stores").toString().contains("\"" + store + "\"")) {
				reply.put(new JSONObject().put("id", flyer.getInt("id")).put("name", flyer.getString("name"))
						.put("flyer_type", flyer.getString("flyer_type")).put("thumbnail_image_url", base(flyer) + "/pages/1")
						.put("valid_from", format.format(from.getTime())).put("valid_to", format.format(to.getTime()))
						.put("available_from", format.format(from.getTime())).put("available_to", format.format(to.getTime())));
			}
		}
		return reply;
	}

	private static String base(JSONObject flyer) throws JSONException {
		return "https://www.flyertown.com/flyerkit/publication/" + flyer.getInt("id");
	}

	/** Page n (from 1) of the flyer: its products' boxes, the pages one under the other. */
	private static byte[] page(JSONObject flyer, int n) throws IOException, JSONException {
		int height = flyer.getInt("page_height"), top = (n - 1) * height;
		JSONArray products = flyer.getJSONArray("products");
		int[] boxes = new int[products.length() * 4];
		for (int i = 0; i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			int[] box = { p.getInt("left"), p.getInt("top") - top, p.getInt("width"), p.getInt("height") };
			System.arraycopy(box, 0, boxes, i * 4, 4);
		}
		// The page is drawn rather than scanned: each product's box is filled in colour at its top
		// less (n − 1) × page_height. For example, with page_height 1000 a product whose top is
		// 1200 lands at y 200 on page 2.
		return png(flyer.getInt("page_width"), height, boxes);
	}

	/** A white picture with the given boxes (x, y, width, height each) filled in turn red, green and blue. */
	static byte[] png(int width, int height, int[] boxes) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		Color[] colors = { new Color(0xD32F2F), new Color(0x388E3C), new Color(0x1976D2) };
		for (int i = 0; i < boxes.length / 4; i++) {
			g.setColor(colors[i % colors.length]);
			g.fillRect(boxes[i * 4], boxes[i * 4 + 1], boxes[i * 4 + 2], boxes[i * 4 + 3]);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
