package com.zenvilin.proxima.adapters;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.zenvilin.proxima.entities.User;

import java.util.List;

/**
 * Users are matched by their id field alone, so a user whose pseudo or picture changed under the
 * same id is not reported as changed.
 */
public class UsersDiffCallback extends DiffUtil.Callback {
    List<User> oldPersons;
    List<User> newPersons;

    /**
     * New list comes first, then old, matching StoriesDiffCallback.
     */
    public UsersDiffCallback(List<User> newPersons, List<User> oldPersons) {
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
        // Null entries (loading rows) match only each other.
        if (oldPersons.get(oldItemPosition) == null && newPersons.get(newItemPosition) == null) {
            return true;
        } else if (oldPersons.get(oldItemPosition) == null || newPersons.get(newItemPosition) == null) {
            return false;
        }
        return (oldPersons.get(oldItemPosition).id.equals(newPersons.get(newItemPosition).id));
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
