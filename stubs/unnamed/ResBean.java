/*
 * Stand-in for the push service SDK's web page resource entry, which the first commit does not hold.
 * Only the members that the SDK internals (unnamed/, GexinMsgService) call; no behaviour.
 */
package unnamed;

public class ResBean {

    public String url;
    public String filePath;
}
