// Stand-in of Mojang Brigadier for the ServerBounties build and runner; not the real library.
package com.mojang.brigadier.suggestion;

public class Suggestion {

    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
