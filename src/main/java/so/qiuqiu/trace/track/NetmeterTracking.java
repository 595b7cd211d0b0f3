/*
 * Fields NetmeterTrack fills during a download; each goes into the report under its UrlParamName
 * name, with size in characters read and serverip as a long.
 */
package so.qiuqiu.trace.track;

import so.qiuqiu.trace.UrlParamName;

public class NetmeterTracking extends Tracking{
    @UrlParamName("url")
    String url;
    @UrlParamName("host")
    String host;
    @UrlParamName("responsetype")
    String responsetype;
    @UrlParamName("redirects")
    int redirects;
    @UrlParamName("status")
    int status;
    @UrlParamName("head")
    String head;
    @UrlParamName("serverip")
    long serverip;
    @UrlParamName("size")
    int size;
}
