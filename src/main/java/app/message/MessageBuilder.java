/*
 * Builds an outgoing string from "EC", the code, a semicolon and the bracket content. For example,
 * build("X1", "a") gives "ECX1;a".
 */
package app.message;

public class MessageBuilder {
    private final String separator = ";";
    private String bufferB = "";
    private String bufferC = "";

    public MessageBuilder() {
    }

    public String build(String code, String bracketContent) {
        String res = "EC" + code + separator + bracketContent;
        return res;
    }


}
