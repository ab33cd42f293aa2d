/*
 * Gson target built by BaseActivity.callPlugin from startScan's params; absent fields stay null or
 * 0.
 */
package scanmodule;

/** startScan's parameters. */
public class ScanOptions {
    public String action;
    public String position;
    /** In dp. */
    public int height;
    /** In ms. */
    public int interval;
}
