package hc.x.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonTools {

	/**
	 * Reads the stream as UTF-8 and closes it: the JSON object it holds, or null when the text is
	 * not a JSON object.
	 */
	public static JSONObject inputStream2Json(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
		}
		try {
			return new JSONObject(out.toString("UTF-8"));
		} catch (JSONException e) {
			return null;
		}
	}
}
