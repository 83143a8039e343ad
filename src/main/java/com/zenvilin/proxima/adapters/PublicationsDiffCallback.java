package com.zenvilin.proxima.adapters;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.zenvilin.proxima.entities.Publication;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Identity is pubId alone. Publication does not override equals, so contents differ whenever
 * the new list holds a new object for the id, and that row is rebound.
 */
public class PublicationsDiffCallback extends DiffUtil.Callback {
    ArrayList<Publication> oldPersons;
    ArrayList<Publication> newPersons;

    /**
     * New list first, then old: swapping the arguments reverses every insert and remove.
     */
    public PublicationsDiffCallback(ArrayList<Publication> newPersons, ArrayList<Publication> oldPersons) {
        this.newPersons = newPersons;
        this.oldPersons = oldPersons;


    }

    @Override
    public int getOldListSize() {
        // A null list counts as empty, so no positions are ever queried on it.
        return oldPersons==null? 0:oldPersons.size();
    }

    @Override
    public int getNewListSize() {
        return newPersons==null? 0: newPersons.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Two null entries count as the same item, and one null entry never matches. After these
        // checks both entries are non-null, but a null old pubId would still throw.
        if (oldPersons.get(oldItemPosition) == null && newPersons.get(newItemPosition) == null) {
            return true;
        } else if (oldPersons.get(oldItemPosition) != null && newPersons.get(newItemPosition) == null) {
            return false;
        } else if (oldPersons.get(oldItemPosition) == null && newPersons.get(newItemPosition) != null) {
            return false;
        }
        return oldPersons.get(oldItemPosition).pubId.equals(newPersons.get(newItemPosition).pubId);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(oldPersons.get(oldItemPosition), newPersons.get(newItemPosition));
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // DiffUtil asks for a payload only when the items match but their contents differ.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
