/*
 * Matches MessageSoutienActivite entries between an old and a new list for DiffUtil, where two
 * entries are the same only if groupeId, message and user.id all match. The new list is passed
 * first and a null list counts as empty.
 */
package com.zenvilin.proxima.adapters;

import androidx.recyclerview.widget.DiffUtil;

import com.zenvilin.proxima.entities.MessageSoutienActivite;

import java.util.List;

public class MessagesSoutiensDiffCallback extends DiffUtil.Callback {

   List<MessageSoutienActivite> oldPersons;
   List<MessageSoutienActivite> newPersons;

   public MessagesSoutiensDiffCallback(List<MessageSoutienActivite> newPersons,
                                     List<MessageSoutienActivite> oldPersons) {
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
      // Null entries match only each other; a null against a message is always different.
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

      // groupeId, message and user must be non-null on the old entry, since equals and the user.id
      // lookup run on it; e.g. equal groupeId and message but different user ids still count as
      // different items.
      return oldPersons.get(oldItemPosition).groupeId.equals(
            newPersons.get(newItemPosition).groupeId)
            && oldPersons.get(oldItemPosition).message.equals(
            newPersons.get(newItemPosition).message)
            && oldPersons.get(oldItemPosition).user.id.equals(
            newPersons.get(newItemPosition).user.id);
   }

   @Override
   public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
      // Identity and contents share one test, so a matched entry is never reported as changed.
      return areItemsTheSame(oldItemPosition, newItemPosition);
   }

   @Override
   public Object getChangePayload(int oldItemPosition, int newItemPosition) {
      return super.getChangePayload(oldItemPosition, newItemPosition);
   }
}
