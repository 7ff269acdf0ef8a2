/*
 * SAX handler that builds a ServerResult from a login reply. A "result" element creates the
 * object, and the text of the "code", "user_grade" and "msg" elements fills its fields. Elements
 * are matched by local name.
 */
package app.trade.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class LoginXmlHandler extends DefaultHandler
{

    private ServerResult result;

    private Boolean inElement = false;
    private Boolean readingGrade = false;
    private Boolean readingCode = false;
    private Boolean readingMessage = false;

    public LoginXmlHandler() {

    }

    public ServerResult getResult() {
        return result;
    }

    @Override
    public void characters(char[] ac, int i, int j) {
        // Each flag takes only the first characters() chunk after its start tag and then resets,
        // so text delivered in several chunks keeps only its first chunk. Empty text leaves the
        // field unchanged.
        if (readingGrade) {
            String s = new String(ac, i, j);
            if (!s.equals("")) result.userGrade = s;
            readingGrade = false;
        }
        if (readingCode) {
            String s = new String(ac, i, j);
            if (!s.equals("")) result.code = s;
            readingCode = false;
        }
        if (readingMessage) {
            String s = new String(ac, i, j);
            if (!s.equals("")) result.message = s;
            readingMessage = false;
        }
        if (inElement)
            inElement = false;
    }

    @Override
    public void endElement(String s, String s1, String s2) {
        inElement = false;
    }

    @Override
    public void startElement(String s, String s1, String s2, Attributes attrs) {
        // code, user_grade and msg must come after a result start tag, since they write into the
        // object that tag creates.
        inElement = true;

        switch (s1) {
            case "result":
                result = new ServerResult();
                break;
            case "code":
                readingCode = true;
                break;
            case "user_grade":
                readingGrade = true;
                break;
            case "msg":
                readingMessage = true;
                break;
        }
    }


}
