// Stand-in of Mojang Brigadier for the ServerBounties build and runner; not the real library.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {

    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = List.copyOf(suggestions);
    }

    public List<Suggestion> getList() {
        return suggestions;
    }
}
