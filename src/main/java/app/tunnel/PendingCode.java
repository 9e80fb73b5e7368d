/*
 * Holds a pending code with its counter, portal and token, and converts a list of them to and from
 * a JSON array of objects.
 */
package app.tunnel;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public final class PendingCode {
   public final String code;
   public final long counter;
   public final String portal;
   public final String token;

   /**
    * Counter comes first here, unlike the field order; fromJson calls it in the same order.
    */
   public PendingCode(long counter, String code, String portal, String token) {
      super();
      this.code = code;
      this.counter = counter;
      this.portal = portal;
      this.token = token;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PendingCode)) {
         return false;
      } else {
         PendingCode that = (PendingCode)other;
         // All four fields must match, and Intrinsics.areEqual treats two nulls as equal.
         if (!Intrinsics.areEqual(this.code, that.code)) {
            return false;
         } else if (this.counter != that.counter) {
            return false;
         } else if (!Intrinsics.areEqual(this.portal, that.portal)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.token, that.token);
         }
      }
   }

   @Override
   public int hashCode() {
      // Draws on the same four fields that equals compares, with portal folded in through
      // HashUtils.mixHash.
      return this.token.hashCode() + HashUtils.mixHash(this.portal, (Long.hashCode(this.counter) + this.code.hashCode() * 31) * 31, 31);
   }

   @Override
   public String toString() {
      return "Pending(code=" + this.code + ", counter=" + this.counter + ", portal=" + this.portal + ", token=" + this.token + ")";
   }

   /**
    * The JSON form of a list of pending codes, as pending_disable and pending_unenroll hold it: an
    * array of objects with code, counter, portal and token.
    */
   public static String toJson(List list) {
      try {
         JSONArray array = new JSONArray();
         for (Object item : list) {
            // Each element is cast, so a list holding anything but PendingCode throws
            // ClassCastException.
            PendingCode pending = (PendingCode)item;
            array.put(new JSONObject().put("code", pending.code).put("counter", pending.counter).put("portal", pending.portal).put("token", pending.token));
         }
         return array.toString();
      } catch (JSONException e) {
         // JSONException is wrapped as the unchecked IllegalStateException.
         throw new IllegalStateException(e);
      }
   }

   /**
    * Reads what toJson wrote; null (nothing stored) and a value that is no such array read as an
    * empty list.
    */
   public static List<PendingCode> fromJson(String json) {
      List<PendingCode> list = new ArrayList<>();
      if (json == null) {
         return list;
      }
      try {
         JSONArray array = new JSONArray(json);
         for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.getJSONObject(i);
            list.add(new PendingCode(item.getLong("counter"), item.getString("code"), item.getString("portal"), item.getString("token")));
         }
      } catch (JSONException e) {
         // The read is all or nothing. For example, three objects where the last lacks "token"
         // read as an empty list, not two entries.
         list.clear();
      }
      return list;
   }
}
