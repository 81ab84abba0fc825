package com.selroria.bimview4phone.cache;

/**
 * Cleared by IBimServiceImpl.clearCaches when the user or enterprise changes. Nothing in this
 * build stores data under this name, so there is nothing to drop.
 */
public class DocLabelDbCache {
    private static final DocLabelDbCache instance = new DocLabelDbCache();

    public static DocLabelDbCache getInstance() {
        return instance;
    }

    public void clear() {
    }
}
