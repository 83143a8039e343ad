/*
 * Tells DiffUtil how a list of Groupe pairs changed, keyed by groupeId. Two pairs are the same
 * item when both are null, or when the same sides are filled and each filled side has an equal
 * groupeId. Pairs with both sides empty never match. areContentsTheSame reuses this test, so only
 * additions, removals and moves are reported.
 */
package com.zenvilin.proxima.adapters;

import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.zenvilin.proxima.entities.Groupe;

import java.util.List;

public class GroupesDiffCallback extends DiffUtil.Callback {
    List<Pair<Groupe,Groupe>> oldPersons;
    List<Pair<Groupe,Groupe>> newPersons;
    /**
     * The new list comes first and the old list second; a null list counts as empty.
     */
    public GroupesDiffCallback(List<Pair<Groupe,Groupe>> newPersons, List<Pair<Groupe,Groupe>> oldPersons) {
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
        // The three alternatives cover both sides present, only first present, and only second
        // present. For example, old (A, B) and new (A, B) match, and old (A, null) and new (A,
        // null) match. Old (A, B) and new (A, null) do not match, because the filled sides differ.
        return (oldPersons.get(oldItemPosition) == null && newPersons.get(newItemPosition) == null) || (oldPersons.get(oldItemPosition) != null && newPersons.get(newItemPosition) != null &&
                    ((oldPersons.get(oldItemPosition).first != null && newPersons.get(newItemPosition).first != null) && (oldPersons.get(oldItemPosition).second != null && newPersons.get(newItemPosition).second != null)
                    && oldPersons.get(oldItemPosition).first.groupeId.equals(newPersons.get(newItemPosition).first.groupeId) && oldPersons.get(oldItemPosition).second.groupeId.equals(newPersons.get(newItemPosition).second.groupeId)
                            ||
                            ((oldPersons.get(oldItemPosition).first != null && newPersons.get(newItemPosition).first != null) &&
                                    (oldPersons.get(oldItemPosition).second == null && newPersons.get(newItemPosition).second == null) &&
                                    oldPersons.get(oldItemPosition).first.groupeId.equals(newPersons.get(newItemPosition).first.groupeId))
                            ||
                            ((oldPersons.get(oldItemPosition).second != null && newPersons.get(newItemPosition).second != null) &&
                                    (oldPersons.get(oldItemPosition).first == null && newPersons.get(newItemPosition).first == null) &&
                                    oldPersons.get(oldItemPosition).second.groupeId.equals(newPersons.get(newItemPosition).second.groupeId))

            )) ;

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
