// Stand-in for the host's Brigadier (Suggestions): the completions offered for an argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> list) {
}
