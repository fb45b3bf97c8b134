// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.gingko.presenter.tribe;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.model.tribe.ITribe;

public interface ITribeManager {
    /** The member's tribe nick, or null; answered at once, cb is called only if it changes later. */
    String getTribeShowName(long tribeId, String authorLongId, IWxCallback cb);

    /** The tribe, or null when this account is not in it. */
    ITribe getSingleTribe(long tribeId);
}
