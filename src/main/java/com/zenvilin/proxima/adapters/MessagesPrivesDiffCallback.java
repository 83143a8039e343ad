/*
 * Matches private messages between an old and a new list for DiffUtil by messageIdx and threadId
 * together. The new list is passed first and a null list has size zero.
 */
package com.zenvilin.proxima.adapters;

import androidx.recyclerview.widget.DiffUtil;

import com.zenvilin.proxima.entities.MessagePrive;

import java.util.List;

public class MessagesPrivesDiffCallback extends DiffUtil.Callback {

   List<MessagePrive> oldPersons;
   List<MessagePrive> newPersons;

   public MessagesPrivesDiffCallback(List<MessagePrive> newPersons,
                                     List<MessagePrive> oldPersons) {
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
      // Two null entries count as the same item and a null never matches a message; only when both
      // are non-null are the keys compared, which needs threadId non-null on the old entry.
      if(oldPersons.get(oldItemPosition) == null
              && newPersons.get(newItemPosition) == null) {
         return true;
      } else if(oldPersons.get(oldItemPosition) != null
              && newPersons.get(newItemPosition) == null) {
         return false;
      } else if(oldPersons.get(oldItemPosition) == null
              && newPersons.get(newItemPosition) != null) {
         return false;
      }

      return oldPersons.get(oldItemPosition).messageIdx == newPersons.get(
            newItemPosition).messageIdx
            && oldPersons.get(oldItemPosition).threadId.equals(
                  newPersons.get(newItemPosition).threadId);
   }

   @Override
   public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
      // Reusing the identity test means a message whose other fields change keeps its row without
      // a change notification.
      return areItemsTheSame(oldItemPosition, newItemPosition);
   }

   @Override
   public Object getChangePayload(int oldItemPosition, int newItemPosition) {
      return super.getChangePayload(oldItemPosition, newItemPosition);
   }
}
