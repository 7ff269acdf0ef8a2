/*
 * Keeps an incoming string without its first two characters. A string of two characters or fewer
 * leaves the stored payload as it was, which is null on construction.
 */
package app.message;

public class PayloadHolder {
    private String payload;

    public PayloadHolder(String incoming) {
        setPayload(incoming);
    }

    public void setPayload(String incoming) {
        if (incoming.length() > 2)
            this.payload = incoming.substring(2);
    }

    public String getPayload() {
        return payload;
    }
}
