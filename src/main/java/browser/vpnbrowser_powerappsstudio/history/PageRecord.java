/*
 * Holds a visited page's URL and title, plus a creation time taken when the record is built. The
 * getters return "about:blank" and "Web Page" in place of a missing URL or title.
 */
package browser.vpnbrowser_powerappsstudio.history;

public class PageRecord {
    private String url;
    private String title;
    private int timestamp;
    public PageRecord() {
        timestamp = (int) (System.currentTimeMillis());
    }
    public PageRecord(String url, String title) {
        this.url = url;
        this.title = title;
        timestamp = (int) (System.currentTimeMillis());
    }
    public String getUrl() {
        return url != null ? url : "about:blank";
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getTitle() {
        return title != null ? title : "Web Page";
    }
    public void setTitle(String title) {
        this.title = title;
    }
}
