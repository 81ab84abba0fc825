package com.selroria.bimview4phone.cache;

/**
 * Released by IBimServiceImpl.clearCaches when the user or enterprise changes. Nothing in this
 * build stores data under this name, so there is nothing to drop.
 */
public class DocCache {
    public static void free() {
    }
}
