/*
 * Handles a tap on one message row by asking the ObveFen instance to run action 2 for that
 * message's ID, then marking the item as tapped.
 */
package com.obvefen.core.mmc;

import android.view.View;

import com.obvefen.api.ObveFen;
import com.obvefen.api.mmc.data.MessageData;

class MessageItemClickListener implements View.OnClickListener {

    final MessageListAdapter listAdapter;
    final MessageData item;

    /**
     * The item is fixed here, so every click acts on it and ignores the clicked view.
     */
    MessageItemClickListener(MessageListAdapter listAdapter, MessageData item) {
        this.listAdapter = listAdapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        ObveFen.getInstance().executeMessageAction(item.getMessageID(), 2);

        item.notifyTapped();
    }

}
