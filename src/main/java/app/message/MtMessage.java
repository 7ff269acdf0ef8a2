/*
 * Parses an "MT" payload into a time, a name and a count, read from the fields after a
 * two-character header. The time is parsed with the pattern HH:mm:ss only when
 * ValueFormatter.isTimeString accepts the first field. Otherwise time keeps the Date created when
 * the object was built.
 */
package app.message;

import app.format.ValueFormatter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MtMessage implements Message {

    public MtMessage(String payload) {
        parse2(payload);
    }

    public Date time = new Date();
    public String name = "";
    public int count = 0;

    public void parse2(String payload) {
        try {
            String[] fields = payload.substring(2).split(";"); //exclude header D=2 characters
            if (ValueFormatter.isTimeString(fields[0])) {
                SimpleDateFormat parser = new SimpleDateFormat("HH:mm:ss");
                time = parser.parse(fields[0]);
            }
            name = fields[1];
            count = Integer.parseInt(fields[2]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getCode() {
        return "MT";
    }
}
