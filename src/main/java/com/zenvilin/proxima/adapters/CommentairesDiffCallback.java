/*
 * Tells DiffUtil how a list of Commentaire changed, matching entries by commId. Null entries in
 * both lists count as the same item, so placeholder rows line up with each other. Contents count
 * as the same whenever identity matches, so a comment edited under the same commId produces no
 * change event.
 */
package com.zenvilin.proxima.adapters;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.zenvilin.proxima.entities.Commentaire;

import java.util.List;

public class CommentairesDiffCallback extends DiffUtil.Callback {
    List<Commentaire> oldPersons;
    List<Commentaire> newPersons;
    /**
     * The new list comes first and the old list second; swapping them would reverse every insert
     * and remove.
     */
    public CommentairesDiffCallback(List<Commentaire> newPersons, List<Commentaire> oldPersons) {
        this.newPersons = newPersons;
        this.oldPersons = oldPersons;
    }
    @Override
    public int getOldListSize() {
        // A null list counts as empty; the same holds for the new list.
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


        return oldPersons.get(oldItemPosition).commId.equals(newPersons.get(newItemPosition).commId);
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
