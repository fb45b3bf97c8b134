// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.gingko.model.tribe;

/** A tribe as one account sees it; the values are read live from the IM service. */
public abstract class YWTribe implements ITribe {
    public abstract String getTribeName();

    /** The viewing account's role, or null when it is no longer a member. */
    public abstract YWTribeRole getTribeRole();
}
