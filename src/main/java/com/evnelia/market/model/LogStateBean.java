/*
 * Serializable holder of one such reply, filled through its setters by whatever parses the reply.
 * success and date can be set but have no getters, and hasEffect condenses the effect array into
 * one flag.
 */
package com.evnelia.market.model;

import java.io.Serializable;

/**
 * The server's reply to a download/install state log: which campaigns (mkid) the action counted
 * for, and their effects.
 */
public class LogStateBean implements Serializable {
    /**
     * A fixed id keeps instances readable by Java serialization after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private boolean success;
    private int state;
    private String[] mkid;
    private String[] effect;
    private String uid;
    private String date;
    private String packageName;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String[] getMkid() {
        return mkid;
    }

    public void setMkid(String[] mkid) {
        this.mkid = mkid;
    }

    public String[] getEffect() {
        return effect;
    }

    public void setEffect(String[] effect) {
        this.effect = effect;
    }

    /** True when the reply names at least one effect. */
    public boolean hasEffect() {
        // Blank entries do not count: {null, " "} gives false, while {" ", "x"} returns true at
        // the second entry.
        if (effect == null) {
            return false;
        }
        for (String e : effect) {
            if (e != null && e.trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
