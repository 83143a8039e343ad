/*
 * Tells DiffUtil how a list of (ConversationPrivee, User) pairs changed. A pair with no
 * conversation is keyed by its user's id, and a pair with no user is keyed by its conversation's
 * id. Contents are compared with the same test as identity, so an entry that changed under an
 * unchanged key is not reported.
 */
package com.zenvilin.proxima.adapters;

import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.zenvilin.proxima.entities.ConversationPrivee;
import com.zenvilin.proxima.entities.User;

import java.util.List;

public class ConversationsPriveesDiffCallback extends DiffUtil.Callback {
    List<Pair<ConversationPrivee, User>> oldPersons;
    List<Pair<ConversationPrivee, User>> newPersons;
    /**
     * Arguments are the new list, then the old list; a null list counts as empty.
     */
    public ConversationsPriveesDiffCallback(List<Pair<ConversationPrivee, User>> newPersons, List<Pair<ConversationPrivee, User>> oldPersons) {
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
        if(oldPersons.get(oldItemPosition) == null && newPersons.get(newItemPosition) == null)
            return true;
        if(oldPersons.get(oldItemPosition) != null && newPersons.get(newItemPosition) == null)
            return false;
        if(oldPersons.get(oldItemPosition) == null && newPersons.get(newItemPosition) != null)
            return false;
        // Both pairs must leave the same side empty. For example, old (null, user 5) against new
        // (null, user 5) matches. Old (null, user 5) against new (conversation 5, null) does not
        // match, and neither does any pair holding both sides.
        return (oldPersons.get(oldItemPosition).first == null && newPersons.get(newItemPosition).first == null && oldPersons.get(oldItemPosition).second.id.equals(newPersons.get(newItemPosition).second.id))
                || (oldPersons.get(oldItemPosition).second == null && newPersons.get(newItemPosition).second == null && oldPersons.get(oldItemPosition).first.id.equals(newPersons.get(newItemPosition).first.id));
    }
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return areItemsTheSame(oldItemPosition,newItemPosition);
    }
    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
