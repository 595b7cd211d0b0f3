/*
 * Fields common to every report: identifiers, the creation timestamp, the timeout, the end type
 * and a list of phase durations, each sent under its UrlParamName name.
 */
package so.qiuqiu.trace.track;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import so.qiuqiu.trace.UrlParamName;

public abstract class Tracking{
    /**
     * client_token
     */
    @UrlParamName("_ct")
    public String _ct;
    /**
     * 接口调用时间
     */
    @UrlParamName("_ts")
    public String _ts;
    /**
     * track_id
     */
    @UrlParamName("_tid")
    public String _tid;
    /**
     * session_id
     */
    @UrlParamName("_sid")
    public String _sid;
    /**
     * guid
     */
    @UrlParamName("_guid")
    public String _guid;
    /**
     * network type
     */
    @UrlParamName("_nt")
    public String _nt;

    @UrlParamName("timeout")
    public int timeout=-1;

	/**
	 * 请求结束状态标识
	 */
	@UrlParamName("type")
	private String type;
	
	/**
	 * 请求过程中的耗时
	 */
	@UrlParamName("timer")
	private List<Integer> timer;
	
	public Tracking() {
        timer=new ArrayList<Integer>();
        // Stamped once at construction, formatted in the default time zone.
        SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        _ts=sDateFormat.format(new Date());
	}

	/**
	 * 初始化类型，只保留第一次设置的值
	 */
	public void initType(String s) {
		// A null argument is ignored, leaving type open for a later value.
		if(type == null && s != null)
			type = s;
	}
	
	/**
	 * 添加时间记录线
	 */
	public boolean addTimeline(long l) {
		// Narrowed to int; millisecond durations fit, while larger values would wrap.
		return timer.add((int) l);
	}
}
