/*
 * Turns the general chat screen of ChattingActivity into the helper chat by replacing its adapter
 * hooks with HelperAdapter and setting its own title. The data, recording-state and playback hooks
 * all cast mAdapter or the row tag to HelperAdapter's types.
 */
package com.tellator.buyplus.activity;

import android.os.Bundle;
import android.widget.BaseAdapter;

import com.alibaba.mobileim.conversation.YWMessage;
import com.tellator.buyplus.R;
import com.tellator.buyplus.bean.HelperAdapter;

import java.util.List;

/**
 * The chat with the helper account (targetId system_000): the chat screen with HelperAdapter,
 * which also shows article cards.
 */
public class HelperActivity extends ChattingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so it overrides whatever title the parent set.
        titleView.setTitle(getString(R.string.office_helper_text));
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new HelperAdapter(this, conversation, mHandler, downloadListener, 0, this, this);
    }

    @Override
    protected void setAdapterData(List<YWMessage> list) {
        ((HelperAdapter) mAdapter).setData(list);
    }

    @Override
    protected void setAdapterRecording(boolean recording) {
        ((HelperAdapter) mAdapter).setIsRecording(recording);
    }

    @Override
    protected void showPlaying(Object tag, long id) {
        // Acts only on a row drawn by HelperAdapter whose id is the playing id; any other row is
        // left untouched.
        if (tag instanceof HelperAdapter.MessageListItemViews && ((HelperAdapter.MessageListItemViews) tag).id == id) {
            HelperAdapter.MessageListItemViews views = (HelperAdapter.MessageListItemViews) tag;
            // Picks the sent or received "playing" frame from the row's outGoingMsg flag.
            views.voiceView.setImageResource(views.outGoingMsg ? R.drawable.compose_audio_playing_send1
                    : R.drawable.compose_audio_playing_receive1);
        }
    }
}
