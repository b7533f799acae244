// Stand-in of Mojang Brigadier for the ServerBounties build and runner; not the real library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one space-separated token of the input. */
public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;
}
