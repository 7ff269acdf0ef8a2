/*
 * Builds the outgoing command text by passing a code and the command's encoded fields to
 * MessageBuilder, and keeps the last result so render can return it later.
 */
package app.trade.command;

import app.message.MessageBuilder;

import f.a.a.webmethod.WebParamPacker;

/**
 * Turns an auto-trade command into the text the order server takes: "EC" + code + ";" + the
 * command's fields, each in brackets.
 */
public class CommandPadder {

    /**
     * A command that lists its fields in the order they are sent.
     */
    public interface Command {
        String encode();
    }

    /**
     * Stays empty until formatWith runs, so render returns an empty string before then. Each
     * formatWith call replaces it.
     */
    private String text = "";

    public String formatWith(String code, Command command) {
        text = new MessageBuilder().build(code, command.encode());
        return text;
    }

    public String render() {
        return text;
    }

    /**
     * Package-private helper that every command uses, so all field groups share one packing format
     * from WebParamPacker.
     */
    static String pack(String... fields) {
        return WebParamPacker.pack(fields);
    }
}
