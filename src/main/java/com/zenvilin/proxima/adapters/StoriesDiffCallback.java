package com.zenvilin.proxima.adapters;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.zenvilin.proxima.entities.Story;

import java.util.List;

/**
 * Stories are matched by their pubId field alone, so a story edited under the same id is never
 * reported as changed.
 */
public class StoriesDiffCallback extends DiffUtil.Callback {
    List<Story> oldPersons;
    List<Story> newPersons;

    /**
     * New list comes first, then old, matching PublicationsDiffCallback.
     */
    public StoriesDiffCallback(List<Story> newPersons, List<Story> oldPersons) {
        this.newPersons = newPersons;
        this.oldPersons = oldPersons;


    }

    @Override
    public int getOldListSize() {
        return oldPersons==null? 0:oldPersons.size();
    }

    @Override
    public int getNewListSize() {
        return newPersons==null? 0: newPersons.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Null entries match only each other. A non-null story with a null pubId still throws
        // below.
        if (oldPersons.get(oldItemPosition) == null && newPersons.get(newItemPosition) == null) {
            return true;
        } else if (oldPersons.get(oldItemPosition) != null && newPersons.get(newItemPosition) == null) {
            return false;
        } else if (oldPersons.get(oldItemPosition) == null && newPersons.get(newItemPosition) != null) {
            return false;
        }
        return (oldPersons.get(oldItemPosition).pubId.equals(newPersons.get(newItemPosition).pubId));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Always equals the identity check, so no change payload is ever requested.
        return areItemsTheSame(oldItemPosition,newItemPosition);
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
