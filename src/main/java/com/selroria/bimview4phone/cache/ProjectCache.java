package com.selroria.bimview4phone.cache;

/**
 * Released by IBimServiceImpl.clearCaches when the user or enterprise changes. Nothing in this
 * build stores data under this name, so there is nothing to drop.
 */
public class ProjectCache {
    public static void free() {
    }
}
