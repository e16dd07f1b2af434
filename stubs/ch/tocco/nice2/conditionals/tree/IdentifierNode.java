// Stand-in for the host application: a name, given as a string or an enum keyword.
package ch.tocco.nice2.conditionals.tree;

public class IdentifierNode extends Node {
    private final Object keyword;

    IdentifierNode(Object keyword) {
        this.keyword = keyword;
    }

    public Object getKeyword() {
        return keyword;
    }

    public boolean isKeywordClass(Class<?> keywordClass) {
        return keywordClass.isInstance(keyword);
    }

    @Override
    public String toString() {
        return String.valueOf(keyword);
    }
}
