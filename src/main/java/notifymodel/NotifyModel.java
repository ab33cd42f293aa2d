/*
 * Gson target for notify: title and content are required, and url opens outside the app unless
 * openUrlInApp is set.
 */
package notifymodel;

/** notify's parameters; the request code is set when an alarm is scheduled. */
public class NotifyModel {
    public String title;
    public String content;
    public String url;
    public boolean openUrlInApp;
    /** In seconds; 0 posts at once. */
    public int interval;
    public int badge;
    public int __requestCode;
}
