/*
 * Reads optional fields from Gson objects, returning "" or 0 when the key is absent.
 */
package com.ZaltaBex.iap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class IAPUtils {

    public static String getJsonString(JsonObject jsonObject, String id)
    {
        String result = "";
        JsonElement element = jsonObject.get(id);

        if(element != null)
        {
            // A JSON null or a non-primitive value makes getAsString throw rather than return the
            // default.
            result = element.getAsString();
        }

        return result;
    }

    public static int getJsonInt(JsonObject jsonObject, String id)
    {
        int result = 0;
        JsonElement element = jsonObject.get(id);

        if(element != null)
        {
            result = element.getAsInt();
        }

        return result;
    }
}
