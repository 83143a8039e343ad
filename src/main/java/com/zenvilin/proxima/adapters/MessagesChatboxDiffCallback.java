/*
 * Tells DiffUtil how to match chat box messages between an old and a new list, treating two
 * messages as the same when both date and country are equal. The constructor takes the new list
 * first and the old one second, and a null list counts as empty.
 */
package com.zenvilin.proxima.adapters;

import androidx.recyclerview.widget.DiffUtil;

import com.zenvilin.proxima.entities.MessageChatbox;

import java.util.List;

public class MessagesChatboxDiffCallback extends DiffUtil.Callback {

    List<MessageChatbox> oldPersons;
    List<MessageChatbox> newPersons;

    public MessagesChatboxDiffCallback(List<MessageChatbox> newPersons,
                                       List<MessageChatbox> oldPersons) {
        this.newPersons = newPersons;
        this.oldPersons = oldPersons;
    }

    @Override
    public int getOldListSize() {
        return oldPersons == null ? 0 : oldPersons.size();
    }

    @Override
    public int getNewListSize() {
        return newPersons == null ? 0 : newPersons.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Null entries match only each other, and a null against a message is always different.
        // Past this check both entries are non-null, and date and country must be non-null on the
        // old entry for equals to run.
        if (oldPersons.get(oldItemPosition) == null
                && newPersons.get(newItemPosition) == null) {
            return true;
        } else if (oldPersons.get(oldItemPosition) != null
                && newPersons.get(newItemPosition) == null) {
            return false;
        } else if (oldPersons.get(oldItemPosition) == null
                && newPersons.get(newItemPosition) != null) {
            return false;
        }

        return oldPersons.get(oldItemPosition).date.equals(newPersons.get(
                newItemPosition).date)
                && oldPersons.get(oldItemPosition).country.equals(
                newPersons.get(newItemPosition).country);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Contents are judged equal exactly when identity matches, so DiffUtil reports moves,
        // inserts and removals but no changes for matched items.
        return areItemsTheSame(oldItemPosition, newItemPosition);
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
