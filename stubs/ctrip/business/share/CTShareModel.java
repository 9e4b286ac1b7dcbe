/** Stand-in for the host app's share content: title, message and link (the share sheet takes no image). */
package ctrip.business.share;

public class CTShareModel {
    private final String title;
    private final String message;
    private final String webPageUrl;

    public CTShareModel(String title, String message, String webPageUrl, String imageUrl) {
        this.title = title;
        this.message = message;
        this.webPageUrl = webPageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getWebPageUrl() {
        return webPageUrl;
    }
}
