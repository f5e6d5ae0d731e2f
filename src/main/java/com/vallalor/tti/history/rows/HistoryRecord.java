package com.vallalor.tti.history.rows;

public class HistoryRecord {
    private String text;
    private boolean selected;
    private int index;

    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Hook taking the project's record count; does nothing and does not update index.
     */
    public void onCountSet(int count){
        // do nothing
    }
}
