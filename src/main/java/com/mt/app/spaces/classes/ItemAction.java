package com.mt.app.spaces.classes;

import com.mt.app.spaces.R;
import com.mt.app.spaces.classes.api.ApiParams;

/**
 * One row of an item's action menu. The setters return the action so a list can be built in one
 * chain. run is the local action; when get is set, the menu also posts the post params there and
 * calls onSuccess when the server accepts. A removing action takes the item off its list after that.
 */
public class ItemAction {
    private int act;
    private String name;
    private int icon = R.color.transparent;
    private int textColor = R.color.grey_to_black;
    private Runnable run;
    private String get;
    private final ApiParams post = new ApiParams();
    private boolean remove;

    public int getAct() {
        return act;
    }

    public ItemAction setAct(int act) {
        this.act = act;
        return this;
    }

    public String getName() {
        return name;
    }

    public ItemAction setName(String name) {
        this.name = name;
        return this;
    }

    public int getIcon() {
        return icon;
    }

    public ItemAction setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public int getTextColor() {
        return textColor;
    }

    public ItemAction setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public Runnable getRun() {
        return run;
    }

    public ItemAction setRun(Runnable run) {
        this.run = run;
        return this;
    }

    public String getGet() {
        return get;
    }

    public ItemAction setGet(String get) {
        this.get = get;
        return this;
    }

    public ApiParams getPost() {
        return post;
    }

    public boolean isRemove() {
        return remove;
    }

    public ItemAction setRemove(boolean remove) {
        this.remove = remove;
        return this;
    }

    /**
     * Hook for an action with a server request; none of the current actions needs more than the
     * list update that the caller does.
     */
    public void onSuccess() {
    }

    /**
     * The menu adapter shows toString as the row text.
     */
    @Override
    public String toString() {
        return name;
    }
}
