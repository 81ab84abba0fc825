// Stand-in for ShareSDK's Platform. No share app or service is reached: share() answers the listener at once, with
// an error when the platform was not enabled through ShareSDK.setPlatformDevInfo, otherwise as the setting
// stub.share.result says: "complete" (default, the result map holds the shared params), "cancel" or "error".
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        if (listener == null) {
            return;
        }
        HashMap<String, Object> info = ShareSDK.devInfos.get(name);
        String result = System.getProperty("stub.share.result", "complete");
        if (info == null || !"true".equals(info.get("Enable"))) {
            listener.onError(this, ACTION_SHARE, new IllegalStateException(name + " is not enabled"));
        } else if ("cancel".equals(result)) {
            listener.onCancel(this, ACTION_SHARE);
        } else if ("error".equals(result)) {
            listener.onError(this, ACTION_SHARE, new Exception("share to " + name + " failed (stub.share.result)"));
        } else {
            listener.onComplete(this, ACTION_SHARE, new HashMap<>(params.values));
        }
    }

    public static class ShareParams {
        final HashMap<String, Object> values = new HashMap<>();

        public void setShareType(int shareType) {
            values.put("shareType", shareType);
        }

        public void setTitle(String title) {
            values.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            values.put("titleUrl", titleUrl);
        }

        public void setUrl(String url) {
            values.put("url", url);
        }

        public void setText(String text) {
            values.put("text", text);
        }

        public void setImagePath(String imagePath) {
            values.put("imagePath", imagePath);
        }

        public void setImageUrl(String imageUrl) {
            values.put("imageUrl", imageUrl);
        }
    }
}
