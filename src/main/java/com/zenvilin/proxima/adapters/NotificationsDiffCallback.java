/*
 * Matches notifications between an old and a new list for DiffUtil purely by notifId. The new list
 * comes first in the constructor, and a null list has size zero.
 */
package com.zenvilin.proxima.adapters;

import androidx.recyclerview.widget.DiffUtil;

import com.zenvilin.proxima.entities.Notification;

import java.util.List;

public class NotificationsDiffCallback extends DiffUtil.Callback {

   List<Notification> oldPersons;
   List<Notification> newPersons;

   public NotificationsDiffCallback(List<Notification> newPersons,
                                    List<Notification> oldPersons) {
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
      // Two null entries count as the same item and a null never matches a notification; otherwise
      // notifId must be non-null on the old entry for equals to run.
      if(oldPersons.get(oldItemPosition) == null &&
              newPersons.get(newItemPosition) == null) {
         return true;
      } else if(oldPersons.get(oldItemPosition) != null &&
              newPersons.get(newItemPosition) == null) {
         return false;
      } else if(oldPersons.get(oldItemPosition) == null &&
              newPersons.get(newItemPosition) != null) {
         return false;
      }

      return oldPersons.get(oldItemPosition).notifId.equals(
            newPersons.get(newItemPosition).notifId);
   }

   @Override
   public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
      // Contents are equal whenever notifId matches, so edits to other fields do not produce a
      // change event.
      return areItemsTheSame(oldItemPosition, newItemPosition);
   }

   @Override
   public Object getChangePayload(int oldItemPosition, int newItemPosition) {
      // Returns the base class default, which is null.
      return super.getChangePayload(oldItemPosition, newItemPosition);
   }
}
