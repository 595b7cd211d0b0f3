/*
 * Mutable holder of one campaign with a getter and setter per field. No method derives or checks
 * anything, so values such as the progress counts and the button state are stored exactly as set.
 * startDate can be set but not read back.
 */
package com.evnelia.market.model;

/**
 * A campaign ("TY activity"): the task, its progress (effectNum of targetNum) and the state of its
 * reward button (0 none, 1 done, 2 and 3 for campaign states 1 and 2).
 */
public class TYActivityItem {
    private int tyActivityId;
    private int num;
    private int targetNum;
    private int effectNum;
    private int tyActivityType;
    private int effectType;
    private int tyactivityState;
    private int buttonState;
    private String title;
    private String imageUrl;
    private String content;
    private String endDate;
    private String html;
    private String awardList;
    private String startDate;

    /**
     * The accessor pair spells the id as TYActivityId while the field is tyActivityId; callers go
     * through the accessor names.
     */
    public int getTYActivityId() {
        return tyActivityId;
    }

    public void setTYActivityId(int tyActivityId) {
        this.tyActivityId = tyActivityId;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    /**
     * Not checked against effectNum, so an item can hold any pair of counts the setters receive.
     */
    public int getTargetNum() {
        return targetNum;
    }

    public void setTargetNum(int targetNum) {
        this.targetNum = targetNum;
    }

    public int getEffectNum() {
        return effectNum;
    }

    public void setEffectNum(int effectNum) {
        this.effectNum = effectNum;
    }

    public int getTYActivityType() {
        return tyActivityType;
    }

    public void setTYActivityType(int tyActivityType) {
        this.tyActivityType = tyActivityType;
    }

    public int getEffectType() {
        return effectType;
    }

    public void setEffectType(int effectType) {
        this.effectType = effectType;
    }

    /**
     * This pair keeps the field's lower-case spelling, unlike the TYActivityType pair, so renaming
     * either style touches every caller.
     */
    public int getTyactivityState() {
        return tyactivityState;
    }

    public void setTyactivityState(int tyactivityState) {
        this.tyactivityState = tyactivityState;
    }

    /**
     * Holds the raw code listed in the class comment (0 to 3); the setter accepts any int.
     */
    public int getButtonState() {
        return buttonState;
    }

    public void setButtonState(int buttonState) {
        this.buttonState = buttonState;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * html and the award list are kept as plain strings; nothing here parses them.
     */
    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getAwardList() {
        return awardList;
    }

    public void setAwardList(String awardList) {
        this.awardList = awardList;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
