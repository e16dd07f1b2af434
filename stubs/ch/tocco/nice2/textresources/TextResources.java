// Stand-in for the host application: the text resources (translated texts by key).
package ch.tocco.nice2.textresources;

import java.util.Map;

public class TextResources {
    private final Map<String, String> texts;

    public TextResources(Map<String, String> texts) {
        this.texts = texts;
    }

    public String getText(String key) {
        return texts.getOrDefault(key, key);
    }
}
