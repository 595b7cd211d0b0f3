/*
 * Plain fields only: no checks and no defaults beyond Java's zeros.
 */
package com.umeng.update;

import java.io.Serializable;

/**
 * Stand-in for the Umeng self-update answer (UpdateResponse): plain fields, Serializable because
 * callers put it in a Bundle. The stand-in agent never makes one (it always answers "no update").
 */
public class UpdateResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean hasUpdate;
    public String version;
    public String updateLog;
    public String origin;
    public long size;
    public long target_size;
    public boolean delta;
}
