/*
 * Holds HomeItem, a plain pair of public title and name strings set by its constructor and read by
 * HomeItemAdapter.
 */
package com.selroria.myluban.home;

public class HomeItems {

    public static class HomeItem {
        public String title;
        public String name;

        public HomeItem(String title, String name) {
            this.title = title;
            this.name = name;
        }
    }
}
