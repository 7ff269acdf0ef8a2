/*
 * Packs each parameter in order as [value], so {x, y, z} becomes [x][y][z]. A null array returns
 * [], an empty one returns an empty string, and null items show as null.
 */
package f.a.a.webmethod;

import app.auth.AppSession;

public class WebParamPacker
{
    public static String pack(String[] param)
    {
        StringBuilder postData = new StringBuilder();

        try
        {
            if (param == null)
                return "[]";

            for (String value : param)
            {
                postData.append("[");
                postData.append(value);
                postData.append("]");
            }
        }
        catch (Exception e)
        {
            AppSession.logError("WebMethod : PackParameter", e);
        }

        return postData.toString();
    }

}
