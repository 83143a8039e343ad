/*
 * Tells DiffUtil how an old and a new list of stories relate, so a RecyclerView can apply
 * item-level inserts, removals, moves and changes instead of a full refresh. A null list counts as
 * empty. DiffUtil calls areContentsTheSame only for pairs that areItemsTheSame matched.
 */
package com.zenvilin.proxima.adapters;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.zenvilin.proxima.entities.Story;

import java.util.List;
import java.util.Objects;

/**
 * Stories are matched by their pubId field, and their contents are compared with Story.equals.
 */
public class StoriesDiffCallback extends DiffUtil.Callback {
    List<Story> oldPersons;
    List<Story> newPersons;

    /**
     * The new list comes first and the old list second.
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
        // Null entries match only other nulls; a null facing a story is a different item.
        if (oldPersons.get(oldItemPosition) == null && newPersons.get(newItemPosition) == null) {
            return true;
        } else if (oldPersons.get(oldItemPosition) != null && newPersons.get(newItemPosition) == null) {
            return false;
        } else if (oldPersons.get(oldItemPosition) == null && newPersons.get(newItemPosition) != null) {
            return false;
        }
        // Reached only when both stories are non-null; the old story's pubId must not be null.
        return (oldPersons.get(oldItemPosition).pubId.equals(newPersons.get(newItemPosition).pubId));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Compares the stories themselves, so a story edited under the same id is reported as changed.
        return Objects.equals(oldPersons.get(oldItemPosition), newPersons.get(newItemPosition));
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The base class returns null, so a changed story is rebound in full with no partial
        // payload.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
