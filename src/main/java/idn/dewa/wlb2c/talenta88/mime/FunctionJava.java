package idn.dewa.wlb2c.talenta88.mime;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionJava {

    /**
     * Returns the JSON object that the text holds, or null when the text is not one.
     */
    public static JSONObject stringToJsonObject(String text) {
        // null is answered here and never reaches the parser.
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
