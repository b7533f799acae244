// Stand-in of Mojang Brigadier for the ServerBounties build and runner; not the real library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {

    private StringArgumentType() {
    }

    /** A single unquoted word: letters, digits and _ - . + only. */
    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String token) throws CommandSyntaxException {
        if (token.isEmpty() || !token.matches("[0-9A-Za-z_.+-]+")) {
            throw new CommandSyntaxException("Expected a word but found '" + token + "'");
        }
        return token;
    }
}
