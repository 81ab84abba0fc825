/*
 * Holds an optional click callback, filled in through a builder whose setter returns the builder
 * for chaining.
 */
package com.selroria.lbcommon.click;

public class ClickConfig {

    /**
     * 单击Callback
     */
    public ClickCallbacks.ClickCallback clickListener;

    private ClickConfig() {
    }

    /**
     * Returns null for a null builder; otherwise it returns the builder's single config instance,
     * so later setter calls on that same builder still change it.
     */
    public static ClickConfig fromBuilder(ClickConfig.ClickConfigBuilder builder){
        if (builder == null)
            return null;
        else
            return builder.build();
    }

    public static class ClickConfigBuilder {

        private ClickConfig config;

        public ClickConfigBuilder() {
            config = new ClickConfig();
        }

        public ClickConfigBuilder setClickListener(ClickCallbacks.ClickCallback clickListener) {
            config.clickListener = clickListener;
            return this;
        }

        public ClickConfig build() {
            return config;
        }
    }
}
