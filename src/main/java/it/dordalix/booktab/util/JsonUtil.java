package it.dordalix.booktab.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil
{
    /**
     * Builds {"isbn": ..., "unitid": ...}. A JSONException is swallowed and whatever was already
     * put is returned.
     */
    public static JSONObject getJsonWithPath( String isbn, String unitid )
    {
        JSONObject json0 = new JSONObject();
        try
        {
            json0.put( "isbn", isbn ).put( "unitid", unitid );
        }
        catch( JSONException e )
        {
        }
        return json0;
    }
}
