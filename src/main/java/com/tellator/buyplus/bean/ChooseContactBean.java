package com.tellator.buyplus.bean;

import com.alibaba.mobileim.contact.IYWDBContact;

/**
 * A contact in the chooser: checked or not, and editable (false = already a member, locked).
 */
public class ChooseContactBean {

    private IYWDBContact contact;
    private boolean ischeck;
    private boolean edit;

    public IYWDBContact getContact() {
        return contact;
    }

    public void setContact(IYWDBContact contact) {
        this.contact = contact;
    }

    public boolean ischeck() {
        return ischeck;
    }

    public void setIscheck(boolean ischeck) {
        this.ischeck = ischeck;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
